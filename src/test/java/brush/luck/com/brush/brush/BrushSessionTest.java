/*
 * Records sessions end to end in Robolectric. BrushActivity reads its position from the brush.lat
 * and brush.lng system properties, and the tests move it north by changing brush.lat and advancing
 * the main looper clock. They then check the distance, clock, pace and calories shown. Stopping
 * leads to StopBrushActivity, whose save is checked against the backend's record list and the
 * totals page of MainActivity. Screens opened through start(ActivityController) are kept in opened
 * and destroyed in tearDown, which also clears the properties.
 */
package brush.luck.com.brush.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.BrushActivity;
import brush.luck.com.brush.activity.StopBrushActivity;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** Recording a session in BrushActivity with fixes from the location setting, and saving it in StopBrushActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrushSessionTest {
    /**
     * Current latitude in degrees. It starts at the value setUp writes to brush.lat, walk adds to
     * it, and JUnit's new instance for each test resets it.
     */
    private double lat = 31.49;

    @Before
    public void setUp() {
        Backend.start();
        // Must equal the lat field's starting value, so the first walk moves from the point the
        // screen already has.
        System.setProperty("brush.lat", "31.49");
        System.setProperty("brush.lng", "120.31");
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying every screen kept in opened stops its clock before the
        // next test; screens built any other way are not in the list.
        for (ActivityController<BrushActivity> c : opened) {
            c.pause().stop().destroy();
        }
        System.clearProperty("brush.lat");
        System.clearProperty("brush.lng");
    }

    /**
     * Advances the main looper's clock by ms and runs the work that falls due in that time.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads dialog_msg of the latest dialog, or an empty string when no dialog has been shown.
        return d == null ? "" : ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString();
    }

    /** Taps the shown control labelled so (its nearest clickable parent), as a user would. */
    static void tap(View root, String label) {
        // Climbs from the label to its nearest clickable ancestor; the label must have one inside
        // the view tree.
        View v = find(root, label);
        assertNotNull(label + " is shown", v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void tap(Activity a, String label) {
        tap(a.getWindow().getDecorView(), label);
    }

    private static View find(View v, String label) {
        // Views that are not VISIBLE are skipped along with their whole subtree, so a hidden
        // control counts as not shown. The first match in depth-first child order wins.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The user walks north; the next fixes (within a scan span) report the new point. */
    private void walk(double metres) {
        // Converts metres to degrees of latitude at 111194.93 m per degree; 80 m, for example,
        // adds about 0.00072 degrees. Idling for 10 s lets the screen's next position reads pick
        // up the new point.
        lat += metres / 111194.93;
        System.setProperty("brush.lat", String.valueOf(lat));
        idleFor(10000);
    }

    /** Opens the recording screen, waits for the first fix and starts. */
    private BrushActivity start() {
        return start(Robolectric.buildActivity(BrushActivity.class));
    }

    /** The recording screens a test opened, destroyed after it so that their clock stops with it. */
    private final List<ActivityController<BrushActivity>> opened = new ArrayList<>();

    private BrushActivity start(ActivityController<BrushActivity> c) {
        // Kept so that tearDown destroys this screen and stops its clock.
        opened.add(c);
        return start(c.setup().get());
    }

    private BrushActivity start(BrushActivity a) {
        // Idling first lets the first position arrive before 开始刷街 is tapped; idling afterwards
        // runs the work the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, "开始刷街");
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Pauses, taps 结束 and 停止刷街 in the popup. */
    private void stop(BrushActivity a) {
        tap(a, "暂停");
        tap(a, "结束");
        // The 结束 popup is taken from the application shadow's latest popup window; the 200 ms idle
        // lets the work posted by the stop run.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView(), "停止刷街");
        idleFor(200);
    }

    /** Page pos (0 totals, 1 records, 2 ranking) of the 刷街 tab of MainActivity. */
    static View page(MainActivity main, int pos) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab0");
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so the page
        // is looked up by that tag inside the fragment tagged tab0; the idle before it gets the
        // fragments attached.
        return tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + pos).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aSessionIsRecordedSavedAndAddedToTheTotals() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000001", "刷街甲");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        View totals = page(mc.get(), 0);
        assertEquals("0.00", text(totals, R.id.tv_distance));
        // The start button on the totals page launches BrushActivity, and its intent is reused so
        // the recording screen gets the same extras. MainActivity is paused meanwhile and resumed
        // later so that it reloads the totals.
        totals.findViewById(R.id.iv_start).performClick();
        Intent open = shadowOf(mc.get()).getNextStartedActivity();
        mc.pause();
        BrushActivity a = start(Robolectric.buildActivity(BrushActivity.class, open));
        walk(80);
        walk(70);
        // Pausing and continuing between walks must keep the distance: 80 + 70 + 100 m = 250 m,
        // shown as 0.25 km.
        tap(a, "暂停");
        tap(a, "继续");
        walk(100);
        assertEquals("0.25", text(a, R.id.tv_distance));
        stop(a);
        // Read after stopping so the values are final; they are compared with the saved record
        // further down.
        String duration = text(a, R.id.tv_startTime), calorie = text(a, R.id.tv_calorie);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StopBrushActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        StopBrushActivity s = Robolectric.buildActivity(StopBrushActivity.class, next).setup().get();
        assertEquals("0.25", text(s, R.id.tv_distance));
        assertNotNull("the map image is shown", ((ImageView) s.findViewById(R.id.iv_map)).getDrawable());
        tap(s, "保存");
        Backend.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(s.isFinishing());

        mc.resume();
        // Waiting for the session count 1 ensures that the distance read next is the refreshed
        // total.
        Backend.await(() -> "1".equals(text(totals, R.id.tv_number)));
        assertEquals("0.25", text(totals, R.id.tv_distance));
        List<HashMap<String, Object>> models = records(token);
        assertEquals(1, models.size());
        assertEquals(duration, Tools.formatString(models.get(0).get("duration")));
        assertEquals(calorie, Tools.formatString(models.get(0).get("calorie")));
        assertTrue(Tools.formatString(models.get(0).get("img")).startsWith("1"));
    }

    @Test
    public void stoppingUnder100mIsNotSaved() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000002", "");
        BrushActivity a = start();
        // 60 m shows as 0.06 km, under the 100 m the popup warns about, so confirming ends the
        // screen with no StopBrushActivity and no server record.
        walk(60);
        assertEquals("0.06", text(a, R.id.tv_distance));
        tap(a, "暂停");
        tap(a, "结束");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(find(popup.getContentView(), "刷街距离小于100米，本次将不做保存"));
        tap(popup.getContentView(), "停止刷街");
        idleFor(200);
        assertEquals("亲，刷街距离小于100米将不做保存！", dialogText());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, records(token).size());
    }

    @SuppressWarnings("unchecked")
    static List<HashMap<String, Object>> records(String token) throws Exception {
        // Reads the shua_lists data for this token and returns its models list; both casts are
        // unchecked.
        HashMap<String, Object> data = (HashMap<String, Object>) Backend.call("shua_lists", token).get(HttpUtil.DATA);
        return (List<HashMap<String, Object>>) data.get("models");
    }

    @Test
    public void pauseStopsTheClockAndContinueRestartsIt() throws Exception {
        BrushActivity a = start();
        // Sleeps more than a second of real time before idling, so a running clock would change;
        // equal texts after the second sleep show that the paused clock stood still.
        Thread.sleep(1100);
        tap(a, "暂停");
        shadowOf(Looper.getMainLooper()).idle();
        String paused = text(a, R.id.tv_startTime);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, text(a, R.id.tv_startTime));
        tap(a, "继续");
        Backend.await(() -> !paused.equals(text(a, R.id.tv_startTime)));
        // After continuing, 继续 is no longer visible, so find returns null for it.
        assertNull(find(a.getWindow().getDecorView(), "继续"));
    }

    @Test
    public void aJumpOver10kmOrBackEndTheSessionWithAWarning() throws Exception {
        ActivityController<BrushActivity> c = Robolectric.buildActivity(BrushActivity.class).setup();
        BrushActivity a = start(c.get());
        // 12 000 m in one step goes over the 10 km jump: the warning shows, and the distance stays
        // 0.00 because the jump is never counted.
        walk(12000);
        assertEquals("检测到刷街距离异常，将结束本次刷街！", dialogText());
        assertEquals("0.00", text(a, R.id.tv_distance));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // This screen was started without start(ActivityController), so it is destroyed here; its
        // clock text must then stay the same across a second of real time.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String ended = text(a, R.id.tv_startTime);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the clock stops with the screen", ended, text(a, R.id.tv_startTime));

        BrushActivity b = start();
        // Leaving with 返回 asks first, and confirming finishes the screen with RESULT_OK.
        tap(b, "返回");
        assertEquals("亲，退出刷街本次将不做记录？", dialogText());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }

    @Test
    public void aRefusedOrFailedUploadClosesTheProgressDialog() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000051", "");
        // Overwriting the saved authToken with stale gets the save refused as a lapsed login, and
        // the progress dialog must close on that path too.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("authToken", "stale").commit();
        // Built directly with only the distance and img_name extras, without recording a session.
        StopBrushActivity s = Robolectric.buildActivity(StopBrushActivity.class,
                new Intent().putExtra("distance", "0.25").putExtra("img_name", "map")).setup().get();
        tap(s, "保存");
        Backend.await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With Backend.down("upload") the next save ends in 网络错误; the Runnable it returns is run
        // in finally so the failure does not outlast this test.
        Runnable up = Backend.down("upload");
        try {
            tap(s, "保存");
            Backend.await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            up.run();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(s.isFinishing());
    }

    @Test
    public void theCaloriesFollowThePaceInMinutesAKilometre() throws Exception {
        BrushActivity a = start();
        Thread.sleep(2500);
        // Sleeping 2.5 s before walking gives the 10 m a duration, so a pace and calories are
        // shown.
        walk(10);
        // 10 m in about 3 s is about 5 minutes a km: a band above the 0.7 of 10 minutes or more
        assertTrue(text(a, R.id.tv_speed), text(a, R.id.tv_speed).compareTo("10′00″") < 0);
        // The lower bound is 0.01 × 44 × 0.7 + 0.01 = 0.318 for the 0.01 km walked, and the
        // calories shown must be greater than that.
        assertTrue(text(a, R.id.tv_calorie), Double.parseDouble(text(a, R.id.tv_calorie)) > 0.01 * 44 * 0.7 + 0.01);
    }

    @Test
    public void savingWhileLoggedOutAsksToLogIn() throws Exception {
        // No login is made, so saving asks 请先登录 and the screen stays open; 150 m is enough to
        // reach StopBrushActivity.
        BrushActivity a = start();
        walk(150);
        stop(a);
        StopBrushActivity s = Robolectric.buildActivity(StopBrushActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        tap(s, "保存");
        Backend.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
    }
}
