/*
 * Shows a paged two-column grid of videos fetched from the server, filtered by a category and
 * ordered by a sort key that the user picks from drop-down popups. The launching intent's "type"
 * and "pty" extras can preselect the category and sort before onCreate makes the first request
 * through video_list. Pull-down, pull-up and a pick in either popup all call video_list with the
 * shared type, sort and page fields, and isRefresh tells the success callback to clear list before
 * appending the returned page. NewsVideoAdapter draws the shared list and opens
 * VideoPlayDetailsActivity on a tap, while SortAdapter draws each popup and marks the row at
 * typeIndex or sortIndex.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.HeaderGridView;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshHeaderGridView;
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

public class VideoListActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener {
    private LinearLayout ll_back;
    private TextView tv_fenlei;
    private TextView tv_sort;
    private ImageView iv_nodata;
    private PullToRefreshHeaderGridView pullGridView;
    private GridView mGridView;
    private TextView tv_titleBar;
    /**
     * The single backing list, handed to NewsVideoAdapter in onCreate; each returned page is
     * appended to this same object, so the adapter sees new rows after notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private NewsVideoAdapter adapter;
    /**
     * type and sort are the codes sent as request parameters; each is its label's position written
     * as text, so "0" means the first entry of videos or sorts.
     */
    private String type = "0";
    private String sort = "0";
    private boolean isDownRefresh;
    /**
     * Label order fixes the codes: popType maps the row at position i to the code
     * String.valueOf(i), so reordering these arrays changes what is requested.
     */
    private String[] videos = new String[]{"全部", "集锦", "赛事", "教学", "其他"};
    private String[] sorts = new String[]{"综合", "最热", "最新"};
    /**
     * sortIndex indexes sorts and typeIndex indexes videos. SortAdapter highlights the row whose
     * index matches, so these must stay in step with sort and type.
     */
    private int sortIndex = 0;
    private int typeIndex = 0;
    /**
     * Holds the intent's "type" extra; only 1 to 3 preselect a category, and any other value, 4
     * included, keeps the default "0".
     */
    private int flag = 0;
    /**
     * One-based page to request next; pull-up raises it before the request, and a failed request
     * lowers it again.
     */
    private int page = 1;
    private boolean isRefresh = false;
    /**
     * Page count from the last successful response; it stays 0 until the first success, so a
     * pull-up before then ends at "no more data" without a request.
     */
    private int totalPage = 0;
    /**
     * Holds the intent's "pty" extra; only 1 and 2 preselect a sort.
     */
    private int pty = 0;
    /**
     * Formats the pull-to-refresh "last updated" label as month-day hour:minute.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        flag = getIntent().getIntExtra("type", 0);
        pty = getIntent().getIntExtra("pty", 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        tv_titleBar = (TextView) findViewById(R.id.tv_title);
        tv_fenlei = (TextView) findViewById(R.id.tv_fenlei);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        tv_sort = (TextView) findViewById(R.id.tv_sort);
        pullGridView = (PullToRefreshHeaderGridView) findViewById(R.id.pullGridView);
        tv_fenlei.setOnClickListener(this);
        tv_sort.setOnClickListener(this);


        pullGridView.setVerticalScrollBarEnabled(true);
        pullGridView.setPullLoadEnabled(true);
        pullGridView.setScrollLoadEnabled(true);
        mGridView = pullGridView.getRefreshableView();
        mGridView.setHorizontalSpacing(10);
        mGridView.setVerticalSpacing(10);
        // Two columns match the image height set in NewsVideoAdapter, which is half of a 16:9
        // height based on the full screen width.
        mGridView.setNumColumns(2);

        // The adapter keeps a reference to list itself, not a copy, so video_list fills it by
        // changing list in place.
        adapter = new NewsVideoAdapter(list);
        mGridView.setAdapter(adapter);

        // Label, code and index are set together so that the sort popup highlights the same row
        // that the first request uses.
        if (0 != pty) {
            switch (pty) {
                case 1:
                    tv_sort.setText("最热");
                    sort = "1";
                    sortIndex = 1;
                    break;
                case 2:
                    tv_sort.setText("最新");
                    sortIndex = 2;
                    sort = "2";
                    break;
            }
        }
        // Same as for pty: the label, the title bar, the type code and typeIndex must agree before
        // the first request.
        if (0 != flag) {
            switch (flag) {
                case 1:
                    tv_fenlei.setText("集锦");
                    tv_titleBar.setText("集锦");
                    type = "1";
                    typeIndex = 1;
                    break;
                case 2:
                    tv_fenlei.setText("赛事");
                    tv_titleBar.setText("赛事");
                    typeIndex = 2;
                    type = "2";
                    break;
                case 3:
                    tv_fenlei.setText("教学");
                    tv_titleBar.setText("教学");
                    typeIndex = 3;
                    type = "3";
                    break;
            }
        }
        // First load: page is 1, isRefresh is false and list is still empty, so appending gives
        // the correct first page.
        video_list(type, sort);

        pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-down starts again at page 1, and isRefresh makes the success callback drop
                // the old rows before adding the new ones.
                page = 1;
                isRefresh = true;
                video_list(type, sort);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // The page is raised before the check. With totalPage 3 and page 3, page becomes
                // 4, 4 > 3, so no request is made and the grid is marked as having no more data.
                page++;
                if (page > totalPage) {
                    pullGridView.setHasMoreData(false);
                    // No request will finish this pull, so closePull has to end the indicator
                    // here.
                    closePull();
                } else {
                    pullGridView.setHasMoreData(true);
                    video_list(type, sort);
                }

            }
        });


    }

    /**
     * Opening either popup highlights its label and arrow; onDismiss puts both back when the popup
     * closes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;

            case R.id.tv_fenlei:
                tv_fenlei.setTextColor(getResources().getColor(R.color.color_home_tab));
                Tools.modifyTextViewDrawable(mContext, tv_fenlei, R.mipmap.sort_sel_1x, 2);
                // The second argument picks the list: 0 for categories, 1 for sorts.
                popType(view, 0);
                break;
            case R.id.tv_sort:
                tv_sort.setTextColor(getResources().getColor(R.color.color_home_tab));
                Tools.modifyTextViewDrawable(mContext, tv_sort, R.mipmap.sort_sel_1x, 2);
                popType(view, 1);
                break;
        }
    }

    /**
     * 弹窗
     */
    private void popType(View view, int flag) {
        PopupWindow popupWindow = new PopupWindow(mContext);
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_sort_item, null);
        ListView lv1 = (ListView) rootView.findViewById(R.id.lv1);
        LinearLayout ll_bg = (LinearLayout) rootView.findViewById(R.id.ll_bg);
        // Final so that the item click handlers can call notifyDataSetChanged on it and move the
        // highlight.
        final SortAdapter sortAdapter = new SortAdapter(flag);
        lv1.setAdapter(sortAdapter);
        if (0 == flag) {
            lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position is both the index into videos and the type code, so
                    // typeIndex, the label and type stay in step.
                    typeIndex = position;
                    sortAdapter.notifyDataSetChanged();
                    popupWindow.dismiss();
                    tv_fenlei.setTextColor(getResources().getColor(R.color.color_53));
                    Tools.modifyTextViewDrawable(mContext, tv_fenlei, R.mipmap.sort_def_1x, 2);
                    tv_fenlei.setText(videos[position]);
                    // Positions 0 to 4 cover all five entries of videos, and each one sets the
                    // type code and the matching title text.
                    switch (position) {
                        case 0:
                            type = "0";
                            tv_titleBar.setText("全部");
                            break;
                        case 1:
                            type = "1";
                            tv_titleBar.setText("集锦");
                            break;
                        case 2:
                            type = "2";
                            tv_titleBar.setText("赛事");
                            break;
                        case 3:
                            type = "3";
                            tv_titleBar.setText("教学");
                            break;
                        case 4:
                            type = "4";
                            tv_titleBar.setText("其他");
                            break;
                    }
                    // A new filter goes back to page 1 with isRefresh set, so its results replace
                    // the grid instead of being appended to the old filter's rows.
                    isDownRefresh = true;
                    isRefresh = true;
                    page = 1;
                    video_list(type, sort);
                }
            });
        } else if (1 == flag) {
            lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Updating sortIndex before notifyDataSetChanged moves the highlight to the
                    // chosen row.
                    sortIndex = position;
                    sortAdapter.notifyDataSetChanged();
                    popupWindow.dismiss();
                    tv_sort.setTextColor(getResources().getColor(R.color.color_53));
                    Tools.modifyTextViewDrawable(mContext, tv_sort, R.mipmap.sort_def_1x, 2);
                    tv_sort.setText(sorts[position]);
                    isDownRefresh = true;
                    switch (position) {
                        case 0:
                            sort = "0";
                            break;
                        case 1:
                            sort = "1";
                            break;
                        case 2:
                            sort = "2";
                            break;
                    }
                    isDownRefresh = true;
                    isRefresh = true;
                    page = 1;
                    video_list(type, sort);
                }
            });
        }
        // A tap on ll_bg closes the popup and changes no filter.
        ll_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // On older Android versions a PopupWindow closes on outside touches and the back key only
        // if it has a background drawable, so one is set together with focusable and outside
        // touchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // Every way of closing the popup, whether by a pick, by ll_bg or by an outside touch, ends
        // in onDismiss.
        popupWindow.setOnDismissListener(this);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(rootView);
        // The full-size popup is placed below the tapped label, the view passed to popType.
        popupWindow.showAsDropDown(view);

    }

    @Override
    public void onDismiss() {
        tv_fenlei.setTextColor(getResources().getColor(R.color.color_53));
        Tools.modifyTextViewDrawable(mContext, tv_fenlei, R.mipmap.sort_def_1x, 2);
        tv_sort.setTextColor(getResources().getColor(R.color.color_53));
        Tools.modifyTextViewDrawable(mContext, tv_sort, R.mipmap.sort_def_1x, 2);
    }

    /**
     * Loads one page for the given type and sort. The page number comes from the page field.
     * SHOW_DIALOG is sent before the request and CLOSE_DIALOG when it finishes, either way.
     */
    private void video_list(String type, String sort) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                // Both pull indicators are stopped before the response is parsed.
                closePull();
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // The grid changes only when the status equals HttpUtil.SUCCEED; any other status
                // shows the server's HttpUtil.MSG text and leaves list untouched.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    // totalPage is refreshed on every success, so later pull-ups are checked
                    // against the newest count.
                    totalPage = Tools.formatInt(item.get("totalPage"));
                    // list is cleared only for a page-1 refresh or a filter change; the notify
                    // right after the clear keeps the adapter in step with the now empty list
                    // until the add below.
                    if (isRefresh) {
                        list.clear();
                        isRefresh = false;
                        adapter.notifyDataSetChanged();
                    }
                    // After a clear this page becomes the whole list; otherwise it extends the
                    // pages already loaded.
                    list.addAll((List<HashMap<String, Object>>) item.get("models"));
                    // The no-data image is decided by the total list size, so it appears when a
                    // new filter returns nothing but not when a later page does.
                    if (list.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    // setList gets the same list object the adapter already holds.
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
                setLastUpdateTime();
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // The failed page is undone so that the next pull-up asks for it again. For
                // example, if page 3 fails, page goes back to 2 and the next pull-up requests 3
                // again. Page 1 is never lowered.
                if (page > 1) {
                    page--;
                }
                T.showToast(mContext, "网络错误");
                closePull();
            }
        });
        // LinkedHashMap keeps the parameters in the order they are added.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        // The first ten digits of the millisecond clock give whole seconds since the epoch while
        // that value has 13 digits. The token is the MD5 of that seconds string followed by
        // HttpUtil.KEY, and it is sent together with the same time.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // An empty string is sent when no authToken is stored in sp.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", type);
        params.put("sort", sort);
        // The page field is read at call time, so callers must set page before calling this
        // method.
        params.put("page", page + "");

        controller.getData(HttpUtil.video_list, params);
    }

    /**
     * flag 0 lists the videos labels and flag 1 lists the sorts labels. Positions are the same
     * indices kept in typeIndex and sortIndex.
     */
    private class SortAdapter extends BaseAdapter {
        int flag = 0;

        public SortAdapter(int flag) {
            this.flag = flag;
        }

        @Override
        public int getCount() {
            // Five rows for the category list and three for the sort list.
            return flag == 0 ? videos.length : sorts.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; rows are looked up by index in videos or sorts, not by
            // item object.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // A recycled row already has its Holder in the tag, so the view lookups are done only
            // when a row is first inflated.
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.lv_sort_item, null);
                holder.tv = (TextView) view.findViewById(R.id.tv);
                holder.iv = (ImageView) view.findViewById(R.id.iv);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Each row sets both the colour and the icon visibility, so a recycled row never keeps
            // the highlight of its earlier position.
            if (flag == 0) {
                if (typeIndex == i) {
                    holder.tv.setTextColor(getResources().getColor(R.color.color_home_tab));
                    holder.iv.setVisibility(View.VISIBLE);
                } else {
                    holder.tv.setTextColor(getResources().getColor(R.color.color_53));
                    holder.iv.setVisibility(View.INVISIBLE);
                }
                holder.tv.setText(videos[i]);
            } else if (flag == 1) {
                if (sortIndex == i) {
                    holder.tv.setTextColor(getResources().getColor(R.color.color_home_tab));
                    holder.iv.setVisibility(View.VISIBLE);
                } else {
                    holder.tv.setTextColor(getResources().getColor(R.color.color_53));
                    holder.iv.setVisibility(View.INVISIBLE);
                }
                holder.tv.setText(sorts[i]);
            }

            return view;
        }

        class Holder {

            TextView tv;
            ImageView iv;
        }
    }

    /**
     * Both pull states are ended because the callers do not track whether a pull-down or a pull-up
     * started the request.
     */
    private void closePull() {
        pullGridView.onPullDownRefreshComplete();
        pullGridView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    /**
     * 设置更新时间
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        pullGridView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // 0 gives an empty label; the only caller passes the current time, so it always gets
        // formatted text.
        return (0 == time) ? "" : mDateFormat.format(new Date(time));
    }


    /**
     * Binds each map in list to a grid cell, reading the keys "title", "avatar", "play_num" and
     * "comment_num", and on a tap also "video_id" and "content".
     */
    private class NewsVideoAdapter extends BaseAdapter {


        private List<HashMap<String, Object>> list;

        public NewsVideoAdapter(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        /**
         * In this activity it is called only with the list it already holds, so the reference does
         * not change.
         */
        public void setList(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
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
            // Integer arithmetic: a 1080-pixel-wide screen gives 1080 * 9 / 16 = 607, halved to
            // 303 pixels, which is about 16:9 for a half-width column.
            int height = MyApplication.screenWidth * 9 / 16;
            ViewGroup.LayoutParams params = holder.iv_image.getLayoutParams();
            // Changes the existing LayoutParams object in place; no new params object is set.
            params.height = height/2;
            final HashMap<String, Object> map = list.get(i);

            String title = Tools.formatString(map.get("title"));
            String avatar = Tools.formatString(map.get("avatar"));
            int play_num = Tools.formatInt(map.get("play_num"));
            int comment_num = Tools.formatInt(map.get("comment_num"));

            // An empty title shows placeholder text, so a recycled cell never keeps an earlier
            // title.
            if (!Tools.isNull(title)) {
                holder.tv_title.setText(title);
            } else {
                holder.tv_title.setText("暂无标题");
            }
            if (!Tools.isNull(avatar)) {
                // Values that start with "http" are loaded as they are; any other value is treated
                // as a path under HttpUtil.IMG_ROOT.
                if (avatar.startsWith("http")) {
                    // With the application context, Glide ties the request to the application's
                    // lifecycle rather than this activity's. override decodes at 320 by 240, and
                    // DiskCacheStrategy.ALL caches both the source image and the resized one.
                    Glide.with(getApplicationContext()).load(avatar)
                            .placeholder(R.mipmap.back_4b3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(320, 240)
                            .into(holder.iv_image);
                } else {
                    Glide.with(getApplicationContext()).load(HttpUtil.IMG_ROOT + avatar)
                            .placeholder(R.mipmap.back_4b3)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(320, 240)
                            .into(holder.iv_image);
                }
            } else {
                // With no avatar the placeholder is set directly, replacing any image left from
                // the cell's earlier position.
                holder.iv_image.setImageResource(R.mipmap.back_4b3);
            }


            // The counts are turned into strings because setText with an int would look up a
            // string resource id.
            holder.tv_play_num.setText(play_num + "");
            holder.tv_message_num.setText(comment_num + "");
            // A new listener is set on every bind so that it captures this position's map rather
            // than the one a recycled view last showed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The values are read from the map at tap time and passed as "videoId",
                    // "title" and "content" extras.
                    String video_id = Tools.formatString(map.get("video_id"));
                    String title = Tools.formatString(map.get("title"));
                    String content = Tools.formatString(map.get("content"));
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", video_id);
                    bundle.putString("title", title);
                    bundle.putString("content", content);
                    intent.setClass(mContext, VideoPlayDetailsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });


            return view;
        }

        class Holder {
            ImageView iv_image;
            TextView tv_title;
            TextView tv_play_num;
            TextView tv_message_num;
        }
    }
}
