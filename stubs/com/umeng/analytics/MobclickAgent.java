// Stand-in for the analytics SDK (com.umeng.analytics.MobclickAgent): records nothing.
package com.umeng.analytics;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }
}
