/*
 * Shows the skate-shoe list attached to a user profile: the signed-in user's own list (type 0) or
 * another user's (type 1), as chosen by the launching Intent along with uid and username. onCreate
 * wires the views and loads data through other_info, which replaces list and hands it to
 * MyShoeAdapter. In the own view, a swipe menu deletes a row through edit_equipment, and the add
 * button opens BrandListActivity; both paths end by calling other_info again. A noLogin status
 * logs out of the chat service and returns to LoginActivity, and finish reports RESULT_OK to the
 * caller once an add has succeeded.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MyShoeAdapter;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.swipe.SwipeMenu;
import brush.luck.com.brush.swipe.SwipeMenuCreator;
import brush.luck.com.brush.swipe.SwipeMenuItem;
import brush.luck.com.brush.swipe.SwipeMenuListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 我的轮滑鞋
 */
public class MyShoeActivity extends BaseNoActivity {
	
	/** listview **/
	private SwipeMenuListView lv;
	/** bar关闭界面 **/
	private LinearLayout ll_back;
	/** 标题 **/
	private TextView tv_title;
	/** BA **/
	private MyShoeAdapter adapter;
	/** 当前页数 **/
	private int page = 1;
	/** 是否是刷新 **/
	private boolean isRefresh = false;
	/** 当前总页数 **/
	private int totalPage = 0;
	/** 数据集合 **/
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	/** 我的用户id **/
	private String uid = "";
	/** 登录用户名 **/
	private String username = "";
	/** 0，我的界面  1他人界面 **/
	private int type = 0;
	/** 添加品牌 LinearLayout **/
	private LinearLayout ll_add_shop;
	/** 无数据显示的ImageView **/
	private ImageView iv_nodata;
	/** 上一个界面是否返回数据 **/
	private boolean isResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局
		setContentView(R.layout.activity_my_shoe);
		// The extras are not checked: uid and username become null when absent, and type falls
		// back to 0, the own view.
		uid = getIntent().getStringExtra("uid");
		username = getIntent().getStringExtra("username");
		type = getIntent().getIntExtra("type", 0);
		iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv = (SwipeMenuListView) findViewById(R.id.listView);
		ll_add_shop = (LinearLayout) findViewById(R.id.ll_add_shop);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭
				finish();
			}
		});
		// 判断界面
		switch (type) {
		case 0:
			tv_title.setText("我的轮滑鞋");
			ll_add_shop.setVisibility(View.VISIBLE);
			break;
		case 1:
			tv_title.setText("Ta的轮滑鞋");
			ll_add_shop.setVisibility(View.GONE);
			break;
		}
		
		adapter = new MyShoeAdapter(mContext, list);
		lv.setAdapter(adapter);
		
		// type must already be set here, because other_info picks its endpoint from it; for type 1
		// the username extra is sent as the mobile parameter.
		other_info(username, uid);
		
		ll_add_shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳入添加
				Intent intent = new Intent();
				intent.setClass(mContext, BrandListActivity.class);
				// Request code 1 is handled in onActivityResult, which reloads the list only when
				// this screen returns RESULT_OK.
				startActivityForResult(intent, 1);
			}
		});
		
		// Builds one delete item (a red 90dp button with the delete icon), so the only menu index
		// the click listener handles is 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
						63, 37)));
				deleteItem.setWidth(Tools.dp2px(90,mContext));
				deleteItem.setIcon(R.mipmap.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		// The menu is attached only in the own view, so another user's list offers no delete
		// action.
		if(type == 0){
			// set creator
			lv.setMenuCreator(creator);
		}
		lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// position indexes the list field, which other_info replaces and passes to the
				// adapter in the same step, so it matches the rows on screen.
				HashMap<String, Object> map = list.get(position);
				switch (index) {
				case 0:
					// 删除轮滑鞋
					edit_equipment(Tools.formatString(map.get("equipment_id")));
					break;
				}
			}
		});
		
		
		
	}
	
	/** 删除轮滑鞋(编辑轮滑鞋) **/
	private void edit_equipment(String equipment_id){
		// Every request sends SHOW_DIALOG before starting, and CLOSE_DIALOG in both the success and
		// failure callbacks; keep them paired.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController getDataC = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity data) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String content = data.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(content);
						// A successful delete does not edit the list locally; the row goes away
						// only after the reload by other_info returns.
						if (Tools.formatString(map.get(HttpUtil.STATUS))
								.equals(HttpUtil.SUCCEED)) {
							T.showToast(mContext,
									Tools.formatString(map.get(HttpUtil.MSG)));
							other_info(username, uid);
						} else {
							T.showToast(mContext,
									Tools.formatString(map.get(HttpUtil.MSG)));
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity data) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first 10 digits of the 13-digit millisecond clock are the whole seconds
		// (1234567890123 becomes 1234567890), and the token is the MD5 of that string followed by
		// HttpUtil.KEY, so time and token must be sent together.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token",
				MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));

		// type is fixed at "2" for every call from this screen; only equipment_id changes.
		params.put("type", "2");
		params.put("equipment_id", equipment_id);

		getDataC.getData(HttpUtil.edit_equipment, params);
	}
	
	/** 用户信息（我的或他人） **/
	private void other_info(String mobile, String uid){
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController getDataC = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					
					@Override
					public void onGetDataSucceed(ResponseEntity data) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String content = data.getContentAsString();
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(content);
						if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(
								HttpUtil.SUCCEED)) {
							// The equipments array replaces the field rather than being appended,
							// so each load shows a complete fresh list, with no paging.
							HashMap<String, Object> dataMap = (HashMap<String, Object>) map
									.get(HttpUtil.DATA);
							
							list = (List<HashMap<String, Object>>) dataMap.get("equipments");
							if(list.size() == 0){
								iv_nodata.setVisibility(View.VISIBLE);
							}else{
								iv_nodata.setVisibility(View.INVISIBLE);
							}
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						} else if (Tools.formatString(map.get(HttpUtil.STATUS))
								.equals(HttpUtil.noLogin)) {
							Hxlogout();
						} else {
							T.showToast(mContext,
									Tools.formatString(map.get(HttpUtil.MSG)));
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity data) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("token",
				MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		if(type == 0){
			// 我的用户信息
			params.put("uid", uid);
			getDataC.getData(HttpUtil.myinfo, params);
		}else{
			// 他人用户信息
			params.put("mobile", mobile);
			params.put("uid", uid);
			getDataC.getData(HttpUtil.user_other_info, params);
		}
		
	}
	

	/** 登出环信 **/
	private void Hxlogout() {
		// Logs out of the Easemob chat session first; local state is wiped only if that succeeds,
		// and on error the user stays here with a toast.
		EMChatManager.getInstance().logout(true, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Both callbacks move onto the UI thread with runOnUiThread before they start
				// activities, edit preferences or show toasts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startAct(LoginActivity.class);
						// Clears every entry through the inherited editor edit and commits it
						// before this screen closes.
						edit.clear();
						edit.commit();
						finish();
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						T.showToast(mContext,
								"unbind devicetokens failed");
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 添加、编辑、删除
				try {
					// isResult stays set for the rest of this screen's life, so finish later
					// reports RESULT_OK to the screen that opened this one.
					isResult = true;
					other_info(username, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}
	
	@Override
	public void finish() {
		// Without a successful add, and a delete alone does not count, no result is set and the
		// caller receives RESULT_CANCELED.
		if(isResult){
			setResult(RESULT_OK);
		}
		super.finish();
	}

}
