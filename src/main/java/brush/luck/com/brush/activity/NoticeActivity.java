package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.db.MessageDB;
import brush.luck.com.brush.model.Message;
import brush.luck.com.brush.roundimageview.RoundedImageView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知消息主页面
 */
public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout ll_back;
	private RelativeLayout rl_tab1,rl_tab2,rl_tab3,rl_tab4;
	private MultiListView lv;
	private TextView unread_msg_number1;
	private TextView unread_msg_number2;
	private TextView unread_msg_number3;
	private TextView unread_msg_number4;
	private MessageDB messageDB;
	private List<Message> messages=new ArrayList<Message>();
	private List<Message> message_type=new ArrayList<Message>();
	private MessageListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		ll_back= (LinearLayout) findViewById(R.id.ll_back);
		rl_tab1= (RelativeLayout) findViewById(R.id.rl_tab1);
		rl_tab2= (RelativeLayout) findViewById(R.id.rl_tab2);
		rl_tab3= (RelativeLayout) findViewById(R.id.rl_tab3);
		rl_tab4= (RelativeLayout) findViewById(R.id.rl_tab4);
		unread_msg_number1= (TextView) findViewById(R.id.unread_msg_number1);
		unread_msg_number2= (TextView) findViewById(R.id.unread_msg_number2);
		unread_msg_number3= (TextView) findViewById(R.id.unread_msg_number3);
		unread_msg_number4= (TextView) findViewById(R.id.unread_msg_number4);
		lv= (MultiListView) findViewById(R.id.lv);

		ll_back.setOnClickListener(this);
		messageDB=new MessageDB(mContext);
		rl_tab1.setOnClickListener(this);
		rl_tab2.setOnClickListener(this);
		rl_tab3.setOnClickListener(this);
		rl_tab4.setOnClickListener(this);
		lv.setFocusable(false);
		adapter=new MessageListAdapter(message_type);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message=message_type.get(position);
				Bundle bundle=new Bundle();
				bundle.putString("sns_id",message.getData_id());
				startAct(FriendsCircledDetails.class,bundle);
				messageDB.deleteMessage(message.getMid());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		message_type=messageDB.getMessagesReplyData("302,303,304");
		adapter.setMessage_type(message_type);
		adapter.notifyDataSetChanged();
		getMsgCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.rl_tab1:
			Bundle bundle=new Bundle();
			bundle.putString("uid", "301");
			messageDB.updateMessageTypeRead("301");
			startAct(NewsFansActivity.class,bundle);
			break;
		case R.id.rl_tab2:
			messageDB.updateMessageTypeRead("201");
			startAct(EventNotificationActivity.class);

			break;
		case R.id.rl_tab3:
			messageDB.updateMessageRead("1");
			startAct(SystemNotificationActivity.class);
			break;
		case R.id.rl_tab4:
			messageDB.updateMessageTypeRead("401");
			startAct(ActivityNotification.class);

			break;

		default:
			break;
		}
	}
	private void getMsgCount() {
		int systemCount=messageDB.getMessagesCountType("101");
		int matchCount=messageDB.getMessagesCountType("201");
		int fansCount=messageDB.getMessagesCountType("301");
		int activityCount=messageDB.getMessagesCountType("401");
		if (systemCount>0) {
			unread_msg_number4.setVisibility(View.VISIBLE);
			unread_msg_number4.setText(""+systemCount);
		}else {
			unread_msg_number4.setVisibility(View.INVISIBLE);
		}
		if (matchCount>0) {
			unread_msg_number2.setVisibility(View.VISIBLE);
			unread_msg_number2.setText(""+matchCount);
		}else {
			unread_msg_number2.setVisibility(View.INVISIBLE);
		}
		if (fansCount>0) {
			unread_msg_number1.setVisibility(View.VISIBLE);
			unread_msg_number1.setText(""+fansCount);
		}else {
			unread_msg_number1.setVisibility(View.INVISIBLE);
		}
		if (activityCount>0) {
			unread_msg_number3.setVisibility(View.VISIBLE);
			unread_msg_number3.setText(""+activityCount);
		}else {
			unread_msg_number3.setVisibility(View.INVISIBLE);
		}
	}
	private class MessageListAdapter extends BaseAdapter{
		private List<Message> message_type;
		public MessageListAdapter(List<Message> message_type) {
			super();
			this.message_type = message_type;
		}

		public void setMessage_type(List<Message> message_type){
			this.message_type=message_type;
		}
		@Override
		public int getCount() {
			return message_type.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_lv_message,
						null);
				holder.riv_avatar= (RoundedImageView) convertView.findViewById(R.id.riv_avatar);
				holder.tv_username= (TextView) convertView.findViewById(R.id.tv_username);
				holder.tv_content= (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_reply= (TextView) convertView.findViewById(R.id.tv_reply);
				holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_title_type= (TextView) convertView.findViewById(R.id.tv_title_type);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}

			Message data = message_type.get(position);
			String uavatar=data.getUavatar();
			if (!Tools.isNull(uavatar)) {
				ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
			}else{
				holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
			}
			String uname=data.getUname();
			String title=data.getTitle();
			String content=data.getContent();
			String created_at=data.getCreated_at();
			holder.tv_username.setText(uname);
			holder.tv_content.setText(content);
			holder.tv_time.setText(Tools.SubTime3(created_at));
			holder.tv_title_type.setText(title);
			return convertView;
		}
		class Holder{
			RoundedImageView riv_avatar;
			TextView tv_username,tv_content,tv_reply,tv_time,tv_title_type;
		}
	}
}
