package brush.luck.com.brush.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;

/** A user's walk through the app's screens: follow what a screen starts, hand results back, read and tap texts. */
final class Walk {
    private static final Map<Activity, Intent> sent = new HashMap<>();

    private Walk() {
    }

    /** Logs in, starts the app and opens the 我 tab: the user's own homepage. */
    static Activity me(String mobile) throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), mobile, "刷友" + mobile.substring(7));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_me).performClick();
        return next(main);
    }

    /** The logged-in user's authToken, as the app stored it. */
    static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("authToken", "");
    }

    /** The screen the given one started last, as the user sees it. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        sent.put(a, intent);
        return a;
    }

    /** The finished child's result, handed to the screen that started it. */
    static void back(Activity child, Activity parent) {
        assertEquals(true, child.isFinishing());
        shadowOf(parent).receiveResult(sent.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    /** Taps the view that shows this text (or the nearest clickable one around it). */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the row's text dialog, types and commits. */
    static void type(Activity a, int row, String text) {
        a.findViewById(row).performClick();
        View d = dialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(text);
        d.findViewById(R.id.btn_commit).performClick();
    }

    /** The message of the HUD or alert shown last. */
    static boolean shown(String text) {
        return texts(dialog()).contains(text);
    }

    /** A pictures folder with one photo, for the picker. */
    static void photo() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("brush.pictures", dir.getAbsolutePath());
    }

    /** Lets the screen's timed work run out (the HUD closes itself), so no window outlives the test. */
    static void end() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> data(HashMap<String, Object> answer) {
        return (HashMap<String, Object>) answer.get("data");
    }
}
