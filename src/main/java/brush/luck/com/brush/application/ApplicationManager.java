/*
 * Keeps static groups of activities so that a whole group can be closed at once: one for logout,
 * one for image screens and a stack for the whole app. The add methods create their list on first
 * use. Each finish method closes every non-null entry in order and then empties its group.
 */
package brush.luck.com.brush.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ApplicationManager {
    public static Stack<Activity> activities;
    public static List<Activity> logout;
    public static List<Activity> imgsActivity;

    /**
     * 添加需要统一关闭的图片相关activity
     * @param activity
     */
    public static void addImgActivity(Activity activity){
        // The list is created lazily, so until the first add it is null.
        if(imgsActivity == null){
            imgsActivity = new ArrayList<>();
        }
        imgsActivity.add(activity);
    }
    public static void addLogoutActivity(Activity activity){
        if(logout == null){
            logout = new ArrayList<>();
        }
        logout.add(activity);
    }

    /**
     * 关闭退出时需要关闭的activity
     */
    public static void finishLogoutActivity(){
        try {
            // If no activity was ever added, logout is still null and size throws; the catch
            // prints the trace, and nothing is finished or cleared.
            int acSize = logout.size();
            for (int i = 0; i < acSize; i++) {
                if(logout.get(i) != null)
                    logout.get(i).finish();
            }
            logout.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 结束所有Activity
     */
    public static void finishAllActivity() {
        try {
            int acSize = activities.size();
            for (int i = 0; i < acSize; i++) {
                if (activities.get(i) != null)
                    activities.get(i).finish();
            }
            activities.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void finishImgActivity(){
        try{
            int imgSize = imgsActivity.size();
            for (int i = 0; i < imgSize; i++) {
                if(imgsActivity.get(i) != null)
                    imgsActivity.get(i).finish();
            }
            imgsActivity.clear();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 安全退出应用程序
     */
    public static void AppExit() {
        try {
            finishAllActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
