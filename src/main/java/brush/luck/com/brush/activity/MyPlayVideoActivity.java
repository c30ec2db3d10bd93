/*
 * Lists a user's videos page by page from the video_list endpoint, lets the signed-in owner open
 * the submission screen, and deletes a video after a long press and confirmation. onCreate decides
 * whether the upload area is shown, wires the list and pull-to-refresh, and requests page 1. The
 * shared page, isRefresh and totalPage fields steer video_list between replacing and appending
 * rows in list, which PlayVideoAdapter displays. A successful return from GoSubmissionActivity
 * reloads from page 1, while a successful deletion removes the row locally without fetching again.
 */
package brush.luck.com.brush.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.PlayVideoAdapter;
import brush.luck.com.brush.dialog.CustomAlertDialog;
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

public class MyPlayVideoActivity extends BaseActivity implements View.OnClickListener {
	
	private PullToRefreshListView mPullListView;
	private ListView listview;
	/**
	 * Rows shown by PlayVideoAdapter; click and long-click handlers index into it by position, and
	 * deletion removes entries from it.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();	
	private PlayVideoAdapter adapter;
	private LinearLayout ll_back,ll_nodata;
	private Button btn_submission;
	
	/**
	 * Page number sent with the next video_list call; pull-down and a successful submission reset
	 * it to 1, and a failed request rolls it back.
	 */
	private int page = 1;
	/**
	 * Tells the next successful reply to clear list before appending; reset once used.
	 */
	private boolean isRefresh = false;
	/**
	 * Page count from the server; a scroll-load past it sends no request.
	 */
	private int totalPage = 0;
	
	private LinearLayout ll_touhap;
	private String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_play_video);
		ll_touhap = (LinearLayout) findViewById(R.id.ll_touhap);
		uid = getIntent().getStringExtra("uid");
		// The upload area is visible only when the intent's uid is present and equals the stored
		// uid; every other case, including a missing uid, hides it.
		if(!Tools.isNull(uid) && uid.equals(sp.getString("uid", "")))
			ll_touhap.setVisibility(View.VISIBLE);
		else if(!Tools.isNull(uid))
			ll_touhap.setVisibility(View.GONE);
		else
			ll_touhap.setVisibility(View.GONE);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		btn_submission = (Button) findViewById(R.id.btn_submission);
		ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
		ll_back.setOnClickListener(this);
		btn_submission.setOnClickListener(this);
		mPullListView = (PullToRefreshListView)this.findViewById(R.id.mPullListView);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		listview = mPullListView.getRefreshableView();
		listview.setVerticalScrollBarEnabled(false);
		listview.setDivider(getResources().getDrawable(
				R.color.line_color));
		listview.setDividerHeight(2);
		adapter = new PlayVideoAdapter(mContext,list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Forwards the row's video_id under the key "videoId", together with content,
				// title and avatar, to the playback details screen.
				HashMap<String, Object> map = list.get(position);
				String video_id = Tools.formatString(map.get("video_id"));
				String content = Tools.formatString(map.get("content"));
				String title = Tools.formatString(map.get("title"));
				
				Bundle bundle = new Bundle();
				bundle.putString("videoId", video_id);
				bundle.putString("content", content);
				bundle.putString("title",title);
				bundle.putString("avatar", Tools.formatString(map.get("avatar")));
				startAct(VideoPlayDetailsActivity.class, bundle);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = list.get(position);
				showDeleteDialog(map);
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				isRefresh = true;
				// All requests on this screen ask for sort "0".
				video_list("0");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with totalPage 2 and page 2 loaded, page becomes 3, which exceeds 2, so
				// the list is marked as having no more data and nothing is fetched.
				page = page+1;
				if(page>totalPage){
					mPullListView.setHasMoreData(false);

				}else{
					mPullListView.setHasMoreData(true);
					video_list("0");
				}	
			}
		});
		
		// Loads page 1 for the first view.
		video_list("0");
		
		setLastUpdateTime();
	}
	
	private void closePull()
	{
		
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete(); 

		setLastUpdateTime();
	}
	
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	/**
	 * 
	 * 删除提示框
	 */
	private void showDeleteDialog(final HashMap<String, Object> map){
		// The cancel button runs no action; only the confirm button leads to deletion.
		new CustomAlertDialog(mContext).builder()
		.setTitle("提示")
		.setMsg("确定要删除此视频吗？")
		.setCancelable(true)
		.setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						})
		.setPositiveButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Passes the same map instance that the long press read from list,
								// so a successful reply can remove that row.
								del_video(map);
							}
						}).show();
	}
	
	/**
	 * 删除我的视频
	 */
	private void del_video(final HashMap<String, Object> map){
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
						if(Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)){
							// HashMap equality compares contents, so this removes the first row
							// whose entries all match the deleted video's map.
							list.remove(map);
							// Switches to the empty-state view when the last video has been
							// deleted.
							if(list.size()==0){
								ll_nodata.setVisibility(View.VISIBLE);
							}else{
								ll_nodata.setVisibility(View.INVISIBLE);
							}
							adapter.notifyDataSetChanged();
						}else{
							T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "网络错误");
					}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// Keeps the first 10 digits of the millisecond clock, the seconds count, and signs it as
		// MD5 of that value joined with HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		// Deletion always sends the stored uid, not the uid of the list being viewed.
		params.put("uid", sp.getString("uid", ""));
		String video_id = Tools.formatString(map.get("video_id"));
		params.put("video_id", video_id);
		controller.getData(HttpUtil.del_video, params);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.btn_submission:
			intent.setClass(mContext, GoSubmissionActivity.class);
			// Request code 1 is the one onActivityResult answers with a reload.
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_back:
			finish();
			break;
		}
	}
	
	/**
	 * 获取视频列表
	 */
	private void video_list(String sort){
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						// Ends the refresh indicators before the status check, so they stop even
						// when the server reports an error.
						closePull();
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						HashMap<String ,Object> data =
								JsonUtil.parseJsonFinal(jsonStr);
						if(Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)){
							HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
							// Updates the page limit on every successful reply, so later
							// scroll-loads follow the server's current count.
							totalPage = Tools.formatInt(item.get("totalPage"));
							if(isRefresh){
								list.clear();
								isRefresh = false;
								adapter.notifyDataSetChanged();
							}
							// Expects the reply's data object to hold the rows under "models" as a
							// list of maps.
							list.addAll((List<HashMap<String, Object>>) item.get("models"));
							
							if(list.size()==0){
								ll_nodata.setVisibility(View.VISIBLE);
							}else{
								ll_nodata.setVisibility(View.INVISIBLE);
							}
							
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						}else{
							T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// Undoes the increment from onPullUpToRefresh so the failed page is
						// requested again on the next scroll-load.
						if(page>1)
							page--;
						T.showToast(mContext, "网络错误");
						closePull();
					}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		if(!Tools.isNull(uid))
			params.put("uid", uid);
		else
			params.put("uid", sp.getString("uid", ""));
		// Every list request asks for type "5".
		params.put("type", "5");
		params.put("sort", sort);
		params.put("page", page+"");
		controller.getData(HttpUtil.video_list, params);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return with request code 1 triggers the reload; cancelled submissions
		// leave the list unchanged.
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			case 1:
				try {
					// Resets paging and flags a refresh so the reply replaces the current rows
					// instead of appending to them.
					page = 1;
					isRefresh = true;
					video_list("0");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
