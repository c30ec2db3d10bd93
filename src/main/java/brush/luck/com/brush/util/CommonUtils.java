/*
 * Reports whether the activity's connectivity service has an active network that is connected; a
 * missing service or no active network counts as offline.
 */
package brush.luck.com.brush.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {
    /**
     * 检测网络是否可用
     */
    public static boolean isNetWorkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
