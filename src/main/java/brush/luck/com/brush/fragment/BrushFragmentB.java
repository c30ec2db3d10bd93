/*
 * Shows a paged list of records from the shua_lists endpoint, with pull-down to reload and scroll
 * loading for the next page. onCreateView builds the view once, and there findViews sets up the
 * pull list while initViews sets up the adapter. onResume and the refresh listener set page and
 * isRefresh and then call shua_lists. Its success handler either replaces or extends the shared
 * list and redraws it. page, totalPage and isRefresh are the state that ties each request to how
 * its answer is merged, and tapping a row opens BrushMapActivity with fields copied from that row.
 */
package brush.luck.com.brush.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.BrushMapActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.adapter.BrushAAdapter;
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
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BrushFragmentB extends BaseFragment {
    private View rootView;
    private ImageView iv_nodata;
    private PullToRefreshListView mPullListView;
    private ListView lv;
    /**
     * Rows shown by the adapter; this one list object is kept and changed in place, so the adapter
     * built in initViews keeps seeing it.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private BrushAAdapter adapter;
    /**
     * 1-based page number sent with each request; totalPage is the page count from the last
     * successful answer and bounds scroll loading.
     */
    private int page = 1;
    private boolean isRefresh = false;
    private int totalPage = 0;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and then kept, so the list, adapter and page
        // state survive the view being recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_brushs_kate_list, container, false);
            findViews();
            initViews();
        }
        // A View can have only one parent, so a cached view still attached to its earlier
        // container is detached before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        adapter = new BrushAAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions map straight to list indexes because this list has no header view.
                // Keys are renamed on the way: duration is sent as startTime and pace as speed.
                HashMap<String, Object> data = list.get(i);

                Bundle b = new Bundle();
                b.putString("sid", Tools.formatString(data.get("sid")));
                b.putString("img", Tools.formatString(data.get("img")));
                b.putString("distance", Tools.formatString(data.get("distance")));
                b.putString("startTime", Tools.formatString(data.get("duration")));
                b.putString("speed", Tools.formatString(data.get("pace")));
                b.putString("calorie", Tools.formatString(data.get("calorie")));
                startAct(BrushMapActivity.class, b);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the flag makes the next successful response replace the list instead of
        // appending to it; the list starts again from the first page, with more pages to load.
        page = 1;
        mPullListView.setHasMoreData(true);
        isRefresh = true;
        shua_lists();
    }

    @Override
    public void findViews() {
        mPullListView = (PullToRefreshListView) rootView.findViewById(R.id.mPullListView);
        iv_nodata = (ImageView) rootView.findViewById(R.id.iv_nodata);

        // Pull-up gesture loading is off and scroll loading is on, so onPullUpToRefresh is the
        // path that pages forward.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getActivity().getResources().getDrawable(R.color.xml_bgF8));
        lv.setDividerHeight(15);

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                isRefresh = true;
                shua_lists();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with totalPage 3 and page 3 already shown, the next scroll makes page
                // 4, which is above 3, so the footer is told there is no more data and no request
                // is sent.
                page++;
                if (page > totalPage) {
                    mPullListView.setHasMoreData(false);
                } else {
                    mPullListView.setHasMoreData(true);
                    shua_lists();
                }
            }
        });
        setLastUpdateTime();
    }

    private void shua_lists() {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                String content = entity.getContentAsString();
                HashMap<String, Object> result = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(result.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // 加载成功
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get(HttpUtil.DATA);
                    // Updated on every successful answer, so onPullUpToRefresh always compares
                    // against the latest count.
                    totalPage = Tools.formatInt(data.get("totalPage"));
                    // Only the first answer after a reload empties the list. The flag is reset
                    // here, so answers for later pages skip this block and append.
                    if (isRefresh) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                    }
                    list.addAll((List<HashMap<String, Object>>) data.get("models"));
                    // The placeholder image shows only when the merged list is empty, for example
                    // after a reload whose first page has no models.
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    closePull();
                } else if (Tools.formatString(result.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
                } else {
                    T.showToast(mContext, Tools.formatString(result.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                T.showToast(mContext, "网络错误");
                closePull();
                // A page that did not load is asked for again at the next scroll.
                if (page > 1) {
                    page--;
                }
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first 10 digits of the 13-digit millisecond clock give whole seconds, e.g.
        // 1234567890123 gives 1234567890. token is the MD5 of that text followed by HttpUtil.KEY,
        // so both must be built from the same time.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // page is read when the request is built, so every caller sets page before calling this
        // method.
        params.put("page", String.valueOf(page));
        controller.getData(HttpUtil.shua_lists, params);
    }

    private void Hxlogout() {
        // Logs out of the chat service with true as the first argument. On success the login
        // screen opens and edit is cleared and committed; on error only a toast is shown. Both
        // callbacks post their work with runOnUiThread so it runs on the main thread whatever
        // thread delivers them.
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }

    /**
     * Ends both refresh states, since either gesture may have started the request, and stamps the
     * label with the current time.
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
        // A zero time yields an empty label; any other time is shown as month-day and 24-hour
        // hour:minute.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

}
