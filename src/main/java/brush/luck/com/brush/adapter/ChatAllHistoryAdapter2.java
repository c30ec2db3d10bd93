/*
 * Binds each EMConversation to a chat-history row showing the peer's name and avatar, the last
 * message with its time, and an unread badge. Name and avatar are not taken from the conversation.
 * They are read from the "userInfo" preferences under the peer's username plus a suffix. When
 * those entries are missing, the row falls back to the username and the app icon.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 会话列表：对方、最后一条消息、时间、未读数
 */
public class ChatAllHistoryAdapter2 extends ArrayAdapter<EMConversation> {
    private SharedPreferences sp;
    /**
     * One formatter serves every row; it gives month-day hour:minute with no year.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

    public ChatAllHistoryAdapter2(Context context, int resource, List<EMConversation> objects) {
        super(context, resource, objects);
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, but the views are looked up again on each call
        // because no holder is used.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_history, null);
        ImageView riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
        TextView tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
        EMConversation conversation = getItem(position);
        String username = conversation.getUserName();
        // The preference keys join the username and a suffix, e.g. username "u1" reads
        // "u1nickname" and "u1avatar"; an empty result counts as missing.
        String nickname = sp.getString(username + "nickname", "");
        String avatar = sp.getString(username + "avatar", "");
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(Tools.isNull(nickname) ? username : nickname);
        if (!Tools.isNull(avatar))
            ImageLoader.getInstance().displayImage(avatar.startsWith("http") ? avatar : HttpUtil.IMG_ROOT + avatar,
                    riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        else
            riv_avatar.setImageResource(R.mipmap.brush_icon);
        // A conversation without a last message shows an empty text and an empty time.
        EMMessage last = conversation.getLastMessage();
        ((TextView) convertView.findViewById(R.id.tv_message)).setText(last == null ? "" : last.getText());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(last == null ? "" : format.format(new Date(last.getMsgTime())));
        int unread = conversation.getUnreadMsgCount();
        // INVISIBLE rather than GONE keeps the badge's space; the count text is set even when it
        // is 0.
        tv_unread.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
        tv_unread.setText("" + unread);
        return convertView;
    }
}
