/*
 * Fetches the members tied to the intent's sns_id from HttpUtil.sns_hits and lists them. Tapping a
 * row opens ToHomepageActivity with that member's uid. The request is sent once from onCreate. Its
 * success callback appends the returned models to the list shared with the adapter, then shows or
 * hides a no-data image depending on whether the list is empty.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MemberListAdapter;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MemberListActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back;
    private MemberListAdapter adapter;
    private ListView lv;
    /**
     * The same list instance is handed to the adapter and read by the item click listener, so a
     * ListView position indexes straight into it.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private int page = 1;
    /**
     * When true, the next successful response empties the list before appending, and the flag is
     * reset to false right after.
     */
    private boolean isRefresh = false;
    private int totalPage = 0;
    private ImageView iv_nodata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        // getStringExtra yields null when the caller sent no sns_id, and that value is passed on
        // unchanged as the request parameter.
        String sns_id = getIntent().getStringExtra("sns_id");
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        ll_back= (LinearLayout) findViewById(R.id.ll_back);
        lv= (ListView) findViewById(R.id.lv);
        ll_back.setOnClickListener(this);
        adapter=new MemberListAdapter(mContext,list);
        lv.setAdapter(adapter);
        hits(sns_id);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map at this position supplies uid, which is passed on as the only extra in
                // the bundle.
                HashMap<String,Object> map=list.get(position);
                Bundle bundle=new Bundle();
                bundle.putString("uid",Tools.formatString(map.get("uid")));
                startAct(ToHomepageActivity.class,bundle);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
        }
    }
    private void hits(String sns_id) {

        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);

                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> dataMap = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    // totalPage is stored from each response; the list itself grows only by the
                    // models appended below.
                    totalPage = Tools.formatInt(dataMap.get("totalPage"));
                    if (isRefresh) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                        isRefresh = false;
                    }
                    // Models are added to the existing contents, so without a preceding clear each
                    // successful response accumulates after the earlier rows.
                    list.addAll((List<HashMap<String, Object>>) dataMap
                            .get("models"));
                    // The image is shown for an empty result. INVISIBLE rather than GONE keeps its
                    // space in the layout when it is hidden.
                    if (list.size()==0){
                        iv_nodata.setVisibility(View.VISIBLE);
                    }else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();

                } else {
                    // A non-success response shows the server's msg field as a toast and leaves
                    // the list as it was.
                    T.showToast(mContext,
                            Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
            }
        });

        // The first ten digits of the millisecond clock (1700000000123 becomes "1700000000") are
        // hashed with HttpUtil.KEY into token and also sent as time.
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("token", MD5.Md5(time + HttpUtil.KEY));
        map.put("time", time);
        map.put("authToken", sp.getString("authToken", ""));
        map.put("sns_id", sns_id);
        controller.getData(HttpUtil.sns_hits, map);

    }
}
