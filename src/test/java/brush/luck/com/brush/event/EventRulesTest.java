/*
 * Robolectric tests for the events screens: signing up, the sign-up states, reporting, the login
 * gate, the create form's checks, removing photos while editing, and the city picker. Each test
 * runs against the Backend started in setUp and is set up with the EventJobsTest helpers; login
 * returns a token that serves as the caller of Backend.call. State carries over between tests
 * through the static MyApplication.city and cityId fields and the "userInfo" shared preferences,
 * so setUp resets the city every time. Most checks read the latest HUD dialog through
 * PhotosTest.dialogText or the latest toast.
 */
package brush.luck.com.brush.event;

import static brush.luck.com.brush.event.EventJobsTest.details;
import static brush.luck.com.brush.event.PhotosTest.dialogText;
import static brush.luck.com.brush.event.EventJobsTest.info;
import static brush.luck.com.brush.event.EventJobsTest.login;
import static brush.luck.com.brush.event.EventJobsTest.newEvent;
import static brush.luck.com.brush.event.EventJobsTest.next;
import static brush.luck.com.brush.event.EventJobsTest.pickTime;
import static brush.luck.com.brush.event.EventJobsTest.row;
import static brush.luck.com.brush.event.EventJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivityNearActivity;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.activity.CityActivity;
import brush.luck.com.brush.activity.CreateActivitys;
import brush.luck.com.brush.activity.ImagesActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.model.CityItem;
import brush.luck.com.brush.sticky.StickyListHeadersListView;

/** The named mistakes of the events jobs, and the rules and error paths those jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Runs before every test. theCityList test moves the city to 北京/36, and the others create and
     * look for events under city id "157".
     */
    @Before
    public void setUp() {
        // Every Backend.call and Backend.await below depends on this start.
        Backend.start();
        MyApplication.city = "无锡";
        MyApplication.cityId = "157";
    }

    @Test
    public void signUpWithAnEmptyNameOrPhoneIsRefusedAndAPassedDeadlineByTheServer() throws Exception {
        // The organizer's token is kept for the server-side calls. The second login, with an empty
        // name, makes a new viewer the current user before details opens the event.
        String organizer = login("13100000021", "队长廿一");
        String aid = newEvent(organizer, "清名桥夜刷", "157", "");
        login("13100000022", "");
        ActivitysDetails d = details(aid);
        d.findViewById(R.id.btn_bm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The name field starts empty, so the first commit fails the name check.
        assertEquals("", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
        form.findViewById(R.id.btn_commit).performClick();
        assertTrue(dialogText().contains("请输入姓名"));
        ((EditText) form.findViewById(R.id.et_name)).setText("小廿二");
        ((EditText) form.findViewById(R.id.et_phone)).setText(" ");
        form.findViewById(R.id.btn_commit).performClick();
        assertTrue(dialogText().contains("请输入联系方式"));
        // The form stays open after each refusal, and activity_members still lists nobody, so
        // neither attempt reached the server.
        assertTrue(form.isShowing());
        assertTrue(((List<?>) Backend.call("activity_members", organizer, "aid", aid).get("data")).isEmpty());

        // Seconds since the epoch. The deadline is set 60 s in the past through the server alone,
        // and the refusal has to come back as the server's toast.
        long now = System.currentTimeMillis() / 1000;
        Backend.call("activity_edit", organizer, "aid", aid, "deadline", "" + (now - 60));
        d = details(aid);
        d.findViewById(R.id.btn_bm).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("小廿二");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        // After the refused sign-up the button keeps its sign-up label.
        Backend.await(() -> "报名已截止".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("我要报名", ((TextView) d.findViewById(R.id.btn_bm)).getText().toString());
    }

    @Test
    public void signUpIsClosedWhileAnEventRunsOrAfterItEnds() throws Exception {
        String organizer = login("13100000023", "队长廿三");
        long now = System.currentTimeMillis() / 1000;
        String aid = newEvent(organizer, "环湖接力", "157", "");
        // Each row is {open_time, end_time, expected label}. The first started 60 s ago and ends
        // in an hour, so it is 进行中. The second ended an hour ago, so it is 已结束.
        String[][] cases = {{"" + (now - 60), "" + (now + 3600), "进行中"}, {"" + (now - 7200), "" + (now - 3600), "已结束"}};
        for (String[] c : cases) {
            Backend.call("activity_edit", organizer, "aid", aid, "open_time", c[0], "end_time", c[1]);
            // Details is reopened after each edit so that the screen reads the new times. The
            // button must also be disabled in both cases.
            ActivitysDetails d = details(aid);
            assertEquals(c[2], ((TextView) d.findViewById(R.id.btn_bm)).getText().toString());
            assertFalse(d.findViewById(R.id.btn_bm).isEnabled());
        }
    }

    @Test
    public void reportingOtherWithEmptyTextSendsNothing() throws Exception {
        String aid = newEvent(login("13100000024", "队长廿四"), "锡惠公园刷街", "157", "");
        login("13100000025", "小廿五");
        ActivitysDetails d = details(aid);
        d.findViewById(R.id.ll_report).performClick();
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Position 5 in the reason list is the entry that opens a second dialog for free text.
        reasons.performItemClick(row(reasons, 5), 5, 5);
        Dialog more = ShadowDialog.getLatestDialog();
        ((EditText) more.findViewById(R.id.et_name)).setText("  ");
        more.findViewById(R.id.btn_commit).performClick();
        // Gives any queued reply a chance to come back before the checks that follow.
        for (int i = 0; i < 20; i++) Backend.await(() -> true);
        // The dialog closes, no newer dialog or toast appears, and nothing is sent.
        assertFalse(more.isShowing());
        assertEquals(more, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anonymousViewersAreSentToLoginAndAStaleSessionLogsOut() throws Exception {
        String aid = newEvent(login("13100000026", "队长廿六"), "新区夜刷", "157", "");
        // Clearing "userInfo" leaves no logged-in user.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
        ActivitysDetails d = details(aid);
        // With no user, each of these four controls starts LoginActivity instead of acting.
        for (int id : new int[]{R.id.btn_bm, R.id.btn_gz, R.id.btn_zx, R.id.ll_report}) {
            d.findViewById(id).performClick();
            next(d, LoginActivity.class);
        }
        ActivityNearActivity near = Robolectric.buildActivity(ActivityNearActivity.class).setup().get();
        // The create entry on the nearby list is guarded in the same way.
        near.findViewById(R.id.ll_create).performClick();
        next(near, LoginActivity.class);

        // A uid with a token the server does not accept. Opening details should finish the screen,
        // start login, and clear the stored authToken.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("uid", "1").putString("authToken", "stale").commit();
        ActivitysDetails stale = Robolectric.buildActivity(ActivitysDetails.class, new Intent().putExtra("aid", aid)).setup().get();
        Backend.await(() -> stale.isFinishing());
        next(stale, LoginActivity.class);
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("authToken", ""));
    }

    @Test
    public void createWithAnEmptyFormAndTheFieldOrderRules() throws Exception {
        login("13100000027", "队长廿七");
        CreateActivitys c = Robolectric.buildActivity(CreateActivitys.class).setup().get();
        // The first time the form opens it shows a tips dialog. Confirming it stores dialogTips,
        // so the second form further down shows no dialog (the shown count stays the same).
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getBoolean("dialogTips", false));
        // The checks run in a fixed order: name, then city. A name that is only spaces still fails
        // the name check.
        c.findViewById(R.id.btn_create).performClick();
        assertTrue(dialogText().contains("请输入活动名称"));
        type(c, R.id.rl_ac_name, "  ");
        c.findViewById(R.id.btn_create).performClick();
        assertTrue(dialogText().contains("请输入活动名称"));
        type(c, R.id.rl_ac_name, "蠡园刷街");
        c.findViewById(R.id.btn_create).performClick();
        assertTrue(dialogText().contains("请选择活动城市"));
        // Picking an address needs a city first. Both the rl_ac_stom and rl_ac_jz rows need a
        // start time first.
        c.findViewById(R.id.rl_ac_address).performClick();
        assertTrue(dialogText().contains("请先选择城市"));
        c.findViewById(R.id.rl_ac_stom).performClick();
        assertTrue(dialogText().contains("请先选择活动开始时间！"));
        c.findViewById(R.id.rl_ac_jz).performClick();
        assertTrue(dialogText().contains("请先选择活动开始时间！"));
        // Once a start time is set, rl_ac_jz moves on to asking for an end time.
        pickTime(c, R.id.rl_ac_stm, 1, 9);
        c.findViewById(R.id.rl_ac_jz).performClick();
        assertTrue(dialogText().contains("请先选择活动结束时间！"));

        int shown = ShadowDialog.getShownDialogs().size();
        CreateActivitys again = Robolectric.buildActivity(CreateActivitys.class).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The contact phone comes filled in with the logged-in account's number.
        assertEquals("13100000027", ((TextView) again.findViewById(R.id.tv_ac_phone)).getText().toString());
    }

    @Test
    public void removingEveryPhotoOfAnEventDropsThemAll() throws Exception {
        String token = login("13100000028", "队长廿八");
        // The event starts with two photos, joined with '#'.
        String aid = newEvent(token, "金匮公园刷街", "157", "1e.jpg#1f.jpg");
        // type 1, together with aid and the event's current info map, opens the form on an
        // existing event.
        Intent edit = new Intent().putExtra("type", 1).putExtra("aid", aid).putExtra("map", info(token, aid));
        CreateActivitys c = Robolectric.buildActivity(CreateActivitys.class, edit).setup().get();
        c.findViewById(R.id.rl_ac_photo).performClick();
        // The photo row starts ImagesActivity for a result. The test builds that activity from the
        // same intent and passes its result back to the form by hand.
        Intent album = shadowOf(c).getNextStartedActivityForResult().intent;
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, album).setup().get();
        GridView grid = (GridView) images.findViewById(R.id.mGridView);
        // Position 0 is long-pressed twice: deleting the first photo moves the second one to
        // position 0.
        for (int i = 0; i < 2; i++) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        }
        images.findViewById(R.id.ll_save).performClick();
        shadowOf(c).receiveResult(album, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        c.findViewById(R.id.btn_create).performClick();
        // Saving finishes the form, and the server then reports no images for the event.
        Backend.await(() -> c.isFinishing());
        assertTrue(((List<?>) info(token, aid).get("imgs")).isEmpty());
    }

    @Test
    public void theCityListIsGroupedByLetterAndTheLocatedCityKeepsItsId() throws Exception {
        // The app's city is set to 北京/36 before the picker opens.
        MyApplication.city = "北京";
        MyApplication.cityId = "36";
        CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) city.findViewById(R.id.listview);
        StringBuilder letters = new StringBuilder();
        // One section letter per row, so nine rows. getPositionForSection("S") gives the first S
        // row, which is 上海.
        for (int i = 0; i < list.getAdapter().getCount(); i++) letters.append(list.getSection(i));
        assertEquals("BCCGNSSSW", letters.toString());
        assertEquals("上海", ((CityItem) list.getAdapter().getItem(list.getPositionForSection("S"))).getDisplayInfo());

        // The located-city row fills in asynchronously with 无锡, which differs from the app's
        // current city.
        Backend.await(() -> ((TextView) city.findViewById(R.id.tv_dwcs)).getText().toString().equals("定位城市：无锡"));
        city.findViewById(R.id.rl_local_city).performClick();
        assertEquals("无锡", shadowOf(city).getResultIntent().getStringExtra("city"));
        // Tapping the located city returns it and also sets MyApplication.cityId to its id, 157.
        assertEquals("157", MyApplication.cityId);

        CityActivity back = Robolectric.buildActivity(CityActivity.class).setup().get();
        // Back with no choice still returns RESULT_OK and the located city.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertEquals("无锡", shadowOf(back).getResultIntent().getStringExtra("city"));

        // a further letter typed while a filtered list shows: a row tapped before the new list arrives picks what it shows
        CityActivity typing = Robolectric.buildActivity(CityActivity.class).setup().get();
        // "s" narrows the list to four rows. The name in row 1 is saved before "u" is typed.
        ListView rows = (ListView) typing.findViewById(R.id.listview);
        EditText box = (EditText) typing.findViewById(R.id.input_search_query);
        box.setText("s");
        Backend.await(() -> rows.getAdapter().getCount() == 4);
        String second = ((CityItem) rows.getAdapter().getItem(1)).getDisplayInfo();
        box.append("u");
        Thread.sleep(300);
        // Row 1 is tapped 300 ms after the extra letter. The result must be the saved name, the
        // row as it was shown.
        rows.performItemClick(null, 1, 1);
        assertEquals(second, shadowOf(typing).getResultIntent().getStringExtra("city"));
    }
}
