/*
 * Robolectric tests for the square screens of the 约 tab. setUp calls Backend.start before each
 * test. Each test logs in with Backend.loginAs to get a token, creates posts with Circle.post or
 * Backend.call, then builds or opens activities. Because loading is asynchronous, each test polls
 * with Backend.await until adapters or labels fill in. Navigation is checked through the Intents
 * queued on the activity's shadow: each call to getNextStartedActivity removes the oldest queued
 * Intent, so every click is followed by exactly one read.
 */
package brush.luck.com.brush.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.FriendsCircledDetails;
import brush.luck.com.brush.activity.HomeWebViewActivity;
import brush.luck.com.brush.activity.MemberListActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.fragment.AboutBaseFragment;
import brush.luck.com.brush.refreshlayout.PullToRefreshHeaderGridView;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {

    @Before
    public void setUp() {
        // Called before every test, so each test can log in, post and load screens against the
        // backend.
        Backend.start();
    }

    @Test
    public void theSquareShowsPostsWithImagesAndItsBannersOpenTheirPages() throws Exception {
        // The returned token is the first argument of every later Circle.post or Backend.call made
        // as this user.
        String a = Backend.loginAs(RuntimeEnvironment.getApplication(), "13500000001", "方块");
        String withImages = Circle.post(a, "广场一", "1sq1.jpg#1sq2.jpg");
        String textOnly = Circle.post(a, "只有文字", "");
        MainActivity main = Circle.openAbout(0);
        final GridView grid = ((PullToRefreshHeaderGridView) main.findViewById(R.id.pullGridView)).getRefreshableView();
        // The loop below starts at getNumColumns, so the first row of grid cells is never treated
        // as a post. The wait therefore needs more items than columns. For example, with 2 columns
        // and 3 items, only position 2 is clicked.
        Backend.await(() -> grid.getAdapter().getCount() > grid.getNumColumns());
        List<String> opened = new ArrayList<>();
        // Each post cell is built without a convertView and clicked. That click must start
        // FriendsCircledDetails, and its sns_id is collected in grid order.
        for (int i = grid.getNumColumns(); i < grid.getAdapter().getCount(); i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(FriendsCircledDetails.class.getName(), next.getComponent().getClassName());
            opened.add(next.getStringExtra("sns_id"));
        }
        // The post with images must be the first post cell, and the text-only post must never
        // appear among the clicked cells.
        assertEquals(withImages, opened.get(0));
        assertFalse(opened.contains(textOnly));

        final ViewGroup banner = (ViewGroup) main.findViewById(R.id.banner_pager);
        // Each banner page is clicked in turn. Intents aimed at ToHomepageActivity are kept as
        // live and any other as web. If two pages go to the same kind of screen, the later one
        // overwrites the earlier.
        Backend.await(() -> banner.getChildCount() > 1);
        Intent live = null, web = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            banner.getChildAt(i).findViewById(R.id.imageview).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(ToHomepageActivity.class.getName())) live = next;
            else web = next;
        }
        // The live banner must carry type 1, uid "1" and its title as extras for the homepage
        // screen.
        assertEquals(1, live.getIntExtra("type", 0));
        assertEquals("1", live.getStringExtra("uid"));
        assertEquals("刷街达人直播", live.getStringExtra("title"));
        assertEquals(HomeWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("href").endsWith("/storage/web/source/news3.html"));
        // The web banner's Intent, with its href extra, is used directly to build the page, whose
        // title view must show the article title.
        HomeWebViewActivity page = Robolectric.buildActivity(HomeWebViewActivity.class, web).setup().get();
        assertEquals("轮滑护具选购指南", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theSquareLoadsAgainWhenTheScreenIsMadeAnew() throws Exception {
        String a = Backend.loginAs(RuntimeEnvironment.getApplication(), "13500000004", "转屏");
        Circle.post(a, "转屏之后", "1rot.jpg");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.rb_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate(); // e.g. the device is turned
        Fragment about = null; // the 约 tab as the system restored it, with its pages
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // Keeps the first AboutBaseFragment in the restored fragment list; later matches do
            // not replace it.
            about = about == null && f instanceof AboutBaseFragment ? f : about;
        }
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the pages
        // it adds. This looks up the restored first page of vp_brush inside the 约 fragment's child
        // manager and reaches its grid.
        final GridView grid = ((PullToRefreshHeaderGridView) about.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_brush + ":0").getView()
                .findViewById(R.id.pullGridView)).getRefreshableView();
        // The test passes only if the recreated grid loads again beyond its first row of cells.
        Backend.await(() -> grid.getAdapter().getCount() > grid.getNumColumns());
    }

    @Test
    public void aPostShowsWhoLikedItAndTheirFullList() throws Exception {
        String a = Backend.loginAs(RuntimeEnvironment.getApplication(), "13500000002", "详情作者");
        String snsId = Circle.post(a, "看看详情", "1d1.jpg");
        String b = Backend.loginAs(RuntimeEnvironment.getApplication(), "13500000003", "点赞人乙");
        // A second user likes the post through hit_sns before the details screen opens, so the
        // screen shows exactly one liker.
        Backend.call("hit_sns", b, "sns_id", snsId);
        FriendsCircledDetails details = Robolectric.buildActivity(FriendsCircledDetails.class,
                new Intent().putExtra("sns_id", snsId)).setup().get();
        final TextView all = (TextView) details.findViewById(R.id.tv_all);
        final ListView lv = (ListView) details.findViewById(R.id.lv);
        // Both parts load asynchronously, so the wait covers the liker label being filled and the
        // list holding the single post row.
        Backend.await(() -> all.getText().length() > 0 && lv.getAdapter().getCount() == 1);
        assertEquals("赞过的人（1）  查看全部 >", all.getText().toString());
        String post = Circle.texts(lv.getAdapter().getView(0, null, lv));
        // Circle.texts joins the row's texts with "|"; the post must show its author, its text and
        // a count of 1 as separate texts.
        assertTrue(post, post.contains("详情作者|") && post.contains("看看详情|") && post.contains("|1|"));
        GridView hits = (GridView) details.findViewById(R.id.mGridView);
        assertTrue(Circle.texts(hits.getAdapter().getView(0, null, hits)).contains("点赞人乙"));

        // Tapping the "查看全部" label starts the member list; its queued Intent is used directly to
        // build MemberListActivity.
        all.performClick();
        MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        final ListView ml = (ListView) members.findViewById(R.id.lv);
        Backend.await(() -> ml.getAdapter().getCount() == 1);
        assertTrue(Circle.texts(ml.getAdapter().getView(0, null, ml)).contains("点赞人乙"));
        // The row is clicked with a null view at position 0. The homepage Intent it starts must
        // carry the liker's uid, read from myinfo under the liker's token.
        ml.performItemClick(null, 0, 0);
        Intent home = shadowOf(members).getNextStartedActivity();
        assertEquals(ToHomepageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Circle.data("myinfo", b).get("uid"), home.getStringExtra("uid"));
    }
}
