/*
 * Shows a paged list of trains fetched from HttpUtil.tarin_tarins in a pull-to-refresh list.
 * mytarins requests one page, and its response either replaces the list (after a pull-down,
 * flagged by isRefresh) or appends to it. Each response also stores totalPage, which stops further
 * pull-up loads. Tapping a row opens TrainDetailsActivity with that row's map. A noLogin status
 * logs out of the chat service, clears stored preferences and returns to LoginActivity.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MyTrainAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class TrainsListActivity extends BaseActivity {
    private int page = 1;
    /**
     * Set by a pull-down and cleared by the next successful response, which then empties the list
     * before appending the new page.
     */
    private boolean isRefresh = false;
    /**
     * This is zero until the first successful response, so a pull-up before then makes page 2,
     * which is greater than 0, and reports no more data without sending a request.
     */
    private int totalPage = 0;
    private MyTrainAdapter adapter;
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private PullToRefreshListView mPullListView;
    private ListView lv;
    private ImageView iv_nodata;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trains_list);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mPullListView = (PullToRefreshListView) findViewById(R.id.mPullListView);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        // More pages load when the list is scrolled to the bottom, not through a pull gesture.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                isRefresh = true;
                mytarins(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page counter advances before the check. With totalPage 3 and page 3 shown,
                // the next pull-up makes page 4, marks no more data and sends nothing; page stays
                // at 4 until a pull-down resets it.
                page++;
                if (page > totalPage) {
                    mPullListView.setHasMoreData(false);
                } else {
                    mPullListView.setHasMoreData(true);
                    mytarins(page);
                }
            }
        });


        // The adapter wraps the same list instance that responses fill, and it is attached before
        // the first request so the callback can use it.
        adapter = new MyTrainAdapter(mContext, list);
        lv.setAdapter(adapter);
        mytarins(page);
        setLastUpdateTime();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's map is passed whole, and its sid is copied under the key tarin_id;
                // request code 101 tags the result coming back from TrainDetailsActivity.
                HashMap<String, Object> map = list.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("tarin_id", Tools.formatString(map.get("sid")));
                bundle.putSerializable("map", map);
                intent.setClass(mContext, TrainDetailsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
            }
        });
    }

    /**
     * Ends both refresh animations and stamps the label. It is called on success, on failure and
     * on every error status except noLogin.
     */
    private void closePull() {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time yields an empty label; both callers here pass the current clock.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Requests one page. The parameter shadows the page field, so callers pass in the page to
     * load. A loading dialog is shown through ac_mHandler and closed in both callbacks.
     */
    private void mytarins(int page) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(hashMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data = (HashMap<String, Object>) hashMap.get(HttpUtil.DATA);
                    totalPage = Tools.formatInt(data.get("totalPage"));
                    if (isRefresh) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                        setLastUpdateTime();
                    }
                    // The new page's models are appended, so after a refresh the list holds only
                    // page 1 and each later pull-up grows it by one page.
                    list.addAll((List<HashMap<String, Object>>) data.get("models"));
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    closePull();
                } else if (Tools.formatString(hashMap.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
                } else {
                    closePull();
                    String msg = Tools.formatString(hashMap.get(HttpUtil.MSG));
                    // the "no data" message is not shown to the user
                    if (Tools.isNull(msg) || !msg.equals("没有数据")) {
                        T.showToast(mContext, msg);
                    }
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                closePull();
            }
        });
        LinkedHashMap<String, String> prams = new LinkedHashMap<String, String>();
        // The millisecond clock is cut to ten digits, which gives whole seconds; that string is
        // hashed with HttpUtil.KEY through MD5Util for the token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        prams.put("time", time);
        prams.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        prams.put("authToken", sp.getString("authToken", ""));
        prams.put("page", page + "");
        // Without a city id in MyApplication, a fixed default id is sent instead.
        if (!Tools.isNull(MyApplication.cityId)) {
            prams.put("city", MyApplication.cityId);
        } else {
            prams.put("city", "38");
        }
        controller.getData(HttpUtil.tarin_tarins, prams);
    }

    /**
     * Logs out of the Easemob chat manager, and both callbacks do their UI work through
     * runOnUiThread. On success it opens LoginActivity, clears all stored preferences through edit
     * and finishes this screen; on error it only shows a toast.
     */
    private void Hxlogout() {
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {
            }

        });
    }

}
