/*
 * Follows the competition, news and search flows end to end. Each test starts from MainActivity or
 * a screen built from an Intent and clicks through real views. It waits for the Backend's replies
 * with Backend.await, then checks the screen and also the server's state through direct
 * Backend.call requests. The static helpers here are imported by MatchRulesTest as well, so their
 * waiting and dialog assumptions hold for both classes. Tests that add entries to the server's
 * seed maps restore them in a finally block so later tests see the original data.
 */
package brush.luck.com.brush.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.EditEventActivity;
import brush.luck.com.brush.activity.EventDetailsActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.NewsDetailsActivity;
import brush.luck.com.brush.activity.SearchActivity;
import brush.luck.com.brush.activity.ShopDetailsActivity;
import brush.luck.com.brush.activity.SignUpActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.TrainDetailsActivity;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.fragment.EventFragmentA;
import brush.luck.com.brush.fragment.EventFragmentB;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** Competitions, news and search, each followed from MainActivity through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** lets a HUD go by itself, so none is left showing for the next test */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    // ------------------------------------------------------------------ helpers

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so posted UI
        // work such as fragment transactions and click handlers finishes before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the activity just started, after checking which one it is. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the recorded Intent, so each call yields the next one in
        // order. The same Intent is handed to buildActivity so the new screen sees its extras, and
        // setup takes it through create, start and resume.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static ListView pullList(View root) {
        // The ListView sits inside the PullToRefreshListView wrapper; getRefreshableView returns
        // that inner list, whose adapter the tests count and read.
        return ((PullToRefreshListView) root.findViewById(R.id.mPullListView)).getRefreshableView();
    }

    /** The row the list shows on screen (laid out, so reused by the next change). */
    static View shown(ListView lv) {
        // Advancing 100 ms lets the pending layout pass run so child 0 exists. Unlike row, this
        // returns the view actually attached to the list, which the adapter receives back as
        // convertView when its data changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lv.getChildAt(0);
    }

    static View row(ListView lv, int position) {
        // Asks the adapter for a new view with no convertView, so the result reflects the
        // adapter's current data at that position but is detached from the screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    static void clickRow(ListView lv, int position) {
        // The position doubles as the id; the list's item-click listener receives the freshly
        // built row rather than an on-screen child.
        lv.performItemClick(row(lv, position), position, position);
    }

    static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Types into the text dialog that the form's row opens. */
    static void type(Activity a, int rowId, String text) {
        a.findViewById(rowId).performClick();
        // Relies on the click having just opened this dialog, so it is the latest one; et_name is
        // its input field and btn_commit its confirm button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(text);
        d.findViewById(R.id.btn_commit).performClick();
    }

    /** Picks an option of the choice dialog that the form's row opens. */
    static void pick(Activity a, int rowId, int optionId) {
        a.findViewById(rowId).performClick();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
    }

    /** Picks a project's age group in the form's project list, or 不报名 for group -1. */
    static void project(Activity a, int row, int group) {
        // row indexes the form's project list (mulv), and group indexes the age-group list in the
        // dialog that opens. For example, project(form, 0, 1) gives the first project its second
        // age group.
        clickRow((ListView) a.findViewById(R.id.mulv), row);
        Dialog d = ShadowDialog.getLatestDialog();
        if (group < 0) {
            d.findViewById(R.id.ll_no_apply).performClick();
        } else {
            clickRow((ListView) d.findViewById(R.id.lv), group);
        }
    }

    static boolean shows(View v, String text) {
        // Depth-first search: true if v itself is a TextView with exactly this text, or if any
        // descendant is. A view that is not a ViewGroup fails the loop condition at once.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The latest dialog (SimpleHUD's box) shows the text. */
    static boolean hud(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog is null until some dialog has been created, and a closed dialog can
        // still be the latest, so both checks are needed before searching its decor view.
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    static void toast(String text) throws Exception {
        // Polls, because the toast appears only after the server's reply has been handled.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** MainActivity's 赛事 tab, then the page's own tab button; returns that page's fragment. */
    static <F extends Fragment> F eventPage(MainActivity main, int radioId, Class<F> cls) {
        // rb_event switches MainActivity to the fragment tagged tab1, and radioId then selects a
        // page inside it. Idling after each click lets the fragment transactions commit before the
        // child fragment manager is scanned for the first fragment of cls.
        main.findViewById(R.id.rb_event).performClick();
        idle();
        main.findViewById(radioId).performClick();
        idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab1");
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Opens competition mid's details through the 赛事 list. */
    static EventDetailsActivity details(String mid) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tv_guid1 selects the page that holds EventFragmentA, the competition list.
        ListView lv = pullList(eventPage(main, R.id.tv_guid1, EventFragmentA.class).getView());
        // More than one entry is required because position 0 is a header; competition rows start
        // at position 1, as the loop below assumes.
        Backend.await(() -> lv.getAdapter().getCount() > 1);
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            clickRow(lv, i);
            // peekNextStartedActivity reads the Intent without removing it, so follow can still
            // take it on a match. Otherwise the getNextStartedActivity call below discards it, so
            // the next click's Intent is the one at the front.
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (mid.equals(next.getStringExtra("mid"))) {
                EventDetailsActivity d = follow(main, EventDetailsActivity.class);
                // Waits until the details reply has filled tv_name, so callers can read the screen
                // immediately.
                Backend.await(() -> !text(d, R.id.tv_name).isEmpty());
                return d;
            }
            shadowOf(main).getNextStartedActivity();
        }
        throw new AssertionError("no competition " + mid);
    }

    /** What the backend stand-in holds under that name (seed data that no endpoint creates). */
    @SuppressWarnings("unchecked")
    public static <T> T stored(String name) throws Exception {
        // Backend.start returns the running server object. Reflection then walks its private
        // fields api, then st, then the given name, so stored("matches") yields api.st.matches.
        // Field.get returns the object itself, so changes the caller makes to it are seen by the
        // server.
        Object o = Backend.start();
        for (String f : new String[]{"api", "st", name}) {
            Field field = o.getClass().getDeclaredField(f);
            field.setAccessible(true);
            o = field.get(o);
        }
        return (T) o;
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> data(HashMap<String, Object> reply) {
        // Unchecked cast of the reply's DATA entry; a reply without DATA gives null.
        return (HashMap<String, Object>) reply.get(HttpUtil.DATA);
    }

    /** Signs up for mid as the app would send it, to set up the later jobs. */
    static void signUp(String token, String mid, String sex, String projects, String price) throws Exception {
        // Calls match_sign directly with the token from loginAs, skipping the form. projects is a
        // JSON array string of objects with project_id, project_name and age, and price is sent as
        // text such as "80.0".
        Backend.call("match_sign", token, "mid", mid, "name", "张三", "sex", sex, "birthday", "946656000",
                "card", "320200200001010011", "phone", "13900000000", "certificate", "", "projects", projects,
                "price", price, "safe", "1", "note", "", "team", "无锡队");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseCompetitionsAndOpenOne() throws Exception {
        // Competition 1 is open for sign-up and competition 3 has ended; the ended one shows its
        // status text and has btn_sign disabled.
        EventDetailsActivity open = details("1");
        assertEquals("无锡城市轮滑公开赛", text(open, R.id.tv_name));
        assertTrue(text(open, R.id.tv_fee).contains("50"));
        assertTrue(text(open, R.id.tv_projects).contains("速度过桩"));

        EventDetailsActivity ended = details("3");
        assertEquals("北京花式轮滑锦标赛", text(ended, R.id.tv_name));
        assertEquals("已结束", text(ended, R.id.tv_status));
        assertFalse(ended.findViewById(R.id.btn_sign).isEnabled());
    }

    @Test
    public void signUpForACompetition() throws Exception {
        // The returned token is what the direct Backend.call checks below use to read this user's
        // sign-up.
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000001", "");
        EventDetailsActivity details = details("1");
        details.findViewById(R.id.btn_sign).performClick();
        SignUpActivity form = follow(details, SignUpActivity.class);
        type(form, R.id.rl_name, "李四");
        // The tv_gray option is the one the server stores as sex "2", as asserted further down.
        pick(form, R.id.rl_sex, R.id.tv_gray);
        // The birthday row opens a picker; confirming with dialog_positive accepts whatever value
        // it starts on.
        form.findViewById(R.id.rl_year).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        type(form, R.id.rl_card, "320200200001010022");
        type(form, R.id.rl_phone, "13900000001");
        pick(form, R.id.rl_bx, R.id.tv_boy);
        // The first project gets its second age group and the second project is left out, so the
        // server should hold exactly one project.
        project(form, 0, 1);
        project(form, 1, -1);
        form.findViewById(R.id.btn_baoming).performClick();
        toast("报名成功");
        assertTrue(form.isFinishing());
        HashMap<String, Object> sign = data(Backend.call("sign_info", token, "mid", "1"));
        assertEquals("李四", sign.get("name"));
        assertEquals("2", sign.get("sex"));
        assertEquals("1", sign.get("is_safe"));
        assertEquals("80.0", sign.get("price"));
        List<?> projects = (List<?>) sign.get("projects");
        assertEquals(1, projects.size());
        assertEquals("8-12岁", ((HashMap<?, ?>) projects.get(0)).get("age"));

        // the second one, free, comes prefilled from the first
        EventDetailsActivity free = details("2");
        free.findViewById(R.id.btn_sign).performClick();
        SignUpActivity again = follow(free, SignUpActivity.class);
        assertEquals("李四", text(again, R.id.tv_name));
        // tv_bm is stored as sex "0". The card is not typed again, so the card value checked below
        // proves the prefilled field was sent.
        pick(again, R.id.rl_sex, R.id.tv_bm);
        project(again, 1, 0);
        again.findViewById(R.id.btn_baoming).performClick();
        toast("报名成功");
        sign = data(Backend.call("sign_info", token, "mid", "2"));
        assertEquals("320200200001010022", sign.get("card"));
        assertEquals("0", sign.get("sex"));
        assertEquals("0.0", sign.get("price"));
    }

    @Test
    public void viewEditAndCancelMySignUp() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000002", "");
        // Creates an unpaid sign-up with sex "2" and price 90.0 directly, so the edit screen has
        // known data to start from.
        signUp(token, "1", "2", "[{\"project_id\":\"2\",\"project_name\":\"花式绕桩\",\"age\":\"成人组\"}]", "90.0");
        EventDetailsActivity details = details("1");
        details.findViewById(R.id.btn_sign).performClick();
        EditEventActivity edit = follow(details, EditEventActivity.class);
        Backend.await(() -> text(edit, R.id.tv_name).equals("张三"));
        // After tv_name is filled, the screen still has later work to do. The looper is advanced
        // 500 ms and the test waits for btn_edit to become visible before clicking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.await(() -> edit.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
        assertEquals("女", text(edit, R.id.tv_sex));
        type(edit, R.id.rl_boy, "梁溪队");
        edit.findViewById(R.id.btn_edit).performClick();
        Backend.await(edit::isFinishing);
        // Only the team was changed, so the unchanged sex, is_safe and price show that the edit
        // resends the other fields as they were.
        HashMap<String, Object> sign = data(Backend.call("sign_info", token, "mid", "1"));
        assertEquals("梁溪队", sign.get("team"));
        assertEquals("2", sign.get("sex"));
        assertEquals("1", sign.get("is_safe"));
        assertEquals("90.0", sign.get("price"));

        // A second screen built straight from an Intent that carries only mid, the same extra the
        // details screen passes.
        EditEventActivity cancel = Robolectric.buildActivity(EditEventActivity.class,
                new Intent().putExtra("mid", "1")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.await(() -> cancel.findViewById(R.id.btn_cancel_info).getVisibility() == View.VISIBLE);
        cancel.findViewById(R.id.btn_cancel_info).performClick();
        // Cancelling first asks for confirmation in the HUD dialog, and nothing is sent until
        // dialog_positive is pressed.
        assertTrue(hud("是否取消该赛事报名？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Backend.await(cancel::isFinishing);
        // The screen finishes with RESULT_OK; afterwards sign_info answers with its not-signed-up
        // message instead of data.
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        assertEquals("您还未报名该赛事", Backend.call("sign_info", token, "mid", "1").get(HttpUtil.MSG));
    }

    @Test
    public void myCompetitionsOnMyHomepage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = Backend.loginAs(main, "13200000003", "");
        signUp(token, "1", "1", "[{\"project_id\":\"1\",\"project_name\":\"速度过桩\",\"age\":\"成人组\"}]", "80.0");
        signUp(token, "2", "1", "[{\"project_id\":\"3\",\"project_name\":\"500米计时\",\"age\":\"成人组\"}]", "0.0");
        main.findViewById(R.id.rb_me).performClick();
        MyHomepageActivity home = follow(main, MyHomepageActivity.class);
        home.findViewById(R.id.tv_tab2).performClick();
        ListView lv = pullList(home.getWindow().getDecorView());
        // Three entries means the header at 0 plus the two sign-ups. The free one is expected at
        // row 1 and the paying one at row 2.
        Backend.await(() -> lv.getAdapter().getCount() == 3);
        View free = row(lv, 1), paying = row(lv, 2);
        assertEquals("苏州速度轮滑邀请赛", text(free, R.id.tv_title));
        assertEquals("报名成功", text(free, R.id.tv_apply));
        assertEquals("无锡城市轮滑公开赛", text(paying, R.id.tv_title));
        assertEquals("待支付", text(paying, R.id.tv_apply));
        assertEquals("80.0", text(paying, R.id.tv_fee));

        // Tapping tv_apply on the unpaid row starts a payment that does not complete here. The
        // toast reports that, and the server still has is_member 1, the state MatchRulesTest's
        // adapter check shows as the unpaid label.
        paying.findViewById(R.id.tv_apply).performClick();
        assertEquals("支付未完成，报名仍为待支付", ShadowToast.getTextOfLatestToast());
        HashMap<String, Object> sign = data(Backend.call("match", token, "mid", "1"));
        assertEquals(1, Tools.formatInt(sign.get("is_member")));

        // tv_update_event starts EditEventActivity with that row's mid as the only extra checked.
        paying.findViewById(R.id.tv_update_event).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("mid"));
    }

    @Test
    public void readNewsAndCollectIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = Backend.loginAs(main, "13200000004", "");
        EventFragmentB news = eventPage(main, R.id.tv_guid2, EventFragmentB.class);
        ListView lv = pullList(news.getView());
        // the newest three go to the banner, the rest to the list
        Backend.await(() -> lv.getAdapter().getCount() > 1);
        // With the seed news, after three go to the banner, one row remains besides the header at
        // position 0.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("无锡城市轮滑公开赛开始报名", text(row(lv, 1), R.id.tv_name));
        clickRow(lv, 0);
        // Clicking the header row starts nothing, so no Intent is recorded.
        assertNull("the banner header opens nothing", shadowOf(main).getNextStartedActivity());
        clickRow(lv, 1);
        NewsDetailsActivity item = follow(main, NewsDetailsActivity.class);
        assertEquals("无锡城市轮滑公开赛开始报名", text(item, R.id.tv_name));
        item.findViewById(R.id.tv_collect).performClick();
        toast("收藏成功");
        // user_my_collects with type "0" lists collected news. tv_collect toggles, so the second
        // tap below brings the count back to zero.
        assertEquals(1, ((List<?>) data(Backend.call("user_my_collects", token, "type", "0")).get("models")).size());
        item.findViewById(R.id.tv_collect).performClick();
        toast("取消收藏");
        assertEquals(0, ((List<?>) data(Backend.call("user_my_collects", token, "type", "0")).get("models")).size());

        ViewGroup banner = (ViewGroup) news.getView().findViewById(R.id.banner_pager);
        assertTrue(banner.getChildCount() > 0);
        // Banner pages are views created inside banner_pager. The check accepts new_id 4, 3 or 2
        // (any substring of "432"), the ids expected in the banner, without depending on which
        // page comes first.
        banner.getChildAt(0).findViewById(R.id.imageview).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("432".contains(next.getStringExtra("new_id")));
    }

    @Test
    public void competitionsAndNewsLoadTenAtATime() throws Exception {
        // These are the server's live maps. Copies are taken first so the finally block can put
        // back exactly the seed entries, whether the test passes or fails.
        Map<String, Map<String, Object>> matches = stored("matches"), news = stored("news");
        Map<String, Map<String, Object>> seedMatches = new LinkedHashMap<>(matches), seedNews = new LinkedHashMap<>(news);
        try {
            for (int i = 100; i < 108; i++) { // 12 of each: a second page of two
                // Each new entry copies entry 1 and gets a new id, used both as the map key and in
                // its mid or new_id field.
                Map<String, Object> m = new LinkedHashMap<>(seedMatches.get("1")), n = new LinkedHashMap<>(seedNews.get("1"));
                m.put("mid", "" + i);
                n.put("new_id", "" + i);
                matches.put("" + i, m);
                news.put("" + i, n);
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView[] lists = {pullList(eventPage(main, R.id.tv_guid1, EventFragmentA.class).getView()),
                    pullList(eventPage(main, R.id.tv_guid2, EventFragmentB.class).getView())};
            int[] firstPage = {1 + 10, 1 + 10 - 3}; // a header, then ten rows less the three in the news banner
            for (int i = 0; i < 2; i++) {
                ListView lv = lists[i];
                int rows = firstPage[i];
                Backend.await(() -> lv.getAdapter().getCount() > 1);
                assertEquals(rows, lv.getAdapter().getCount());
                // Triggers the next page through the list's parent wrapper. The wait expects
                // exactly the two remaining entries to be appended: 11 to 13 rows for
                // competitions, 8 to 10 for news.
                Backend.pull((View) lv.getParent(), "startLoading");
                Backend.await(() -> lv.getAdapter().getCount() == rows + 2);
            }
        } finally {
            matches.clear();
            matches.putAll(seedMatches);
            news.clear();
            news.putAll(seedNews);
        }
    }

    @Test
    public void aRefusedRefreshOfCompetitionsOrNewsEndsItsIndicator() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] pages = {eventPage(main, R.id.tv_guid1, EventFragmentA.class), eventPage(main, R.id.tv_guid2, EventFragmentB.class)};
        // the session has run out on the server
        main.getSharedPreferences("userInfo", 0).edit().putString("authToken", "stale").commit();
        for (Fragment page : pages) {
            ViewGroup pull = (ViewGroup) page.getView().findViewById(R.id.mPullListView);
            // Reset so toast waits for this page's message and not the one left by the previous
            // page.
            ShadowToast.reset();
            Backend.pull(pull, "startRefreshing");
            toast("登录已失效，请重新登录");
            // The refresh header is the wrapper's first child; a layout height of 0 means the
            // indicator was closed after the refused reply.
            assertEquals("the refresh header is closed", 0, pull.getChildAt(0).getLayoutParams().height);
        }
    }

    @Test
    public void searchEverything() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = Backend.loginAs(main, "13200000005", "轮滑小王");
        // Creates an activity with this user's token so the activity section of the search has a
        // result; open_time is in seconds, like the signed time.
        Backend.call("activity_create", token, "title", "轮滑夜刷", "open_time", "1893456000", "lat", "31.49", "lng", "120.31");
        ListView matches = pullList(eventPage(main, R.id.tv_guid1, EventFragmentA.class).getView());
        // Clicking the competition list's search field opens SearchActivity rather than editing in
        // place.
        matches.findViewById(R.id.icet_search).performClick();
        SearchActivity search = follow(main, SearchActivity.class);
        EditText box = search.findViewById(R.id.icet_search);
        ListView lv = search.findViewById(R.id.lv);
        box.setText("苏州");
        // onEditorAction with IME_ACTION_SEARCH stands for pressing the keyboard's search key,
        // which is what submits the keyword.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await(() -> lv.getVisibility() == View.VISIBLE);
        // The results are one row of lv that holds a nested ListView per section. shown returns
        // that on-screen row, so the second search can be checked on the same reused view.
        View all = shown(lv);
        // A section shows only when it has results; no shop matched this keyword, so rl_stores is
        // gone.
        assertEquals(View.GONE, all.findViewById(R.id.rl_stores).getVisibility());
        ListView found = all.findViewById(R.id.multi3);
        assertEquals("苏州速度轮滑邀请赛", text(row(found, 0), R.id.tv_title));

        // the next search fills the same row again: every section that has results shows
        box.setText("轮滑");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits on the shop section, multi5, because it was empty after the first search; once it
        // has rows, the refill has reached the reused view.
        Backend.await(() -> ((ListView) shown(lv).findViewById(R.id.multi5)).getAdapter().getCount() > 0);
        all = shown(lv);
        // heads, sections and screens line up by index: each section's header, its nested list,
        // and the screen its first row opens.
        int[] heads = {R.id.rl_event, R.id.rl_activity, R.id.rl_news, R.id.rl_person, R.id.rl_stores, R.id.rl_trains};
        int[] sections = {R.id.multi3, R.id.multi1, R.id.multi4, R.id.multi2, R.id.multi5, R.id.multi6};
        Class<?>[] screens = {EventDetailsActivity.class, ActivitysDetails.class, NewsDetailsActivity.class,
                ToHomepageActivity.class, ShopDetailsActivity.class, TrainDetailsActivity.class};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(View.VISIBLE, all.findViewById(heads[i]).getVisibility());
            ListView section = all.findViewById(sections[i]);
            assertEquals(View.VISIBLE, section.getVisibility());
            // performClick on the row view itself, so each row's own click listener must start the
            // screen; no item-click listener is involved.
            row(section, 0).performClick();
            assertEquals(screens[i].getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
