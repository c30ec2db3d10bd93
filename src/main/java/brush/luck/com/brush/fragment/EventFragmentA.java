/*
 * Lists matches, one server page at a time, from the match_lists request in a pull-to-refresh list
 * with a search header, and opens a details screen for a tapped row. The first load starts when
 * EventFragment calls show() on an empty list, or in onCreateView if a request was queued in
 * pendingShows before the view existed. Setting listener in onCreateView is what tells
 * EventFragment that the view is ready. Pull-down reloads page 1, scrolling to the end asks for
 * the next page until totalPage is passed, and each successful response replaces or extends list,
 * which the adapter shows.
 */
package brush.luck.com.brush.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.EventDetailsActivity;
import brush.luck.com.brush.activity.SearchActivity;
import brush.luck.com.brush.adapter.EventAAdapter;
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

public class EventFragmentA extends BaseFragment implements View.OnClickListener, EventFragment.OnClickShowFragment {

    private View rootView;

    private View searchView;
    private EditText icet_search;
    private ImageView iv_nodata;
    private PullToRefreshListView mPullListView;
    /**
     * Rows in the order the pages arrived; the adapter is given this same list.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();

    private EventAAdapter adapter;
    private ListView lv;

    /**
     * The 1-based page number last requested; totalPage comes from the last successful response
     * and stays 0 until then, so a scroll before any load finds page 2 > 0 and sends nothing.
     */
    private int page = 1;
    /**
     * Cleared only after a successful response, so a failed refresh leaves it set and the next
     * success still replaces the rows.
     */
    private boolean isRefresh = false;
    private int totalPage = 0;

    public EventFragment.OnClickShowFragment getListener() {
        return listener;
    }

    /**
     * Null until onCreateView runs; EventFragment uses a non-null value as the sign that show()
     * can be called.
     */
    public EventFragment.OnClickShowFragment listener;

    private boolean isLoading = false;

    /**
     * Filled by EventFragment before the view exists; any content at all triggers the first load,
     * and nothing here empties it.
     */
    private ArrayList<Integer> pendingShows = new ArrayList<Integer>();

    public ArrayList<Integer> getPendingShows() {
        return pendingShows;
    }

    /**
     * Formats the pull label as month-day and 24-hour hour:minute.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_event_a, container, false);
            // findViews must run first, because initViews uses lv and searchView, which it sets.
            findViews();
            initViews();
            listener = this;
            if (pendingShows.size() > 0) {
                isRefresh = true;
                page = 1;
                match_lists("");
            }
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void initViews() {

        lv.addHeaderView(searchView);
        adapter = new EventAAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the search header, so rows are shifted by one: tapping position 3
                // opens list entry 2.
                if (i != 0) {
                    HashMap<String, Object> map = list.get(i - 1);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", Tools.formatString(map.get("title")));
                    bundle.putString("mid", Tools.formatString(map.get("mid")));
                    startAct(EventDetailsActivity.class, bundle);
                }

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!isLoading) {
            }
        }
    }

    /**
     * SHOW_DIALOG is sent before the request, and CLOSE_DIALOG on both success and failure.
     */
    private void match_lists(String keywords) {
        fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        OnDataGetListener onDataGetListener = new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String content = response.getContentAsString();
                HashMap<String, Object> result = JsonUtil.parseJsonFinal(content);
                String status = Tools.formatString(result.get(HttpUtil.STATUS));
                if (status.equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> models = (HashMap<String, Object>) result.get(HttpUtil.DATA);
                    // A missing totalPage leaves the earlier value in place only if
                    // Tools.formatInt does so; here it is replaced on every successful response.
                    totalPage = Tools.formatInt(models.get("totalPage"));
                    if (isRefresh) {
                        // Clearing before appending makes a pull-down replace the rows instead of
                        // adding a second copy of page 1.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                    }
                    list.addAll((List<HashMap<String, Object>>) models.get("models"));
                    // The empty-state image is shown only when the whole list, not just this page,
                    // has no rows.
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    closePull();
                    isLoading = true;
                } else {
                    // On a non-success status the message is shown, and the list is left as it
                    // was.
                    T.showToast(mContext, Tools.formatString(result.get(HttpUtil.MSG)));
                    closePull();
                }


            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
                closePull();
                // A page that did not load is asked for again at the next scroll.
                if (page > 1) {
                    page--;
                }
            }
        };
        BaseGetDataController getDataController = new BaseGetDataController(mContext, onDataGetListener);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // The first ten digits of the millisecond clock, whole seconds while that clock has
        // thirteen digits; the same value is sent as time and hashed with HttpUtil.KEY into token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        map.put("token", MD5.Md5(time + HttpUtil.KEY));
        map.put("time", time);
        // An empty string is sent when no authToken has been saved.
        map.put("authToken", sp.getString("authToken", ""));
        map.put("keywords", keywords);
        map.put("page", String.valueOf(page));
        getDataController.getData(HttpUtil.match_lists, map);
    }


    @Override
    public void findViews() {
        // Inflated without a parent because initViews adds it to the list as a header.
        searchView = LayoutInflater.from(mContext).inflate(R.layout.ll_search_head, null);
        mPullListView = (PullToRefreshListView) rootView.findViewById(R.id.mPullListView);
        icet_search = (EditText) searchView.findViewById(R.id.icet_search);
        iv_nodata = (ImageView) rootView.findViewById(R.id.iv_nodata);

        icet_search.setOnClickListener(this);
        // More rows load when the list is scrolled to its end, not by pulling up.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getActivity().getResources().getDrawable(R.color.white));
        lv.setDividerHeight(15);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                isRefresh = true;
                match_lists("");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With totalPage 3 and page 3, page becomes 4, no request is sent and the list
                // shows it has no more data; page keeps growing on later scrolls until a pull-down
                // resets it to 1.
                page++;
                if (page > totalPage) {
                    mPullListView.setHasMoreData(false);
                } else {
                    mPullListView.setHasMoreData(true);
                    match_lists("");
                }
            }
        });

        setLastUpdateTime();
    }


    /**
     * Both indicators are closed because either a pull-down or a scroll load may have started the
     * request.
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
        // An empty label for 0; the callers here always pass the current time.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icet_search:
                startAct(SearchActivity.class);
                break;
        }
    }

    @Override
    public void show() {
        // A load starts only when the list is empty, so returning to this tab keeps the rows and
        // the current page.
        if (null == list || list.size() == 0) {
            isRefresh = true;
            page = 1;
            match_lists("");
        }
    }


}
