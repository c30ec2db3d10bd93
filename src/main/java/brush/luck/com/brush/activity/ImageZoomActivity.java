/*
 * Shows a stack of full-width images built from a '#'-joined path list and lets the user delete
 * one with a long press. Each deletion updates ids and the view together, then sends the remaining
 * paths, joined again with '#', to the listener that CreateActivitys holds.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import brush.luck.com.brush.R;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 大图查看活动图片（ids：以 # 连接的路径）；长按删除一张，剩下的路径通过 onRefresh 交回 CreateActivitys
 */
public class ImageZoomActivity extends BaseActivity {
    /**
     * Parsed paths in display order, kept in step with the image views in ll_images as images are
     * deleted.
     */
    private List<String> ids = new ArrayList<String>();
    private LinearLayout ll_images;

    /**
     * Receives the remaining joined paths after each deletion.
     */
    public interface onRefresh {
        void onRefreshPhoto(String ids);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        ((TextView) findViewById(R.id.tv_title)).setText("图片");
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_images = (LinearLayout) findViewById(R.id.ll_images);
        String joinedIds = getIntent().getStringExtra("ids");
        // A missing or empty extra leaves ids empty, so no images are added.
        if (!Tools.isNull(joinedIds)) {
            ids.addAll(Arrays.asList(joinedIds.split("#")));
        }
        for (final String path : ids) {
            final ImageView iv = new ImageView(mContext);
            iv.setAdjustViewBounds(true);
            ll_images.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Paths that start with "1" get HttpUtil.IMG_ROOT prepended; any other path goes to
            // Glide unchanged.
            Glide.with(mContext).load(path.startsWith("1") ? HttpUtil.IMG_ROOT + path : path).into(iv);
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new CustomAlertDialog(mContext).builder().setMsg("确定要删除此图片吗？")
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // remove(Object) drops the first equal entry, so a path listed
                                    // twice loses one copy per deletion. For "a#b#c", deleting b
                                    // sends "a#c", and deleting every image sends an empty string.
                                    ids.remove(path);
                                    ll_images.removeView(iv);
                                    if (CreateActivitys.getOnRefresh() != null) {
                                        CreateActivitys.getOnRefresh().onRefreshPhoto(TextUtils.join("#", ids));
                                    }
                                }
                            }).setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                    // Returning true consumes the long press so it does not also count as a click.
                    return true;
                }
            });
        }
    }
}
