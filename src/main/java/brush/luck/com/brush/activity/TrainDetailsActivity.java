/*
 * Reuses the shop-details screen for a training point. Its id, request url, request key and edit
 * screen are set before super.onCreate runs.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;

import brush.luck.com.brush.util.HttpUtil;

/**
 * 培训点详情（train_info），与店铺详情同样显示；店主可编辑（UpdateTrainActivity）
 */
public class TrainDetailsActivity extends ShopDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        id = getIntent().getStringExtra("tarin_id");
        url = HttpUtil.train_info;
        key = "train_id";
        editClass = UpdateTrainActivity.class;
        super.onCreate(savedInstanceState);
    }
}
