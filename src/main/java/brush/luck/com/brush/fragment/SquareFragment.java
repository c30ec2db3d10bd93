/*
 * Shows a "square" screen: a banner carousel in the header of a two-column pull-to-refresh grid,
 * with the grid filled page by page from posts. show(), or onCreateView when pendingShows has
 * entries, starts both requests; pull-down restarts at page 1 and pull-up asks for the next page
 * while page does not exceed total_page. ads() fills the carousel and caches the raw banner JSON
 * in SharedPreferences, reading it back when a request fails. SnsList() appends the first image of
 * each post to images, and clears the grid first when isRefresh is set. Both requests send a time
 * value, an MD5 token built from it and the stored authToken.
 */
package brush.luck.com.brush.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.HomeWebViewActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.adapter.SquareAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.banner.BannerPagerAdapter;
import brush.luck.com.brush.banner.BannerViewPager;
import brush.luck.com.brush.banner.CourseCirclePageIndicatorView;
import brush.luck.com.brush.customview.HeaderGridView;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshHeaderGridView;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 广场
 */

public class SquareFragment extends BaseFragment implements AboutBaseFragment.OnClickShowFragment{
    /**
     * Inflated once and kept, so later onCreateView calls return the same views and the data
     * already loaded.
     */
    private View rootView;
    private View headView;
    private BannerViewPager mBannerPager;
    private CourseCirclePageIndicatorView mBannerIndicator;
    /**
     * Banner entries from the last ads() response or the cache; the click handler reads them by
     * pager position.
     */
    private List<HashMap<String, Object>> imgs = new ArrayList<>();
    private BannerPagerAdapter imageAdapter;
    private int times = 4000;
    private ImageView[] iv_vp = null;
    private FrameLayout fr_top;
    /**
     * Raw models of the most recent page only, replaced on each success; show() reloads when it is
     * null or empty.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Grid items built up across pages, one per post (its first image). Cleared only when a
     * refresh succeeds.
     */
    private List<HashMap<String, Object>> images = new ArrayList<>();
    /**
     * Page count from the last successful response; pull-up stops asking once page goes past it.
     */
    private int total_page = 1;
    private int page = 1;
    private PullToRefreshHeaderGridView pullGridView;
    /**
     * Set before a first-page load so the success handler clears old items before adding new ones,
     * then resets it.
     */
    private boolean isRefresh = false;
    private HeaderGridView mGridView;
    private SquareAdapter adapter;
    /**
     * Exposed by a getter; onCreateView starts loading at once only when it holds entries.
     */
    private ArrayList<Integer> pendingShows = new ArrayList<>();
    private boolean isLoading = false;
    private ImageView iv_nodata;
    /**
     * Overwritten by every post read, so the adapter gets the value from the last post on the
     * page.
     */
    private String imgs_base_url = "";
    private LinearLayout ll_dian;
    private TextView tv_name;
    /**
     * Created in initViews from sp; ads() needs it to cache the banner response.
     */
    private SharedPreferences.Editor edit;
    AboutBaseFragment.OnClickShowFragment listener;

    public AboutBaseFragment.OnClickShowFragment getListener() {
        return listener;
    }

    public ArrayList<Integer> getPendingShows() {
        return pendingShows;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Finding views, wiring them and the first load run only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_square, container, false);
            findViews();
            initViews();
            listener = this;
            // Loading starts here only if pendingShows already has entries. Otherwise show()
            // starts it.
            if (pendingShows.size() > 0) {
                isRefresh = true;
                ads();
                SnsList(page);
            }
        }
        // A cached view may still be attached to the previous container, and Android throws when a
        // view with a parent is added again, so it is detached first.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // Must exist before any ads() response arrives, which is why initViews runs before the
        // loads below.
        edit = sp.edit();
        // Gives the banner frame a 16:9 ratio; a 1080-pixel width gives 1080*9/16 = 607 by integer
        // division.
        int height = MyApplication.screenWidth * 9 / 16;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MyApplication.screenWidth, height);
        fr_top.setLayoutParams(layoutParams);
        imageAdapter = new BannerPagerAdapter(mContext, imgs);
        mBannerPager.setAdapter(imageAdapter);
        adapter = new SquareAdapter(mContext, images);
        mGridView.addHeaderView(headView);
        mGridView.setAdapter(adapter);
        imageAdapter.setOnBannerClickListener(new BannerPagerAdapter.OnBannerClickListener() {
            @Override
            public void setBannerHeight(int height, int width) {

            }

            @Override
            public void onBannerClickListener(int position) {
                Bundle bundle = new Bundle();
                // Uses the position straight as an index into imgs, so the callback must pass the
                // real banner index, not the virtual pager index.
                HashMap<String, Object> map = imgs.get(position);
                String href = Tools.formatString(map.get("href"));
                String ads_title = Tools.formatString(map.get("ads_title"));
                String img_path = Tools.formatString(map.get("img_path"));
                if (!Tools.isNull(href)) {
                    // Keeps the text up to and including the last '='. With no '=' lastIndexOf
                    // gives -1, the substring is empty and the link goes to the web view branch.
                    String substring = href.substring(0, href.lastIndexOf("=") + 1);
                    if (substring.equals("http://www.app.example/frontend/web/site/live?id=")) {
                        int lastIndexOf = href.lastIndexOf("=");
                        // The id is everything after the last '='; a link ending in "?id=42" gives
                        // "42".
                        String uid = href.substring(lastIndexOf + 1, href.length());
                        bundle.putInt("type", 1);
                        bundle.putString("title", ads_title);
                        bundle.putString("uid", uid);
                        startAct(ToHomepageActivity.class, bundle);
                    } else {
                        bundle.putString("href", href);
                        bundle.putString("ads_title", ads_title);
                        bundle.putString("img_path", img_path);
                        startAct(HomeWebViewActivity.class, bundle);
                    }
                }
            }
        });

        pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Going back to page 1 with isRefresh set makes the success handler replace the
                // grid instead of adding to it.
                page = 1;
                isRefresh = true;
                SnsList(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // page is raised before the check. With total_page 3, a pull from page 3 makes it
                // 4, sends no request and turns off more-data. It stays past the end until a
                // pull-down sets it back to 1.
                page++;
                if (page > total_page) {
                    pullGridView.setHasMoreData(false);
                } else {
                    SnsList(page);
                }
            }
        });
    }

    @Override
    public void findViews() {
        // Inflated without a parent; fr_top gets its size later in initViews.
        headView = LayoutInflater.from(mContext).inflate(R.layout.square_head, null);
        mBannerPager = headView.findViewById(R.id.banner_pager);
        mBannerIndicator = headView.findViewById(R.id.banner_indicator);
        // rootView must already be inflated, which onCreateView does before calling this.
        iv_nodata = rootView.findViewById(R.id.iv_nodata);
        pullGridView = rootView.findViewById(R.id.pullGridView);
        fr_top = headView.findViewById(R.id.fr_top);
        pullGridView.setVerticalScrollBarEnabled(true);
        pullGridView.setPullLoadEnabled(true);
        pullGridView.setScrollLoadEnabled(true);
        mGridView = pullGridView.getRefreshableView();
        mGridView.setHorizontalSpacing(10);
        mGridView.setVerticalSpacing(10);
        // The grid shows two columns with 10-pixel gaps between cells.
        mGridView.setNumColumns(2);
    }

    /**
     * Requests the banner list, then updates pager, adapter and indicator together on success.
     */
    private void ads() {
        BaseGetDataController http = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                String contentAsString = response.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(contentAsString);
                String status = Tools.formatString(map.get(HttpUtil.STATUS));
                if (status.equals(HttpUtil.SUCCEED)) {
                    imgs = (List<HashMap<String, Object>>) map.get((HttpUtil.DATA));
                    iv_vp = new ImageView[imgs.size()];
                    // Keeps the full raw response so the failure paths can parse it again from
                    // "images".
                    edit.putString("images", contentAsString);
                    edit.commit();
                    iv_vp = new ImageView[imgs.size()];
                    mBannerPager.startAutoScroll();
                    // start in the middle of the virtual range, aligned to the first banner
                    if (imgs.size() > 0) {
                        // Starts far into the pager's virtual range on a whole number of banner
                        // cycles. With 4 banners, 1073741823 % 4 = 3, so the item is 1073741820,
                        // which is divisible by 4 and maps to banner 0.
                        mBannerPager.setCurrentItem(1073741823 - (1073741823 % imgs
                                .size()));
                    }
                    imageAdapter.setFlag(0);
                    imageAdapter.setmImageUrlList(imgs);
                    imageAdapter.notifyDataSetChanged();
                    //添加指示器数据
                    List<String> contentList = new ArrayList<>();
                    for (int i = 0; i < imgs.size(); i++) {
                        contentList.add(Tools.formatString(imgs.get(i).get("ads_title")));
                    }
                    // The indicator labels follow imgs order, one ads_title for each banner.
                    mBannerIndicator.setContentList(contentList);
                    mBannerIndicator.setViewPager(mBannerPager);
                    mBannerPager.setVisibility(View.VISIBLE);
                    mBannerIndicator.setVisibility(View.VISIBLE);
                    isLoading = true;
                } else {
                    // On a non-success status the server message is toasted and imgs is reloaded
                    // from the cached JSON, if any was stored.
                    String msg = Tools.formatString(map.get(HttpUtil.MSG));
                    T.showToast(mContext, msg);
                    String json = sp.getString("images", "");
                    if (!Tools.isNull(json)) {
                        HashMap<String, Object> cached = JsonUtil.parseJsonFinal(json);
                        imgs = (List<HashMap<String, Object>>) cached.get((HttpUtil.DATA));
                        iv_vp = new ImageView[imgs.size()];
                    }
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                // On network failure imgs is reloaded from the cached banner JSON when one exists.
                String json = sp.getString("images", "");
                if (!Tools.isNull(json)) {
                    HashMap<String, Object> cached = JsonUtil.parseJsonFinal(json);
                    imgs = (List<HashMap<String, Object>>) cached.get(HttpUtil.DATA);
                    iv_vp = new ImageView[imgs.size()];
                }
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Keeps the first 10 digits of the millisecond clock, i.e. whole seconds. The token is the
        // MD5 of that string joined with HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        http.getData(HttpUtil.ads, params);
    }


    /**
     * Loads one page of type-1 posts and turns each into at most one grid item.
     */
    private void SnsList(int pageNo) {
        BaseGetDataController http = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                String contentAsString = response.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(contentAsString);
                String status = Tools.formatString(map.get(HttpUtil.STATUS));
                if (status.equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data_map = (HashMap<String, Object>) map.get((HttpUtil.DATA));
                    // total_page is refreshed on every success, so the pull-up limit follows the
                    // latest response.
                    total_page = Tools.formatInt(data_map.get("totalPage"));
                    if (isRefresh) {
                        list.clear();
                        images.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                        setLastUpdateTime();
                    }
                    // Each page replaces list instead of adding to it; items pile up in images
                    // instead.
                    list = (List<HashMap<String, Object>>) data_map.get("models");
                    // Decided per page, so an empty later page also shows the no-data image.
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, Object> post = list.get(i);
                        // sns_data is read as a string only to test for emptiness; the same entry
                        // is cast to a map below.
                        String sns_data = Tools.formatString(post.get("sns_data"));
                        imgs_base_url = Tools.formatString(post.get("imgs_base_url"));
                        // Posts whose sns_data is empty or an empty JSON array, or whose image list
                        // is empty, add nothing to the grid.
                        if (Tools.isNull(sns_data)) {
                            continue;
                        }
                        if (sns_data.equals("[]")) {
                            continue;
                        }
                        HashMap<String, Object> snsData = (HashMap<String, Object>) post.get("sns_data");
                        List<HashMap<String, Object>> ims = (List<HashMap<String, Object>>) snsData.get("imgs");
                        if (ims.size() == 0) {
                            continue;
                        }
                        HashMap<String, Object> firstImg = ims.get(0);
                        // Tags the image with its post's sns_id so the grid item can refer back to
                        // the post.
                        firstImg.put("sns_id", Tools.formatString(post.get("sns_id")));
                        images.add(ims.get(0));
                    }
                    adapter.setImgs_base_url(imgs_base_url);
                    adapter.setList(images);
                    adapter.notifyDataSetChanged();
                    // Both pull indicators end whether this was a refresh or a load-more.
                    closePull();
                } else {
                    closePull();
                    String msg = Tools.formatString(map.get(HttpUtil.MSG));
                    // Every server message except the no-data text is toasted, including an empty
                    // one.
                    if (Tools.isNull(msg) || !msg.equals("没有数据")) {
                        T.showToast(mContext, msg);
                    }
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        // Page numbers start at 1, as set by show() and the pull-down handler.
        params.put("page", "" + pageNo);
        params.put("type", "1");
        http.getData(HttpUtil.sns_list, params);
    }

    /**
     * Ends both pull states because either one may be running, and stamps the refresh label with
     * the current time.
     */
    private void closePull() {
        pullGridView.onPullDownRefreshComplete();
        pullGridView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    /**
     * 刷新显示时间
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        pullGridView.setLastUpdatedLabel(text);
    }

    /**
     * A zero time gives an empty label; any other value goes through mDateFormat.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Month-day hour:minute in the device's default locale and time zone. It is set up when the
     * fragment is constructed, before any label is written.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Runs when the fragment is shown through OnClickShowFragment, and sends the same requests as
     * the first load in onCreateView.
     */
    @Override
    public void show() {
        // Data is reloaded on show only while no page has been received or the last one was empty.
        // A refresh from the first page is forced so stale items are cleared first.
        if (list == null || list.size() == 0) {
            page = 1;
            isRefresh = true;
            ads();
            SnsList(page);
        }
    }

}
