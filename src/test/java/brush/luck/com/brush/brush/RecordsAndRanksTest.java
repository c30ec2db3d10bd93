/*
 * Robolectric tests of the 刷街 tab's records and ranking pages. Sessions are created straight on
 * the Backend with session(); then MainActivity is built, and open() switches to the page and
 * waits until its list holds enough rows. Records tests check newest-first order, formatted time
 * and pace, the map screen, and ten-per-page loading that starts over after pause and resume.
 * Ranking tests check the header's own place, likes on rows and header, the week/all-time switch,
 * and what logged-out and stale-session users get.
 */
package brush.luck.com.brush.brush;

import static brush.luck.com.brush.brush.BrushSessionTest.page;
import static brush.luck.com.brush.brush.BrushSessionTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.BrushMapActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** My records (BrushFragmentB) to a session's map, and the ranking (BrushFragmentC) with likes. */
@RunWith(RobolectricTestRunner.class)
public class RecordsAndRanksTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Only distance (km), duration (seconds) and pace vary; the fixed map image name is what the
     * records test later expects on the map intent.
     */
    private static void session(String token, String km, String seconds, String pace) throws Exception {
        Backend.call("shua_create", token, "distance", km, "duration", seconds, "pace", pace, "calorie", "36.96",
                "img", "1700000000map.png", "city", "157");
    }

    /** Opens the 刷街 tab's page (1 records, 2 ranking) and returns its list once it shows rows. */
    private static ListView open(MainActivity main, int pos, int rows) throws Exception {
        main.findViewById(pos == 1 ? R.id.tab_brush_b : R.id.tab_brush_c).performClick();
        ListView lv = ((PullToRefreshListView) page(main, pos).findViewById(R.id.mPullListView)).getRefreshableView();
        // The list fills asynchronously, so this waits for at least the given rows; callers assert
        // the exact count afterwards.
        Backend.await(() -> lv.getAdapter().getCount() >= rows);
        return lv;
    }

    private static View row(ListView lv, int pos) {
        // Tests call this again after each change instead of keeping an older row view, so they
        // read what the adapter binds now.
        return lv.getAdapter().getView(pos, null, lv);
    }

    @Test
    public void myRecordsListNewestFirstAndOpenOnTheirMap() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000021", "记录乙");
        // The older session: 3725 s shows as 01:02:05 (1 h, 2 min, 5 s) and pace 3104 as 51'44 (51
        // × 60 + 44 = 3104).
        session(token, "1.20", "3725", "3104");
        session(token, "0.35", "600", "1714");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = open(main, 1, 2);
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 is the later 0.35 km session, so the list is newest first.
        assertEquals("0.35", text(row(lv, 0), R.id.tv_distance));
        assertEquals("01:02:05", text(row(lv, 1), R.id.tv_duration));
        assertEquals("51'44", text(row(lv, 1), R.id.tv_pace));

        // Clicking the older row must pass its stored image name and open a map showing that
        // session's own distance and time.
        lv.performItemClick(row(lv, 1), 1, 1);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(BrushMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1700000000map.png", map.getStringExtra("img"));
        BrushMapActivity m = Robolectric.buildActivity(BrushMapActivity.class, map).setup().get();
        assertEquals("1.20 公里", text(m.getWindow().getDecorView(), R.id.tv_distance));
        assertEquals("用时 01:02:05", text(m.getWindow().getDecorView(), R.id.tv_time));
    }

    @Test
    public void myRecordsLoadTenAtATimeAlsoAfterComingBack() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000022", "记录丙");
        // Eleven sessions of 1.00 to 11.00 km, one more than a page of ten.
        for (int i = 1; i <= 11; i++) {
            session(token, i + ".00", "600", "600");
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView lv = open(c.get(), 1, 10);
        // Running the same steps twice shows that coming back resets paging: a second load-more
        // again brings exactly the eleventh row.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(10, lv.getAdapter().getCount());
            Backend.pull((View) lv.getParent(), "startLoading");
            Backend.await(() -> lv.getAdapter().getCount() == 11);
            // Position 10 holds 1.00, the first-created and so the oldest session.
            assertEquals("1.00", text(row(lv, 10), R.id.tv_distance));
            Backend.pull((View) lv.getParent(), "startLoading"); // the end: there is no third page
            c.pause().resume(); // the user leaves the screen and comes back
            Backend.await(() -> lv.getAdapter().getCount() == 10);
        }
    }

    @Test
    public void theRankingShowsMyPlaceAndLikesToggle() throws Exception {
        String first = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000031", "榜首");
        // Distances 900, 800 and 700 km rank the three users first, second and third; the
        // logged-in user is the last one created.
        session(first, "900.00", "36000", "40");
        Backend.call("update_member", first, "avatar_path", Backend.IMAGE);
        String second = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000032", "榜二");
        session(second, "800.00", "36000", "45");
        String me = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000033", "第三");
        session(me, "700.00", "36000", "51");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = open(main, 2, 4);
        View head = row(lv, 0);
        // The header shows the logged-in user's own place, 3, once its answer arrives.
        Backend.await(() -> "3".equals(text(head, R.id.tv_number)));
        assertEquals("700.00公里", text(head, R.id.tv_my_distance));
        assertEquals("第三", text(head, R.id.tv_name));
        assertEquals("榜首", text(row(lv, 1), R.id.tv_name));
        assertEquals("800.00公里", text(row(lv, 2), R.id.tv_distance));
        ImageView avatar = (ImageView) row(lv, 1).findViewById(R.id.avatar);
        // Only the first user was given an avatar, so this waits for that row's image to load.
        Backend.await(() -> Backend.loaded(avatar));

        // One click likes (toast and count 1), the next unlikes (count 0); the header's like
        // button acts on the user's own entry.
        row(lv, 1).findViewById(R.id.ll_zang).performClick();
        Backend.await(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(row(lv, 1), R.id.tv_isHit));
        row(lv, 1).findViewById(R.id.ll_zang).performClick();
        Backend.await(() -> "取消点赞".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(row(lv, 1), R.id.tv_isHit));
        head.findViewById(R.id.ll_zang).performClick();
        Backend.await(() -> "1".equals(text(head, R.id.tv_isHit)));

        head.findViewById(R.id.tab_b).performClick();
        // Switching to all time cuts the list to the header at once, so week rows never sit under
        // the all-time tab while its answer loads.
        assertEquals("the week's rows are gone before all time's arrive", 1, lv.getAdapter().getCount());
        Backend.await(() -> "0".equals(text(head, R.id.tv_isHit)));
        // The header shows 0 likes here although it showed 1 in the week; the place stays 3.
        assertEquals("3", text(head, R.id.tv_number));
        // Row 2 is the second user, so the homepage opened carries that user's uid; the header's
        // top area opens the user's own homepage instead.
        lv.performItemClick(row(lv, 2), 2, 2);
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(ToHomepageActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(uid(second), other.getStringExtra("uid"));
        head.findViewById(R.id.ll_top).performClick();
        assertEquals(MyHomepageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the week's refresh answers after the switch to all time: all time's rows stay
        head.findViewById(R.id.tab_a).performClick();
        // The week refresh is still pending when the tab goes back to all time.
        Backend.pull((View) lv.getParent(), "startRefreshing");
        head.findViewById(R.id.tab_b).performClick();
        Backend.await(() -> "1".equals(text(head, R.id.tv_isHit)));
        // In the week list row 3 is also 第三 but with the header's like, so 0 here shows the late
        // week answer did not replace all time's rows.
        assertEquals("第三", text(row(lv, 3), R.id.tv_name));
        assertEquals("0", text(row(lv, 3), R.id.tv_isHit));
    }

    @SuppressWarnings("unchecked")
    private static String uid(String token) throws Exception {
        // Asks the Backend for the account behind a token and formats its uid as text, matching
        // the intent extra.
        return Tools.formatString(((HashMap<String, Object>) Backend.call("myinfo", token).get(HttpUtil.DATA)).get("uid"));
    }

    @Test
    public void loggedOutTheRankingShowsButLikesAndMyPageAskToLogIn() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13000000041", "有记录");
        session(token, "0.50", "600", "1200");
        // Clearing the preferences logs out after the session was recorded, so the ranking still
        // has a row to show.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = open(main, 2, 2);
        View head = row(lv, 0);
        assertEquals("未上榜", text(head, R.id.tv_number));
        row(lv, 1).findViewById(R.id.ll_zang).performClick();
        // A row's like button and the header's top area each start LoginActivity, while the
        // header's like button only shows a toast.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        head.findViewById(R.id.ll_top).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Reset so the wait can only match a toast raised by the next click.
        ShadowToast.reset();
        head.findViewById(R.id.ll_zang).performClick();
        Backend.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStaleSessionOnTheBrushTabSendsTheUserToLogin() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("uid", "1").putString("authToken", "stale").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> started = new ArrayList<>();
        // Drains started intents inside the wait, since the two login redirects arrive separately
        // and each getNextStartedActivity call removes one.
        Backend.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                started.add(next.getComponent().getClassName());
            }
            return started.size() == 2; // the totals and the records page both answer noLogin
        });
        assertEquals(LoginActivity.class.getName(), started.get(0));
        assertEquals("", main.getSharedPreferences("userInfo", 0).getString("authToken", ""));
    }
}
