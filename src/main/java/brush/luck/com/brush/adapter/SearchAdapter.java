/*
 * Shows one search result that groups six kinds of hits (matches, activities, news, members,
 * stores and trains) inside a single list row. The outer adapter reports one row, and each time
 * that row is bound it reads six lists from the result map held in item. It then hides the header
 * of each empty kind and gives each list to a newly built nested adapter on its own MultiListView.
 * The nested adapters are inner classes that use the outer context to inflate row layouts, load
 * images and start a details screen when a row is tapped. A caller supplies a new result through
 * setItem, and the lists are read again at the next bind.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.activity.EventDetailsActivity;
import brush.luck.com.brush.activity.NewsDetailsActivity;
import brush.luck.com.brush.activity.ShopDetailsActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.TrainDetailsActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * The result map must hold a List of HashMap under each of the keys matches, activities, newses,
 * members, stores and trains, because getView casts every one of those values and calls size() on
 * it with no null check.
 */
public class SearchAdapter extends BaseAdapter {
    /**
     * Shared with all six nested adapters, which as non-static inner classes reach this field
     * directly for inflating layouts, reading colours and starting activities.
     */
    private Context context = null;
    private int count = 0;
    /**
     * These six lists are overwritten from item on every getView call, so they only mirror the map
     * most recently bound and are the same list objects the nested adapters receive.
     */
    private List<HashMap<String,Object>> matches;
    private List<HashMap<String,Object>> activities;
    private List<HashMap<String,Object>> newses;
    private List<HashMap<String,Object>> members;
    private List<HashMap<String,Object>> stores;
    private List<HashMap<String,Object>> trains;
    /**
     * Result map for the single row; the constructor and setItem replace it, and getView pulls the
     * six lists out of it by key each time it binds.
     */
    private HashMap<String,Object> item = new HashMap<>();

    public SearchAdapter(Context context, HashMap<String,Object> item) {
        this.context = context;
        this.item = item;
    }
    /**
     * Replacing the map redraws nothing by itself; the new lists are read only when getView next
     * binds the row, for example after notifyDataSetChanged on this adapter.
     */
    public void setItem(HashMap<String,Object> item){
        this.item = item;
    }
    /**
     * Always one row: every kind is laid out inside that single row, so the outer list holds
     * exactly one entry whatever the sizes of the six lists.
     */
    @Override
    public int getCount() {
        return 1;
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
        Holder holder;
        // The holder caches the twelve views found once per inflated row, six list views and six
        // header layouts, and the view tag links it back so a reused view skips every
        // findViewById.
        if(convertView == null){
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.search_layout,null);
            // The list views are tied to kinds only by the setAdapter calls at the end of this
            // method: multi1 activities, multi2 members, multi3 matches, multi4 news, multi5
            // stores and multi6 trains.
            holder.multi1 = (MultiListView)convertView.findViewById(R.id.multi1);
            holder.multi2 = (MultiListView)convertView.findViewById(R.id.multi2);
            holder.multi3 = (MultiListView)convertView.findViewById(R.id.multi3);
            holder.multi4 = (MultiListView)convertView.findViewById(R.id.multi4);
            holder.multi5 = (MultiListView)convertView.findViewById(R.id.multi5);
            holder.multi6 = (MultiListView)convertView.findViewById(R.id.multi6);
            holder.rl_activity = (RelativeLayout)convertView.findViewById(R.id.rl_activity);
            holder.rl_event = (RelativeLayout)convertView.findViewById(R.id.rl_event);
            holder.rl_news = (RelativeLayout)convertView.findViewById(R.id.rl_news);
            holder.rl_person = (RelativeLayout)convertView.findViewById(R.id.rl_person);
            holder.rl_stores = (RelativeLayout)convertView.findViewById(R.id.rl_stores);
            holder.rl_trains = (RelativeLayout)convertView.findViewById(R.id.rl_trains);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }

        // Unchecked casts: a value of another type throws ClassCastException here, and a missing
        // key yields null, which then fails at the size() checks below.
        matches = (List<HashMap<String, Object>>) item.get("matches");
        activities = (List<HashMap<String, Object>>) item.get("activities");
        newses = (List<HashMap<String, Object>>) item.get("newses");
        members = (List<HashMap<String, Object>>) item.get("members");
        stores = (List<HashMap<String, Object>>) item.get("stores");
        trains = (List<HashMap<String, Object>>) item.get("trains");

        // An empty kind hides its header layout. Matches use rl_event and members use rl_person.
        // Only the activities case also hides its list view; the other lists simply show zero
        // rows. The row is reused by the next search, so all are shown again first.
        holder.rl_event.setVisibility(View.VISIBLE);
        holder.rl_activity.setVisibility(View.VISIBLE);
        holder.multi1.setVisibility(View.VISIBLE);
        holder.rl_news.setVisibility(View.VISIBLE);
        holder.rl_person.setVisibility(View.VISIBLE);
        holder.rl_stores.setVisibility(View.VISIBLE);
        holder.rl_trains.setVisibility(View.VISIBLE);
        if(matches.size() == 0){
            holder.rl_event.setVisibility(View.GONE);
        }
        if(activities.size() == 0){
            holder.rl_activity.setVisibility(View.GONE);
            holder.multi1.setVisibility(View.GONE);
        }
        if(newses.size() == 0){
            holder.rl_news.setVisibility(View.GONE);
        }

        if(members.size() == 0){
            holder.rl_person.setVisibility(View.GONE);
        }

        if(stores.size() == 0){
            holder.rl_stores.setVisibility(View.GONE);
        }

        if(trains.size() == 0){
            holder.rl_trains.setVisibility(View.GONE);
        }


        // Fresh adapters are made on every bind, each keeping the very list object taken from
        // item, so the nested rows always match the map currently in item.
        ActivitiesAdapter activitiesAdapter = new ActivitiesAdapter(activities);
        MembersAdapter membersAdapter = new MembersAdapter(members);
        MatchesAdapter matchesAdapter = new MatchesAdapter(matches);
        NewsesAdapter newsesAdapter = new NewsesAdapter(newses);
        StoresAdapter storesAdapter = new StoresAdapter(stores);
        TrainsAdapter trainsAdapter = new TrainsAdapter(trains);

        activitiesAdapter.setActivities(activities);
        membersAdapter.setMembers(members);
        matchesAdapter.setMatches(matches);
        newsesAdapter.setNewses(newses);
        storesAdapter.setStores(stores);
        trainsAdapter.setTrains(trains);
        holder.multi1.setAdapter(activitiesAdapter);
        holder.multi2.setAdapter(membersAdapter);
        holder.multi3.setAdapter(matchesAdapter);
        holder.multi4.setAdapter(newsesAdapter);
        holder.multi5.setAdapter(storesAdapter);
        holder.multi6.setAdapter(trainsAdapter);
        return convertView;
    }

    /**
     * Six list views and six header layouts; each header is paired with its kind only by the
     * emptiness checks in getView.
     */
    class Holder{
        MultiListView multi1;
        MultiListView multi2;
        MultiListView multi3;
        MultiListView multi4;
        MultiListView multi5;
        MultiListView multi6;
        RelativeLayout rl_activity;
        RelativeLayout rl_event;
        RelativeLayout rl_news;
        RelativeLayout rl_person;
        RelativeLayout rl_stores;
        RelativeLayout rl_trains;

    }
    /**
     * Rows for the activities kind, shown in multi1; getCount is the list size, so an empty list
     * produces no rows at all.
     */
    class ActivitiesAdapter extends BaseAdapter{
        private List<HashMap<String, Object>> activities;

        public ActivitiesAdapter(List<HashMap<String, Object>> activities) {
            this.activities = activities;
        }
        public void setActivities(List<HashMap<String, Object>> activities){
            this.activities = activities;
        }
        @Override
        public int getCount() {
            return activities.size();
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.about_activitys_item,null);
                holder.riv_avatar = (ImageView)convertView.findViewById(R.id.riv_avatar);
                holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
                holder.tv_address = (TextView)convertView.findViewById(R.id.tv_address);
                holder.tv_number = (TextView)convertView.findViewById(R.id.tv_number);
                holder.tv_tm = (TextView)convertView.findViewById(R.id.tv_tm);
                holder.tv_state = (TextView)convertView.findViewById(R.id.tv_state);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            // map is final so the click listener set below can capture this row's data; a new
            // listener is set on every bind, so a reused view opens the activity it now shows, not
            // the one it showed before.
            final HashMap<String,Object> map = activities.get(position);
            // Each text field passes through Tools.formatString and the status through
            // Tools.formatInt, and Tools.isNull then decides between the value and its
            // placeholder.
            String cover = Tools.formatString(map.get("cover"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            String title = Tools.formatString(map.get("title"));
            String address = Tools.formatString(map.get("address"));
            String created_at = Tools.formatString(map.get("created_at"));
            String join_num = Tools.formatString(map.get("join_num"));
            int status = Tools.formatInt(map.get("status"));
            if(!Tools.isNull(title)){
                holder.tv_title.setText(title);
            }else{
                holder.tv_title.setText("不详");
            }
            if(!Tools.isNull(address)){
                holder.tv_address.setText(address);
            }else{
                holder.tv_address.setText("不详");
            }
            if(!Tools.isNull(created_at)){
                holder.tv_tm.setText(Tools.SubTime3(created_at));
            }else{
                holder.tv_tm.setText("不详");
            }
            if(!Tools.isNull(cover)){
                // The URL joins the row's own img_path_url and cover with a slash, e.g.
                // img_path_url base and cover a.jpg give base/a.jpg; getOptions receives the same
                // back_4b3 image that is set directly when there is no cover.
                ImageLoader.getInstance().displayImage(img_path_url+"/"+cover,holder.riv_avatar,MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            }else {
                holder.riv_avatar.setImageResource(R.mipmap.back_4b3);
            }
            if(!Tools.isNull(join_num)){
                holder.tv_number.setText(join_num);
            }else{
                holder.tv_number.setText("0");
            }
            // Activity status codes: 0 and 1 show their labels in color_bg and 2 shows its label
            // in color_85; each case sets both the text and the colour.
            switch (status){
                case 0:
                    holder.tv_state.setText("未开始");
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                    break;
                case 1:
                    holder.tv_state.setText("进行中");
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                    break;
                case 2:
                    holder.tv_state.setText("已结束");
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_85));
                    break;
            }
            // Opens ActivitysDetails with this row's aid as the only extra, read from the captured
            // map when tapped.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.setClass(context, ActivitysDetails.class);
                    bundle.putString("aid",Tools.formatString(map.get("aid")));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Views of one activity row, found once at inflation and kept in the row's tag.
         */
        class Holder{
            ImageView riv_avatar;
            TextView tv_title;
            TextView tv_address;
            TextView tv_number;
            TextView tv_tm;
            TextView tv_state;
        }
    }
    /**
     * Rows for the members kind, shown in multi2: nickname, signature, avatar, gender icon and
     * distance from the device, with a tap opening ToHomepageActivity.
     */
    class MembersAdapter extends BaseAdapter{
        private List<HashMap<String, Object>> members;

        public MembersAdapter(List<HashMap<String, Object>> members) {
            this.members = members;
        }
        public void setMembers(List<HashMap<String, Object>> members){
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.about_item,null);
                holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
                holder.tv_min = (TextView)convertView.findViewById(R.id.tv_min);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.riv_avatar = (ImageView)convertView.findViewById(R.id.riv_avatar);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final HashMap<String,Object> map = members.get(position);

            // Unlike activities and news, the avatar URL is HttpUtil.IMG_ROOT followed straight by
            // avatar_path, with no slash added and no per-row base path.
            String avatar_path = Tools.formatString(map.get("avatar_path"));
            String nickname = Tools.formatString(map.get("nickname"));
            String sign = Tools.formatString(map.get("sign"));
            String gender = Tools.formatString(map.get("gender"));
            String la = Tools.formatString(map.get("lat"));
            String lo = Tools.formatString(map.get("lng"));
            if(!Tools.isNull(nickname)){
                holder.tv_name.setText(nickname);
            }else{
                holder.tv_name.setText("不详");
            }
            if(!Tools.isNull(sign)){
                holder.tv_content.setText(sign);
            }else{
                holder.tv_content.setText("Ta还未留下任何名言~");
            }
            if(!Tools.isNull(avatar_path)){
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + avatar_path,holder.riv_avatar,MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            }else{
                holder.riv_avatar.setImageResource(R.mipmap.back_4b3);
            }

            // Both coordinates must be present; each must then be numeric text, since
            // Double.parseDouble throws NumberFormatException on anything else.
            if (!Tools.isNull(la)&&!Tools.isNull(lo)){
                double lat = Double.parseDouble(la);
                double lng = Double.parseDouble(lo);
                // The distance is in metres. For example,
                // 1534.567 becomes 1.534567 and prints "1.53km", 850.126 prints "850.13m", and
                // exactly 1000 stays in metres as "1000.00m".
                double distance = Tools.getDistance(MyApplication.lng,MyApplication.lat,lng,lat);
                // Over 1000 m the distance is shown in km, two decimals
                if(distance > 1000){
                    distance = distance/1000;
                    // setScale(2, ROUND_HALF_UP) fixes two decimals on a BigDecimal built from the
                    // double's exact binary value, so 2.5 prints as 2.50 and the unit is appended
                    // directly.
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"km");
                }else{
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"m");
                }
            }else{
                holder.tv_min.setText("不详");
            }

            // Gender 2 and gender 3 each show their own icon; any other value, or none, makes the
            // icon INVISIBLE, which keeps its space in the row instead of collapsing it as GONE
            // would.
            if(!Tools.isNull(gender)){
                if(gender.equals("2")){
                    holder.iv_sex.setVisibility(View.VISIBLE);
                    holder.iv_sex.setImageResource(R.mipmap.nan_1x);
                }else if(gender.equals("3")){
                    holder.iv_sex.setVisibility(View.VISIBLE);
                    holder.iv_sex.setImageResource(R.mipmap.nv_1x);
                }else{
                    holder.iv_sex.setVisibility(View.INVISIBLE);
                }

            }else{
                holder.iv_sex.setVisibility(View.INVISIBLE);
            }
            // The tap passes nickname, uid and mobile from this row's captured map to
            // ToHomepageActivity, all read at the moment of the tap.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = Tools.formatString(map.get("uid"));
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("nickname",Tools.formatString(map.get("nickname")));
                    bundle.putString("uid",uid);
                    bundle.putString("mobile",Tools.formatString(map.get("mobile")));
                    intent.setClass(context, ToHomepageActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Views of one member row, found once at inflation and kept in the row's tag.
         */
        class Holder{
            ImageView iv_sex;
            ImageView riv_avatar;
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
        }
    }
    /**
     * Rows for the matches kind, shown in multi3 with the event_a_item layout; tapping a row opens
     * EventDetailsActivity with the match's mid.
     */
    class MatchesAdapter extends BaseAdapter{
        private List<HashMap<String, Object>> matches;

        public MatchesAdapter(List<HashMap<String, Object>> matches) {
            this.matches = matches;
        }
        public void setMatches(List<HashMap<String, Object>> matches){
            this.matches = matches;
        }
        @Override
        public int getCount() {
            return matches.size();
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.event_a_item,null);
                holder.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
                holder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
                holder.tv_address = (TextView)convertView.findViewById(R.id.tv_address);
                holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
                holder.tv_fee = (TextView)convertView.findViewById(R.id.tv_fee);
                holder.tv_state = (TextView)convertView.findViewById(R.id.tv_state);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final HashMap<String,Object> map = matches.get(position);

            String title = Tools.formatString(map.get("title"));
            String fee = Tools.formatString(map.get("fee"));
            String city = Tools.formatString(map.get("city"));
            String open_time = Tools.formatString(map.get("open_time"));
            String path = Tools.formatString(map.get("cover"));
            int status =Tools.formatInt(map.get("status"));

            // Match status codes differ from activities: 2 and 3 show their labels in color_bg, 4
            // shows its label in gray_f6, and 1 sets empty text.
            switch (status){
                case 1:
                    holder.tv_state.setText("");
                    break;
                case 2:
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                    holder.tv_state.setText("未开始");
                    break;
                case 3:
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                    holder.tv_state.setText("进行中");
                    break;
                case 4:
                    holder.tv_state.setTextColor(context.getResources().getColor(R.color.gray_f6));
                    holder.tv_state.setText("已结束");
                    break;
            }
            // A missing title shows empty text and a missing fee shows 0, while city and open time
            // fall back to a placeholder string.
            if(!Tools.isNull(title)){
                holder.tv_title.setText(title);
            }else{
                holder.tv_title.setText("");
            }
            if(!Tools.isNull(fee)){
                holder.tv_fee.setText(fee);
            }else{
                holder.tv_fee.setText("0");
            }
            if(!Tools.isNull(city)){
                holder.tv_address.setText(city);
            }else{
                holder.tv_address.setText("未知");
            }
            if(!Tools.isNull(open_time)){
                holder.tv_time.setText(Tools.SubTime3(open_time));
            }else{
                holder.tv_time.setText("未知");
            }
            // The cover is loaded from HttpUtil.IMG_ROOT plus the cover value, as member avatars
            // are, rather than from a per-row img_path_url.
            if(!Tools.isNull(path)){
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + path,holder.iv_icon,MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            }else{
                holder.iv_icon.setImageResource(R.mipmap.back_4b3);
            }
            // Only mid is passed to EventDetailsActivity, read from this row's captured map when
            // tapped.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.setClass(context, EventDetailsActivity.class);
                    bundle.putString("mid",Tools.formatString(map.get("mid")));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder{
            ImageView iv_icon;
            TextView tv_title;
            TextView tv_address;
            TextView tv_time;
            TextView tv_fee;
            TextView tv_state;
        }
    }
    /**
     * Rows for the news kind, shown in multi4 with the event_b_item layout; the icon field is
     * bound to the view with id riv_avatar.
     */
    class NewsesAdapter extends BaseAdapter{
        private List<HashMap<String, Object>> newses;

        public NewsesAdapter(List<HashMap<String, Object>> newses) {
            this.newses = newses;
        }
        public void setNewses(List<HashMap<String, Object>> newses){
            this.newses = newses;
        }
        @Override
        public int getCount() {
            return newses.size();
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.event_b_item,null);
                holder.iv_icon = (ImageView)convertView.findViewById(R.id.riv_avatar);
                holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
                holder.tv_number = (TextView)convertView.findViewById(R.id.tv_number);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final HashMap<String,Object> map = newses.get(position);
            String title = Tools.formatString(map.get("title"));
            String cover = Tools.formatString(map.get("cover"));
            String created_at = Tools.formatString(map.get("created_at"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            String view_num = Tools.formatString(map.get("view_num"));
            // The image path joins img_path_url and cover with a slash, e.g. base and b.png give
            // base/b.png; a missing cover sets back_4b3 directly.
            if(!Tools.isNull(cover)){
                String path = img_path_url+"/"+cover;
                ImageLoader.getInstance().displayImage(path,holder.iv_icon,MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            }else{
                holder.iv_icon.setImageResource(R.mipmap.back_4b3);
            }
            if(!Tools.isNull(title)){
                holder.tv_name.setText(title);
            }else{
                holder.tv_name.setText("未知");
            }
            // The count is followed directly by a fixed suffix, e.g. view_num 12 gives 12 plus the
            // suffix, and a missing count shows 0 with the same suffix.
            if(!Tools.isNull(view_num)){
                holder.tv_number.setText(view_num+"浏览");
            }else{
                holder.tv_number.setText("0浏览");
            }

            if(!Tools.isNull(created_at)){
                holder.tv_time.setText(Tools.SubTime3(created_at));
            }else{
                holder.tv_time.setText("未知");
            }
            // The details screen gets title, href and new_id as strings and is_collect as an int,
            // all read from this row's captured map at tap time.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.setClass(context, NewsDetailsActivity.class);
                    bundle.putString("title",Tools.formatString(map.get("title")));
                    bundle.putInt("is_collect",Tools.formatInt(map.get("is_collect")));
                    bundle.putString("href",Tools.formatString(map.get("href")));
                    bundle.putString("new_id",Tools.formatString(map.get("new_id")));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder{
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_time;
            TextView tv_number;
        }
    }
    /**
     * Rows for the stores kind. Tapping a row opens ShopDetailsActivity.
     */
    class StoresAdapter extends BaseAdapter{
        /**
         * List of store rows for multi5; the same object the outer adapter read from item.
         */
        private List<HashMap<String, Object>> stores;

        public StoresAdapter(List<HashMap<String, Object>> stores) {
            this.stores = stores;
        }
        public void setStores(List<HashMap<String, Object>> stores){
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.stores_item,null);
                holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
                holder.tv_min = (TextView)convertView.findViewById(R.id.tv_min);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.riv_avatar = (ImageView)convertView.findViewById(R.id.riv_avatar);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final HashMap<String,Object> map = stores.get(position);
            String logo = Tools.formatString(map.get("logo"));
            String title = Tools.formatString(map.get("title"));
            String address = Tools.formatString(map.get("address"));
            String city_cn = Tools.formatString(map.get("city_cn"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            if(!Tools.isNull(logo)){
                // The logo URL joins img_path_url and logo with a slash and is loaded with no
                // display options; a missing logo sets brush_icon directly.
                ImageLoader.getInstance().displayImage(img_path_url+"/"+logo,holder.riv_avatar);
            }else{
                holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }
            if(!Tools.isNull(title)){
                holder.tv_name.setText(title);
            }else{
                holder.tv_name.setText("暂无");
            }
            // The address line is city_cn followed by address with no separator, e.g. city X and
            // address Y give XY; only address decides whether the placeholder is shown.
            if(!Tools.isNull(address)){
                holder.tv_content.setText(city_cn+address);
            }else{
                holder.tv_content.setText("暂无位置信息");
            }
            String la = Tools.formatString(map.get("lat"));
            String lo = Tools.formatString(map.get("lng"));
            // Same rule as member rows: above 1000 m the distance is divided by 1000 and shown in
            // km, e.g. 2500 gives 2.50km, otherwise it is shown in m; both coordinates must be
            // numeric text.
            if (!Tools.isNull(la)&&!Tools.isNull(lo)){
                double lat = Double.parseDouble(la);
                double lng = Double.parseDouble(lo);
                // getDistance takes the device position from MyApplication first and the store
                // position second, each in longitude, latitude order.
                double distance = Tools.getDistance(MyApplication.lng,MyApplication.lat,lng,lat);
                if(distance > 1000){
                    distance = distance/1000;
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"km");
                }else{
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"m");
                }
            }else{
                holder.tv_min.setText("不详");
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // store_id carries the row's sid, and the whole row map is attached under map
                    // as a Serializable extra; HashMap itself implements Serializable.
                    bundle.putString("store_id",Tools.formatString(map.get("sid")));
                    bundle.putSerializable("map",map);
                    intent.setClass(context, ShopDetailsActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder{
            ImageView iv_sex;
            ImageView riv_avatar;
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
        }
    }

    /**
     * Rows for the trains kind. Tapping a row opens TrainDetailsActivity.
     */
    class TrainsAdapter extends BaseAdapter{
        /**
         * List of training rows for multi6; the same object the outer adapter read from item.
         */
        private List<HashMap<String, Object>> trains;
        public TrainsAdapter(List<HashMap<String, Object>> trains) {
            this.trains = trains;
        }
        public void setTrains(List<HashMap<String, Object>> trains){
            this.trains = trains;
        }
        @Override
        public int getCount() {
            return trains.size();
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.training_point_item,null);
                holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
                holder.tv_min = (TextView)convertView.findViewById(R.id.tv_min);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.riv_avatar = (ImageView)convertView.findViewById(R.id.riv_avatar);
                holder.tv_money = (TextView)convertView.findViewById(R.id.tv_money);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            final HashMap<String,Object> map = trains.get(position);
            String title = Tools.formatString(map.get("title"));
            String city_cn = Tools.formatString(map.get("city_cn"));
            String address = Tools.formatString(map.get("address"));
            String logo = Tools.formatString(map.get("logo"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            // Unlike stores, the logo here is loaded with options built from brush_icon, the same
            // image set directly when there is no logo.
            if(!Tools.isNull(logo)){
                ImageLoader.getInstance().displayImage(img_path_url+"/"+logo,holder.riv_avatar,MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            }else{
                holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }

            if(!Tools.isNull(title)){
                holder.tv_name.setText(title);
            }else{
                holder.tv_name.setText("暂无");
            }
            // Unlike stores, the address line here depends on city_cn, so a row with an address
            // but no city shows the placeholder; otherwise city and address are joined with no
            // separator.
            if(!Tools.isNull(city_cn)){
                holder.tv_content.setText(city_cn+address);
            }else{
                holder.tv_content.setText("暂无");
            }
            final String la = Tools.formatString(map.get("lat"));
            final String lo = Tools.formatString(map.get("lng"));

            if (!Tools.isNull(la)&&!Tools.isNull(lo)){
                double lat = Double.parseDouble(la);
                double lng = Double.parseDouble(lo);
                // Distance is formatted as for stores and members, e.g. 12.3 m stays in metres and
                // prints 12.30m, while 2500 m prints 2.50km.
                double distance = Tools.getDistance(MyApplication.lng,MyApplication.lat,lng,lat);
                if(distance > 1000){
                    distance = distance/1000;
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"km");
                }else{
                    BigDecimal b = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b+"m");
                }
            }else{
                holder.tv_min.setText("不详");
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The training id goes under the key tarin_id, taken from the row's sid field
                    // as stores do, and the whole row map is attached under map.
                    bundle.putString("tarin_id",Tools.formatString(map.get("sid")));
                    bundle.putSerializable("map",map);
                    intent.setClass(context, TrainDetailsActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Views of one training row, found once at inflation and kept in the row's tag.
         */
        class Holder{
            ImageView iv_sex;
            ImageView riv_avatar;
            TextView tv_name;
            TextView tv_content;
            TextView tv_money;
            TextView tv_min;
        }
    }
}
