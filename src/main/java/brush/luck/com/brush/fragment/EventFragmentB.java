/*
 * Shows a pull-to-refresh list of news items from the match_newses endpoint, topped by a header
 * with an auto-scrolling banner. onCreateView builds the views once through findViews then
 * initViews, and fetches only if pendingShows has entries; otherwise show() starts the first load.
 * newses() posts a signed, paged request, and its callback rewrites the shared list, images, page
 * and totalPage fields before redrawing both adapters. The first three items of a first page
 * longer than three become the banner and are taken out of the list. Taps on rows or banners open
 * NewsDetailsActivity with the same bundle keys.
 */
package brush.luck.com.brush.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.NewsDetailsActivity;
import brush.luck.com.brush.adapter.EventBAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.banner.BannerPagerAdapter;
import brush.luck.com.brush.banner.BannerViewPager;
import brush.luck.com.brush.banner.CourseCirclePageIndicatorView;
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

public class EventFragmentB extends BaseFragment implements
        EventFragment.OnClickShowFragment {

    /**
     * Returns null until onCreateView has run, because that is where listener is set to this
     * fragment.
     */
    public EventFragment.OnClickShowFragment getListener() {
        return listener;
    }

    /**
     * The returned list is the live field, so entries a caller adds before onCreateView make that
     * call load the first page at once.
     */
    public ArrayList<Integer> getPendingShows() {
        return pendingShows;
    }

    private View rootView, headView;
    private PullToRefreshListView mPullListView;
    private ListView lv;
    private EditText icet_search;
    /**
     * Rows shown by EventBAdapter; the same list object is shared with the adapter and rebuilt in
     * place by newses().
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Banner items, filled only once, the first time a response arrives while this is empty.
     */
    private List<HashMap<String, Object>> images = new ArrayList<>();
    /**
     * 1-based page sent to the server; reset to 1 on refresh and moved by pull-up and failed
     * loads.
     */
    private int page = 1;
    private boolean isRefresh = false;
    /**
     * Page count from the last successful response; it stays 0 until then, so a pull-up before any
     * load only reports that there is no more data.
     */
    private int totalPage = 0;
    private EventBAdapter adapter;
    private int times = 4000;
    /**
     * Resized to the banner count whenever the banner is built.
     */
    private ImageView[] iv_vp = null;
    private ImageView iv_nodata;
    private BannerViewPager mBannerPager;
    private CourseCirclePageIndicatorView mBannerIndicator;
    private BannerPagerAdapter imageAdapter;
    /**
     * Set true after each successful response.
     */
    private boolean isLoading = false;
    private FrameLayout fr_top;

    private ArrayList<Integer> pendingShows =new ArrayList<>();

    /**
     * Format of the "last updated" label, for example "03-07 14:05".
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "MM-dd HH:mm");
    public EventFragment.OnClickShowFragment listener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once and reused when the fragment's view is created again, so
        // list, page and banner state survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_event_b, container, false);
            findViews();
            initViews();
            listener = this;
            // Data is fetched on creation only when pendingShows has entries. Otherwise
            // loading waits for show().
            if(pendingShows.size()>0){
                page = 1;
                isRefresh = true;
                newses();//获取数据列表
            }
        }
        // A reused rootView may still be attached to its old container; it must be detached before
        // being returned or adding it again would fail.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);// 从父控件中移除
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        lv.addHeaderView(headView);
        int width = MyApplication.screenWidth;
        // The banner keeps a 16:9 shape; with a 1080 px screen width the height is 1080 * 9 / 16 =
        // 607 after integer division.
        int height = width * 9 / 16;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.screenWidth,
                height);
        fr_top.setLayoutParams(lp);
        imageAdapter = new BannerPagerAdapter(mContext, images);
        mBannerPager.setAdapter(imageAdapter);
        adapter = new EventBAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list has a header view at position 0, which opens nothing, so adapter
                // position 1 maps to list index 0.
                if (position == 0) {
                    return;
                }
                HashMap<String, Object> map = list.get(position - 1);
                Bundle bundle = new Bundle();
                bundle.putString("title", Tools.formatString(map.get("title")));
                bundle.putInt("is_collect",Tools.formatInt(map.get("is_collect")));
                bundle.putString("new_id", Tools.formatString(map.get("new_id")));
                bundle.putString("href",Tools.formatString(map.get("href")));
                bundle.putString("cover",Tools.formatString(map.get("cover")));
                startAct(NewsDetailsActivity.class, bundle);
            }
        });
        // Banner taps send the same five keys as row taps, so both open the same details screen.
        imageAdapter
                .setOnBannerClickListener(new BannerPagerAdapter.OnBannerClickListener() {

                    @Override
                    public void onBannerClickListener(int position) {
                        HashMap<String, Object> map = images.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putString("title",
                                Tools.formatString(map.get("title")));
                        bundle.putInt("is_collect",Tools.formatInt(map.get("is_collect")));
                        bundle.putString("new_id",
                                Tools.formatString(map.get("new_id")));
                        bundle.putString("cover", Tools
                                .formatString(map.get("cover")));
                        bundle.putString("href", Tools.
                                formatString(map.get("href")));
                        startAct(NewsDetailsActivity.class, bundle);
                    }

                    @Override
                    public void setBannerHeight(int height, int width) {
                    }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !isLoading) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    // 初始化视图
    @Override
    public void findViews() {
        // Inflated with a null parent, so only the attributes of the layout's own root are lost;
        // it becomes the list header in initViews.
        headView = LayoutInflater.from(mContext).inflate(R.layout.news_head,
                null);
        mBannerPager = (BannerViewPager) headView
                .findViewById(R.id.banner_pager);
        mBannerIndicator = (CourseCirclePageIndicatorView) headView
                .findViewById(R.id.banner_indicator);
        fr_top = (FrameLayout) headView.findViewById(R.id.fr_top);
        // rootView must already be inflated, which is why onCreateView calls this before
        // initViews.
        mPullListView = (PullToRefreshListView) rootView
                .findViewById(R.id.mPullListView);
        // Pull-down stays the refresh gesture, while extra pages come through onPullUpToRefresh
        // below.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        iv_nodata = (ImageView) rootView.findViewById(R.id.iv_nodata);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        // A color resource is used as the divider drawable, drawn 2 px tall.
        lv.setDivider(getActivity().getResources().getDrawable(R.color.line_color));
        lv.setDividerHeight(2);
        // 下啦布局监听
        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        page = 1;
                        isRefresh = true;
                        newses();
                    }

                    // 上啦布局监听
                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The page is advanced before the check; with totalPage 2 and page 2, page
                        // becomes 3, no request is sent and the list is marked as having no more
                        // data.
                        page++;
                        if (page > totalPage) {
                            mPullListView.setHasMoreData(false);
                        } else {
                            mPullListView.setHasMoreData(true);
                            newses();
                        }
                    }
                });
        setLastUpdateTime();
    }

    /**
     * Called after every response, success or failure, so neither spinner is left running.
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
        // A zero time gives an empty label instead of the formatted epoch.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    // 获取新闻列表及轮播图
    private void newses() {
        BaseGetDataController mHttpController = new BaseGetDataController(
                mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> map = JsonUtil
                        .parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get(HttpUtil.STATUS))
                        .equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> dataMap = (HashMap<String, Object>) map
                            .get(HttpUtil.DATA);
                    totalPage = Tools.formatInt(dataMap.get("totalPage"));
                    // On refresh the old rows are cleared before the new page is appended, so
                    // refreshed results replace the list instead of repeating it.
                    if (isRefresh) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                    }
                    list.addAll((List<HashMap<String, Object>>) dataMap
                            .get("models"));
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    // The banner is built once; later refreshes keep the first banner even when
                    // the news changes.
                    if (images.size() == 0) {
                        // Banners are taken only when more than three items arrived; with exactly
                        // three or fewer the banner stays empty and every item stays in the list.
                        if (list.size() > 3) {
                            images.add(list.get(0));
                            images.add(list.get(1));
                            images.add(list.get(2));
                        }
                        iv_vp = new ImageView[images.size()];
                        mBannerPager.startAutoScroll();
                        // The size check avoids dividing by zero. The start item is a multiple of
                        // the banner count near the middle of the int range: with 3 banners,
                        // 1073741823 % 3 is 0, so the pager starts at 1073741823.
                        if (images.size() > 0) {
                            mBannerPager.setCurrentItem(Integer.MAX_VALUE / 2
                                    - Integer.MAX_VALUE / 2 % images.size());
                        }
                        imageAdapter.setFlag(1);
                        imageAdapter.setmImageUrlList(images);
                        imageAdapter.notifyDataSetChanged();
                        List<String> contentList = new ArrayList<>();
                        for (int i = 0; i < images.size(); i++) {
                            String title = Tools
                                    .formatString(images.get(i)
                                            .get("title"));
                            contentList.add(title);
                        }
                        mBannerIndicator.setContentList(contentList);
                        mBannerIndicator.setViewPager(mBannerPager);
                        mBannerPager.setVisibility(View.VISIBLE);
                        mBannerIndicator.setVisibility(View.VISIBLE);
                    }
                    // The three rows shown in the banner are dropped from the first page so they
                    // are not listed twice; this also happens on each refresh, even though the
                    // banner itself is not rebuilt then.
                    if (page == 1 && list.size() > 3) {
                        list.remove(0);
                        list.remove(0);
                        list.remove(0);
                    }
                    adapter.setList(list);
                    adapter.setType("0");
                    adapter.notifyDataSetChanged();
                    closePull();
                    // Only a successful, well-formed response reaches this line; a server error
                    // shows the returned message instead.
                    isLoading = true;
                } else {
                    T.showToast(mContext,
                            Tools.formatString(map.get(HttpUtil.MSG)));
                    closePull();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                T.showToast(mContext, "网络错误");
                closePull();
                // A page that did not load is asked for again at the next scroll.
                if (page > 1) {
                    page--;
                }
            }
        });
        // A LinkedHashMap keeps the parameters in insertion order when the request is built.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // currentTimeMillis is a 13-digit number today, so its first ten digits are whole seconds;
        // that string is both sent as time and hashed with HttpUtil.KEY to form the token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // An empty authToken is sent when none is stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", String.valueOf(page));
        mHttpController.getData(HttpUtil.match_newses, params);
    }

    /**
     * 获取页面数据的接口，在其fragment中实现
     */
    @Override
    public void show() {
        // Loads only while the list is still empty, so showing the fragment again keeps the rows
        // it already has.
        if (list == null || list.size() == 0) {
            page = 1;
            isRefresh = true;
            newses();
        }
    }
}
