/*
 * Lists locally stored system messages of type "1" read through MessageDB and lets a long press
 * delete one. onCreate loads the list into SystemNoticeAdapter, and a long press opens a
 * confirmation dialog through showDelete, whose confirm button calls delmessage. delmessage asks
 * the server to delete the message by its id. Only on a success status does it remove the row from
 * MessageDB, reload the list into the shared messages field and hand that list to the adapter.
 * Tapping a message's text opens SystemActivityWebView when the message carries a link.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SystemNotificationActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back;
    private ListView lv;
    private List<Message> messages = new ArrayList<>();
    private SystemNoticeAdapter adapter;
    private ImageView iv_nodata;
    private MessageDB messageDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
        lv = (ListView) findViewById(R.id.lv);
        ll_back.setOnClickListener(this);

        messageDB = new MessageDB(mContext);
        messages = messageDB.getMessagesSystemType("1");
        // An empty result shows the placeholder image; every other result hides it.
        if (messages != null && messages.size() == 0) {
            iv_nodata.setVisibility(View.VISIBLE);
        } else {
            iv_nodata.setVisibility(View.INVISIBLE);
        }
        adapter = new SystemNoticeAdapter(messages);
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // This reads the messages field rather than a captured local, so after a delete
                // the position indexes the reloaded list that the adapter was also given.
                Message message = messages.get(position);
                showDelete(message);
                return true;
            }
        });
    }

    private void showDelete(final Message message) {
        // The dialog is sized to three quarters of the screen width and a quarter of its height; a
        // 1080-pixel-wide screen gives a width of 810.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
                R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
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
                // A delete is requested only for a non-null message, and the dialog closes in
                // either case.
                if (!Tools.isNull(message)) {
                    delmessage(message);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends a delete request for one message. The local database is changed only after the server
     * reports success, so a failed request leaves the list as it was.
     */
    private void delmessage(final Message message) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                // On success the row is deleted by its mid and the whole type "1" list is re-read
                // instead of one item being removed, so the field, the adapter and the placeholder
                // all match the database.
                if (Tools.formatString(hashMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    messageDB.deleteMessage(message.getMid());
                    messages = messageDB.getMessagesSystemType("1");
                    if (messages.size() == 0) {
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    adapter.setMessages(messages);
                    adapter.notifyDataSetChanged();
                    SimpleHUD.showSuccessMessage(mContext, "删除成功");
                } else {
                    // A non-success status shows the server's MSG text in the HUD.
                    SimpleHUD.showSuccessMessage(mContext, Tools.formatString(hashMap.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                // A transport failure only shows a toast, and nothing local changes.
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> prams = new LinkedHashMap<>();
        // The first ten digits of the 13-digit millisecond clock are whole seconds, the same as
        // dividing by 1000. This string is hashed with HttpUtil.KEY into the token and is also
        // sent as time.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        prams.put("token", MD5.Md5(time + HttpUtil.KEY));
        prams.put("time", time);
        prams.put("authToken", sp.getString("authToken", ""));
        prams.put("message_id", message.getMid());
        controller.getData(HttpUtil.del_message, prams);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
        }
    }

    /**
     * Binds a list of Message objects to rows of layout_lv_system_notice and reuses row views
     * through a Holder kept in each view's tag.
     */
    public class SystemNoticeAdapter extends BaseAdapter {
        private List<Message> messages;

        public SystemNoticeAdapter(List<Message> messages) {
            this.messages = messages;
        }

        /**
         * This only replaces the reference; the caller must call notifyDataSetChanged afterwards,
         * as delmessage does.
         */
        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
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
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_lv_system_notice, null);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Message message = messages.get(position);
            String created_at = message.getCreated_at();
            String content = message.getContent();
            final String link_url = message.getLink_url();
            // The time text comes from Tools.SubTime3 when created_at is present and is a fixed
            // fallback string otherwise.
            if (!Tools.isNull(created_at)) {
                holder.tv_time.setText(Tools.SubTime3(created_at));
            } else {
                holder.tv_time.setText("时间不详");
            }
            if (!Tools.isNull(content)) {
                if (!Tools.isNull(link_url)) {
                    // With a link, a two-space gap and a four-character hint are appended; for
                    // example, content "abc" becomes nine characters and the span covers indices 5
                    // to 9.
                    content += "  点此链接";
                    int color = mContext.getResources().getColor(R.color.blue);
                    ForegroundColorSpan blueSpan = new ForegroundColorSpan(color);
                    SpannableStringBuilder spannable = new SpannableStringBuilder(content);
                    // colour the appended four-character link hint
                    spannable.setSpan(blueSpan, content.length() - 4, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tv_content.setText(spannable);
                } else {
                    holder.tv_content.setText(content);
                }
            } else {
                holder.tv_content.setText("内容不详");
            }
            // This final copy exists for the click listener. It includes the appended hint when a
            // link exists, so the web view receives the longer text.
            final String finalContent = content;
            // The listener is set again on every bind, because a recycled row would otherwise keep
            // the previous message's link; rows without a link ignore the tap.
            holder.tv_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Tools.isNull(link_url)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("link_url", link_url);
                        bundle.putString("content", finalContent);
                        startAct(SystemActivityWebView.class, bundle);
                    }
                }
            });
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            return convertView;
        }

        class Holder {
            TextView tv_content, tv_time;
        }
    }
}
