/*
 * Shows the rows returned by the my_tarin_tarins request as a paged pull-to-refresh list, and
 * opens a detail or apply screen from it. Every load goes through mytarins. Its success callback
 * either replaces the shared list, when isRefresh is set, or appends the next page to it, then
 * hands that same list to the adapter. The fields page, totalPage and isRefresh are shared by the
 * pull listeners, the result handler and the request callbacks, so a refresh must set page to 1
 * and isRefresh to true before calling mytarins. A no-login status logs out of the chat service
 * and returns to the login screen.
 */
package brush.luck.com.brush.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MyTrainActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshListView mPullListView;
    private ImageView iv_nodata;
    private LinearLayout ll_right;
    /**
     * Next page to request, counted from 1. Pull-down and a RESULT_OK return reset it to 1,
     * pull-up advances it, and a failed request sets it back by one.
     */
    private int page = 1;
    /**
     * When true, the next successful response clears the list before adding rows. Only that
     * success path clears the flag, so after a failed refresh it stays set for the next success.
     */
    private boolean isRefresh = false;
    /**
     * Page count from the last successful response. It stays 0 until one arrives, so a pull-up
     * before then finds page above totalPage and sends no request.
     */
    private int totalPage = 0;
    private MyTrainAdapter adapter;
    /**
     * The adapter and the item click handler both use this one list instance, so ListView
     * positions index straight into it.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_train);


        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTrainActivity.this.finish();
            }
        });
        mPullListView = (PullToRefreshListView) findViewById(R.id.mPullListView);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);

        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        ll_right.setOnClickListener(this);

        // The pull-up gesture is off; further pages load when the list is scrolled to its end
        // instead.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);

        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        page = 1;
                        isRefresh = true;
                        mytarins(page);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Example: with totalPage 3 and page 3, page becomes 4, which exceeds 3.
                        // The footer then reports no more data and no request is sent, and page
                        // stays at 4 until a refresh resets it.
                        page = page + 1;
                        if (page > totalPage) {
                            mPullListView.setHasMoreData(false);
                        } else {
                            mPullListView.setHasMoreData(true);
                            mytarins(page);
                        }
                    }
                });

        adapter = new MyTrainAdapter(mContext, list);
        lv.setAdapter(adapter);

        // The first load runs with page 1 and isRefresh false, so it appends to the empty list.
        mytarins(page);


        setLastUpdateTime();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole row map goes along as a Serializable extra, with its sid as tarin_id.
                // Request code 101 makes a RESULT_OK return reload the list from page 1.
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
     * Ends whichever refresh animation is running, pull-down or scroll load, and stamps the label
     * with the current time.
     */
    private void closePull() {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        //更新时间
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label rather than a formatted epoch.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_right:
                Intent intent = new Intent();
                intent.setClass(mContext, TrainApplyActivity.class);
                // Uses the same request code 101 as the detail screen, so a RESULT_OK return from
                // either one triggers a reload.
                startActivityForResult(intent, 101);
                break;
        }
    }

    private void mytarins(int page) {
        // SHOW_DIALOG goes out before the request, and CLOSE_DIALOG follows on both the success and
        // failure paths.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {

                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);

                        if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(
                                HttpUtil.SUCCEED)) {
                            HashMap<String, Object> dataMap = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                            // totalPage is updated on every successful page, not only on the
                            // first.
                            totalPage = Tools.formatInt(dataMap.get("totalPage"));
                            if (isRefresh) {
                                list.clear();
                                adapter.notifyDataSetChanged();
                                isRefresh = false;
                                setLastUpdateTime();
                            }
                            List<HashMap<String, Object>> maps = (List<HashMap<String, Object>>) dataMap.get("models");
                            // New rows are appended after earlier pages, and the no-data image
                            // shows only when the combined list is empty.
                            list.addAll(maps);
                            if (list.size() == 0) {
                                iv_nodata.setVisibility(View.VISIBLE);
                            } else {
                                iv_nodata.setVisibility(View.INVISIBLE);
                            }
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                            closePull();
                        } else if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                            // The chat logout callback, not this branch, clears preferences and
                            // leaves the screen.
                            Hxlogout();
                        } else {
                            closePull();
                            String msg = Tools.formatString(map.get(HttpUtil.MSG));
                            // The toast appears unless the message equals that one fixed text, so
                            // an empty or missing message still produces a toast.
                            if (Tools.isNull(msg) || !msg.equals("没有数据")) {
                                T.showToast(mContext, msg);
                            }
                        }

                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        T.showToast(mContext, "网络错误");
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        // This page is the parameter the request was made with. A failed later
                        // page sets the field one lower, so the next scroll load asks for that
                        // page again. A failed page 1 leaves the field unchanged.
                        if (page > 1) {
                            MyTrainActivity.this.page = page - 1;
                        }
                        closePull();
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // time is the first ten digits of the millisecond clock, which is whole seconds while that
        // value has thirteen digits. token is the MD5 of time followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", this.sp.getString("authToken", ""));
        params.put("page", "" + page);
        // When the application has no city id, a fixed default city value is sent instead.
        if (!Tools.isNull(MyApplication.cityId)) {
            params.put("city", MyApplication.cityId);
        } else {
            params.put("city", "38");
        }
        controller.getData(HttpUtil.my_tarin_tarins, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 101 reloads. The list restarts at page 1 and is
        // replaced when the response succeeds.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    try {
                        page = 1;
                        isRefresh = true;
                        mytarins(page);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Logs out through EMChatManager, and both callbacks post their work through runOnUiThread.
     */
    private void Hxlogout() {
        EMChatManager.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After logout the login screen starts, every entry in the preferences
                        // editor is cleared and committed, and this screen finishes.
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }

}
