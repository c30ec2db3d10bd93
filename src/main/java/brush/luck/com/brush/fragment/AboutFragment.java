/*
 * Builds a nearby page: a pull-to-refresh list whose header holds a search box and three nested
 * lists (activities, members, stores) and whose body lists trains. near() sends one signed request
 * with the current coordinates and city. On success it replaces all four lists, adds and sorts
 * member distances, and hands each list to its adapter before notifying. Requests start on
 * pull-to-refresh, on city callbacks reached through static hooks that onCreateView points at this
 * instance, and from show() while nothing has loaded yet. Each adapter binds a row map into a
 * recycled holder and opens a detail screen when the row is tapped.
 */
package brush.luck.com.brush.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivityNearActivity;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.activity.SearchActivity;
import brush.luck.com.brush.activity.ShopDetailsActivity;
import brush.luck.com.brush.activity.StoresActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.TrainDetailsActivity;
import brush.luck.com.brush.activity.TrainsListActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.pull_refresh.PullListView;
import brush.luck.com.brush.pull_refresh.PullToRefreshLayout;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

//周边
public class AboutFragment extends BaseFragment implements View.OnClickListener,
        AboutBaseFragment.OnClickShowFragment,
        PullToRefreshLayout.OnRefreshListener,
        MainActivity.onCityBack,
        AboutBaseFragment.onSendCity {


    /**
     * Inflated once and kept across onCreateView calls, so findViews and initViews run only for
     * the first view of this instance.
     */
    private View rootView;

    private PullToRefreshLayout mRefreshLayout;

    private PullListView pullListView;

    /**
     * The list header, inflated apart from rootView; the search box, the three nested lists and
     * the three "more" rows are looked up in it, not in rootView.
     */
    private View searchView;

    private EditText icet_search;

    private MultiListView multi1, multi2, multi3;

    private RelativeLayout rl_more_acs, rl_shop, rl_more_training;

    private ActivitiesAdapter activitiesAdapter;

    private MembersAdapter membersAdapter;

    private StoresAdapter storesAdapter;

    private TrainsAdapter adapter;

    /**
     * DATA map from the last successful response. It starts as an empty map, which show() reads as
     * "not loaded yet".
     */
    private HashMap<String, Object> item = new HashMap<>();

    private boolean isLoading = false;

    /**
     * These start empty and are handed to the adapters in initViews; near() later assigns new list
     * objects to these fields, so the adapters only see them through their setters.
     */
    private List<HashMap<String, Object>> activities = new ArrayList<>(), //活动
            members = new ArrayList<>(), //约牌
            stores = new ArrayList<>(),//陪练
            trains = new ArrayList<>();  //培训

    /**
     * Set to this instance in onCreateView; null until then.
     */
    public AboutBaseFragment.OnClickShowFragment listener;

    /**
     * Month-day hour:minute pattern; it is used only by formatDateTime for the last-refresh label.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public AboutBaseFragment.OnClickShowFragment getListener() {
        return listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view; later calls reuse the cached tree and keep the data
        // already bound to its adapters.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_about, container, false);
            /*初始化界面控件**/
            findViews();
            /*初始化数据**/
            initViews();
            // Set together with the first view, so getListener() returns null before then.
            listener = AboutFragment.this;
        }
        // A cached view may still be attached to the container from an earlier call, and a View
        // can have only one parent, so it is detached before it is returned for attaching again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // The static hooks point at whichever instance created a view most recently; onDestroy
        // clears them only if they still point here.
        onCityBack = AboutFragment.this;
        onSendCity = AboutFragment.this;
        return rootView;
    }

    @Override
    public void initViews() {
        // Depends on findViews having run first, since pullListView and the three nested lists are
        // assigned there.
        adapter = new TrainsAdapter(trains);
        pullListView.setAdapter(adapter);

        activitiesAdapter = new ActivitiesAdapter(activities);
        multi1.setAdapter(activitiesAdapter);

        membersAdapter = new MembersAdapter(members);
        multi2.setAdapter(membersAdapter);

        storesAdapter = new StoresAdapter(stores);
        multi3.setAdapter(storesAdapter);
    }

    /**
     * 监听false  true 情况
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !isLoading) {

        }
    }

    /**
     * 周边
     */
    private void near() {
        // SHOW_DIALOG is sent before the request, and CLOSE_DIALOG on both success and failure,
        // so every SHOW_DIALOG is matched by a CLOSE_DIALOG.
        fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // Both callbacks end the pull animation and close the dialog, so a refresh gesture never
        // stays open whatever the response.
        BaseGetDataController mController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                closePull();
                fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = response.getContentAsString();
                // The response body is parsed into nested maps and lists; status is compared as a
                // string against HttpUtil.SUCCEED.
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The DATA map replaces item, so show() will not reload after this point.
                    item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    /*约牌**/
                    members = ((List<HashMap<String, Object>>) item.get("members"));
                    /*陪练*/
                    stores = ((List<HashMap<String, Object>>) item.get("stores"));
                    //距离计算
                    for (int index = 0; index < members.size(); index++) {
                        //地理位置处理
                        HashMap<String, Object> member = members.get(index);
                        // Coordinates come from the member map and go through formatDouble before
                        // the distance call.
                        double lng = Tools.formatDouble(member.get("lng"));
                        double lat = Tools.formatDouble(member.get("lat"));
                        // Arguments go longitude first, then latitude, for both points; the same
                        // order is used in the store and train adapters.
                        double distance = Tools.getDistance(MyApplication.lng, MyApplication.lat, lng, lat);
                        // The result is divided by 1000 and rounded half-up to two decimals, then
                        // stored as a string. For example, 1236 becomes 1.236 and is stored as
                        // "1.24". MembersAdapter shows this value with a "km" suffix.
                        distance = distance / 1000;
                        // new BigDecimal(double) holds the exact binary value of the double, so a
                        // value printed as x.xx5 may sit just under the midpoint and round down.
                        BigDecimal b1 = new BigDecimal(distance);
                        member.put("distance", b1.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }
                    // Members are sorted nearest first by the rounded distance strings parsed back
                    // to double. Collections.sort is stable, so entries equal to 0.01 keep their
                    // server order. The sort must run before membersAdapter receives the list.
                    Collections.sort(members, new Comparator<HashMap<String, Object>>() {
                        @Override
                        public int compare(HashMap<String, Object> t1, HashMap<String, Object> t2) {
                            // The comparator reads the rounded strings written above, so two
                            // members whose raw distances differ by less than 0.005 km compare
                            // equal.
                            double distance1 = Tools.formatDouble(t1.get("distance"));
                            double distance2 = Tools.formatDouble(t2.get("distance"));
                            return Double.compare(distance1, distance2);
                        }
                    });
                    /*活动*/
                    activities = ((List<HashMap<String, Object>>) item.get("activities"));
                    // Each adapter receives the new list reference before notifyDataSetChanged;
                    // notifying without the setter would redraw the old list.
                    activitiesAdapter.setActivities(activities);
                    activitiesAdapter.notifyDataSetChanged();

                    /*培训*/
                    trains = ((List<HashMap<String, Object>>) item.get("trains"));
                    adapter.setTrains(trains);
                    adapter.notifyDataSetChanged();

                    // Members are handed over only after the sort, so the nested list shows them
                    // nearest first.
                    membersAdapter.setMembers(members);
                    membersAdapter.notifyDataSetChanged();
                    storesAdapter.setStores(stores);
                    storesAdapter.notifyDataSetChanged();
                } else {
                    // A non-success status leaves all four lists and item as they were and shows
                    // the server's MSG text.
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
                // Runs for both success and non-success status, but not from onGetDataFailed, so
                // the label and stored time change only when the server answered.
                setLastUpdateTime();
            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                // No list is cleared on network failure; the last loaded data stays on screen.
                fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
                closePull();
            }
        });

        // A LinkedHashMap keeps parameters in insertion order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The first ten digits of the millisecond clock give whole seconds; for example
        // 1234567890123 becomes "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of this same time string joined with HttpUtil.KEY, so time and
        // token must come from one value read once.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // An empty string is sent when no authToken has been stored.
        params.put("authToken", sp.getString("authToken", ""));
        // Coordinates are sent as Double's default string form; MyApplication holds the current
        // values when the request is built.
        params.put("lng", MyApplication.lng + "");
        params.put("lat", MyApplication.lat + "");
        params.put("city", MyApplication.cityId);
        mController.getData(HttpUtil.near, params);
    }

    @Override
    public void findViews() {

        // Inflated with no parent, so the header's layout root gets no container layout params at
        // this point.
        searchView = LayoutInflater.from(mContext).inflate(R.layout.ll_search_head2, null, false);

        icet_search = (EditText) searchView.findViewById(R.id.icet_search);

        icet_search.setOnClickListener(this);

        multi1 = (MultiListView) searchView.findViewById(R.id.multi1);
        multi2 = (MultiListView) searchView.findViewById(R.id.multi2);
        multi3 = (MultiListView) searchView.findViewById(R.id.multi3);
        //查看更多
        rl_more_acs = (RelativeLayout) searchView.findViewById(R.id.rl_more_acs);
        rl_shop = (RelativeLayout) searchView.findViewById(R.id.rl_shop);
        rl_more_training =  (RelativeLayout) searchView.findViewById(R.id.rl_more_training);

        rl_more_acs.setOnClickListener(this);
        rl_shop.setOnClickListener(this);
        rl_more_training.setOnClickListener(this);

        mRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        pullListView = (PullListView) rootView.findViewById(R.id.pullListView);

        // The header is added here, before initViews sets the adapter; older platform ListViews
        // require this order.
        pullListView.addHeaderView(searchView);

        mRefreshLayout.setOnRefreshListener(this);
        // Loading more is switched off, and onLoadMore does nothing.
        pullListView.setPullUpEnable(false);
    }

    @Override
    public void onClick(View view) {
        // Each case opens a screen; the three "more" rows build an explicit Intent with no extras.
        switch (view.getId()) {
            // 搜索
            case R.id.icet_search:
                startAct(SearchActivity.class);
                break;
            //更多活动
            case R.id.rl_more_acs:
                Intent intent1 = new Intent();
                intent1.setClass(mContext, ActivityNearActivity.class);
                startActivity(intent1);
                break;

            //更多陪练
            case R.id.rl_shop:
                Intent intent = new Intent();
                intent.setClass(mContext, StoresActivity.class);
                startActivity(intent);
                break;
            //更多培训
            case R.id.rl_more_training:
                Intent intent2 = new Intent();
                intent2.setClass(mContext, TrainsListActivity.class);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // This clears the static hooks only when they still refer to this instance, so destroying
        // an older instance does not undo the hook set by a newer one.
        super.onDestroy();
        // The static hooks let go of this instance once it is gone.
        if (onCityBack == this) {
            onCityBack = null;
        }
        if (onSendCity == this) {
            onSendCity = null;
        }
    }

    @Override
    public void onCity(String city) {
        // The first location fix reloads the page as a city change does; the city label above it
        // follows.
        ((TextView) getParentFragment().getView().findViewById(R.id.tv_address)).setText(city);
        // The city string is not passed on; near() reads MyApplication.cityId when it builds its
        // parameters.
        onSendCityRefresh(city);
    }

    private void closePull() {
        // Called on every outcome of near() to end the pull-down state of the layout.
        mRefreshLayout.refreshFinish(true);
    }

    /**
     * The formatted time is shown on the refresh header and written under "time" in hintTime with
     * commit, which writes synchronously.
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mRefreshLayout.setOnRefreshTimeText(text);
        hintTime.edit().putString("time", text).commit();
    }

    private String formatDateTime(long time) {
        // A zero timestamp gives an empty label instead of a formatted epoch time.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Returns the hook from the most recent onCreateView, or null before any view was created or
     * after that instance was destroyed.
     */
    public static MainActivity.onCityBack getOnCityBack() {
        return onCityBack;
    }

    /**
     * Has the same lifetime as getOnCityBack: set in onCreateView, cleared in onDestroy of the
     * instance it points to.
     */
    public static AboutBaseFragment.onSendCity getOnSendCity() {
        return onSendCity;
    }

    /**
     * Static, so it outlives any single fragment instance; the null check in onDestroy stops it
     * from holding a destroyed fragment.
     */
    public static MainActivity.onCityBack onCityBack;

    public static AboutBaseFragment.onSendCity onSendCity;

    @Override
    public void onSendCityRefresh(String city) {
        // A city change reloads every section of the page with one request.
        near();
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-down triggers the same full reload as a city change.
        near();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    public void show() {
        // Requests only while nothing has loaded; once a success has filled item, later calls do
        // nothing and a reload needs a pull or a city callback.
        if (item == null || item.size() == 0) {
            near();
        }
    }


    /**
     * 活动
     */
    class ActivitiesAdapter extends BaseAdapter {

        /**
         * Holds the list reference it is given; setActivities swaps the reference, and the caller
         * must notify afterwards.
         */
        private List<HashMap<String, Object>> activities;

        public ActivitiesAdapter(List<HashMap<String, Object>> activities) {
            this.activities = activities;
        }

        public void setActivities(List<HashMap<String, Object>> activities) {
            this.activities = activities;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row map; rows read their data from the list directly
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder hold;
            // A new row inflates its layout and caches its child views in a Holder on the tag; a
            // recycled row reads the Holder back, so every field must be set on each bind.
            if (convertView == null) {
                hold = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.about_activitys_item, null);

                hold.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                hold.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                hold.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                hold.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
                hold.tv_tm = (TextView) convertView.findViewById(R.id.tv_tm);
                hold.tv_state = (TextView) convertView.findViewById(R.id.tv_state);

                convertView.setTag(hold);
            } else {
                hold = (Holder) convertView.getTag();
            }
            // Final so the click listener below captures this row's map, not a later one.
            final HashMap<String, Object> map = activities.get(position);

            String cover = Tools.formatString(map.get("cover"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            String title = Tools.formatString(map.get("title"));
            String address = Tools.formatString(map.get("address"));
            String created_at = Tools.formatString(map.get("created_at"));
            String join_num = Tools.formatString(map.get("join_num"));
            // Status drives the state label below; formatInt turns the raw value into the int the
            // switch uses.
            int status = Tools.formatInt(map.get("status"));

            // 标题
            if (!Tools.isNull(title)) {
                hold.tv_title.setText(title);
            } else {
                hold.tv_title.setText("不详");
            }
            // 地址
            if (!Tools.isNull(address)) {
                hold.tv_address.setText(address);
            } else {
                hold.tv_address.setText("不详");
            }
            //时间
            if (!Tools.isNull(created_at)) {
                hold.tv_tm.setText(Tools.SubTime3(created_at));
            } else {
                hold.tv_tm.setText("不详");
            }
            // 图片地址
            if (!Tools.isNull(cover)) {
                // The URL is img_path_url + "/" + cover; only cover is checked, so an empty
                // img_path_url still yields a path starting with "/".
                ImageLoader.getInstance().displayImage(img_path_url + "/" + cover,
                        hold.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            } else {
                hold.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }

            // 报名人数
            if (!Tools.isNull(join_num)) {
                hold.tv_number.setText(join_num);
            } else {
                hold.tv_number.setText("0");
            }

            // Values 0 and 1 share one color and 2 uses another; any other value sets nothing, so
            // the label keeps whatever this row view showed before.
            switch (status) {
                // 未开始
                case 0:
                    hold.tv_state.setText("未开始");
                    hold.tv_state.setTextColor(mContext.getResources().getColor(R.color.color_bg));
                    break;
                // 进行中
                case 1:
                    hold.tv_state.setText("进行中");
                    hold.tv_state.setTextColor(mContext.getResources().getColor(R.color.color_bg));
                    break;
                // 结束
                case 2:
                    hold.tv_state.setText("已结束");
                    hold.tv_state.setTextColor(mContext.getResources().getColor(R.color.color_85));
                    break;
                default:
                    break;
            }

            // Set again on each bind, so a recycled view opens the detail screen for its current
            // row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.setClass(mContext, ActivitysDetails.class);
                    // Only the aid value is passed to the detail screen.
                    bundle.putString("aid", Tools.formatString(map.get("aid")));
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });

            return convertView;
        }

        class Holder {
            ImageView riv_avatar;
            TextView tv_title;
            TextView tv_address;
            TextView tv_number;
            TextView tv_tm;
            TextView tv_state;
        }
    }

    //约牌数据
    class MembersAdapter extends BaseAdapter {
        /**
         * The list is set after near() has sorted it, so positions follow nearest-first order.
         */
        private List<HashMap<String, Object>> members;

        public MembersAdapter(List<HashMap<String, Object>> members) {
            this.members = members;
        }

        public void setMembers(List<HashMap<String, Object>> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder hold;
            if (convertView == null) {
                hold = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.about_item, null);
                hold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                hold.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                hold.tv_min = (TextView) convertView.findViewById(R.id.tv_min);
                hold.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                hold.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                hold.iv_leven = (ImageView) convertView.findViewById(R.id.iv_leven);
                convertView.setTag(hold);
            } else {
                hold = (Holder) convertView.getTag();
            }
            final HashMap<String, Object> map = members.get(position);
            String avatar_path = Tools.formatString(map.get("avatar_path"));
            String nickname = Tools.formatString(map.get("nickname"));
            String sign = Tools.formatString(map.get("sign"));
            String gender = Tools.formatString(map.get("gender"));
            String distance = Tools.formatString(map.get("distance"));
            String rank_state = Tools.formatString(map.get("rank_state"));

            // rank_state "1", "2" and "3" each show a badge image; "0", empty or any other value
            // hides the badge with GONE.
            if (!Tools.isNull(rank_state) && rank_state.equals("0")) {
                hold.iv_leven.setVisibility(View.GONE);
            } else if (!Tools.isNull(rank_state) && rank_state.equals("1")) {
                hold.iv_leven.setVisibility(View.VISIBLE);
                hold.iv_leven.setImageResource(R.mipmap.rank_daren);
            } else if (!Tools.isNull(rank_state) && rank_state.equals("2")) {
                hold.iv_leven.setVisibility(View.VISIBLE);
                hold.iv_leven.setImageResource(R.mipmap.rank_mingxing);
            } else if (!Tools.isNull(rank_state) && rank_state.equals("3")) {
                hold.iv_leven.setVisibility(View.VISIBLE);
                hold.iv_leven.setImageResource(R.mipmap.rank_dianpu);
            } else {
                hold.iv_leven.setVisibility(View.GONE);
            }

            if (!Tools.isNull(nickname)) {
                hold.tv_name.setText(nickname);
            } else {
                hold.tv_name.setText("不详");
            }

            if (!Tools.isNull(sign)) {
                hold.tv_content.setText(sign);
            } else {
                hold.tv_content.setText("这个人很懒，什么都没留下~");
            }

            // 头像
            if (!Tools.isNull(avatar_path)) {
                // Avatars are loaded from the image root joined with avatar_path, and only when
                // the path is non-empty.
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + avatar_path,
                        hold.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            } else {
                hold.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }

            if (!Tools.isNull(distance)) {
                // The distance is the string near() rounded to two decimals; only the "km" suffix
                // is added here.
                hold.tv_min.setText(distance + "km");
            } else {
                hold.tv_min.setText("不详");
            }
            // Gender "2" and "3" show an icon; anything else uses INVISIBLE, which keeps the
            // icon's space in the row.
            if (!Tools.isNull(gender)) {
                if (gender.equals("2")) {
                    hold.iv_sex.setVisibility(View.VISIBLE);
                    hold.iv_sex.setImageResource(R.mipmap.nan_1x);
                } else if (gender.equals("3")) {
                    hold.iv_sex.setVisibility(View.VISIBLE);
                    hold.iv_sex.setImageResource(R.mipmap.nv_1x);
                } else {
                    hold.iv_sex.setVisibility(View.INVISIBLE);
                }
            } else {
                hold.iv_sex.setVisibility(View.INVISIBLE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile screen gets nickname, uid and mobile as string extras.
                    String uid = Tools.formatString(map.get("uid"));
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("nickname", Tools.formatString(map.get("nickname")));
                    bundle.putString("uid", uid);
                    bundle.putString("mobile", Tools.formatString(map.get("mobile")));
                    intent.setClass(mContext, ToHomepageActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });

            return convertView;
        }

        class Holder {
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
            ImageView riv_avatar;
            ImageView iv_sex;
            ImageView iv_leven;
        }
    }

    /**
     * 陪练列表
     */
    class StoresAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> stores;

        public StoresAdapter(List<HashMap<String, Object>> stores) {
            this.stores = stores;
        }

        public void setStores(List<HashMap<String, Object>> stores) {
            this.stores = stores;
        }

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder hold;
            if (convertView == null) {
                hold = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.stores_item, null);
                hold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                hold.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                hold.tv_min = (TextView) convertView.findViewById(R.id.tv_min);
                hold.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                hold.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                convertView.setTag(hold);
            } else {
                hold = (Holder) convertView.getTag();
            }
            final HashMap<String, Object> map = stores.get(position);
            String logo = Tools.formatString(map.get("logo"));
            String title = Tools.formatString(map.get("title"));
            String address = Tools.formatString(map.get("address"));
            String city_cn = Tools.formatString(map.get("city_cn"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));


            // 图片地址
            if (!Tools.isNull(logo)) {
                // This call passes no display options, unlike the activity and train rows, so no
                // placeholder is given for the load.
                ImageLoader.getInstance().displayImage(img_path_url + "/" + logo, hold.riv_avatar);
            } else {
                hold.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }
            // 名字
            if (!Tools.isNull(title)) {
                hold.tv_name.setText(title);
            } else {
                hold.tv_name.setText("暂无");
            }
            // 地址
            if (!Tools.isNull(address)) {
                // City and address are joined with no separator, and the branch checks only
                // address.
                hold.tv_content.setText(city_cn + address);
            } else {
                hold.tv_content.setText("暂无位置信息");
            }
            // 计算距离
            String lat = Tools.formatString(map.get("lat"));
            String lng = Tools.formatString(map.get("lng"));
            double la;
            double ln;
            // Distance is computed here at bind time from the row's lat and lng, and only when
            // both are non-empty.
            if (!Tools.isNull(lat) && !Tools.isNull(lng)) {
                la = Double.parseDouble(lat);
                ln = Double.parseDouble(lng);
                final double distance = Tools.getDistance(MyApplication.lng, MyApplication.lat, ln, la);
                // Above 1000 it is shown in km, otherwise in m, each with two decimals: 1536.4
                // becomes 1.5364 and shows "1.54km"; 850.127 shows "850.13m"; exactly 1000 shows
                // "1000.00m".
                if (distance > 1000) {
                    double kmDistance = distance / 1000;
                    BigDecimal b1 = new BigDecimal(kmDistance);
                    hold.tv_min.setText(b1.setScale(2, BigDecimal.ROUND_HALF_UP) + "km");
                } else {
                    BigDecimal b1 = new BigDecimal(distance);
                    hold.tv_min.setText(b1.setScale(2, BigDecimal.ROUND_HALF_UP) + "m");
                }
            } else {
                hold.tv_min.setText("不详");
            }

            //点击进入详情
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The sid value goes under "store_id".
                    bundle.putString("store_id", Tools.formatString(map.get("sid")));
                    // The whole row map travels as a Serializable extra, so every value in it must
                    // itself be serializable.
                    bundle.putSerializable("map", map);
                    intent.setClass(mContext, ShopDetailsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });


            return convertView;
        }

        class Holder {
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
            ImageView riv_avatar;
            ImageView iv_sex;
        }
    }

    /**
     * Backs the main body of pullListView, below the header built in findViews.
     */
    class TrainsAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> list;

        public TrainsAdapter(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        public void setTrains(List<HashMap<String, Object>> trains) {
            this.list = trains;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder hold;
            if (convertView == null) {
                hold = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.training_point_item, null);
                hold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                hold.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                hold.tv_min = (TextView) convertView.findViewById(R.id.tv_min);
                hold.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                hold.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                hold.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
                convertView.setTag(hold);
            } else {
                hold = (Holder) convertView.getTag();
            }
            final HashMap<String, Object> map = list.get(position);

            String title = Tools.formatString(map.get("title"));
            String city_cn = Tools.formatString(map.get("city_cn"));
            String address = Tools.formatString(map.get("address"));
            String logo = Tools.formatString(map.get("logo"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));

            // 图片地址
            if (!Tools.isNull(logo)) {
                ImageLoader.getInstance().displayImage(img_path_url + "/" + logo, hold.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            } else {
                hold.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }
            // 名字
            if (!Tools.isNull(title)) {
                hold.tv_name.setText(title);
            } else {
                hold.tv_name.setText("暂无");
            }
            // 地址
            if (!Tools.isNull(city_cn)) {
                // Unlike StoresAdapter, the check here is on city_cn, not on address.
                hold.tv_content.setText(city_cn + address);
            } else {
                hold.tv_content.setText("暂无");
            }
            // 计算距离
            String lat = Tools.formatString(map.get("lat"));
            String lng = Tools.formatString(map.get("lng"));
            double la;
            double ln;
            if (!Tools.isNull(lat) && !Tools.isNull(lng)) {
                la = Double.parseDouble(lat);
                ln = Double.parseDouble(lng);
                final double distance = Tools.getDistance(MyApplication.lng, MyApplication.lat, ln, la);
                // The km/m split is the same as in StoresAdapter: above 1000 is divided into km,
                // otherwise shown in m, each with two decimals.
                if (distance > 1000) {
                    double kmDistance = distance / 1000;
                    BigDecimal b1 = new BigDecimal(kmDistance);
                    hold.tv_min.setText(b1.setScale(2, BigDecimal.ROUND_HALF_UP) + "km");
                } else {
                    BigDecimal b1 = new BigDecimal(distance);
                    hold.tv_min.setText(b1.setScale(2, BigDecimal.ROUND_HALF_UP) + "m");
                }
            } else {
                hold.tv_min.setText("不详");
            }

            //点击进入详情
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The sid value goes under the key "tarin_id" as it is written here.
                    bundle.putString("tarin_id", Tools.formatString(map.get("sid")));
                    // The whole row map goes along as a Serializable, as in StoresAdapter.
                    bundle.putSerializable("map", map);
                    intent.setClass(mContext, TrainDetailsActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });


            return convertView;
        }

        class Holder {
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
            ImageView riv_avatar;
            ImageView iv_sex;
            TextView tv_money;
        }
    }
}
