/*
 * Shows one friends-circle post and the users who liked it, picked by the sns_id extra. onCreate
 * puts a FriendsAdapter over the one-item post list and a HitsListViewAdapter over hits, then
 * onRefreshData starts two separate requests through getData. Each response fills its own list and
 * notifies its own adapter, so the two can arrive in either order. The adapter calls back into
 * onRefreshData, into onRefreshSnsNum when the post is deleted, and into onShare.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.FriendsAdapter;
import brush.luck.com.brush.adapter.HitsListViewAdapter;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.customview.MyGridView;
import brush.luck.com.brush.fragment.BrushFriendsCircle;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 动态详情：一条动态和赞过的人
 */
public class FriendsCircledDetails extends BaseActivity implements FriendsAdapter.onActivityRefresh, FriendsAdapter.onShareData {
    private String sns_id;
    /**
     * Holds at most one entry, the post map from sns_info, because FriendsAdapter works on a list.
     */
    private List<HashMap<String, Object>> post = new ArrayList<>();
    /**
     * The first ten likers shown in the grid; the full count is kept only in the text of tv_all.
     */
    private List<HashMap<String, Object>> hits = new ArrayList<>();
    private FriendsAdapter adapter;
    private HitsListViewAdapter hitsAdapter;
    private TextView tv_all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_circled_details);
        sns_id = getIntent().getStringExtra("sns_id");
        tv_all = (TextView) findViewById(R.id.tv_all);
        MultiListView lv = (MultiListView) findViewById(R.id.lv);
        MyGridView mGridView = (MyGridView) findViewById(R.id.mGridView);
        // This activity is passed twice, once as the refresh listener and once as the share
        // listener.
        adapter = new FriendsAdapter(mContext, post, this, this);
        lv.setAdapter(adapter);
        hitsAdapter = new HitsListViewAdapter(mContext, hits);
        mGridView.setAdapter(hitsAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Grid positions match indices in hits, so the tapped liker's uid and uname are
                // read directly.
                bundle.putString("uid", Tools.formatString(hits.get(position).get("uid")));
                bundle.putString("nickname", Tools.formatString(hits.get(position).get("uname")));
                startAct(ToHomepageActivity.class, bundle);
            }
        });
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("sns_id", sns_id);
                // MemberListActivity gets the same sns_id so it can list every liker, not just the
                // ten shown here.
                startAct(MemberListActivity.class, bundle);
            }
        });
        onRefreshData();
    }

    @Override
    public void onRefreshData() {
        getData(HttpUtil.sns_info);
        getData(HttpUtil.sns_hits);
    }

    /**
     * 帖子已删除
     */
    @Override
    public void onRefreshSnsNum() {
        // Lowers the cached post count but never below zero: a stored "3" becomes "2" and a stored
        // "0" stays "0". The commit happens before finish so the new count is saved as the screen
        // closes.
        edit.putString("sns_num", "" + Math.max(0, Tools.formatInt(sp.getString("sns_num", "0")) - 1));
        edit.commit();
        finish();
    }

    @Override
    public void onShare(HashMap<String, Object> map) {
        BrushFriendsCircle.share(mContext, map);
    }

    /**
     * sns_info 取动态，sns_hits 取赞过的人
     */
    private void getData(final String url) {
        // The url picks the endpoint and, inside the callback, which list the response feeds; any
        // url other than sns_info is handled as the likers response.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(r.getContentAsString());
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    if (url.equals(HttpUtil.sns_info)) {
                        post.clear();
                        post.add(data);
                        adapter.notifyDataSetChanged();
                    } else {
                        List<HashMap<String, Object>> models = (List<HashMap<String, Object>>) data.get("models");
                        // The label counts every liker returned, while the grid keeps only the
                        // first ten: with 25 models the label reads 25 and the grid shows 10.
                        tv_all.setText("赞过的人（" + models.size() + "）  查看全部 >");
                        hits.clear();
                        // Math.min keeps subList inside bounds when fewer than ten likers come
                        // back, including none at all.
                        hits.addAll(models.subList(0, Math.min(10, models.size())));
                        hitsAdapter.notifyDataSetChanged();
                    }
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first ten digits of the millisecond clock give the current Unix time in seconds;
        // token is the MD5 of that time joined with HttpUtil.KEY, so the two are sent together.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("sns_id", sns_id);
        controller.getData(url, params);
    }
}
