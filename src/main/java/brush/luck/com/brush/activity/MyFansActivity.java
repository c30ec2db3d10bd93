/*
 * Shows a paged pull-to-refresh list of a user's fans and opens that fan's home page when a row is
 * tapped. The uid and title extras choose whose fans are shown and the header text. Without a uid
 * extra, the signed-in user's uid from sp is sent. user_fans posts uid and page and, on success,
 * either replaces list (when isRefresh is set) or appends the reply's members. The fields page,
 * isRefresh and totalPage are shared by the pull callbacks and the response handler.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.AboutAdapter;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功 能：我的粉丝
 */
public class MyFansActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout ll_back;
	private ListView lv;
	private ImageView iv_nodata;
	private TextView tv_title;

	//粉丝用户数据集合
	private List<HashMap<String, Object>> list = new ArrayList<>();
	private AboutAdapter adapter;

	/**
	 * The 1-based page to request next. It is reset to 1 on pull-down and stepped back after a
	 * failed load.
	 */
	private int page = 1;
	private boolean isRefresh = false;
	/**
	 * The page count from the last successful reply. It starts at 0, so a pull-up before any reply
	 * reports that there is no more data.
	 */
	private int totalPage = 0;

	private String uid = "";

	//显示刷新时间
	private PullToRefreshListView mPullListView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fans);

		initViews();
	}

	public void initViews()
	{
		// Either extra may be absent. A missing title falls back to 我的粉丝, and a missing uid is
		// replaced by the stored uid when the request is built.
		uid = getIntent().getStringExtra("uid");
		String title = getIntent().getStringExtra("title");

		mPullListView = (PullToRefreshListView)findViewById(R.id.mPullListView);
		mPullListView.setPullLoadEnabled(false);//不允许上拉加载
		mPullListView.setScrollLoadEnabled(true);//滑到底部自动加载更多
		lv = mPullListView.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		iv_nodata = (ImageView)findViewById(R.id.iv_nodata);

		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(TextUtils.isEmpty(title) ? "我的粉丝" : title);

		lv.setDivider(getResources().getDrawable(R.color.line_color));
		lv.setDividerHeight(2);
		ll_back = (LinearLayout)findViewById(R.id.ll_back);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				page = 1;
				isRefresh = true;
				//下拉刷新
				user_fans();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Example: with totalPage 2 and page 2, page becomes 3, no request is sent and the
				// footer shows no more data.
				page++;
				if (page > totalPage)
					mPullListView.setHasMoreData(false);
				else
				{
					mPullListView.setHasMoreData(true);
					//上拉加载
					user_fans();
				}
			}
		});
		// The initial page-1 load. isRefresh is still false here, which works because list starts
		// empty.
		user_fans();

		adapter = new AboutAdapter(mContext, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HashMap<String, Object> map = list.get(position);
				Bundle bundle = new Bundle();
				// Passes the fan's uid, mobile and nickname to the home page screen as strings.
				bundle.putString("uid", Tools.formatString(map.get("uid")));
				bundle.putString("mobile", Tools.formatString(map.get("mobile")));
				bundle.putString("nickname", Tools.formatString(map.get("nickname")));
				startAct(ToHomepageActivity.class, bundle);
			}
		});

		ll_back.setOnClickListener(this);

		setLastUpdateTime();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ll_back:
				this.finish();
				break;

			default:
				break;
		}
	}

	/**
	 * 查看某个用户的粉丝列表
	 * */
	private void user_fans()
	{
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener()
		{
			@Override
			public void onGetDataSucceed(ResponseEntity status)
			{
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED))
				{
					HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
					totalPage = Tools.formatInt(item.get("totalPage"));

					// A refresh clears the old rows only when the reply arrives, so they stay
					// visible until then.
					if (isRefresh)
					{
						list.clear();
						adapter.notifyDataSetChanged();
						isRefresh = false;
					}
					// The rows come from the members array of the reply's data object.
					List<HashMap<String, Object>> models = (List<HashMap<String, Object>>)item.get("members");
					list.addAll(models);

					// The empty-state image depends on the combined list, not on the page that
					// just arrived.
					if (list.size() == 0)
						iv_nodata.setVisibility(View.VISIBLE);
					else
						iv_nodata.setVisibility(View.INVISIBLE);

					adapter.setList(list);
					adapter.notifyDataSetChanged();

					closePull();
				}
				else
					T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
			}

			@Override
			public void onGetDataFailed(ResponseEntity status)
			{
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				// Undoes the pull-up increment so the same page is retried next time. page never
				// drops below 1.
				if (page > 1)
					page--;
				T.showToast(mContext, "网络错误");
				closePull();
			}
		});

		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		// time is the leading ten digits of the millisecond clock, and token is the MD5 of that
		// string joined with HttpUtil.KEY. Both come from one reading of the clock.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		// The uid extra is sent when present, as judged by Tools.isNull. Otherwise the signed-in
		// user's stored uid is sent.
		if (!Tools.isNull(uid))
			params.put("uid", uid);
		else
			params.put("uid", sp.getString("uid", ""));
		params.put("page", page + "");
		controller.getData(HttpUtil.user_fans, params);
	}

	//关闭下拉刷新和上拉加载
	private void closePull()
	{
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
		setLastUpdateTime();
	}

	//刷新时显示时间，下拉刷新和上拉加载都要调用
	private void setLastUpdateTime()
	{
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time)
	{
		// A zero time yields an empty label.
		if (0 == time)
			return "";
		return mDateFormat.format(new Date(time));
	}
}
