package brush.luck.com.brush.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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

import java.util.ArrayList;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ForgetPSWActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.SettingActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import com.easemob.chat.EMChatManager;
import brush.luck.com.brush.activity.PersonInfoActivity;
import brush.luck.com.brush.activity.UpdatePswActivity;
import brush.luck.com.brush.db.MessageDB;
import brush.luck.com.brush.activity.RegisterActivity;

/** Register, log in, reset and change the password, log out: from the 我 tab of MainActivity, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The screens whose countdown a test started, destroyed after it so that no tick reaches a later test. */
    private final List<ActivityController<?>> counting = new ArrayList<>();

    @Before
    public void startBackend() {
        // Every test calls this, but only the first call in the JVM opens the server, so accounts
        // made by earlier tests still exist.
        Backend.start();
    }

    @After
    public void destroyCountdowns() {
        // Paused, stopped and destroyed in that order, because setup left each screen resumed.
        for (ActivityController<?> c : counting) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Records the controller for the teardown above and returns its activity.
     */
    private <A extends Activity> A counted(ActivityController<A> c) {
        counting.add(c);
        return c.get();
    }

    /** Starts the activity the given one started last, as the system would. */
    static <A extends Activity> A follow(Activity from) throws Exception {
        // The controller is dropped here, so this is for screens that start no countdown.
        return AccountJobsTest.<A>start(from).get();
    }

    @SuppressWarnings("unchecked")
    static <A extends Activity> ActivityController<A> start(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue. If none was recorded,
        // next is null and this throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<A> c = (Class<A>) Class.forName(next.getComponent().getClassName());
        // setup creates, starts and resumes the screen and makes it visible, with the recorded
        // intent and its extras.
        return Robolectric.buildActivity(c, next).setup();
    }

    /**
     * Sets the field's text directly, with no focus change or key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // performClick runs the click listener at once; a network answer it sets off still needs
        // Backend.await.
        a.findViewById(id).performClick();
    }

    static SharedPreferences userInfo() {
        // The app's store of the login, holding the profile fields and authToken; the tests expect
        // an empty authToken after a logout.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    static LoginActivity loginFromMeTab() throws Exception {
        // A fresh MainActivity each time, so no tab state carries over.
        return loginFromMeTab(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static LoginActivity loginFromMeTab(MainActivity main) throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        // With no login stored, 我 starts LoginActivity instead of the homepage.
        return follow(main);
    }

    /** 我 on the main screen opens my homepage; waits for its profile and list answers. */
    static ActivityController<MyHomepageActivity> myHomepage(MainActivity main) throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        // Built from the intent 我 started. The controller is returned so callers can drive the
        // homepage's lifecycle later.
        ActivityController<MyHomepageActivity> home = Robolectric.buildActivity(MyHomepageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        View head = head(home.get());
        // The filled signature shows that the profile answer arrived, and the visible tv_nodata
        // shows that the list answer arrived, here with an empty list.
        Backend.await(() -> ((TextView) head.findViewById(R.id.tv_sign)).length() > 0
                && head.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        return home;
    }

    static View head(MyHomepageActivity home) {
        ListView lv = ((PullToRefreshListView) home.findViewById(R.id.mPullListView)).getRefreshableView();
        // Position 0 of the list's adapter is the header that holds the profile fields.
        return lv.getAdapter().getView(0, null, lv);
    }

    /** 我, then the settings of my homepage. */
    static SettingActivity settings(MainActivity main) throws Exception {
        MyHomepageActivity home = myHomepage(main).get();
        click(home, R.id.tv_setting);
        return follow(home);
    }

    @Test
    public void registerThenLogIn() throws Exception {
        // A number no other test uses, so registration starts from an unknown account.
        final String mobile = "12900000001";
        LoginActivity login = loginFromMeTab();
        click(login, R.id.tv_register);
        // Counted, because sending a code starts the register screen's countdown.
        final RegisterActivity reg = counted(AccountJobsTest.<RegisterActivity>start(login));
        type(reg, R.id.et_tel, mobile);
        click(reg, R.id.btn_sendCode);
        // The code is read only after the success toast, once the server has printed it and
        // Backend has captured it.
        Backend.await(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.et_code, Backend.smsCode(mobile));
        type(reg, R.id.et_psw, "secret1");
        type(reg, R.id.et_psw_again, "secret1");
        click(reg, R.id.btn_register);
        // A successful registration finishes the register screen; the test then goes on in the
        // LoginActivity it already holds.
        Backend.await(reg::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_tel, mobile);
        type(login, R.id.et_psw, "secret1");
        click(login, R.id.btn_login);
        final LoginActivity l = login;
        Backend.await(l::isFinishing);
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        // Login leaves the stored mobile, a non-empty token and at least one saved message.
        assertEquals(mobile, userInfo().getString("mobile", ""));
        assertFalse(userInfo().getString("authToken", "").isEmpty());
        assertFalse(new MessageDB(login).getMessages().isEmpty());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        final String mobile = "12900000002";
        // The account now exists on the server with the password 123456.
        Backend.loginAs(RuntimeEnvironment.getApplication(), mobile, "");
        // Cleared so the app starts logged out and 我 leads to login.
        userInfo().edit().clear().commit();
        LoginActivity login = loginFromMeTab();
        click(login, R.id.tv_forget);
        final ForgetPSWActivity forget = counted(AccountJobsTest.<ForgetPSWActivity>start(login));
        type(forget, R.id.et_tel, mobile);
        // Baseline count, so the wait below counts only the answers to these two sends.
        int toasts = ShadowToast.shownToastCount();
        click(forget, R.id.btn_sendCode);
        // A second tap before the first answer; the wait expects a toast for each.
        click(forget, R.id.btn_sendCode);
        Backend.await(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("验证码发送成功！", ShadowToast.getTextOfLatestToast());
        // two codes sent before the first answer: the button still counts down a second a second
        Button send = (Button) forget.findViewById(R.id.btn_sendCode);
        // The button shows the seconds left followed by 秒, so "58秒" parses to 58.
        int left = Integer.parseInt(send.getText().toString().replace("秒", ""));
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // In about 3 s a single countdown drops by about 3. The bound of 4 allows for timing
        // slack, while two timers on one button would drop it by about 6 and fail.
        assertTrue(send.getText().toString(), left - Integer.parseInt(send.getText().toString().replace("秒", "")) <= 4);
        // smsCode holds the last code the server printed for this number.
        type(forget, R.id.et_code, Backend.smsCode(mobile));
        type(forget, R.id.et_psw, "newpass");
        type(forget, R.id.et_psw_again, "newpass");
        click(forget, R.id.btn_register);
        Backend.await(forget::isFinishing);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        // Logging in straight against the server with the new password shows the reset took effect
        // there, not only in the app.
        assertEquals("1", Backend.call("login", "", "mobile", mobile, "password", "newpass", "client_id", "").get("status"));
    }

    @Test
    public void changePasswordLogsOutToTabZero() throws Exception {
        final String mobile = "12900000003";
        Backend.loginAs(RuntimeEnvironment.getApplication(), mobile, "");
        // Built after loginAs stored the login, so 我 opens the homepage. Moving to rb_event first
        // makes the later return to rb_brush visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_event)).performClick();
        SettingActivity set = settings(main);
        click(set, R.id.ll_modify_psw);
        final UpdatePswActivity upd = follow(set);
        // Wrong on purpose, since loginAs set the password to 123456.
        type(upd, R.id.et_old_psw, "111111");
        type(upd, R.id.et_new_psw, "654321");
        type(upd, R.id.et_new_psw_again, "654321");
        click(upd, R.id.btn_update);
        // The server refuses the wrong old password and the screen stays open for a retry.
        Backend.await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(upd.isFinishing());
        type(upd, R.id.et_old_psw, "123456");
        click(upd, R.id.btn_update);
        Backend.await(upd::isFinishing);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        // A successful change starts LoginActivity, clears the stored token, puts the main screen
        // back on its first tab and closes settings.
        assertEquals(LoginActivity.class.getName(), shadowOf(upd).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", userInfo().getString("authToken", ""));
        assertEquals(R.id.rb_brush, ((RadioGroup) main.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
        assertTrue(set.isFinishing());
        assertEquals("1", Backend.call("login", "", "mobile", mobile, "password", "654321", "client_id", "").get("status"));
    }

    @Test
    public void logOutFromSettings() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000011", "");
        // Cleared so 我 opens login and the test logs in through the app's own screen.
        userInfo().edit().clear().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LoginActivity login = loginFromMeTab(main);
        type(login, R.id.et_tel, "12900000011");
        type(login, R.id.et_psw, "123456");
        click(login, R.id.btn_login);
        Backend.await(login::isFinishing);
        // Kept so the test can show afterwards that the server no longer accepts it.
        String token = userInfo().getString("authToken", "");
        ((RadioButton) main.findViewById(R.id.rb_event)).performClick();
        ActivityController<MyHomepageActivity> home = myHomepage(main);
        click(home.get(), R.id.tv_setting);
        final SettingActivity set = follow(home.get());
        click(set, R.id.btn_logout);
        // Logout asks for confirmation, and the dialog's positive button goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Backend.await(set::isFinishing);
        assertEquals("注销成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("", userInfo().getString("uid", ""));
        // The chat login is cleared as well.
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertEquals(R.id.rb_brush, ((RadioGroup) main.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
        // The old token is checked against the server itself, not only against the cleared
        // preferences.
        assertEquals("100", Backend.call("myinfo", token).get("status"));
        // Bringing the homepage back to the front after logout makes it finish itself.
        home.pause().resume();
        assertTrue(home.get().isFinishing());
    }

    // ---- the named mistakes: refused on the device with the code's message

    @Test
    public void registerWithTwoDifferentPasswords() throws Exception {
        // Built directly without the main screen, because the refusal comes on the device.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_tel, "12900000004");
        type(reg, R.id.et_code, "123456");
        type(reg, R.id.et_psw, "secret1");
        type(reg, R.id.et_psw_again, "secret2");
        click(reg, R.id.btn_register);
        // The toast is shown at once on click, so no await is needed.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        // The server confirms that no account was created for this number.
        assertEquals("该手机号未注册", Backend.call("login", "", "mobile", "12900000004", "password", "secret1").get("msg"));
    }

    @Test
    public void logInWithATenDigitPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ten digits, one short of the eleven that the other tests use.
        type(login, R.id.et_tel, "1290000000");
        type(login, R.id.et_psw, "123456");
        click(login, R.id.btn_login);
        assertEquals("请填写正确的手机号码~", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void resetWithPasswordsThatDiffer() throws Exception {
        ForgetPSWActivity forget = Robolectric.buildActivity(ForgetPSWActivity.class).setup().get();
        type(forget, R.id.et_tel, "12900000005");
        type(forget, R.id.et_code, "123456");
        type(forget, R.id.et_psw, "newpass");
        // The confirmation lacks the last letter of the new password.
        type(forget, R.id.et_psw_again, "newpas");
        click(forget, R.id.btn_register);
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordToTheOldOne() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000006", "");
        UpdatePswActivity upd = Robolectric.buildActivity(UpdatePswActivity.class).setup().get();
        type(upd, R.id.et_old_psw, "123456");
        type(upd, R.id.et_new_psw, "123456");
        type(upd, R.id.et_new_psw_again, "123456");
        click(upd, R.id.btn_update);
        assertEquals("新密码与原密码不能相同", ShadowToast.getTextOfLatestToast());
        // The stored token remains, so the refusal did not log the user out.
        assertFalse(userInfo().getString("authToken", "").isEmpty());
    }

    // ---- rules and error paths

    @Test
    public void registerChecksFieldsInOrderAndCountsDownOnlyWhenTheServerSendsACode() throws Exception {
        // Counted, because this test later makes the countdown start.
        final RegisterActivity reg = counted(Robolectric.buildActivity(RegisterActivity.class).setup());
        // With the phone empty, sending a code is refused first.
        click(reg, R.id.btn_sendCode);
        assertEquals("手机号码还没填写哦", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_tel, "12900000007");
        type(reg, R.id.et_code, "000000");
        // Five characters with the confirmation still empty: the completeness check fires before
        // the length check.
        type(reg, R.id.et_psw, "12345");
        click(reg, R.id.btn_register);
        assertEquals("请把信息填写完整", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_psw_again, "12345");
        click(reg, R.id.btn_register);
        // Both password fields are now filled but only five characters long, so the length rule
        // fires.
        assertEquals("密码不得少于6位", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_psw, "123456");
        type(reg, R.id.et_psw_again, "123456");
        click(reg, R.id.btn_register);
        // The local checks pass, the server refuses the code and the screen stays open.
        Backend.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());

        // Registers this number on the server, so asking for a code for it is refused.
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000008", "");
        type(reg, R.id.et_tel, "12900000008");
        click(reg, R.id.btn_sendCode);
        Backend.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        Button send = (Button) reg.findViewById(R.id.btn_sendCode);
        // A refused send leaves the button enabled, with no countdown.
        assertTrue(send.isEnabled());
        type(reg, R.id.et_tel, "12900000007");
        click(reg, R.id.btn_sendCode);
        // A send the server accepts disables the button and shows the seconds left.
        Backend.await(() -> !send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒"));
    }

    @Test
    public void aWrongPasswordStoresNothing() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000009", "");
        // The account exists, and the cleared preferences give a logged-out start.
        userInfo().edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty phone is refused first, then an empty password.
        click(login, R.id.btn_login);
        assertEquals("请输入手机帐号~", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_tel, "12900000009");
        click(login, R.id.btn_login);
        assertEquals("请输入您的密码~", ShadowToast.getTextOfLatestToast());
        // Seven characters pass the local checks, so the server is asked and refuses it.
        type(login, R.id.et_psw, "1234567");
        click(login, R.id.btn_login);
        Backend.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", userInfo().getString("uid", ""));
    }

    @Test
    public void changePasswordChecksEmptyShortAndMismatched() throws Exception {
        // No login is needed, because every refusal in this test is shown before any request.
        UpdatePswActivity upd = Robolectric.buildActivity(UpdatePswActivity.class).setup().get();
        type(upd, R.id.et_old_psw, "123456");
        click(upd, R.id.btn_update);
        assertEquals("尚有信息为空", ShadowToast.getTextOfLatestToast());
        type(upd, R.id.et_new_psw, "12345");
        type(upd, R.id.et_new_psw_again, "12345");
        click(upd, R.id.btn_update);
        assertEquals("密码不得少于6位", ShadowToast.getTextOfLatestToast());
        type(upd, R.id.et_new_psw, "654321");
        click(upd, R.id.btn_update);
        // The new password changes to 654321 while the confirmation keeps 12345.
        assertEquals("新密码与确认密码不一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsToLogin() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000010", "");
        // Ends the session on the server only; the app still holds the token in userInfo.
        Backend.call("logout", token);
        final PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        click(info, R.id.rl_hobby);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("速降");
        // Commits a hobby edit, which reaches the server with the stale token.
        d.findViewById(R.id.btn_commit).performClick();
        // The server's refusal of the session closes the screen, starts LoginActivity and clears
        // the stored token.
        Backend.await(info::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", userInfo().getString("authToken", ""));
    }
}
