/*
 * Lists the messages stored in MessageDB for the uid passed in the launching intent, showing each
 * sender's avatar and name. Tapping a row opens ToHomepageActivity for that sender. A long press
 * asks for confirmation and then asks the server to delete the message. Only after the server
 * reports success is the local row deleted, the list re-read from the database and given to the
 * adapter. This keeps the activity's messages field and the adapter's list on the same instance,
 * so click positions match the rows shown.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.MessageDB;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.Message;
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

/**
 * 消息粉丝信息
 */
public class NewsFansActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back;
    private ListView lv;
    private ImageView iv_nodata;
    private MyAdapter myAdapter;
    private MessageDB messageDB;
    /**
     * Replaced rather than changed in place, both on load and after each delete. The click
     * handlers index into this field by position.
     */
    private List<Message> messages = new ArrayList<>();

    private String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_fans);
        // The uid extra picks which stored messages are read from MessageDB.
        uid = getIntent().getStringExtra("uid");
        messageDB = new MessageDB(mContext);
        messages = messageDB.getMessagesDataType(uid);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        lv = (ListView) findViewById(R.id.lv);
        ll_back.setOnClickListener(this);
        // The no-data image shows only for a non-null empty list; a null result falls into the
        // invisible branch.
        if (messages != null && messages.size() == 0) {
            iv_nodata.setVisibility(View.VISIBLE);
        } else {
            iv_nodata.setVisibility(View.INVISIBLE);
        }
        myAdapter = new MyAdapter(messages);
        lv.setAdapter(myAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("uid", message.getUid());
                bundle.putString("nickname",message.getUname());
                startAct(ToHomepageActivity.class, bundle);
            }
        });
        // Returning true consumes the long press, so the item click does not also fire.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);
                showDelete(message);
                return true;
            }
        });
    }
    private void showDelete(final Message message) {
        // The dialog is sized to three quarters of the screen width and a quarter of its height,
        // for example 810 by 480 pixels on a 1080 by 1920 screen.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3
                / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定删除此消息吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request goes out only for a non-null message, and the dialog closes
                // either way.
                if (!Tools.isNull(message)) {
                    delmessage(message);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Nothing changes locally until the server answers with the success status.
     */
    private void delmessage(final Message message) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The local row is removed and the list is re-read from the database, rather
                    // than the item being removed in memory, so the view matches what MessageDB
                    // holds.
                    messageDB.deleteMessage(message.getMid());
                    messages = messageDB.getMessagesDataType(uid);
                    if (messages.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    // The fresh list goes to the adapter and is also stored in the field above,
                    // keeping both on the same instance.
                    myAdapter.setMessages(messages);
                    myAdapter.notifyDataSetChanged();
                    SimpleHUD.showSuccessMessage(mContext, "删除成功");
                } else {
                    // A non-success status shows the server's message text through the same HUD
                    // call and keeps the local row.
                    SimpleHUD.showSuccessMessage(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                // On a network failure the local row and the shown list stay unchanged.
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // time is the leading ten digits of the millisecond clock, and token is the MD5 of time
        // with HttpUtil.KEY appended. The LinkedHashMap keeps the parameters in insertion order.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("message_id", message.getMid());
        controller.getData(HttpUtil.del_message, params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                this.finish();
                break;
        }
    }

    /**
     * Holds the list reference it is given without copying it. setMessages only swaps that
     * reference, so notifyDataSetChanged has to follow it.
     */
    private class MyAdapter extends BaseAdapter {
        private List<Message> messages;

        public MyAdapter(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Message; the click handlers read from the
            // activity's list instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // A row is inflated only when no recycled view is passed in; otherwise the Holder
            // stored in the view's tag supplies the cached views.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.about_fans_item, null);
                holder.riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Message message = messages.get(position);
            String uname = message.getUname();
            String uavatar = message.getUavatar();
            // A null or empty name shows a fixed placeholder text.
            if (!Tools.isNull(uname)) {
                holder.tv_name.setText(uname);
            } else {
                holder.tv_name.setText("未知");
            }
            if (!Tools.isNull(uavatar)) {
                // The avatar value is a relative path appended to the image root, with the same
                // placeholder used while loading and on failure.
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
            } else {
                // With no avatar path the placeholder image is set directly, which also replaces
                // any image left on a recycled row.
                holder.riv_avatar.setImageResource(R.mipmap.back_4b3);
            }
            return convertView;
        }

        class Holder {
            ImageView riv_avatar;
            TextView tv_name;
        }
    }
}
