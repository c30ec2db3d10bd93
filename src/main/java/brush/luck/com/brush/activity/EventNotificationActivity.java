/*
 * Lists notification messages of one data type from the local message database, with an
 * empty-state image when there are none. The default type is 201; subclasses change dataType and
 * title in an instance initializer, which runs before onCreate reads them. A long press asks for
 * confirmation and then deletes the message on the server, removing the local copy and reloading
 * only after the server reports success.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.db.MessageDB;
import brush.luck.com.brush.dialog.CustomAlertDialog;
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

/**
 * 赛事通知：本地保存的 data_type 201 消息，长按删除
 */
public class EventNotificationActivity extends BaseActivity {
    /**
     * Read in onCreate and load, so a subclass must set them before onCreate runs.
     */
    protected String dataType = "201", title = "赛事通知";
    private MessageDB messageDB;
    /**
     * Reassigned on each load; the adapter reads this field every time, so it always sees the
     * current list.
     */
    private List<Message> messages = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv = (ListView) findViewById(R.id.lv);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the message; the code uses messages directly.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated once and reused; both text views are rewritten each time, so
                // recycled rows show no stale text.
                if (convertView == null)
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_lv_system_notice, null);
                // Each row shows the formatted creation time, and the title above the content on
                // two lines.
                Message message = messages.get(position);
                ((TextView) convertView.findViewById(R.id.tv_time)).setText(Tools.SubTime3(message.getCreated_at()));
                ((TextView) convertView.findViewById(R.id.tv_content)).setText(message.getTitle() + "\n" + message.getContent());
                return convertView;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured before the dialog, so the confirm button deletes the message that was
                // pressed.
                final Message message = messages.get(position);
                new CustomAlertDialog(mContext).builder()
                        .setTitle("提示")
                        .setMsg("确定删除此消息吗？")
                        .setCancelable(true)
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                delmessage(message);
                            }
                        }).show();
                // Returning true consumes the press, so no normal click follows.
                return true;
            }
        });
        messageDB = new MessageDB(mContext);
        load();
    }

    private void load() {
        // Reads only messages of this screen's type; the no-data image shows when there are none.
        messages = messageDB.getMessagesDataType(dataType);
        findViewById(R.id.iv_nodata).setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows no loading dialog; the list updates only after the reply arrives.
     */
    private void delmessage(final Message message) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(status.getContentAsString());
                if (Tools.formatString(hashMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // Local deletion follows the server's success, so a failed request keeps the
                    // message on screen.
                    messageDB.deleteMessage(message.getMid());
                    load();
                    T.showToast(mContext, "删除成功");
                } else {
                    T.showToast(mContext, Tools.formatString(hashMap.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Seconds string from the first ten digits of the millisecond clock, hashed with the
        // shared key as the token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // The server identifies the message by its mid field.
        params.put("message_id", message.getMid());
        controller.getData(HttpUtil.del_message, params);
    }
}
