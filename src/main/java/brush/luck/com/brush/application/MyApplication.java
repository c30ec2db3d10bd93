/*
 * Keeps app-wide values in static fields and sets up the ImageLoader singleton once in onCreate,
 * before any activity runs. It also builds image display options and reads the stored login.
 * getInstance returns null until onCreate has run.
 */
package brush.luck.com.brush.application;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局：屏幕尺寸、定位得到的城市和经纬度、图片加载配置
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static int screenWidth;
    public static int screenHeight;
    /** 首次定位填入 */
    public static String city = "";
    public static String cityId = "";
    public static String address = "";
    public static double lat;
    public static double lng;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The size is read only here at start-up, so it is not updated after a rotation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // ImageLoader has to be initialised before any displayImage call, such as the one in
        // SquareAdapter.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /** 图片加载参数：加载中和失败时都显示 resId */
    public DisplayImageOptions getOptions(int resId) {
        // Each call builds a new options object. The memory and disc caches let a loaded image be
        // reused without fetching it again.
        return new DisplayImageOptions.Builder().showStubImage(resId).showImageForEmptyUri(resId)
                .showImageOnFail(resId).cacheInMemory().cacheOnDisc().build();
    }

    /** 当前登录的聊天账号（手机号） */
    public String getUserName() {
        // Returns "" when no mobile has been saved.
        return getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("mobile", "");
    }
}
