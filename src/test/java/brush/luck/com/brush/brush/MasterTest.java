/*
 * Robolectric tests for the master-requirements, points-rules and bracelet screens, each reached
 * as a user would: 我 on MainActivity, then an entry in the homepage header. Each test logs a user
 * in through Backend or plants a stale session. It then drives the screens and uses Backend.await
 * to wait for asynchronous answers before asserting on-screen text. fromMyHomepage builds each
 * next activity from the intent the previous one started, so the navigation is checked along with
 * the target screen.
 */
package brush.luck.com.brush.brush;

import static brush.luck.com.brush.brush.BrushSessionTest.tap;
import static brush.luck.com.brush.brush.BrushSessionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MasterActivity;
import brush.luck.com.brush.activity.MyBraceletActivity;
import brush.luck.com.brush.activity.MyExperienceActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;

/** The master requirements, the points rules and the bracelet page. */
@RunWith(RobolectricTestRunner.class)
public class MasterTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** 我 on the main screen, then the entry of my homepage. */
    private static <T extends Activity> T fromMyHomepage(int entry, Class<T> screen) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_me).performClick();
        // MyHomepageActivity is built from the intent MainActivity actually started, so it
        // receives the same extras the app sends.
        Activity home = Robolectric.buildActivity(MyHomepageActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView lv = ((PullToRefreshListView) home.findViewById(R.id.mPullListView)).getRefreshableView();
        // Position 0 is the header; the test keeps this one view and waits on it, so it depends on
        // the adapter handing back the live header.
        View head = lv.getAdapter().getView(0, null, lv);
        // The sign text and the no-data marker both arrive with asynchronous answers; clicking an
        // entry before they show would race them.
        Backend.await(() -> text(head, R.id.tv_sign).length() > 0 && head.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        head.findViewById(entry).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void theRequirementsAreMarkedFromWhatTheUserDid() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000011", "新手");
        MasterActivity fresh = fromMyHomepage(R.id.tv_master, MasterActivity.class);
        Backend.await(() -> text(fresh, R.id.tv_top6).endsWith("×"));
        assertEquals("当前状态：普通用户", text(fresh, R.id.tv_name));
        assertEquals("1.有头像、粉丝数不低于166，关注数不低于66，且是刷刷活跃用户。×", text(fresh, R.id.tv_top1));

        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000012", "老手");
        Backend.call("shua_create", token, "distance", "6.50", "duration", "3600", "pace", "553", "calorie", "200.20",
                "img", "", "city", "157");
        MasterActivity skater = fromMyHomepage(R.id.tv_master, MasterActivity.class);
        Backend.await(() -> text(skater, R.id.tv_top6).endsWith("√"));
        assertEquals("2.刷友圈发布内容不少于16条。×", text(skater, R.id.tv_top2));
    }

    @Test
    public void aStaleSessionSendsTheUserToLogin() throws Exception {
        // Plants a session by hand instead of logging in; the screen must treat this token as
        // rejected.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("uid", "1").putString("authToken", "stale").commit();
        MasterActivity a = open(MasterActivity.class);
        Backend.await(() -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // With an empty default, the check passes whether the token key was removed or set to
        // empty.
        assertEquals("", a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("authToken", ""));
    }

    @Test
    public void thePointsRulesShowTheScore() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000013", "");
        // The expected score comes from the stored integral preference rather than a fixed number.
        String integral = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .getString("integral", "");
        MyExperienceActivity a = fromMyHomepage(R.id.tv_integral, MyExperienceActivity.class);
        assertEquals(integral + "分", text(a, R.id.tv_score));
        ListView lv = (ListView) a.findViewById(R.id.lv);
        // Nineteen rule rows; the last, at position 18, must show 100积分.
        assertEquals(19, lv.getAdapter().getCount());
        TextView last = (TextView) lv.getAdapter().getView(18, null, lv).findViewById(R.id.tv_score);
        assertEquals("100积分", last.getText().toString());
    }

    @Test
    public void theBraceletPageShowsItsFiguresAndGoesBack() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000014", "");
        MyBraceletActivity a = fromMyHomepage(R.id.tv_bracelet, MyBraceletActivity.class);
        // A user without sessions sees 0.00 on the bracelet page, and tapping the view labelled 返回
        // must finish it.
        assertEquals("0.00", text(a, R.id.tv_kilometre));
        tap(a, "返回");
        assertTrue(a.isFinishing());
    }
}
