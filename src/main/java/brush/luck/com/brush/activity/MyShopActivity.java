/*
 * Shows the signed-in user's brand shops as a paged list with pull-to-refresh and load-more. Three
 * fields drive the paging: page is the page to request, totalPage comes from each response, and
 * isRefresh tells the success callback to clear list before appending. mystores sends each page
 * request and closes both pull states on success, server error and network failure alike.
 * onActivityResult reloads from page 1 after a successful shop application (request 1) and removes
 * one row when the details screen returns (request 2).
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MyShopAdapter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 我的品牌
 */
public class MyShopActivity extends BaseActivity implements View.OnClickListener{
	
	/** 无数据显示 **/
	private ImageView iv_nodata;
	/** 上拉下拉刷新加载 **/
	private PullToRefreshLayout pullToRefreshLayout;
	/** listview **/
	private PullListView pullListView;
	/** BA **/
	private MyShopAdapter adapter;
	/** 当前页数 **/
	private int page = 1;
	/** 是否是刷新 **/
	private boolean isRefresh = false;
	/** 当前总页数 **/
	private int totalPage = 0;
	/** 数据集合 **/
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	/** 右侧申请按钮 **/
	private LinearLayout ll_right;
	/**
	 * Formats refresh times as month-day and 24-hour hour:minute, in the device's default locale
	 * and time zone.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局
		setContentView(R.layout.activity_my_shop);

		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭
				finish();
			}
		});
		ll_right = (LinearLayout) findViewById(R.id.ll_right);
		ll_right.setOnClickListener(this);
		
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		pullListView = (PullListView) findViewById(R.id.pullListView);
		iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				//执行下拉刷新的动作
				isRefresh = true;
				// The success callback reads isRefresh to replace the list rather than append to
				// it, so the flag must be set before the request.
				page = 1;
				mystores(page);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				//执行加载更多的动作
				page++;
				// Example: with totalPage 3 and page 3 already loaded, the next pull makes page 4,
				// so no request is sent and loadMoreFinish(false) ends the pull.
				if(page > totalPage){
					T.showToast(mContext, "暂无更多数据~");
					pullToRefreshLayout.loadMoreFinish(false);
				}else{
					// 自动刷新数据，反馈请求
					mystores(page);
				}
			}
			
		});
		
		adapter = new MyShopAdapter(mContext, list);
		pullListView.setAdapter(adapter);
		
		// The first load appends page 1 to the empty list without isRefresh.
		mystores(page);
		
		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list, the same instance the adapter was built with and later
				// receives through setList, so rows and data stay aligned.
				HashMap<String, Object> map = list.get(position);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The details screen gets both the shop id (the row's sid) and the whole row map;
				// case 2 in onActivityResult uses the returned map to find the row to drop.
				bundle.putString("store_id", Tools.formatString(map.get("sid")));
				bundle.putSerializable("map", map);
				intent.setClass(mContext, ShopDetailsActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
				
			}
		});
	

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_right:
			// 我的品牌申请
			Intent intent = new Intent();
			intent.setClass(mContext, ShopApplyActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	/** 我的品牌列表 **/
	private void mystores(int page){
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController getDataC = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity data) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String content = data.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(content);
						if (Tools.formatString(map.get(HttpUtil.STATUS))
								.equals(HttpUtil.SUCCEED)) {
							HashMap<String, Object> dataMap = (HashMap<String, Object>) map
									.get(HttpUtil.DATA);
							
							// totalPage is updated from every successful response, so load-more
							// compares against the latest count.
							totalPage = Tools.formatInt(dataMap.get("totalPage"));

							// Clearing happens only here, after a successful response, so a failed
							// refresh leaves the old rows on screen.
							if (isRefresh) {
								list.clear();
								adapter.notifyDataSetChanged();
								isRefresh = false;
								//修改上次的刷新时间
								setLastUpdateTime();
							}
							
							list.addAll((List<HashMap<String, Object>>) dataMap.get("models"));
							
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
							String msg = Tools.formatString(map.get(HttpUtil.MSG));
							// The server's "no data" message is left silent so an empty page shows
							// no toast; any other message is shown.
							if(!Tools.isNull(msg) && msg.equals("没有数据")){
								
							}else{
								T.showToast(mContext, msg);
							}
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity data) {
						T.showToast(mContext, "网络错误");
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// page here is the parameter, the page that failed, and the field is
						// rolled back one step so the next load-more asks for it again. Example:
						// page 3 fails, the field becomes 2, and the next pull requests 3; page 1
						// is never rolled back.
						if(page > 1){
							MyShopActivity.this.page = page - 1;
						}
						closePull();
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// time is the first 10 digits of the millisecond clock, and token is the MD5 of time plus
		// HttpUtil.KEY; both go out with authToken and the page number.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("time", time);
		params.put("token",
				MD5Util.MD5(time + HttpUtil.KEY));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("page", page + "");
		getDataC.getData(HttpUtil.my_stores, params);
		
	}
	
	/** 收起上下拉刷新 **/
	private void closePull(){
		//true表示刷新成功
		pullToRefreshLayout.refreshFinish(true);
		// Both states are ended each time, because the same method serves refresh and load-more
		// and does not record which pull started it.
		pullToRefreshLayout.loadMoreFinish(true);
	}
	
	/**
	 * 记录本次刷新时间
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshLayout.setOnRefreshTimeText(text);
		// The text is also saved under the key time in the inherited hintTime preferences and
		// written at once by commit.
		hintTime.edit().putString("time",text).commit();
	}
	
	/**
	 * 格式化时间
	 * @param time
	 * @return
	 */
	private String formatDateTime(long time) {
		// A zero time gives an empty string; the only caller here passes the current clock.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 申请品牌成功，刷新列表
				try {
					// isRefresh makes the success callback clear the list, so the newly applied
					// shop appears in a list rebuilt from page 1.
					isRefresh = true;
					page = 1;
					mystores(page);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// 编辑、删除品牌店
				if (data != null) {
					try {
						// remove matches by HashMap.equals, comparing keys and values, so a row is
						// dropped only if its entries equal the returned map; if none match, the
						// list stays the same but the no-data image and adapter are still updated.
						HashMap<String, Object> map = (HashMap<String, Object>) data.getSerializableExtra("map");
						list.remove(map);
						if(list.size() == 0){
							iv_nodata.setVisibility(View.VISIBLE);
						}else{
							iv_nodata.setVisibility(View.INVISIBLE);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}

	}
	
}
