/*
 * Shows one video inside the news-details screen. init takes the id from the videoId extra, shows
 * the intro text passed in the intent and reveals the comment link. It then requests video_info.
 * The response fills the title and name, the content, the comment count and the collect state, and
 * loads the video url into the webview. A tap on the comment link opens CommentListActivity; every
 * other click is handled by the parent.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.view.View;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import brush.luck.com.brush.R;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 视频详情（video_info）：视频地址在网页里播放，标题、简介，收藏（type 1），评论（CommentListActivity）
 */
public class VideoPlayDetailsActivity extends NewsDetailsActivity {

    @Override
    protected void init() {
        type = "1";
        id = getIntent().getStringExtra("videoId");
        // The intro passed in is shown at once, so text appears before the request returns; a
        // successful response replaces it.
        tv_content.setText(Tools.formatString(getIntent().getStringExtra("content")));
        tv_comment.setVisibility(View.VISIBLE);
        tv_comment.setOnClickListener(this);
        video_info();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_comment) {
            Intent intent = new Intent(mContext, CommentListActivity.class);
            // The comment list receives the video id under the key "id".
            intent.putExtra("id", id);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    /** 视频详情 */
    private void video_info() {
        // The loading dialog opens before the request, and both callbacks send CLOSE_DIALOG, so it
        // closes on success and on failure.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(status.getContentAsString());
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    String title = Tools.formatString(data.get("title"));
                    tv_title.setText(title);
                    tv_name.setText(title);
                    tv_content.setText(Tools.formatString(data.get("content")));
                    // Builds a label from the comments string and the count, e.g. comment_num 3
                    // gives the string followed by "(3)".
                    tv_comment.setText(getString(R.string.comments) + "(" + Tools.formatInt(data.get("comment_num")) + ")");
                    // The collect flag comes from the server and showCollect redraws its state;
                    // the default stays until this response arrives.
                    is_collect = Tools.formatInt(data.get("is_collect"));
                    showCollect();
                    String url = Tools.formatString(data.get("url"));
                    // The url is loaded only when it differs from the webview's current url, so an
                    // unchanged page is not reloaded.
                    if (!url.equals(webView.getUrl())) {
                        webView.loadUrl(url);
                    }
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        // Signed the same way as other requests: time is the first 10 digits of the millisecond
        // clock (seconds), and token is the MD5 of time followed by HttpUtil.KEY.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("video_id", id);
        controller.getData(HttpUtil.video_info, params);
    }
}
