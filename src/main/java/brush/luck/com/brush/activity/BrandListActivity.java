/*
 * Shows a paged list of brands from the server, each row a brand image, with pull-to-refresh and
 * pull-up paging. onCreate binds the views and the adapter, then asks for page 1 through brand().
 * onRefresh resets to page 1 and marks a refresh, and onLoadMore moves to the next page. The
 * callback in brand() fills the list that the activity and the adapter share, and records the
 * server's page count. Tapping a row opens RollerListActivity for that brand; when that screen
 * returns RESULT_OK, this one passes RESULT_OK back and finishes.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class BrandListActivity extends BaseActivity implements View.OnClickListener,PullToRefreshLayout.OnRefreshListener {
    private LinearLayout ll_back;
    private PullToRefreshLayout mRefreshLayout;//下拉刷新控件
    private PullListView pullListView;//列表
    private ImageView iv_nodata;
    /**
     * Page count from the last successful response's "totalPage". It starts at 1, so a pull-up
     * before any response stops at once.
     */
    private int total_page=1;
    private int page=1;
    /**
     * Set by onRefresh and cleared only when a successful response has replaced the list.
     */
    private boolean isRefresh=false;
    private MyAdapter adapter;
    /**
     * The adapter gets this same list object, so appending here and calling notifyDataSetChanged
     * is enough to redraw the rows.
     */
    private List<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
    /**下拉刷新时间*/
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_list);
        ll_back= (LinearLayout) findViewById(R.id.ll_back);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        pullListView= (PullListView) findViewById(R.id.pullListView);
        iv_nodata= (ImageView) findViewById(R.id.iv_nodata);
        ll_back.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        adapter=new MyAdapter(list);
        pullListView.setAdapter(adapter);
        brand();
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into list.
                HashMap<String,Object> map=list.get(position);
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                bundle.putString("brand_id", Tools.formatString(map.get("brand_id")));
                intent.setClass(mContext,RollerListActivity.class);
                intent.putExtras(bundle);
                // Request code 1 is the case onActivityResult handles to close this screen too.
                startActivityForResult(intent,1);
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        page=1;
        isRefresh=true;
        brand();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // page is raised before the check. Example: with total_page=3 and page=3, a pull-up makes
        // page 4, which is over 3, so no request is sent. page stays past total_page, so each
        // later pull-up also ends here until onRefresh resets it to 1.
        page++;
        if(page>total_page){
            mRefreshLayout.loadMoreFinish(false);
            T.showToast(mContext,"暂无更多数据~");
        }else{
            brand();
        }
    }

    private void brand(){
        // SHOW_DIALOG goes out before the request and CLOSE_DIALOG on both success and failure, so each
        // pair is always closed.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller=new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(
                            ResponseEntity status) {
                        closePull();
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr=status.getContentAsString();
                        HashMap<String,Object> data_map = JsonUtil.parseJsonFinal(jsonStr);
                        // Only a status equal to HttpUtil.SUCCEED counts as data. Any other status
                        // shows the server's MSG text.
                        if(Tools.formatString(data_map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            HashMap<String,Object> model_map= (HashMap<String, Object>) data_map.get(HttpUtil.DATA);
                            // Updated on every success, so the paging limit follows the server's
                            // latest page count.
                            total_page=Tools.formatInt(model_map.get("totalPage"));
                            // A refresh clears the old rows only once a successful response
                            // arrives, so they stay visible until then. After a failure or error
                            // status, isRefresh stays true and the next success still clears.
                            if(isRefresh){
                                list.clear();
                                adapter.notifyDataSetChanged();
                                isRefresh=false;
                                setLastUpdateTime();
                            }
                            // New models are appended, so pages build up in order. Example: 10
                            // rows from page 1 plus 10 from page 2 gives 20 rows.
                            list.addAll((List<HashMap<String,Object>>) model_map.get("models"));
                            if (list.size() ==0){
                                iv_nodata.setVisibility(View.VISIBLE);
                            }else{
                                iv_nodata.setVisibility(View.INVISIBLE);
                            }
                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                        }else{
                            // Undo the page++ from onLoadMore so the same page is asked for again
                            // on the next pull-up. Example: if page 3 fails, page goes back to 2
                            // and the next pull-up asks for 3. It never drops below 1.
                            if(page>1){
                                page--;
                            }
                            T.showToast(mContext, Tools.formatString(data_map.get(HttpUtil.MSG)));
                        }
                        // Runs for error statuses as well, and on a refresh it runs a second time
                        // after the call inside the isRefresh branch.
                        setLastUpdateTime();
                    }
                    @Override
                    public void onGetDataFailed(
                            ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        // Same rollback as for an error status: a failed page load leaves page
                        // where it was before the pull-up.
                        if(page>1){
                            page--;
                        }
                        T.showToast(mContext, "网络错误");
                        // Ends both the refresh and the load-more animation, whichever one started
                        // this request.
                        closePull();
                    }
                });
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The first 10 digits of the millisecond clock are the current Unix time in seconds. The
        // token is the MD5 of that string joined with HttpUtil.KEY, and both are sent so the
        // server can match them.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        map.put("token", MD5.Md5(time + HttpUtil.KEY));
        map.put("time",time);
        // An empty string is sent if no authToken is stored.
        map.put("authToken",sp.getString("authToken",""));
        map.put("page",""+page);
        controller.getData(HttpUtil.brands, map);
    }
    /**
     * 关闭刷新视图
     */
    private void closePull(){
        // Both finish calls are made because the callback does not know whether a refresh or a
        // load-more started the request.
        mRefreshLayout.refreshFinish(true);
        mRefreshLayout.loadMoreFinish(true);
    }

    /**
     * 下拉刷新 显示时间
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mRefreshLayout.setOnRefreshTimeText(text);
        // Also saves the shown text under "time" in hintTime.
        hintTime.edit().putString("time", text).commit();
    }
    private String formatDateTime(long timeMillis) {
        // A time of zero formats as an empty string, not as the epoch date.
        return (0 == timeMillis ? "" : mDateFormat.format(new Date(timeMillis)));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // Passes RollerListActivity's RESULT_OK on to whatever started this
                        // activity, then closes it.
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private class  MyAdapter extends BaseAdapter{
        private List<HashMap<String,Object>> list;
        /**
         * Holds a reference to the activity's list, not a copy.
         */
        public MyAdapter(List<HashMap<String,Object>> list){
            this.list=list;
        }
        public void setList(List<HashMap<String,Object>> list){
            this.list=list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row's map, so callers read rows from list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder;
            if (convertView == null) {
                mHolder = new Holder();
                // Inflated with a null parent, so the root layout params from brand_item are not
                // applied. The view is then reused through the Holder tag.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.brand_item, null);
                mHolder.iv_image = (ImageView) convertView
                        .findViewById(R.id.iv_image);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            HashMap<String,Object> map=list.get(position);
            String img_path=Tools.formatString(map.get("img_path"));
            String img_base_url=Tools.formatString(map.get("img_base_url"));
            if(!Tools.isNull(img_path)){
                // The image URL is img_base_url and img_path joined by a slash. brush_icon is
                // passed to the loader options.
                ImageLoader.getInstance().displayImage(img_base_url+"/"+img_path,
                        mHolder.iv_image, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            }else{
                // Rows with no img_path show the fixed back_16b9 image, which also overwrites any
                // image left in a recycled row.
                mHolder.iv_image.setImageResource(R.mipmap.back_16b9);
            }
            return convertView;
        }
        class Holder {
            ImageView iv_image;
        }
    }



}
