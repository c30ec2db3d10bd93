/*
 * Posts a system notification for an incoming chat message, titled with the sender's name and
 * showing the message text.
 */
package brush.luck.com.brush.huanxin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;

import com.easemob.chat.EMMessage;

/**
 * Shows a system notification for a new chat message.
 */
public class HXNotifier {
    private static final String CHANNEL = "chat";

    public void onNewMsg(EMMessage message) {
        Context context = MyApplication.getInstance();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating the "chat" channel again on each
        // message is allowed and keeps the existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "聊天", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message.getFrom())
                .setContentText(message.getText())
                .setAutoCancel(true);
        // The id is the sender's hash, so a newer message from the same sender replaces that
        // sender's earlier notification instead of adding another.
        nm.notify(message.getFrom().hashCode(), builder.build());
    }
}
