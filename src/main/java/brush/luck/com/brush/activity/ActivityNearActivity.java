/*
 * Shows a pull-to-refresh, paged list of nearby activities that the server returns for the stored
 * location and city. near() builds a signed request for the current page, and its callbacks merge
 * the reply into the shared list that the adapter displays. page, totalPage and isRefresh are the
 * shared state that the refresh listener, the response handler and onActivityResult coordinate
 * through. A pull-down, or a return from the create screen with data, resets to page 1 and marks
 * the list for clearing, while scrolling to the end advances page.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.ActivityNearAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 附近活动
 */
public class ActivityNearActivity extends BaseActivity implements View.OnClickListener{
    private ListView lv;
    private ActivityNearAdapter adapter;
    /**
     * Backing rows for the adapter; this same instance is cleared and appended to, so those
     * changes are what the list view shows.
     */
    private List<HashMap<String,Object>> list = new ArrayList<>();
    private LinearLayout ll_back,ll_create;
    private int page=1;//页数
    /**
     * Set when a reset starts and cleared by the success handler, so the old rows stay on screen
     * until the new first page arrives.
     */
    private boolean isRefresh=false;//是否刷新
    /**
     * Zero until the first successful reply; each success then takes it from data.totalPage.
     */
    private int totalPage=0;//总页数
    /**
     * Formats the last-updated label as month-day hour:minute.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private PullToRefreshListView mPullListView;
    private ImageView iv_nodata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_near);
        initViews();
    }
    private void initViews() {
        mPullListView=(PullToRefreshListView)findViewById(R.id.mPullListView);

        ll_create = (LinearLayout) findViewById(R.id.ll_create);
        iv_nodata  =(ImageView)findViewById(R.id.iv_nodata);
        // With the pull-up gesture off and scroll loading on, reaching the list end is what calls
        // onPullUpToRefresh.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);
        ll_back=(LinearLayout)findViewById(R.id.ll_back);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarting at page 1 with isRefresh set makes the success handler replace the
                // rows instead of appending to them.
                page=1;
                isRefresh=true;
                near();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page advances before the bound check; e.g. with totalPage 3 and page 3, page
                // becomes 4, exceeds 3, no request is sent and hasMoreData turns off.
                page++;
                if(page>totalPage){
                    mPullListView.setHasMoreData(false);
                }else{
                    mPullListView.setHasMoreData(true);
                    near();//附近活动
                }
            }
        });

        ll_create.setOnClickListener(this);
        // The request is asynchronous and the adapter is built right after on the same list
        // instance, so rows added in the callback still reach it.
        near();//附近活动
        adapter=new ActivityNearAdapter(list, mContext);
        lv.setAdapter(adapter);
        ll_back.setOnClickListener(this);
        setLastUpdateTime();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The row's aid is passed to the details screen as a string under the key aid.
                bundle.putString("aid", Tools.formatString(list.get(position).get("aid")));
                startAct(ActivitysDetails.class, bundle);
            }
        });
    }
    /**
     * 关闭下拉重置为之前的状态
     */
    private void closePull() {
        // Both indicators are completed because either a pull-down or a scroll load may have
        // started the request.
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }
    private String formatDateTime(long time) {
        // A zero time yields an empty label instead of a formatted epoch.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_create:
                Intent intent = new Intent();
                // With no stored uid the user is sent to login; otherwise the create screen opens
                // with request code 200, which onActivityResult listens for.
                if(Tools.isNull(sp.getString("uid",""))){
                    intent.setClass(mContext,LoginActivity.class);
                    startActivity(intent);
                }else{
                    intent.setClass(mContext,CreateActivitys.class);
                    startActivityForResult(intent,200);
                }

                break;
        }
    }
    /**
     * 附近活动
     */
    private void near() {
        // SHOW_DIALOG goes out before the request, and CLOSE_DIALOG is sent in both callbacks, so
        // each opened dialog is closed.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller =
                new BaseGetDataController(mContext, new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> map = JsonUtil
                                .parseJsonFinal(jsonStr);
                        // The indicators are released before the status check, so they stop on
                        // success and on a server error alike.
                        closePull();//关闭下拉

                        if (Tools.formatString(map.get(HttpUtil.STATUS))
                                .equals(HttpUtil.SUCCEED)) {
                            HashMap<String, Object> dataMap = (HashMap<String, Object>) map
                                    .get(HttpUtil.DATA);
                            totalPage=Tools.formatInt(dataMap.get("totalPage"));//总页数
                            if (isRefresh) {
                                // Clearing waits for the reply, and notifying straight away keeps
                                // the adapter from drawing rows that were just removed.
                                list.clear();
                                adapter.notifyDataSetChanged();
                                isRefresh = false;
                            }
                            // New models are appended, so page 2 follows page 1 in the same list.
                            list.addAll((List<HashMap<String,Object>>) dataMap.get("models"));
                            // The empty image shows only when no rows remain after the merge, e.g.
                            // a first page with zero models.
                            if(list.size()==0){
                                iv_nodata.setVisibility(View.VISIBLE);
                            }else{
                                iv_nodata.setVisibility(View.INVISIBLE);
                            }
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Undoes the increment from onPullUpToRefresh so the next scroll asks
                            // for the same page again; page 1 is never lowered.
                            if (page > 1) {
                                page--;
                            }
                            T.showToast(mContext, Tools
                                    .formatString(map.get(HttpUtil.MSG)));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        closePull();//关闭下拉
                        // As in the error branch, a failed page 2 drops back to 1, so a later
                        // scroll requests page 2 again.
                        if (page > 1) {
                            page--;
                        }
                        T.showToast(mContext, "网络错误");
                    }
                });

        LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
        // The first ten digits of the 13-digit millisecond clock are whole seconds; they are sent
        // as time and, joined with HttpUtil.KEY, hashed into token.
        String timeStampStr = String.valueOf(System.currentTimeMillis())
                .substring(0, 10);
        hashMap.put("token", MD5.Md5(timeStampStr + HttpUtil.KEY));
        hashMap.put("time", timeStampStr);
        // An empty string is sent when no authToken is stored.
        hashMap.put("authToken",sp.getString("authToken", ""));
        // Location and city are read from the application-wide values at request time, so each
        // page uses whatever they hold then.
        hashMap.put("lng", MyApplication.lng+"");//经度
        hashMap.put("lat", MyApplication.lat+"");//纬度
        hashMap.put("city", MyApplication.cityId);//城市ID
        hashMap.put("page", page + "");
        controller.getData(HttpUtil.lists, hashMap);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                // Any result that carries non-null data reloads from page 1; the result code is
                // not checked.
                if(data!=null){
                    page=1;
                    isRefresh=true;
                    near();//附近活动
                }
                break;
            default:
                break;
        }
    }
}
