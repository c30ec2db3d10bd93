package brush.luck.com.brush.huanxin;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's chat helper: keeps the contact list in memory and the current user's profile manager.
 */
public class DemoHXSDKHelper extends HXSDKHelper {
    private final Map<String, User> contactList = new HashMap<String, User>();
    private final UserProfileManager userProfileManager = new UserProfileManager();

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    public synchronized void setContactList(Map<String, User> contacts) {
        contactList.clear();
        contactList.putAll(contacts);
    }

    /**
     * The signed-in user's chat profile. Nickname and avatar are kept by the app's own server (the
     * "userInfo" preferences), so there is nothing to fetch from the chat service.
     */
    public static class UserProfileManager {
        public void asyncGetCurrentUserInfo() {
        }
    }
}
