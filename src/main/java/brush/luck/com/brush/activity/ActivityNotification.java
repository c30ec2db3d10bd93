/*
 * Reuses the event notification screen for locally stored type 401 messages.
 */
package brush.luck.com.brush.activity;

/**
 * 活动通知：本地保存的 data_type 401 消息
 */
public class ActivityNotification extends EventNotificationActivity {
    {
        dataType = "401";
        title = "活动通知";
    }
}
