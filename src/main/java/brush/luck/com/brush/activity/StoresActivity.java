/*
 * Shows a paged, pull-to-refresh list of stores fetched from the server. stores(page) posts the
 * page number with a time-based token and a city. Its callback replaces the rows after a refresh
 * or appends them after a load-more, updates total_page and the no-data image, and always stops
 * the pull indicators. The refresh listener and the callback share page, total_page and isRefresh:
 * onRefresh resets page to 1 and sets isRefresh, onLoadMore advances page only up to total_page,
 * and failed loads roll page back. MyAdapter draws each store's logo, name, address and distance
 * from the user's position.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.pull_refresh.PullListView;
import brush.luck.com.brush.pull_refresh.PullToRefreshLayout;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class StoresActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private PullListView pullListView;
    /**
     * Starts at 1, so before the first reply any load-more is refused with the no-more-data toast.
     */
    private int total_page = 1;
    /**
     * The most recently requested page; stores(page) sends this value.
     */
    private int page = 1;
    private PullToRefreshLayout mRefreshLayout;
    /**
     * Set only by onRefresh and cleared once the reply replaces the rows, so the first load and
     * load-more replies append.
     */
    private boolean isRefresh = false;
    private ImageView iv_nodata;
    /**
     * The same instance is handed to MyAdapter, so changes made here show after
     * notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Month-day hour:minute text for the last-refresh label.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        pullListView = (PullListView) findViewById(R.id.pullListView);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        adapter = new MyAdapter(list);
        pullListView.setAdapter(adapter);
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(
                    PullToRefreshLayout pullToRefreshLayout) {
                page = 1;
                isRefresh = true;
                stores(page);
            }

            @Override
            public void onLoadMore(
                    PullToRefreshLayout pullToRefreshLayout) {
                // page is advanced before the check. With total_page 3 and page 3 it becomes 4 >
                // 3, so no request is sent and load-more ends with false.
                page++;
                if (page > total_page) {
                    T.showToast(mContext, "暂无更多数据~");
                    mRefreshLayout.loadMoreFinish(false);
                } else {
                    stores(page);
                }
            }
        });
        // First load runs with page 1 and isRefresh false, so its rows are appended to the empty
        // list.
        stores(page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
        }
    }

    private void stores(int page) {
        BaseGetDataController bgdc = new BaseGetDataController(
                mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity re) {
                String result = re.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(
                        HttpUtil.SUCCEED)) {
                    HashMap<String, Object> dataMap = (HashMap<String, Object>)map.get(HttpUtil.DATA);
                    // Updated on every successful reply, so later load-more checks use the
                    // server's latest count.
                    total_page = Tools.formatInt(dataMap.get("totalPage"));
                    // Old rows are cleared only once the refresh reply has arrived, so they stay
                    // visible while it loads. The refresh time label is updated only on a
                    // successful refresh.
                    if (isRefresh) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                        setLastUpdateTime();
                    }
                    // The reply's models array must parse to a list of maps for this cast to hold.
                    list.addAll((List<HashMap<String, Object>>)dataMap.get("models"));
                    // The no-data image depends on the whole list, so an empty later page does not
                    // hide rows already loaded.
                    if(list.size() == 0){
                        iv_nodata.setVisibility(View.VISIBLE);
                    }else{
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                    closePull();
                } else {
                    closePull();
                    // A page that did not load is asked for again at the next load-more.
                    if (StoresActivity.this.page > 1) {
                        StoresActivity.this.page--;
                    }
                    String msg = Tools.formatString(map.get(HttpUtil.MSG));
                    // Any message other than the exact no-data text is shown, including a null or
                    // empty one, which Tools.isNull lets through.
                    if (Tools.isNull(msg) || !msg.equals("没有数据")) {
                        T.showToast(mContext, msg);
                    }
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity re) {
                T.showToast(mContext, "网络错误");
                closePull();
                if (StoresActivity.this.page > 1) {
                    StoresActivity.this.page--;
                }
            }
        });
        LinkedHashMap<String, String> params_map = new LinkedHashMap<String, String>();
        // Unix seconds, the same as in the other requests. The token is the MD5 of this text plus
        // HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        params_map.put("time", time);
        params_map.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params_map.put("authToken", sp.getString("authToken", ""));
        params_map.put("page", page + "");
        // Falls back to city "38" when no city id is set.
        String mcityId = MyApplication.cityId;
        if(!Tools.isNull(mcityId)) {
            params_map.put("city", mcityId);
        }else{
            params_map.put("city", "38");
        }

        bgdc.getData(HttpUtil.stores, params_map);
    }

    private void closePull() {
        // Called on success, server error and network failure alike, so the refresh and
        // load-more indicators always stop.
        mRefreshLayout.refreshFinish(true);
        mRefreshLayout.loadMoreFinish(true);
    }

    /**
     * 更新刷新时间
     */
    private void setLastUpdateTime() {
        // Shows the time on the refresh header and saves it under "time" in hintTime. commit
        // writes synchronously before returning.
        String text = formatDateTime(System.currentTimeMillis());
        mRefreshLayout.setOnRefreshTimeText(text);
        hintTime.edit().putString("time", text).commit();
    }

    private String formatDateTime(long time) {
        // Zero gives an empty label instead of the formatted epoch.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

    /**
     * The adapter holds the same list instance the activity fills, so notifyDataSetChanged is
     * enough after addAll. getItem returns the position, not the row data.
     */
    class MyAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> list;

        public MyAdapter(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        /**
         * The activity calls this with the same list it was built with, so the reference does not
         * actually change.
         */
        public void setList(List<HashMap<String, Object>> list) {
            this.list = list;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: a new row is inflated only when there is no recycled view,
            // and the looked-up views are kept in its tag.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.stores_item, null);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_min = (TextView) convertView.findViewById(R.id.tv_min);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                // 设置tag
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            HashMap<String, Object> item = list.get(position);
            String logo = Tools.formatString(item.get("logo"));
            String city_cn = Tools.formatString(item.get("city_cn"));
            String title = Tools.formatString(item.get("title"));
            String imgHead = Tools.formatString(item.get("img_path_url"));
            String address = Tools.formatString(item.get("address"));
            // The image URL is img_path_url, then "/", then logo, e.g. "a" and "b.png" give
            // "a/b.png". A row with no logo gets the app icon, which also clears a recycled image.
            if (!Tools.isNull(logo)) {
                ImageLoader.getInstance()
                        .displayImage(imgHead + "/" + logo, holder.riv_avatar);
            } else {
                holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
            }

            if (!Tools.isNull(title)) {
                holder.tv_name.setText(title);
            } else {
                holder.tv_name.setText("暂无");
            }

            if (!Tools.isNull(address)) {
                // city_cn is joined to the address with no separator.
                holder.tv_content.setText(city_cn + address);
            } else {
                holder.tv_content.setText("暂无位置信息");
            }
            String lat = Tools.formatString(item.get("lat"));
            String lng = Tools.formatString(item.get("lng"));
            // Both coordinates must be present and numeric text, since Double.parseDouble throws
            // on anything else.
            if(!Tools.isNull(lat) && !Tools.isNull(lng)) {
                double latitude = Double.parseDouble(lat);
                double longitude = Double.parseDouble(lng);
                // Arguments go longitude first, user position before store position; the result is
                // treated as metres.
                double distance = Tools.getDistance(MyApplication.lng, MyApplication.lat, longitude, latitude);
                // Above 1000 it is shown in km, rounded half-up to 2 places: 2345.678 gives
                // "2.35km", 850.5 gives "850.50m", and exactly 1000 stays "1000.00m".
                if (distance > 1000) {
                    distance = distance / 1000;
                    BigDecimal bigDecimal = new BigDecimal(distance);
                    BigDecimal b = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b + "km");
                } else {
                    BigDecimal bigDecimal = new BigDecimal(distance);
                    BigDecimal b = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                    holder.tv_min.setText(b + "m");
                }
            }else{
                holder.tv_min.setText("不详");
            }
            return convertView;
        }

        class Holder {
            ImageView riv_avatar;
            ImageView iv_sex;
            TextView tv_name;
            TextView tv_content;
            TextView tv_min;
        }
    }
}
