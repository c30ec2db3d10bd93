package brush.luck.com.brush.huanxin;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

/**
 * The app's link to the chat SDK: one instance (a DemoHXSDKHelper), sign-in state, logout and the
 * new-message notifier.
 */
public abstract class HXSDKHelper {
    private static HXSDKHelper instance;
    private final HXNotifier notifier = new HXNotifier();

    public static synchronized HXSDKHelper getInstance() {
        if (instance == null) {
            instance = new DemoHXSDKHelper();
        }
        return instance;
    }

    public boolean isLogined() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout(unbindDeviceToken, callback);
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}
