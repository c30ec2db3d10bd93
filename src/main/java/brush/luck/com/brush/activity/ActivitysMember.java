/*
 * Lists the people who have signed up for one activity, named by the aid extra of the starting
 * intent. activity_members() sends a signed request for that aid and, on success, takes the
 * server's data array as the whole list and hands it to the adapter; a pull-down repeats the
 * request. Tapping a person opens their homepage with their name, uid and phone. Every response
 * path ends in closePull, which releases the refresh indicator and updates the last-updated label.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MemberAdapter;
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
 * 已报名人员的列表
 */
public class ActivitysMember extends BaseActivity implements View.OnClickListener{
    private ListView lv;
    private MemberAdapter adapter;
    private List<HashMap<String,Object>> list = new ArrayList<>();
    private LinearLayout ll_back;
    private int page=1;//页数
    private boolean isRefresh=false;//是否刷新
    /**
     * Nothing in this class assigns it, so it stays 0 and the pull-up check compares against 0.
     */
    private int totalPage=0;//总页数
    private PullToRefreshListView mPullListView;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Replaced in onCreate by the aid extra and sent unchanged as the request's aid parameter.
     */
    private String aid="";
    private ImageView iv_nodata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitys_member);
        aid= getIntent().getStringExtra("aid");
        ll_back=(LinearLayout)findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        mPullListView=(PullToRefreshListView)findViewById(R.id.mPullListView);
        mPullListView.setPullLoadEnabled(false);
        // Both pull-up and scroll loading are off, so in practice the pull-down gesture is what
        // reaches the refresh listener.
        mPullListView.setScrollLoadEnabled(false);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        iv_nodata = (ImageView)findViewById(R.id.iv_nodata);
        lv.setDivider(getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);
        ll_back=(LinearLayout)findViewById(R.id.ll_back);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarting at page 1 with isRefresh set makes the next successful reply clear
                // the old rows first.
                page=1;
                isRefresh=true;
                activity_members();//获取已报名人员列表
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // This branch only updates the has-more flag and sends no request; with totalPage
                // at 0, any page above 0 turns it off.
                page++;
                if(page>totalPage){
                    mPullListView.setHasMoreData(false);
                }else{
                    mPullListView.setHasMoreData(true);
                }
            }
        });
        // The request is asynchronous, so the adapter created just after is already attached when
        // the reply comes back.
        activity_members();//获取已报名人员列表
        adapter=new MemberAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the list field, which after a successful load is the list object the
                // server returned.
                HashMap<String,Object> map = list.get(position);
                Bundle bundle = new Bundle();
                // The server keys name and phone are passed on under the keys nickname and mobile.
                bundle.putString("nickname", Tools.formatString(map.get("name")));
                bundle.putString("uid",Tools.formatString(map.get("uid")));
                bundle.putString("mobile",Tools.formatString(map.get("phone")));
                startAct(ToHomepageActivity.class, bundle);
            }
        });
        setLastUpdateTime();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * 获取已报名人员列表
     */
    private void activity_members() {
        // SHOW_DIALOG goes out before the request, and CLOSE_DIALOG is sent in both callbacks, so they
        // always pair.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller =
                new BaseGetDataController(mContext, new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> map = JsonUtil
                                .parseJsonFinal(jsonStr);


                        if (Tools.formatString(map.get(HttpUtil.STATUS))
                                .equals(HttpUtil.SUCCEED)) {

                            if (isRefresh) {
                                list.clear();
                                adapter.notifyDataSetChanged();
                                isRefresh = false;
                            }
                            // The field is reassigned to the server's list instead of appended to,
                            // since this reply is not paged; the adapter then receives it through
                            // setList.
                            list=(List<HashMap<String,Object>>) map.get(HttpUtil.DATA);
                            // The empty image shows only when the returned list has no rows.
                            if(list.size()==0){
                                iv_nodata.setVisibility(View.VISIBLE);
                            }else{
                                iv_nodata.setVisibility(View.INVISIBLE);
                            }
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                            // Called after the adapter update so the label time is taken once the
                            // new rows are in place.
                            closePull();
                        } else {
                            T.showToast(mContext, Tools
                                    .formatString(map.get(HttpUtil.MSG)));
                            closePull();
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                        closePull();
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
        hashMap.put("authToken", sp.getString("authToken", ""));
        hashMap.put("aid", aid);
        controller.getData(HttpUtil.activity_members, hashMap);
    }

    /**
     * 关闭下拉重置为之前的状态
     */
    private void closePull() {
        // Both indicators are completed so whichever one started the request is released.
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
}
