/*
 * Shows the comments on one video, whose id comes from the launching intent, and lets a signed-in
 * user post a comment, reply under a comment, or long-press to delete their own comment or reply.
 * Every network call builds a parameter map stamped with a seconds timestamp and an MD5 token,
 * sends it through a BaseGetDataController, and handles the parsed JSON in a callback. Tapping a
 * row does not send anything by itself; it stores the target comment id, user name, uid and row
 * index in shared fields and changes the input hint, and the keyboard listener later reads that
 * hint to choose between a new comment and a reply. Successful deletes reload the whole list from
 * the server, while successful posts edit the in-memory list and refresh the adapters.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.KeyboardListenRelativeLayout;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CommentListActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton left_back;
	private ListView listview;
	/**
	 * Video id from the intent extra "id"; it is sent as video_id both when loading and when
	 * posting a comment.
	 */
	private String id = "";
	private ImageView iv_nodata;
	/**
	 * Row maps for the outer list. A successful load replaces this reference with the server's
	 * list, so later inserts and lookups by index act on that list.
	 */
	private List<HashMap<String, Object>> comment = new ArrayList<>();
	/**
	 * Reply list of whichever comment row was rendered or replied to last. getView and
	 * commentReply both overwrite it.
	 */
	private List<HashMap<String, Object>> replys = new ArrayList<>();
	private KeyboardListenRelativeLayout relativeLayout;
	private Button send_msg;
	/**
	 * uname is overwritten by every row render. buname holds the name of the person last tapped,
	 * and it is sent as bname with a reply.
	 */
	private String uname, buname;
	private EditText reply;
	/**
	 * Target of the next reply, set by a row tap. comment_id picks the thread and uid is sent as
	 * buid. Long presses also overwrite uid.
	 */
	private String comment_id,uid="";
	private boolean isComAndRely = false;
	/**
	 * Outer-list position of the comment a reply will be appended to. A tapped reply row sets it
	 * to its parent comment's position.
	 */
	private int index = 0;
	private int send_ids = 0;
	/**
	 * 0 sends the input text as a new comment and 1 sends it as a reply. It is set only in the
	 * keyboard listener, based on the current hint.
	 */
	private int comType = 0;
	/**
	 * Nested adapter created by the most recent outer getView call; commentReply refreshes this
	 * instance.
	 */
	private CommentReplyAdapter replyAdapter;
	private CommentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		left_back = (ImageButton) findViewById(R.id.left_back);
		listview = (ListView) findViewById(R.id.listview);
		iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
		relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.keyboardRelativeLayout);
		send_msg = (Button) findViewById(R.id.send_msg);
		reply = (EditText) findViewById(R.id.reply);
		left_back.setOnClickListener(this);
		send_msg.setOnClickListener(this);

		id = getIntent().getStringExtra("id");
		adapter = new CommentAdapter(comment);
		listview.setAdapter(adapter);
		// The adapter is attached before the load starts, so the list shows the empty initial list
		// until the request finishes.
		comments();

		relativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				switch (state) {
					// On state -3 the mode is taken from the hint: the default hint selects a new
					// comment, and a "回复name:" hint set by a row tap selects a reply.
					case -3:
						// the default hint means a new comment, otherwise a reply
						if(reply.getHint().toString().equals("我也说一句")){
							comType=0;
						}else{
							comType=1;
						}
						break;
					// State -2 resets the hint and button to the plain-comment defaults, so the
					// next -3 state selects a new comment unless a row is tapped again.
					case -2:
						reply.setHint("我也说一句");
						send_msg.setText("发送");
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_back:
				finish();
				break;
			case R.id.send_msg:
				switch (comType){
					case 0:
						// Nothing is sent for input that Tools.isNull rejects. The text is trimmed
						// before sending, and the box is cleared only after the server reports
						// success.
						if (!Tools.isNull(reply)) {
							comment(id, reply.getText().toString().trim());
						}
						break;
					case 1:
						if (!Tools.isNull(reply)) {
							commentReply(comment_id, reply.getText().toString().trim());
						}
						break;
				}
				break;
		}
	}

	private void comments() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				// Each completion path sends CLOSE_DIALOG to pair with the SHOW_DIALOG sent before the
				// request.
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
					// The list is replaced rather than merged. Reply lists inside these maps are
					// filled in lazily by getView when they are missing.
					comment = (List<HashMap<String, Object>>) data.get(HttpUtil.DATA);
					adapter.setList(comment);
					adapter.notifyDataSetChanged();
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
		// The first 10 digits of the millisecond clock give whole seconds; for example, a 13-digit
		// value 1234567890123 becomes "1234567890". The token is the MD5 of that string joined
		// with HttpUtil.KEY, so both values must travel together.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		// This call hashes with the library MD5.Md5, while the post and delete calls use
		// MD5Util.MD5.
		params.put("token", MD5.Md5(time + HttpUtil.KEY));
		params.put("time", time);
		params.put("authToken", sp.getString("authToken", ""));
		params.put("video_id", id);
		controller.getData(HttpUtil.video_comments, params);
	}

	private void commentReply(String comment_id, String content) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
					// On success the soft keyboard is hidden using the focused view's window
					// token, and then the input is cleared.
					InputMethodManager imm = (InputMethodManager) reply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					reply.setText("");
					HashMap<String,Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
					// The new reply is added to the same list object that is stored under "reply"
					// in the parent comment's map. Because of that, rebuilding the outer rows
					// recreates every nested adapter with the new reply included.
					HashMap<String,Object> map = comment.get(index);
					replys = (List<HashMap<String, Object>>) map.get("reply");
					replys.add(replys.size(),item);
					replyAdapter.setList(replys);
					replyAdapter.notifyDataSetChanged();
					adapter.setList(comment);
					adapter.notifyDataSetChanged();
					T.showToast(mContext, "回复成功！");
				} else {
					ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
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
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("time", time);
		params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("comment_id", comment_id);
		params.put("content", content);
		// bname and buid identify the person being replied to, taken from the last tapped row.
		// type is always sent as "1" here.
		params.put("bname", buname);
		params.put("buid", uid);
		params.put("type", "1");
		controller.getData(HttpUtil.video_comment_reply, params);
	}

	private void comment(String sid, String content) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
					InputMethodManager imm = (InputMethodManager) reply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					reply.setText("");
					HashMap<String,Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
					// The new comment is inserted at position 0, so it appears at the top without
					// reloading the list.
					comment.add(0,item);
					if(comment.size()==0){
						iv_nodata.setVisibility(View.VISIBLE);
					}else{
						iv_nodata.setVisibility(View.GONE);
					}
					adapter.setList(comment);
					adapter.notifyDataSetChanged();
					T.showToast(mContext, "评论成功！");
				} else {
					ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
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
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("time", time);
		params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("video_id", sid);
		params.put("content", content);
		controller.getData(HttpUtil.video_comment, params);
	}
	/**
	 * Outer list adapter with one row per comment. Each row holds a nested list of its replies,
	 * plus tap and long-press handlers that prepare a reply or offer deletion.
	 */
	private class CommentAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> list;

		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}

		public CommentAdapter(List<HashMap<String, Object>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself, not the row map; the code here reads rows straight from
		 * list.
		 */
		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(mContext).inflate(R.layout.comment_item, null);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
				holder.tv_tm = (TextView) view.findViewById(R.id.tv_tm);
				holder.lv = (MultiListView) view.findViewById(R.id.lv);
				holder.ll_height=(LinearLayout)view.findViewById(R.id.ll_height);
				holder.iv_leven=(ImageView)view.findViewById(R.id.iv_leven);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			final HashMap<String, Object> map = list.get(i);
			// Rendering a row overwrites the activity-wide replys, uname and replyAdapter fields.
			// After a scroll they describe the last row drawn, which may not be the row that was
			// tapped.
			replys = (List<HashMap<String, Object>>) map.get("reply");
			uname = Tools.formatString(map.get("uname"));
			String uavatar = Tools.formatString(map.get("uavatar"));
			String content = Tools.formatString(map.get("content"));
			String created_at = Tools.formatString(map.get("created_at"));
			String rank_state = Tools.formatString(map.get("ustate"));//用户状态//0.普通用户，1.达人.2.明星.3.店铺
			// Any ustate other than "1", "2" or "3", including an empty one, hides the badge.
			if (!Tools.isNull(rank_state) && rank_state.equals("0")) {
				holder.iv_leven.setVisibility(View.GONE);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("1")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_daren);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("2")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_mingxing);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("3")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_dianpu);
			} else {
				holder.iv_leven.setVisibility(View.GONE);
			}

			// Comments without a "reply" entry get an empty list, so their nested list shows
			// nothing; the empty list is stored back into the map for a reply to be added to.
			if(replys==null){
				replys = new ArrayList<>();
				map.put("reply", replys);
			}
			// A new nested adapter is created on every bind, including recycled views, and it
			// records this row's position so that taps on its replies can set index.
			replyAdapter = new CommentReplyAdapter(replys,i);
			holder.lv.setAdapter(replyAdapter);

			if (!Tools.isNull(uavatar)) {
				// The stored avatar value is a relative path appended to the image root; a
				// missing avatar falls back to the app icon.
				ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.iv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
			} else {
				holder.iv_avatar.setImageResource(R.mipmap.brush_icon);
			}
			if (!Tools.isNull(uname)) {
				holder.tv_title.setText(uname);
			} else {
				holder.tv_title.setText("未知");
			}
			if (!Tools.isNull(content)) {
				holder.tv_content.setText(content);
			} else {
				holder.tv_content.setText("");
			}
			if (!Tools.isNull(created_at)) {
				holder.tv_tm.setText(Tools.SubTime4(created_at));
			} else {
				holder.tv_tm.setText("");
			}

			// A tap prepares a reply only when an authToken is stored and the comment belongs to
			// someone else. Tapping your own comment does nothing, and tapping while signed out
			// opens the login screen.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String loginStr = sp.getString("authToken", "");
					if (!Tools.isNull(loginStr)) {
						isComAndRely=false;
						uid=Tools.formatString(map.get("uid"));
						buname = Tools.formatString(map.get("uname"));
						String loginUid = sp.getString("uid", "");
						if(!loginUid.equals(uid)){
							reply.requestFocus();
							send_msg.setText("回复");
							send_ids=i;
							// This records which comment's reply list commentReply will append the
							// new reply to.
							index=i;
							reply.setHint("回复" + buname + ":");
							comment_id = Tools.formatString(map.get("comment_id"));
							InputMethodManager imm = (InputMethodManager) reply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} else {
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
					}
				}
			});
			// The long-press check uses the stored uid, not the authToken. The delete dialog opens
			// only for the user's own comment, and its sid is passed on as sns_id.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					String loginUid = sp.getString("uid", "");
					if(!Tools.isNull(loginUid)){
						uid = Tools.formatString(map.get("uid"));
						String sns_id = Tools.formatString(map.get("sid"));
						String comment_id = Tools.formatString(map.get("comment_id"));
						if (!Tools.isNull(loginUid) && loginUid.equals(uid)) {
							showDelete(1,"",comment_id,sns_id);
						}
					}else {
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
					}
					// Returning true consumes the long press, so the tap handler does not also
					// run.
					return true;
				}
			});
			return view;
		}
		class Holder {
			ImageView iv_avatar;
			TextView tv_title, tv_content, tv_tm;
			MultiListView lv;
			ImageView iv_leven;
			LinearLayout ll_height;
		}
	}
	/**
	 * Nested adapter for one comment's replies. Each reply line reads "回复bname：content", and its
	 * handlers target the parent comment through the stored position.
	 */
	private class CommentReplyAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> list;
		private int position;
		public void setList(List<HashMap<String, Object>> list) {
			this.list = list;
		}
		public CommentReplyAdapter(List<HashMap<String, Object>> list,int index) {
			this.list = list;
			// position is the parent comment's row in the outer list, not a row of this list.
			position = index;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(mContext).inflate(R.layout.comment_reply_item, null);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
				holder.tv_tm = (TextView) view.findViewById(R.id.tv_tm);
				holder.iv_leven=(ImageView)view.findViewById(R.id.iv_leven);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// Like the outer getView, this overwrites the shared uname field on every bind.
			final HashMap<String, Object> map = list.get(i);
			uname = Tools.formatString(map.get("uname"));
			String uavatar = Tools.formatString(map.get("uavatar"));
			String content = Tools.formatString(map.get("content"));
			String bname = Tools.formatString(map.get("bname"));
			String created_at = Tools.formatString(map.get("created_at"));
			String rank_state = Tools.formatString(map.get("ustate"));//用户状态//0.普通用户，1.达人.2.明星.3.店铺
			if (!Tools.isNull(rank_state) && rank_state.equals("0")) {
				holder.iv_leven.setVisibility(View.GONE);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("1")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_daren);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("2")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_mingxing);
			} else if (!Tools.isNull(rank_state) && rank_state.equals("3")) {
				holder.iv_leven.setVisibility(View.VISIBLE);
				holder.iv_leven.setImageResource(R.mipmap.rank_dianpu);
			} else {
				holder.iv_leven.setVisibility(View.GONE);
			}
			if (!Tools.isNull(uavatar)) {
				ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.iv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
			} else {
				holder.iv_avatar.setImageResource(R.mipmap.brush_icon);
			}
			if (!Tools.isNull(uname)) {
				holder.tv_title.setText(uname);
			} else {
				holder.tv_title.setText("未知");
			}
			if (!Tools.isNull(content)) {
				// bname is the name of the person being replied to; if it is missing, the prefix
				// is left with an empty name.
				holder.tv_content.setText("回复" + bname + "：" + content);
			} else {
				holder.tv_content.setText("");
			}
			if (!Tools.isNull(created_at)) {
				holder.tv_tm.setText(Tools.SubTime4(created_at));
			} else {
				holder.tv_tm.setText("");
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String loginStr = sp.getString("authToken", "");
					if (!Tools.isNull(loginStr)) {
						buname = Tools.formatString(map.get("uname"));
						uid = Tools.formatString(map.get("uid"));
						String loginUid = sp.getString("uid", "");
						// index, isComAndRely and send_ids are set even when the tapped reply is
						// the user's own. The hint and comment_id change only for another user's
						// reply.
						index=position;
						isComAndRely = true;
						send_ids=i;
						if(!loginUid.equals(uid)){
							reply.requestFocus();
							send_msg.setText("回复");
							reply.setHint("回复" + buname + ":");
							// The reply row's own comment_id is used, so a reply to a reply is
							// posted under the same comment thread.
							comment_id = Tools.formatString(map.get("comment_id"));
							InputMethodManager imm = (InputMethodManager) reply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} else {
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
					}
				}
			});
			// The delete dialog is offered only for the user's own reply, and rid identifies the
			// reply to remove.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					String loginUid = sp.getString("uid", "");
					if (!Tools.isNull(loginUid)) {
						uid = Tools.formatString(map.get("uid"));
						String rid = Tools.formatString(map.get("rid"));
						String comment_id = Tools.formatString(map.get("comment_id"));
						if (!Tools.isNull(loginUid) && loginUid.equals(uid)) {
							showDelete(2,rid, comment_id, "");
						}
					} else {
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
					}
					return true;
				}
			});
			return view;
		}
		class Holder {
			ImageView iv_avatar;
			ImageView iv_leven;
			TextView tv_title, tv_content, tv_tm;
		}
	}
	/**
	 * Builds and shows a confirm dialog. flag 1 deletes a comment and flag 2 deletes a reply; both
	 * show the same prompt text. Any other flag shows the dialog with its default text, and
	 * confirming it only closes it.
	 */
	private void showDelete(final int flag, final String rid, final String comment_id, final String sns_id) {
		// The dialog is sized from the screen: for a 1080 by 1920 screen it is 810 wide and 480
		// tall.
		final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		switch (flag){
			case 1:
				tv_content.setText("确定删除此条评论吗?");
				break;
			case 2:
				tv_content.setText("确定删除此条评论吗?");
				break;
		}
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is closed right after the request is started, without waiting for the
				// server's answer.
				switch (flag){
					case 1:
						delComment(sns_id, comment_id);
						break;
					case 2:
						delCommentReply(rid, comment_id);
						break;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Unlike loading and posting, deletes show no progress dialog. The video_id argument is
	 * actually the comment's sid and is sent as sns_id.
	 */
	private void delComment(String video_id, String comment_id) {
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// After a delete the whole list is fetched again instead of removing the row
				// locally.
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
					comments();
				} else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					edit.clear();
					edit.commit();
				} else {
					T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				T.showToast(mContext, "网络错误");
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("time", time);
		params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("sns_id", video_id);
		params.put("comment_id", comment_id);
		controller.getData(HttpUtil.comment_del_comment, params);
	}

	/**
	 * Works like delComment, but removes one reply identified by rid within its comment, and then
	 * also reloads the full list.
	 */
	private void delCommentReply(String rid, String comment_id) {
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
					comments();
				} else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					edit.clear();
					edit.commit();
				} else {
					T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				T.showToast(mContext, "网络错误");
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("time", time);
		params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("rid", rid);
		params.put("comment_id", comment_id);
		controller.getData(HttpUtil.del_comment_reply, params);
	}

}
