/*
 * A home-screen fragment for videos: a header with a swipeable banner, a search box, three
 * category tabs and a grid of at most four recommended videos sits above a two-column
 * pull-to-refresh grid of the newest videos. The view is built once and cached. findViews wires up
 * the widgets, and initViews attaches the adapters and at once asks for the banner ads. The video
 * data comes from video_index(), which runs from show() while nothing has loaded yet, on each
 * pull-down, or at creation when pendingShows has entries. Both requests sign themselves with a
 * seconds timestamp and an MD5 token, and a successful reply replaces the shared list fields that
 * back the adapters.
 */
package brush.luck.com.brush.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.SearchVideoActivity;
import brush.luck.com.brush.activity.VideoListActivity;
import brush.luck.com.brush.activity.VideoPlayDetailsActivity;
import brush.luck.com.brush.adapter.EventCAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.banner.BannerPagerAdapter;
import brush.luck.com.brush.banner.BannerViewPager;
import brush.luck.com.brush.banner.CourseCirclePageIndicatorView;
import brush.luck.com.brush.customview.HeaderGridView;
import brush.luck.com.brush.customview.IconCenterEditText;
import brush.luck.com.brush.customview.MyGridView;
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
import com.android.pc.util.MD5;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class EventFragmentC extends BaseFragment implements View.OnClickListener, EventFragment.OnClickShowFragment {

    /**
     * Inflated on the first onCreateView and reused after that, so widgets, adapters and loaded
     * data outlive the fragment's view being destroyed and recreated.
     */
    private View rootView;

    /**
     * Returns the fragment itself once onCreateView has run, and null before that.
     */
    public EventFragment.OnClickShowFragment getListener() {
        return listener;
    }

    /**
     * Hands out the live list, not a copy, so entries added by a caller are seen by the check in
     * onCreateView.
     */
    public ArrayList<Integer> getPendingShows() {
        return pendingShows;
    }

    private PullToRefreshHeaderGridView pullGridView;
    private HeaderGridView mGridView;
    /**
     * Banner entries from the ads reply. The banner adapter and the banner click handler both read
     * this field, and a successful reply or the cached copy replaces it as a whole.
     */
    private List<HashMap<String, Object>> images = new ArrayList<HashMap<String, Object>>();
    private BannerPagerAdapter imageAdapter;
    private RelativeLayout rl_more_tj;//推荐更多
    private RelativeLayout rl_more_news;//最新更多
    private MyGridView mGridView1;
    private LinearLayout ll_tab1, ll_tab2, ll_tab3;
    /**
     * Sent as the "page" request parameter. Every path that calls video_index() shown here sets it
     * to 1 first.
     */
    private int page = 1;
    private boolean isRefresh = false;
    private int totalPage = 0;
    private BannerViewPager mBannerPager;
    private CourseCirclePageIndicatorView mBannerIndicator;
    private int times = 4000;
    private ImageView[] iv_vp = null;
    private boolean isLoading = false;
    private EventCAdapter adapter;
    /**
     * Starts as an empty map so that the first show() call, which looks for a null or empty item,
     * starts a load. It then holds the whole "data" object of the last successful video reply.
     */
    private HashMap<String, Object> item = new HashMap<String, Object>();
    /**
     * Backs the main grid through EventCAdapter and is swapped for the "newest" array of each
     * successful reply.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Backs the header's recommended grid through VideoAdapter and is swapped for the "recommend"
     * array of each successful reply.
     */
    private List<HashMap<String, Object>> recommended = new ArrayList<HashMap<String, Object>>();
    private VideoAdapter videoAdapter;
    private ImageView iv_nodata;
    private IconCenterEditText icet_search;
    private View headView;
    private FrameLayout fr_top;
    private ArrayList<Integer> pendingShows = new ArrayList<Integer>();

    /**
     * Set to this fragment in onCreateView. It is public, so other code can call show() through
     * it.
     */
    public EventFragment.OnClickShowFragment listener;

    /**
     * Formats the "last updated" label of the pull-to-refresh header as month-day hour:minute.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and initialises. Later calls return the same rootView, so
        // ads() and the grid setup do not run again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_event_c, container, false);
            // findViews must run before initViews, because initViews uses headView, mGridView and
            // the banner widgets that findViews assigns.
            findViews();
            initViews();
            listener = this;
            // The first load happens here only when pendingShows has entries. Otherwise it
            // waits for show() or a pull-down.
            if (pendingShows.size()>0){
                page = 1;
                isRefresh = true;
                video_index();
            }
        }
        // A view can have only one parent, and the cached rootView may still hang in the container
        // from an earlier view. Without this detach the framework would throw when it adds the
        // view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // The header inflated in findViews goes into the grid before any adapter is set, so it
        // scrolls with the newest-video items.
        mGridView.addHeaderView(headView);
        // A 16:9 banner box as wide as the screen. On a 1080-pixel-wide screen this gives 1080 * 9
        // / 16 = 607 pixels, since integer division drops the .5.
        int height = MyApplication.screenWidth * 9 / 16;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.screenWidth, height);
        fr_top.setLayoutParams(lp);
        imageAdapter = new BannerPagerAdapter(mContext, images);
        mBannerPager.setAdapter(imageAdapter);
        ads();
        adapter = new EventCAdapter(mContext, list);
        mGridView.setAdapter(adapter);
        videoAdapter = new VideoAdapter(recommended);
        mGridView1.setAdapter(videoAdapter);
        imageAdapter.setOnBannerClickListener(new BannerPagerAdapter.OnBannerClickListener() {
            @Override
            public void onBannerClickListener(int position) {
                // The position indexes straight into images, so it must fall within the list the
                // adapter was last given. The entry's href value is passed on as the video id.
                HashMap<String, Object> map = images.get(position);
                Intent intent = new Intent();
                String video_id = Tools.formatString(map.get("href"));
                String title = Tools.formatString(map.get("ads_title"));
                Bundle bundle = new Bundle();
                bundle.putString("videoId", video_id);
                bundle.putString("title", title);
                bundle.putString("avatar", Tools.formatString(map.get("img_path")));
                intent.setClass(mContext, VideoPlayDetailsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void setBannerHeight(int height, int width) {

            }
        });
    }

    /**
     * Asks for the banner ads and fills the header pager and indicator. It saves the raw reply in
     * preferences under "images" and reads it back when the server refuses or the request fails.
     */
    private void ads() {
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity response) {
                        String jsonStr = response.getContentAsString();
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                        String status = Tools.formatString(map.get(HttpUtil.STATUS));
                        if (status.equals(HttpUtil.SUCCEED)) {
                            // The whole list reference is replaced, so imageAdapter is handed the
                            // new list further down through setmImageUrlList.
                            images = (List<HashMap<String, Object>>) map.get(HttpUtil.DATA);
                            iv_vp = new ImageView[images.size()];
                            // cache the banner data for offline use
                            edit.putString("images", jsonStr);
                            edit.commit();
                            iv_vp = new ImageView[images.size()];
                            mBannerPager.startAutoScroll();
                            // start in the middle of the virtually endless pager, when it has a banner
                            if (images.size() > 0) {
                                // The size check avoids a modulo by zero. With 5 banners,
                                // 1073741823 % 5 = 3, so the pager starts at 1073741820, an exact
                                // multiple of the banner count.
                                mBannerPager.setCurrentItem(1073741823 - 1073741823 % images.size());
                            }
                            imageAdapter.setFlag(0);
                            imageAdapter.setmImageUrlList(images);
                            imageAdapter.notifyDataSetChanged();
                            // The indicator gets one caption per banner, in the same order as
                            // images. A missing title becomes whatever Tools.formatString returns
                            // for null.
                            List<String> contentList = new ArrayList<String>();
                            for (int i = 0; i < images.size(); i++) {
                                contentList.add(Tools.formatString(images.get(i).get("ads_title")));
                            }
                            mBannerIndicator.setContentList(contentList);
                            mBannerIndicator.setViewPager(mBannerPager);
                            mBannerPager.setVisibility(View.VISIBLE);
                            mBannerIndicator.setVisibility(View.VISIBLE);
                            isLoading = true;
                        } else {
                            T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                            // On a non-success status it shows the server's message and then
                            // restores images from the cached JSON, if any, saved by an earlier
                            // success.
                            String json = sp.getString("images", "");
                            if (!Tools.isNull(json)) {
                                HashMap<String, Object> cached = JsonUtil.parseJsonFinal(json);
                                images = (List<HashMap<String, Object>>) cached.get(HttpUtil.DATA);
                                iv_vp = new ImageView[images.size()];
                            }
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity response) {
                        // The same cache fallback as the non-success branch, for a transport
                        // failure, followed by a generic network-error toast.
                        String json = sp.getString("images", "");
                        if (!Tools.isNull(json)) {
                            HashMap<String, Object> cached = JsonUtil.parseJsonFinal(json);
                            images = (List<HashMap<String, Object>>) cached.get(HttpUtil.DATA);
                            iv_vp = new ImageView[images.size()];
                        }
                        T.showToast(mContext, "网络错误");
                    }
                });
        // LinkedHashMap keeps insertion order, so the parameters go out as time, token, authToken,
        // type.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Takes the first 10 digits of the millisecond clock, which for today's 13-digit values is
        // the whole seconds. For example, 1700000000123 becomes "1700000000".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        // The token is an MD5 hash of the timestamp joined to HttpUtil.KEY, so it changes each
        // second along with the time parameter.
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", "2");
        controller.getData(HttpUtil.ads, params);
    }

    @Override
    public void findViews() {
        // Inflated without a parent because the grid takes ownership of it when initViews adds it
        // as a header.
        headView = LayoutInflater.from(mContext).inflate(R.layout.video_head, null);
        mBannerPager = (BannerViewPager) headView.findViewById(R.id.banner_pager);
        mBannerIndicator = (CourseCirclePageIndicatorView) headView.findViewById(R.id.banner_indicator);
        icet_search = (IconCenterEditText) headView.findViewById(R.id.icet_search);
        icet_search.setOnClickListener(EventFragmentC.this);
        fr_top = (FrameLayout) headView.findViewById(R.id.fr_top);
        ll_tab1 = (LinearLayout) headView.findViewById(R.id.ll_tab1);
        ll_tab2 = (LinearLayout) headView.findViewById(R.id.ll_tab2);
        ll_tab3 = (LinearLayout) headView.findViewById(R.id.ll_tab3);
        mGridView1 = (MyGridView) headView.findViewById(R.id.mGridView1);
        rl_more_tj = (RelativeLayout) headView.findViewById(R.id.rl_more_tj);
        rl_more_news = (RelativeLayout) headView.findViewById(R.id.rl_more_news);
        rl_more_tj.setOnClickListener(EventFragmentC.this);
        rl_more_news.setOnClickListener(EventFragmentC.this);
        ll_tab1.setOnClickListener(EventFragmentC.this);
        ll_tab2.setOnClickListener(EventFragmentC.this);
        ll_tab3.setOnClickListener(EventFragmentC.this);
        // rootView is read here, so this must run after the inflate in onCreateView.
        pullGridView = (PullToRefreshHeaderGridView) rootView.findViewById(R.id.pullGridView);
        iv_nodata = (ImageView) rootView.findViewById(R.id.iv_nodata);
        pullGridView.setVerticalScrollBarEnabled(true);
        // Pull-up and scroll-to-load are both switched off, so onPullUpToRefresh never fires and
        // only pull-down reloads the grid.
        pullGridView.setPullLoadEnabled(false);
        pullGridView.setScrollLoadEnabled(false);
        mGridView = pullGridView.getRefreshableView();
        mGridView.setHorizontalSpacing(10);
        mGridView.setVerticalSpacing(10);
        mGridView.setNumColumns(2);
        pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderGridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // A pull-down always goes back to page 1 and refetches both the recommended and
                // newest lists.
                page = 1;
                isRefresh = true;
                video_index();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {

            }
        });
        setLastUpdateTime();
    }

    /**
     * Ends whichever refresh gesture is running and stamps the header label with the current time.
     */
    private void closePull() {
        pullGridView.onPullDownRefreshComplete();
        pullGridView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        pullGridView.setLastUpdatedLabel(text);
    }

    /**
     * A time of 0 gives an empty label. Any other value is formatted with mDateFormat.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Each click builds a fresh Intent and Bundle. The search and tab cases go through
        // startAct, while the two "more" links start VideoListActivity directly through mContext.
        switch (view.getId()) {
            case R.id.icet_search:
                startAct(SearchVideoActivity.class);
                break;
            case R.id.ll_tab1:
                // The three tabs open the same list screen and differ only in the "type" extra: 1,
                // 2 or 3.
                bundle.putInt("type", 1);
                startAct(VideoListActivity.class, bundle);
                break;
            case R.id.ll_tab2:
                bundle.putInt("type", 2);
                startAct(VideoListActivity.class, bundle);
                break;
            case R.id.ll_tab3:
                bundle.putInt("type", 3);
                startAct(VideoListActivity.class, bundle);
                break;
            case R.id.rl_more_tj:
                // The "more" links use a "pty" extra instead of "type": 1 for the recommended row
                // and 2 for the newest row.
                bundle.putInt("pty", 1);
                intent.setClass(mContext, VideoListActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
            case R.id.rl_more_news:
                bundle.putInt("pty", 2);
                intent.setClass(mContext, VideoListActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
        }

    }

    /**
     * Fetches the recommended and newest videos in one request and pushes them into both adapters.
     */
    private void video_index() {
        // Every request sends SHOW_DIALOG before it starts and CLOSE_DIALOG when it ends, on both
        // success and failure.
        fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity response) {
                        // On success the pull gesture and the dialog are closed before parsing, so
                        // they also close when the status is not success.
                        closePull();
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = response.getContentAsString();
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                        String status = Tools.formatString(map.get(HttpUtil.STATUS));
                        if (status.equals(HttpUtil.SUCCEED)) {
                            // The "data" object must hold "recommend" and "newest" arrays. Each
                            // replaces the field behind its adapter, and the adapter is pointed at
                            // the new list before it is notified.
                            item = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                            recommended = (List<HashMap<String, Object>>) item.get("recommend");
                            list = (List<HashMap<String, Object>>) item.get("newest");
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                            videoAdapter.setList(recommended);
                            videoAdapter.notifyDataSetChanged();
                            isLoading = true;
                        } else {
                            T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                        }
                        setLastUpdateTime();
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity response) {
                        // On failure the loaded lists stay as they were, so the grid keeps its old
                        // content.
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                        closePull();
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The same seconds timestamp and token scheme as ads(), but hashed with MD5.Md5 and sent
        // in the order token, time, authToken, page.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", String.valueOf(page));
        controller.getData(HttpUtil.video_index, params);
    }

    @Override
    public void show() {
        if (item==null||item.size()==0){
            page = 1;
            isRefresh = true;
            video_index();
        }
    }

    /**
     * Adapter for the recommended grid in the header. It holds a reference to the list it is
     * given, and setList swaps that reference without notifying.
     */
    private class VideoAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> list;

        public VideoAdapter(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        public void setList(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // Caps the grid at four cells: 7 items give 4, and 2 items give 2.
            return list.size() <= 4 ? list.size() : 4;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the row's map, so callers of getItem get an Integer.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // Standard holder pattern: a new cell is inflated and its views are looked up once,
            // and a recycled cell reuses the Holder stored in its tag.
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.video_item, null);
                holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
                holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
                holder.tv_play_num = (TextView) view.findViewById(R.id.tv_play_num);
                holder.tv_message_num = (TextView) view.findViewById(R.id.tv_message_num);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            int height = MyApplication.screenWidth * 9 / 16;
            ViewGroup.LayoutParams layoutParams = holder.iv_image.getLayoutParams();
            // Half the banner height: 607 / 2 = 303 pixels on a 1080-pixel-wide screen. The
            // existing params object is changed in place, so the new height takes effect at the
            // next layout pass.
            layoutParams.height = height / 2;
            final HashMap<String, Object> map = list.get(i);
            String title = Tools.formatString(map.get("title"));
            String avatar = Tools.formatString(map.get("avatar"));
            int play_num = Tools.formatInt(map.get("play_num"));
            int comment_num = Tools.formatInt(map.get("comment_num"));
            if (!Tools.isNull(title)) {
                holder.tv_title.setText(title);
            } else {
                holder.tv_title.setText("暂无标题");
            }
            if (!Tools.isNull(avatar)) {
                // Full URLs load as they are at 360x360. Any other value is treated as a path
                // under HttpUtil.IMG_ROOT and loaded at 320x240.
                if (avatar.startsWith("http")) {
                    Glide.with(mContext)
                            .load(avatar)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(360, 360)
                            .into(holder.iv_image);
                } else {
                    Glide.with(mContext)
                            .load(HttpUtil.IMG_ROOT + avatar)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(320, 240)
                            .into(holder.iv_image);
                }
            } else {
                // An empty avatar gets a placeholder, which also keeps a recycled cell from
                // showing the previous item's picture.
                holder.iv_image.setImageResource(R.mipmap.back_4b3);
            }
            holder.tv_play_num.setText(play_num + "");
            holder.tv_message_num.setText(comment_num + "");
            // The listener is set again on every bind and captures this row's map, so a recycled
            // cell opens the video it now shows, not an earlier one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    String video_id = Tools.formatString(map.get("video_id"));
                    String title = Tools.formatString(map.get("title"));
                    String content = Tools.formatString(map.get("content"));
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", video_id);
                    bundle.putString("title", title);
                    bundle.putString("content", content);
                    bundle.putString("avatar", Tools.formatString(map.get("avatar")));
                    intent.setClass(mContext, VideoPlayDetailsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
            return view;
        }

        /**
         * Caches the four child views of a video_item cell so that rebinding skips findViewById.
         */
        class Holder {
            ImageView iv_image;
            TextView tv_title;
            TextView tv_play_num;
            TextView tv_message_num;
        }
    }

}
