/*
 * Static helpers that turn loosely typed values into strings, numbers and booleans, falling back
 * to defaults instead of throwing. They also convert between timestamps in seconds and date text,
 * validate input and wrap small Android tasks.
 */
package brush.luck.com.brush.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 通用工具：空值判断、格式转换、时间、距离、校验、电话
 */
public class Tools {

    public static String formatString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static int formatInt(Object o) {
        try {
            // Parsed as a double, then truncated toward zero: "3.9" gives 3, "-2.5" gives -2, and
            // null or "abc" give 0.
            return (int) Double.parseDouble(formatString(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double formatDouble(Object o) {
        try {
            return Double.parseDouble(formatString(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean formatBoolean(Object o) {
        // True only for "true" in any letter case; anything else, including null, is false.
        return Boolean.parseBoolean(formatString(o).trim());
    }

    /** 空字符串、"null"、没有文字的输入框都算空 */
    public static boolean isNull(Object o) {
        if (o instanceof TextView) {
            o = ((TextView) o).getText();
        }
        // The "null" match is case-sensitive, so "NULL" counts as text.
        String s = formatString(o).trim();
        return s.length() == 0 || s.equals("null");
    }

    public static String getText(EditText et) {
        return et.getText().toString().trim();
    }

    public static boolean judgeStringEquals(String a, String b) {
        // A null first argument gives false, even when both arguments are null.
        return a != null && a.equals(b);
    }

    /** 手机号：1开头的11位数字 */
    public static boolean isMobileNO(String mobile) {
        // Exactly eleven digits starting with 1; spaces or a leading + fail.
        return mobile != null && Pattern.matches("^1\\d{10}$", mobile);
    }

    public static boolean validatePhone(String phone) {
        return isMobileNO(phone);
    }

    public static boolean isCheckedUrl(String url) {
        // Requires the scheme http or https in any case, a host of word characters, dots and
        // hyphens, an optional port and a path without whitespace.
        return url != null && Pattern.matches("^(?i)https?://[\\w.-]+(:\\d+)?(/\\S*)?$", url);
    }

    /** 秒数转日期 yyyy-MM-dd */
    public static String SubTime(String seconds) {
        return format(seconds, "yyyy-MM-dd");
    }

    /** 秒数转日期时间 yyyy-MM-dd HH:mm */
    public static String SubTime3(String seconds) {
        return format(seconds, "yyyy-MM-dd HH:mm");
    }

    /** 秒数转 MM-dd HH:mm */
    public static String SubTime4(String seconds) {
        return format(seconds, "MM-dd HH:mm");
    }

    /** 秒数转 yyyy年MM月dd日 */
    public static String SubTimeYear(String seconds) {
        return format(seconds, "yyyy年MM月dd日");
    }

    private static String format(String seconds, String pattern) {
        try {
            // Seconds become milliseconds and are formatted in the device's default time zone;
            // null, blank or fractional input returns "".
            return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(seconds.trim()) * 1000L));
        } catch (Exception e) {
            return "";
        }
    }

    /** 日期文字（yyyy-MM-dd HH:mm 或 yyyy-MM-dd）转秒数 */
    public static String getStringToGetLongTime(String date) {
        // The longer pattern goes first, because parse need not consume the whole text, so
        // "yyyy-MM-dd" would accept a date-time and drop its time. Only ParseException is caught,
        // so date must not be null.
        String[] patterns = {"yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return String.valueOf(new SimpleDateFormat(p).parse(date.trim()).getTime() / 1000L);
            } catch (ParseException e) {
                // 下一个格式
            }
        }
        return "";
    }

    /** 两点间的距离（米），经度在前 */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
        double a = Math.sin((r1 - r2) / 2), b = Math.sin(Math.toRadians(lng1 - lng2) / 2);
        // Haversine formula on a sphere of radius 6378137 m; two points on the equator one degree
        // of longitude apart give about 111319 m.
        return 2 * 6378137.0 * Math.asin(Math.sqrt(a * a + Math.cos(r1) * Math.cos(r2) * b * b));
    }

    public static void callPhone(String phone, Context context) {
        // ACTION_DIAL only fills in the dialer, and NEW_TASK lets a non-Activity context start it.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int dp2px(int dp, Context context) {
        // The result is truncated, so 10 dp at density 3 gives 30, and 1.5 px becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Any lookup failure yields null, which the two callers turn into "" or 0.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** 给 TextView 换一个图标，position：0左 1上 2右 3下 */
    public static void modifyTextViewDrawable(Context context, TextView v, int resId, int position) {
        Drawable d = context.getResources().getDrawable(resId);
        // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
        // intrinsic size. The other three sides are cleared, and a position outside 0..3 throws.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Drawable[] ds = new Drawable[4];
        ds[position] = d;
        v.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }
}
