/*
 * Shows one saved street session: the distance, time, pace and calorie strings passed as extras
 * with their unit labels, and the stored route image from the image server. The 用时 line shows
 * whatever the startTime extra holds.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/**
 * 一次刷街记录：保存的路线图与距离、用时、配速、卡路里
 */
public class BrushMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brush_map);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("刷街记录");
        ((TextView) findViewById(R.id.tv_distance)).setText(getIntent().getStringExtra("distance") + " 公里");
        ((TextView) findViewById(R.id.tv_time)).setText("用时 " + getIntent().getStringExtra("startTime"));
        ((TextView) findViewById(R.id.tv_speed)).setText("配速 " + getIntent().getStringExtra("speed"));
        ((TextView) findViewById(R.id.tv_calorie)).setText(getIntent().getStringExtra("calorie") + " 千卡");
        // The image path is relative to HttpUtil.IMG_ROOT; with no path the view keeps whatever
        // the layout shows.
        String img = getIntent().getStringExtra("img");
        ImageView iv_map = (ImageView) findViewById(R.id.iv_map);
        if (!Tools.isNull(img)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + img, iv_map, MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        }
    }
}
