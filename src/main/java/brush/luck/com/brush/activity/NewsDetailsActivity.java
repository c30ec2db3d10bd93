/*
 * News detail page that loads the article from the href extra into a WebView and toggles a
 * bookmark. onCreate sets up the views and calls init, which reads new_id, is_collect and href.
 * Tapping collect sends a collect request with type and id; the server's is_collect value replaces
 * the local flag, and showCollect redraws the label. type, the view fields and init are protected,
 * so a subclass can reuse the screen for another content type.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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
 * 资讯详情：网页（href）与收藏/取消收藏（collect，type 0）
 */
public class NewsDetailsActivity extends BaseActivity implements View.OnClickListener {
    /** 收藏类型：0 资讯，1 视频 */
    protected String type = "0";
    protected String id;
    /**
     * 1 means bookmarked; any other value shows the plain collect label.
     */
    protected int is_collect;
    protected TextView tv_title, tv_name, tv_content, tv_collect, tv_comment;
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        findViewById(R.id.ll_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_collect = (TextView) findViewById(R.id.tv_collect);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is on, and a plain WebViewClient keeps navigation inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        tv_collect.setOnClickListener(this);
        String title = Tools.formatString(getIntent().getStringExtra("title"));
        tv_title.setText(title);
        // The same title fills both the bar and the heading.
        tv_name.setText(title);
        init();
    }

    /**
     * Runs at the end of onCreate, after every view exists, so it can load the WebView and set the
     * label.
     */
    protected void init() {
        id = getIntent().getStringExtra("new_id");
        is_collect = getIntent().getIntExtra("is_collect", 0);
        String href = getIntent().getStringExtra("href");
        // Without href the WebView stays blank, but the collect button still works using id.
        if (!Tools.isNull(href)) {
            webView.loadUrl(href);
        }
        showCollect();
    }

    protected void showCollect() {
        tv_collect.setText(is_collect == 1 ? R.string.collected : R.string.collect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_collect:
                // Users who are not logged in are sent to login instead of making a request; the
                // uid preference marks whether someone is logged in.
                if (Tools.isNull(sp.getString("uid", ""))) {
                    startAct(LoginActivity.class);
                } else {
                    collect();
                }
                break;
        }
    }

    /** 收藏或取消收藏 */
    private void collect() {
        // A progress dialog is shown through the base activity's handler and closed in both
        // callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(status.getContentAsString());
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The state comes from the server reply instead of flipping the local value,
                    // so the label matches what was stored even after repeated taps.
                    is_collect = Tools.formatInt(((HashMap<String, Object>) map.get(HttpUtil.DATA)).get("is_collect"));
                    showCollect();
                }
                // The server message is shown for success and failure statuses alike.
                T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", type);
        // type 0 with the news id toggles this article; the reply's is_collect tells whether it
        // ended up added or removed.
        params.put("id", id);
        controller.getData(HttpUtil.collect, params);
    }
}
