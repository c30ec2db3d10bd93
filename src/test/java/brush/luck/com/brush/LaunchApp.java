package brush.luck.com.brush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Not a unit test (surefire's default includes don't match the name): "starts the app" the way a
 * launcher would, prints what is on screen and writes a screenshot. Run by {@link AppLauncher}.
 * The app talks to the backend at -Dbrush.server (default http://127.0.0.1:8080, the README's
 * backend command). System properties: brush.outDir (default target), brush.click (id names to
 * click in turn, e.g. rb_about,tv_guid2; each screen that follows is shown too), brush.wait (ms to wait for answers).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        String name = found.get(0).activityInfo.name;
        main.setClassName(ctx, name);
        Activity activity = show(name, main, "app-screen");

        String[] clicks = System.getProperty("brush.click", "").split(",");
        for (int i = 0; i < clicks.length && !clicks[i].isEmpty(); i++) {
            String click = clicks[i];
            int id = activity.getResources().getIdentifier(click, "id", ctx.getPackageName());
            View target = id == 0 ? null : activity.findViewById(id);
            if (target == null) {
                throw new AssertionError("no view with id " + click);
            }
            System.out.println("== click @id/" + click);
            target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = show(next.getComponent().getClassName(), next, "app-screen-" + (i + 2));
            } else {
                waitForAnswers();
                print(activity, "app-screen-" + (i + 2));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(String className, Intent intent, String shot) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitForAnswers();
        print(activity, shot);
        return activity;
    }

    /** lets the backend's answers arrive (real network, delivered through the main looper) */
    private static void waitForAnswers() throws InterruptedException {
        long until = System.currentTimeMillis() + Long.getLong("brush.wait", 3000);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(Activity activity, String shot) throws Exception {
        System.out.println("== " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
        File png = new File(System.getProperty("brush.outDir", "target"), shot + ".png");
        Screens.capture(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View v, String indent) {
        // only what a person would see: shown and (at least partly) inside the window
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String id = v.getId() == View.NO_ID ? "" : " @id/" + safeName(v);
                System.out.println(indent + v.getClass().getSimpleName() + id + ": " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
