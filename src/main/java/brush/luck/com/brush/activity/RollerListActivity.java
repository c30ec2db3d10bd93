/*
 * Shows a paged, pull-to-refresh list of equipment for the brand id passed in the launching
 * intent. Each page comes from HttpUtil.equipments and is appended to the shared list that the
 * inner adapter renders. Pulling down resets page to 1 and sets isRefresh, so the next successful
 * response replaces the list instead of extending it. Pulling up advances page and stops once it
 * passes the total_page reported by the last response. Tapping a row posts that row's equipment_id
 * to HttpUtil.edit_equipment and, on a success status, closes the screen with RESULT_OK.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 列表
 */

public class RollerListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    private LinearLayout ll_back;
    private PullToRefreshLayout mRefreshLayout;
    private PullListView pullListView;
    private MyAdapter adapter;
    private ImageView iv_nodata;
    /**
     * Replaced in onCreate by the "brand_id" intent extra, which getStringExtra returns as null
     * when the extra is absent.
     */
    private String brand_id="";
    /**
     * Starts at 1, so a pull-up before the first response arrives moves page to 2, counts as past
     * the end and sends no request.
     */
    private int total_page = 1;
    /**
     * The 1-based page the next equipments() call asks for; onLoadMore raises it before calling,
     * and a failed call lowers it again.
     */
    private int page = 1;
    /**
     * Set by onRefresh and cleared by the first successful response, which empties list before
     * appending that response's models.
     */
    private boolean isRefresh = false;
    /**
     * The same list object is handed to the adapter in onCreate and again through setList, so
     * clear and addAll here change what the adapter shows once it is notified.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Produces the refresh-time label, for example month 3, day 1 at 14:05 becomes "03-01 14:05".
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roller_list);
        brand_id = getIntent().getStringExtra("brand_id");
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        pullListView = (PullListView) findViewById(R.id.pullListView);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        mRefreshLayout.setOnRefreshListener(this);
        adapter = new RollerListActivity.MyAdapter(list);
        pullListView.setAdapter(adapter);
        // First load: page is 1 and isRefresh is false, so the models are simply appended to the
        // empty list.
        equipments();
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes list directly, because getItem returns only the
                // position, not the row's map.
                String equipment_id= Tools.formatString(list.get(i).get("equipment_id"));
                edit_equipment(equipment_id);
            }
        });
    }

    private void edit_equipment(final String equipment_id) {
        // SHOW_DIALOG here is matched by CLOSE_DIALOG in both callbacks, so every request ends with
        // the dialog closed.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if ((Tools.formatString(data.get(HttpUtil.STATUS))).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Keeps the first ten digits of the millisecond clock, which is whole seconds;
        // 1234567890123 becomes "1234567890".
        String time = (System.currentTimeMillis() + "").substring(0, 10);
        // The token is the MD5 of that seconds string followed by HttpUtil.KEY, so token and time
        // must come from the same value.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", "1");
        params.put("equipment_id", equipment_id);
        controller.getData(HttpUtil.edit_equipment, params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        page = 1;
        isRefresh = true;
        equipments();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Incremented before the check: with total_page 3 and page 3, page becomes 4, no request
        // is sent and the footer closes.
        page = page + 1;
        if (page > total_page) {
            mRefreshLayout.loadMoreFinish(false);//false不显示   true显示成功  （无更多数据）
            T.showToast(mContext, "暂无更多数据~");
        } else {
            equipments();
        }
    }

    private void equipments() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                // Ends both the refresh header and the load-more footer, whichever gesture started
                // this request.
                closePull();
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if ((Tools.formatString(data.get(HttpUtil.STATUS))).equals(HttpUtil.SUCCEED)) {
                    // Expects the data entry to be a map holding "totalPage" and a "models" list
                    // of row maps.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    total_page = Tools.formatInt(item.get("totalPage"));
                    if (isRefresh) {
                        // The list is emptied and the adapter notified before the new rows are
                        // appended, so a refresh never mixes old and new pages.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                        setLastUpdateTime();
                    }
                    list.addAll((List<HashMap<String, Object>>) item.get("models"));
                    // Checked after the append, so the no-data image appears only when the whole
                    // accumulated list is empty.
                    if (list.size()==0){
                        iv_nodata.setVisibility(View.VISIBLE);
                    }else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
                // Runs after every response that reaches this callback, including one whose status
                // is not a success.
                setLastUpdateTime();
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Rolls back the page that failed; a failed load of page 3 leaves page at 2, so
                // the next pull-up asks for 3 again. Page 1 is never lowered to 0.
                if (page > 1) {
                    page--;
                }
                T.showToast(mContext, "网络错误");
                closePull();
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = (System.currentTimeMillis() + "").substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", page + "");
        params.put("brand_id", brand_id);
        controller.getData(HttpUtil.equipments, params);
    }

    /**
     * 关闭刷新和加载
     */
    private void closePull() {
        // Both indicators are finished with true, unlike the false passed in onLoadMore when no
        // pages remain.
        mRefreshLayout.refreshFinish(true);
        mRefreshLayout.loadMoreFinish(true);
    }

    /**
     * 设置刷新时间显示
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mRefreshLayout.setOnRefreshTimeText(text);
        // Stores the label under "time" in hintTime, so the same text can be read back later.
        hintTime.edit().putString("time", text).commit();
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label; the only caller here passes the current clock.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Renders each row map as an image, a brand line and a title line, reusing recycled views
     * through Holder.
     */
    private class MyAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> list;

        public MyAdapter(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        public void setList(List<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the row map; callers read rows from list instead.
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
                view = LayoutInflater.from(mContext).inflate(R.layout.shoe_item, null);
                holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            HashMap<String, Object> map = list.get(i);
            String img_path = Tools.formatString(map.get("img_path"));
            String img_base_url = Tools.formatString(map.get("img_base_url"));
            // The image URL is img_base_url + "/" + img_path. A blank path sets the placeholder
            // explicitly, so a recycled view never keeps the previous row's picture.
            if (!Tools.isNull(img_path)) {
                ImageLoader.getInstance().displayImage(img_base_url + "/" + img_path, holder.iv_image, MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            } else {
                holder.iv_image.setImageResource(R.mipmap.back_4b3);
            }
            String title = Tools.formatString(map.get("title"));//标题
            String brand = Tools.formatString(map.get("brand"));//品牌名称

            // Blank values show "暂无", so a recycled row never shows stale text.
            if (!Tools.isNull(brand)) {
                holder.tv_name.setText(brand);
            } else {
                holder.tv_name.setText("暂无");
            }
            if (!Tools.isNull(title)) {
                holder.tv_desc.setText(title);
            } else {
                holder.tv_desc.setText("暂无");
            }
            return view;
        }

        class Holder {
            ImageView iv_image;
            TextView tv_name;
            TextView tv_desc;

        }
    }
}
