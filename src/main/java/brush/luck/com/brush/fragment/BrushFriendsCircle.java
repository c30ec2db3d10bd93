package brush.luck.com.brush.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.FriendsAdapter;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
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
 * 刷友圈：所有人的动态
 */
public class BrushFriendsCircle extends BaseFragment implements AboutBaseFragment.OnClickShowFragment,
        FriendsAdapter.onActivityRefresh, FriendsAdapter.onShareData {
    private static FriendsAdapter.onActivityRefresh onRefresh;
    private View rootView;
    private PullToRefreshListView mPullListView;
    private ImageView iv_nodata;
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private FriendsAdapter adapter;
    private int page = 1, totalPage = 1;
    AboutBaseFragment.OnClickShowFragment listener;

    /**
     * 登录状态变化后刷新刷友圈
     */
    public static FriendsAdapter.onActivityRefresh getOnRefresh() {
        return onRefresh;
    }

    public AboutBaseFragment.OnClickShowFragment getListener() {
        return listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_friends_circle, container, false);
            findViews();
            initViews();
            listener = this;
            onRefresh = this;
            onRefresh();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    @Override
    public void findViews() {
        mPullListView = (PullToRefreshListView) rootView.findViewById(R.id.mPullListView);
        iv_nodata = (ImageView) rootView.findViewById(R.id.iv_nodata);
    }

    @Override
    public void initViews() {
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        ListView lv = mPullListView.getRefreshableView();
        adapter = new FriendsAdapter(mContext, list, this, this);
        lv.setAdapter(adapter);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                if (page > totalPage)
                    mPullListView.setHasMoreData(false);
                else
                    snsList();
            }
        });
    }

    @Override
    public void show() {
        if (list.size() == 0)
            onRefresh();
    }

    /**
     * 发布动态后从第一页重新加载
     */
    public void onRefresh() {
        page = 1;
        snsList();
    }

    @Override
    public void onRefreshData() {
        onRefresh();
    }

    @Override
    public void onRefreshSnsNum() {
        edit.putString("sns_num", "" + Math.max(0, Tools.formatInt(sp.getString("sns_num", "0")) - 1));
        edit.commit();
    }

    @Override
    public void onShare(HashMap<String, Object> map) {
        share(mContext, map);
    }

    /**
     * 用系统分享发出动态的文字
     */
    public static void share(Context context, HashMap<String, Object> map) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, Tools.formatString(map.get("uname")) + "：" + Tools.formatString(map.get("content")));
        context.startActivity(Intent.createChooser(intent, "分享到"));
    }

    private void snsList() {
        BaseGetDataController http = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                closePull();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(r.getContentAsString());
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    totalPage = Tools.formatInt(data.get("totalPage"));
                    if (page == 1)
                        list.clear();
                    list.addAll((List<HashMap<String, Object>>) data.get("models"));
                    iv_nodata.setVisibility(list.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                closePull();
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", "" + page);
        http.getData(HttpUtil.sns_list, params);
    }

    private void closePull() {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
    }
}
