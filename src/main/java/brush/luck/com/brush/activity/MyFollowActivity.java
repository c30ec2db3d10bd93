/*
 * Shows a paged, pull-to-refresh list of the users followed by a given uid, or by the signed-in
 * user when the intent carries none, fetched from the user_attentions endpoint. initViews wires
 * the list, requests the first page and sets up navigation. The refresh listener sets the shared
 * page and isRefresh fields before calling user_attentions, whose success callback reads them to
 * decide whether to replace or append rows in list, the same list AboutAdapter shows. A reply
 * marked as not logged in leads to Hxlogout, which signs out of the chat service and returns to
 * the login screen.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MyFollowActivity extends BaseActivity implements View.OnClickListener {
	private PullToRefreshListView mPullListView;
	private ListView lv;
	/**
	 * Rows shown by AboutAdapter; item clicks index into it by position, so it must match what the
	 * adapter displays.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();	
	private ImageView iv_nodata;
	/**
	 * Page number sent with the next request, starting at 1; pull-down resets it and a failed
	 * request rolls it back.
	 */
	private int page = 1;
	/**
	 * Set by pull-down so the next successful reply clears list before appending; reset once used.
	 */
	private boolean isRefresh = false;
	/**
	 * Page count reported by the server; a scroll-load past it sends no request.
	 */
	private int totalPage = 0;
	private AboutAdapter adapter;
	/**
	 * Taken from the intent; when Tools.isNull rejects it, the uid stored in preferences is sent
	 * instead.
	 */
	private String uid = "";
	
	private TextView tv_title,tv_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_follow);
		initViews();
		
	}
	public void initViews()
	{
		uid = getIntent().getStringExtra("uid");
		String title = getIntent().getStringExtra("title");

		mPullListView = (PullToRefreshListView)this.findViewById(R.id.mPullListView);
		iv_nodata = (ImageView)findViewById(R.id.iv_nodata);
		// Pull-up loading is turned off and scroll loading on, so further pages arrive through
		// onPullUpToRefresh when the list is scrolled to its end.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		lv = mPullListView.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(
				R.color.line_color));
		lv.setDividerHeight(2);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		// Falls back to the default "my follows" title when the caller passes no title.
		tv_title.setText(TextUtils.isEmpty(title)?"我的关注":title);
		tv_back = (TextView) findViewById(R.id.tv_back);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				isRefresh = true;
				user_attentions();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with totalPage 3 and page 3 loaded, page becomes 4, which exceeds
				// totalPage, so the list is marked as having no more data and no request is sent.
				page = page+1;
				if(page>totalPage){
					mPullListView.setHasMoreData(false);
	
				}else{
					mPullListView.setHasMoreData(true);
					user_attentions();
				}	
			}
		});
		
		// Loads page 1 for the first view, using the uid read above.
		user_attentions();				
		adapter = new AboutAdapter(mContext, list);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the row's uid, mobile and nickname, normalised to strings by
				// Tools.formatString, on to the user's home page screen.
				HashMap<String, Object> map = list.get(position);
				
				Bundle bundle =new Bundle();
				bundle.putString("uid", Tools.formatString(map.get("uid")));
				bundle.putString("mobile", Tools.formatString(map.get("mobile")));
				bundle.putString("nickname", Tools.formatString(map.get("nickname")));
				
				startAct(ToHomepageActivity.class,bundle);
			
			}
		});
		tv_back.setOnClickListener(this);
		
		setLastUpdateTime();
	}


	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.tv_back:
			finish();
			break;
		}
	}
	
	/**
	 * 列出关注的用户
	 */
	private void user_attentions(){
		// Opens the progress dialog; both callbacks below close it.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						HashMap<String ,Object> data =
								JsonUtil.parseJsonFinal(jsonStr);
						// Three outcomes: success fills the list, a not-logged-in status forces a
						// logout, any other status shows the server's message.
						if(Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)){
							HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
							totalPage = Tools.formatInt(item.get("totalPage"));
							// A pull-down refresh drops the old rows first; otherwise the new page
							// is appended after the pages already loaded.
							if(isRefresh){
								list.clear();
								adapter.notifyDataSetChanged();
								isRefresh = false;
							}
							// Expects the reply's data object to hold the rows under "members" as
							// a list of maps.
							list.addAll((List<HashMap<String, Object>>) item.get("members"));
							
							if(list.size()==0){
								iv_nodata.setVisibility(View.VISIBLE);
							}else{
								iv_nodata.setVisibility(View.INVISIBLE);
							}
							
							adapter.setList(list);
							adapter.notifyDataSetChanged();
							// Ends both the pull-down and scroll-load indicators, since either
							// gesture may have started this request.
							closePull();
						}else if(Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)){
							Hxlogout();
						}else{
							T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// Undoes the increment from onPullUpToRefresh so the same page is
						// requested again next time.
						if(page>1)
							page--;
						T.showToast(mContext, "网络错误");
						closePull();
					}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// Keeps the first 10 digits of the millisecond clock, the seconds count; the token is the
		// MD5 of that value joined with HttpUtil.KEY, and both are sent.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		if(!Tools.isNull(uid))
			params.put("uid", uid);
		else
			params.put("uid", sp.getString("uid", ""));
		params.put("page", page+"");
		controller.getData(HttpUtil.user_attentions, params);
	}
	
	private void closePull()
	{
		
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete(); 

		setLastUpdateTime();
	}
	
	/**
	 * Label format of month-day and 24-hour time, used for the refresh header.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private String formatDateTime(long time) {
		// A zero time yields an empty label; the callers here always pass the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	private void Hxlogout() {
		// The chat callbacks hand their work to runOnUiThread before starting activities or
		// showing toasts.
		EMChatManager.getInstance().logout(true, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						startAct(LoginActivity.class);
						// Clears the saved preferences, so the stored authToken and uid are gone
						// before the user logs in again.
						edit.clear();
						edit.commit();
						finish();
					}
				});
			}
			
			@Override
			public void onProgress(int progress, String status) {
				
			}
			
			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						T.showToast(mContext, "unbind devicetokens failed");
					}
				});
			}
		});
	}
	
}
