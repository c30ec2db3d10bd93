/*
 * Runs a keyword search across six content groups and shows the grouped result map through a
 * SearchAdapter. On entry the screen attaches a left-edge slide-to-close gesture and forces the
 * keyboard open. When the search field's search action fires, the trimmed text goes to
 * HttpUtil.index_search. A successful response replaces the item map and hides the keyboard, then
 * shows either the no-data image or the updated list. The back button, the back key and a
 * completed slide each hide the keyboard as the screen goes away.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.SearchAdapter;
import brush.luck.com.brush.customview.IconCenterEditText;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.library.Slidr;
import brush.luck.com.library.SlidrConfig;
import brush.luck.com.library.SlidrListener;
import brush.luck.com.library.SlidrPosition;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 搜索
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private IconCenterEditText icet_search;
    private LinearLayout ll_back;
    private LinearLayout ll_prompt;
    private ImageView iv_nodata;
    private ListView lv;
    private SearchAdapter adapter;
    /**
     * Starts empty and is given to the adapter at construction; each successful search replaces it
     * with that response's data map.
     */
    private HashMap<String, Object> item = new HashMap<>();
    protected SlidrConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Slide from the left edge with sensitivity 1, a velocity threshold of 2400 and a distance
        // threshold of a quarter. The scrim fades from 0.6 to 0 alpha, with edge-only touch at
        // edge size 0.18 and touch size 32.
        mConfig = new SlidrConfig.Builder().sensitivity(1f).position(SlidrPosition.LEFT).velocityThreshold(2400)
                .distanceThreshold(.25f).scrimStartAlpha(.6f)
                .scrimEndAlpha(0f).edge(true).edgeSize(0.18f).touchSize(32).listener(new SlidrListener() {
                    @Override
                    public void onSlideStateChanged(int state) {
                    }

                    @Override
                    public void onSlideChange(float percent) {
                    }

                    @Override
                    public void onSlideOpened() {
                    }

                    @Override
                    public void onSlideClosed() {
                        //手动关闭键盘，当侧滑页面隐藏时
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0);
                    }
                }).build();
        Slidr.attach(this, mConfig);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_prompt = (LinearLayout) findViewById(R.id.ll_prompt);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        lv = (ListView) findViewById(R.id.lv);
        icet_search = (IconCenterEditText) findViewById(R.id.icet_search);
        ll_back.setOnClickListener(this);
        icet_search.setOnSearchClickListener(new IconCenterEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
                // The text is trimmed, and blank input sends no request.
                String content = icet_search.getText().toString().trim();
                if (!Tools.isNull(content)) {
                    index_search(content);
                }
            }
        });
        icet_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The adapter starts with the empty map, so the list shows nothing until a search
        // succeeds.
        adapter = new SearchAdapter(mContext, item);
        lv.setAdapter(adapter);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(icet_search, InputMethodManager.SHOW_FORCED);
        // toggleSoftInput with SHOW_FORCED keeps the keyboard up until it is hidden explicitly,
        // which is why every exit path and a successful search call hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void index_search(final String keywords) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                // The dialog is closed before parsing, so it is gone even when the status is not a
                // success.
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if ((Tools.formatString(data.get(HttpUtil.STATUS))).equals(HttpUtil.SUCCEED)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0);
                    // Expects the data map to hold all six lists; each is read with size() below.
                    item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    List<HashMap<String, Object>> matches = (List<HashMap<String, Object>>) item.get("matches");
                    List<HashMap<String, Object>> activities = (List<HashMap<String, Object>>) item.get("activities");//活动
                    List<HashMap<String, Object>> newses = (List<HashMap<String, Object>>) item.get("newses");//资讯
                    List<HashMap<String, Object>> members = (List<HashMap<String, Object>>) item.get("members");//会员
                    List<HashMap<String, Object>> stores = (List<HashMap<String, Object>>) item.get("stores");//门店
                    List<HashMap<String, Object>> trains = (List<HashMap<String, Object>>) item.get("trains");//培训
                    // No hits in any of the six groups shows only the no-data image: the last
                    // search's results are hidden. The adapter is given the new map only when at
                    // least one group has entries.
                    if (matches.size() == 0 && activities.size() == 0 && newses.size() == 0 && members.size() == 0 && stores.size() == 0 && trains.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                        lv.setVisibility(View.GONE);
                        // The prompt is hidden in both branches, so it never returns after the
                        // first successful search.
                        ll_prompt.setVisibility(View.GONE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                        adapter.setItem(item);
                        lv.setVisibility(View.VISIBLE);
                        ll_prompt.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A non-success status only shows the server message and leaves the visible
                    // results unchanged.
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Ten leading digits of the millisecond clock, which is whole seconds; the token below is
        // the MD5 of this string followed by HttpUtil.KEY.
        String time = (System.currentTimeMillis() + "").substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // Always non-empty, because onSearchClick skips blank text.
        params.put("keywords", keywords);
        controller.getData(HttpUtil.index_search, params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0); //强制隐藏键盘
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the activity hides the keyboard, finishes itself and returns false.
        // Every other key goes to the default handling, whose result is returned.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(icet_search.getWindowToken(), 0); //强制隐藏键盘
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
