/*
 * Shows the user's saved items in one paged pull-to-refresh list with two tabs. Type "0" rows open
 * a news detail screen and type "1" rows open a video screen. Every load goes through collects,
 * which posts the current type and page and, on a successful reply, either replaces the list (when
 * isRefresh is set) or appends the next page to it. The fields page, isRefresh, totalPage and type
 * are shared by onResume, the tab clicks, the pull callbacks and the response handler, so callers
 * set page and isRefresh before calling collects. A not-logged-in reply ends the chat session and
 * returns to the login screen.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.EventBAdapter;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.library.Slidr;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功能：我的收藏
 */
public class MyCollectionActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView iv_nodata;
    private LinearLayout ll_back;
    private ListView lv;
    private TextView tv_tab1, tv_tab2;

    //EventB数据集合
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private EventBAdapter adapter;

    /**
     * The 1-based page to request next. It is reset to 1 for any full reload and stepped back
     * after a failed load.
     */
    private int page = 1;
    /**
     * Set before a page-1 load so that the next successful reply clears the old rows before adding
     * the new ones. It is cleared once that has happened.
     */
    private boolean isRefresh = false;
    /**
     * The page count from the last successful reply, which bounds pull-up loading. It starts at 0,
     * so a pull-up before any reply reports that there is no more data.
     */
    private int totalPage = 0;

    //显示刷新时间
    private PullToRefreshListView mPullListView;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * The tab selector sent to the server and checked on item click: "0" for the first tab and "1"
     * for the second.
     */
    private String type = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        //设置右滑关闭
        Slidr.attach(this, mConfig);

        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the current tab from page 1 each time the screen returns to the front, including
        // the first time after onCreate.
        page = 1;
        isRefresh = true;
        collects(type);
    }

    private void initViews()
    {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        mPullListView = (PullToRefreshListView)findViewById(R.id.mPullListView);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        tv_tab1 = (TextView) findViewById(R.id.tv_tab1);
        tv_tab2 = (TextView) findViewById(R.id.tv_tab2);

        tv_tab1.setOnClickListener(this);
        tv_tab2.setOnClickListener(this);

        //上拉加载控制
        mPullListView.setPullLoadEnabled(false);//不允许上拉加载
        mPullListView.setScrollLoadEnabled(true);//滑到底部自动加载更多
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);

        lv.setDivider(getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                page = 1;
                isRefresh = true;
                //下拉刷新
                collects(type);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Advances before checking. Example: with totalPage 3 and page 3, page becomes 4,
                // no request is sent and the footer shows no more data. page stays at 4 until a
                // refresh resets it.
                page++;
                if (page > totalPage)
                    mPullListView.setHasMoreData(false);
                else
                {
                    mPullListView.setHasMoreData(true);
                    //上拉加载
                    collects(type);
                }
            }
        });

        setLastUpdateTime();

        ll_back.setOnClickListener(this);

        // The adapter is built on the same list instance that the response handler clears and
        // fills, so a change followed by notifyDataSetChanged redraws it.
        adapter = new EventBAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HashMap<String, Object> map = list.get(position);
                Bundle bundle = new Bundle();
                // The target screen is chosen from the current tab value, not from the row. Its
                // extras are read from the row map by key.
                if (type.equals("0"))
                {
                    bundle.putString("title", Tools.formatString(map.get("title")));
                    bundle.putString("new_id", Tools.formatString(map.get("new_id")));
                    bundle.putInt("is_collect", Tools.formatInt(map.get("is_collect")));
                    bundle.putString("href", Tools.formatString(map.get("href")));
                    startAct(NewsDetailsActivity.class, bundle);
                }
                else {
                    bundle.putString("videoId", Tools.formatString(map.get("video_id")));
                    bundle.putString("avatar", Tools.formatString(map.get("avatar")));
                    startAct(VideoPlayDetailsActivity.class, bundle);
                }
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ll_back:
                this.finish();
                break;

            case R.id.tv_tab1:
                // Switching tabs restarts paging at page 1 and asks for a load that replaces the
                // rows with those of the new type.
                page = 1;
                isRefresh = true;
                type = "0";
                collects(type);
                break;

            case R.id.tv_tab2:
                page = 1;
                isRefresh = true;
                type = "1";
                collects(type);
                break;

            default:
                break;
        }
    }

    /**
     * 我的收藏-视频、资讯收藏
     */
    private void collects(final String type)
    {
        // The progress dialog is shown before the request and closed first thing in both
        // callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener()
        {
            @Override
            public void onGetDataSucceed(ResponseEntity status)
            {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only a success status changes the list. The other two branches leave list, page
                // and the pull indicators untouched.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED))
                {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    // totalPage is refreshed on every successful reply, so the pull-up bound
                    // follows the server's latest count.
                    totalPage = Tools.formatInt(item.get("totalPage"));

                    if (isRefresh)
                    {
                        // Clearing inside the reply rather than before the request keeps the old
                        // rows on screen until the new ones arrive.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                    }

                    List<HashMap<String, Object>> models = (List<HashMap<String, Object>>)item.get("models");
                    list.addAll(models);

                    // The empty-state image depends on the combined list, so an empty page
                    // appended after earlier rows keeps it hidden.
                    if (list.size() == 0)
                        iv_nodata.setVisibility(View.VISIBLE);
                    else
                        iv_nodata.setVisibility(View.INVISIBLE);

                    adapter.setList(list);
                    // The adapter receives the type captured by this request, which is the tab
                    // value at the time collects was called.
                    adapter.setType(type);
                    adapter.notifyDataSetChanged();

                    closePull();
                }
                else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin))
                {
                    // The server reported the session as not logged in. See Hxlogout.
                    Hxlogout();
                }
                else
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
            }

            @Override
            public void onGetDataFailed(ResponseEntity status)
            {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Undoes the increment made by a pull-up so the same page is requested again next
                // time. page is never lowered below 1.
                if (page > 1)
                    page--;
                T.showToast(mContext, "网络错误");
                closePull();
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // time is the leading ten digits of the millisecond clock, which is whole seconds while
        // that clock has thirteen digits. token is the MD5 of that same string joined with
        // HttpUtil.KEY, so both values must come from one reading of the clock.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", type);
        params.put("page", page + "");
        controller.getData(HttpUtil.user_my_collects, params);
    }

    //关闭下拉刷新和上拉加载
    private void closePull()
    {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    //刷新时显示时间，下拉刷新和上拉加载都要调用
    private void setLastUpdateTime()
    {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time)
    {
        // A zero time yields an empty label.
        if (0 == time)
            return "";
        return mDateFormat.format(new Date(time));
    }

    private void Hxlogout()
    {
        // Logs out of the chat service. On success it opens the login screen, clears the stored
        // preferences through edit and closes this screen. Both outcomes are posted with
        // runOnUiThread before they touch views.
        EMChatManager.getInstance().logout(true, new EMCallBack()
        {
            @Override
            public void onSuccess()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onError(final int code, String message)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status)
            {

            }
        });
    }
}
