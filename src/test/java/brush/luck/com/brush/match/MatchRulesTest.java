/*
 * Checks what the sign-up, edit and search screens refuse, and the rules the competition flows
 * rest on, reusing MatchJobsTest's static helpers. form and edit build SignUpActivity and
 * EditEventActivity directly from Intents, skipping the list navigation. One test swaps a server
 * route through reflection to delay its reply, and the last drives MyEventAdapter with no server
 * at all. The Backend is started before each test, and the main looper is advanced two seconds
 * afterwards so dialogs close.
 */
package brush.luck.com.brush.match;

import static brush.luck.com.brush.match.MatchJobsTest.data;
import static brush.luck.com.brush.match.MatchJobsTest.hud;
import static brush.luck.com.brush.match.MatchJobsTest.pick;
import static brush.luck.com.brush.match.MatchJobsTest.project;
import static brush.luck.com.brush.match.MatchJobsTest.signUp;
import static brush.luck.com.brush.match.MatchJobsTest.text;
import static brush.luck.com.brush.match.MatchJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.EditEventActivity;
import brush.luck.com.brush.activity.SearchActivity;
import brush.luck.com.brush.activity.SignUpActivity;
import brush.luck.com.brush.adapter.MyEventAdapter;
import brush.luck.com.brush.util.HttpUtil;

import brush.luck.com.backend.BackendServer;

/** The mistakes the forms refuse and the rules the competition jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static SignUpActivity form(String mid) throws Exception {
        // Fetches the competition with an empty token and passes its fee and projects as the
        // extras the form reads. The projects are copied into an ArrayList because putExtra needs
        // a Serializable type, which the List interface is not.
        HashMap<String, Object> match = data(Backend.call("match", "", "mid", mid));
        Intent intent = new Intent().putExtra("mid", mid).putExtra("fee", (String) match.get("fee"))
                .putExtra("project", new ArrayList<>((List<?>) match.get("projects")));
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static EditEventActivity edit(String mid) throws Exception {
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                new Intent().putExtra("mid", mid)).setup().get();
        // Advances 500 ms, then waits for ll_info to show and tv_name to be filled, so the screen
        // has applied the sign_info reply before callers read it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.await(() -> edit.findViewById(R.id.ll_info).getVisibility() == View.VISIBLE
                && !text(edit, R.id.tv_name).isEmpty());
        return edit;
    }

    @Test
    public void signUpWithoutASexIsRefused() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000011", "");
        SignUpActivity form = form("1");
        type(form, R.id.rl_name, "王五");
        form.findViewById(R.id.btn_baoming).performClick();
        // Submitting is refused with a HUD message and the form stays open. Sex is checked before
        // age, so the second attempt, with a sex picked, stops at age.
        assertTrue(hud("请选择性别"));
        assertFalse(form.isFinishing());
        pick(form, R.id.rl_sex, R.id.tv_boy);
        form.findViewById(R.id.btn_baoming).performClick();
        assertTrue(hud("请选择年龄"));
        // Neither attempt reached the server: sign_info still says this user has not signed up.
        assertEquals("您还未报名该赛事", Backend.call("sign_info", token, "mid", "1").get(HttpUtil.MSG));
    }

    @Test
    public void editingWithAnEmptyNameIsRefused() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000012", "");
        signUp(token, "1", "1", "[{\"project_id\":\"1\",\"project_name\":\"速度过桩\",\"age\":\"成人组\"}]", "80.0");
        EditEventActivity edit = edit("1");
        // A name of only spaces is not accepted by the text dialog, so the old name stays.
        type(edit, R.id.rl_name, "   ");
        assertEquals("张三", text(edit, R.id.tv_name));
        ((android.widget.TextView) edit.findViewById(R.id.tv_name)).setText("");
        type(edit, R.id.rl_boy, "新队");
        edit.findViewById(R.id.btn_edit).performClick();
        assertTrue(hud("请输入姓名"));
        assertFalse(edit.isFinishing());
        // The team on the server is still the one signUp sent, so nothing was saved.
        assertEquals("无锡队", data(Backend.call("sign_info", token, "mid", "1")).get("team"));
    }

    @Test
    public void anEmptyKeywordSendsNothingAndANewSearchReplacesTheLast() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.icet_search);
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_prompt).getVisibility());

        box.setText("轮滑");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await(() -> search.findViewById(R.id.lv).getVisibility() == View.VISIBLE);
        box.setText("没有这样的东西");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await(() -> search.findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.lv).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLateSignUpAnswerStillMarksItsProjects() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000014", "");
        signUp(token, "1", "0", "[{\"project_id\":\"2\",\"project_name\":\"花式绕桩\",\"age\":\"成人组\"}]", "90.0");
        // a slow network: the stand-in answers sign_info a second late, other requests at once
        Field f = BackendServer.class.getDeclaredField("api");
        // Reflection reaches the server's private api field and then its handlers map from route
        // name to function; replacing the sign_info entry delays only that route.
        f.setAccessible(true);
        Object api = f.get(Backend.start());
        f = api.getClass().getDeclaredField("handlers");
        f.setAccessible(true);
        Map<String, Function<Object, Object>> routes = (Map<String, Function<Object, Object>>) f.get(api);
        Function<Object, Object> signInfo = routes.get("sign_info");
        routes.put("sign_info", r -> {
            // wait must be called while holding api's lock; with a 1000 ms timeout it holds this
            // request up to a second before the original handler answers.
            synchronized (api) {
                try {
                    api.wait(1000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return signInfo.apply(r);
        });
        try {
            EditEventActivity edit = edit("1");
            // Even though sign_info arrives after the other replies, the stored sex "0" is shown,
            // and project row 1 shows the stored age group.
            assertEquals("保密", text(edit, R.id.tv_sex));
            ListView lv = (ListView) edit.findViewById(R.id.mulv);
            assertEquals("成人组", text(lv.getAdapter().getView(1, null, lv), R.id.tv_age));
        } finally {
            // The original handler is put back in finally, so later tests get prompt replies even
            // if the assertions fail.
            routes.put("sign_info", signInfo);
        }
    }

    @Test
    public void aSignUpIsEditableOnlyWhilePaymentIsDueAndASecondIsRefused() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13200000013", "");
        signUp(token, "2", "1", "[{\"project_id\":\"3\",\"project_name\":\"500米计时\",\"age\":\"成人组\"}]", "0.0");
        EditEventActivity edit = edit("2");
        // For this free sign-up, the screen shows the contact text instead of btn_edit. Tapping a
        // row opens no dialog, as the unchanged count of shown dialogs proves.
        assertEquals("如需修改请联系客服", text(edit, R.id.btn_apply));
        assertEquals(View.GONE, edit.findViewById(R.id.btn_edit).getVisibility());
        int dialogs = ShadowDialog.getShownDialogs().size();
        edit.findViewById(R.id.rl_name).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        SignUpActivity again = form("2");
        type(again, R.id.rl_name, "张三");
        pick(again, R.id.rl_sex, R.id.tv_boy);
        again.findViewById(R.id.rl_year).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        type(again, R.id.rl_card, "320200200001010011");
        type(again, R.id.rl_phone, "13900000000");
        project(again, 0, 0);
        again.findViewById(R.id.btn_baoming).performClick();
        // A second sign-up by the same user for the same competition is refused by the server; the
        // form shows the server's message and stays open.
        Backend.await(() -> "您已报名该赛事".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void myCompetitionRowsShowTheirStateAndOnlyAnUnpaidOnePays() {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        // Four rows with is_member 0 to 3, all with status 0 and fee 80.0; shown holds the label
        // expected for each index.
        for (int i = 0; i < 4; i++) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("mid", "" + (i + 1));
            row.put("fee", "80.0");
            row.put("is_member", i);
            row.put("status", 0);
            rows.add(row);
        }
        final List<String> calls = new ArrayList<>();
        MyEventAdapter adapter = new MyEventAdapter(RuntimeEnvironment.getApplication(), rows, new MyEventAdapter.onApply() {
            @Override
            public void onBackApply(int type, String mid, String fee) {
                calls.add(type + " " + mid + " " + fee);
            }
        });
        String[] shown = {"审核中", "待支付", "报名成功", "未通过"};
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            View row = adapter.getView(i, null, parent);
            // Rows 0 and 3 show their state in tv_is_member, and rows 1 and 2 show it in tv_apply.
            int label = i == 0 || i == 3 ? R.id.tv_is_member : R.id.tv_apply;
            assertEquals(shown[i], text(row, label));
            assertEquals(View.VISIBLE, row.findViewById(label).getVisibility());
            row.findViewById(R.id.tv_apply).performClick();
        }
        // tv_apply is tapped on every row, yet only row 1 (is_member 1, mid "2") calls
        // onBackApply, with type 0 and its fee, giving the single entry "0 2 80.0".
        assertEquals(List.of("0 2 80.0"), calls);
    }
}
