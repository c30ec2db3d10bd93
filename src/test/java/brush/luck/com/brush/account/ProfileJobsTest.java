/*
 * Drives the profile, homepage, settings and feedback screens in Robolectric and checks what they
 * show and what the backend holds afterwards. Each test starts the backend and, when it needs a
 * user, logs in through Backend.loginAs. It opens a screen either from MainActivity with the
 * AccountJobsTest helpers or by building it directly, then taps views, fills dialogs and answers
 * started activities by hand. Asynchronous steps are awaited through Backend.await with a
 * condition, usually the latest toast text, so the toast shadow is reset between steps that expect
 * the same message.
 */
package brush.luck.com.brush.account;

import static brush.luck.com.brush.account.AccountJobsTest.click;
import static brush.luck.com.brush.account.AccountJobsTest.follow;
import static brush.luck.com.brush.account.AccountJobsTest.head;
import static brush.luck.com.brush.account.AccountJobsTest.myHomepage;
import static brush.luck.com.brush.account.AccountJobsTest.settings;
import static brush.luck.com.brush.account.AccountJobsTest.type;
import static brush.luck.com.brush.account.AccountJobsTest.userInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.FeedbackActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.PersonInfoActivity;
import brush.luck.com.brush.activity.SettingActivity;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.brush.widget.WheelView;

/** My homepage, the profile, feedback and the settings: from the 我 tab of MainActivity, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Runs before every test, so any login a test makes always comes after the backend is started.
     */
    @Before
    public void startBackend() {
        Backend.start();
    }

    /**
     * Asks the backend for the profile of the user holding authToken with the myinfo call and
     * returns the map under HttpUtil.DATA; the cast is unchecked, so a different shape only fails
     * where a value is used.
     */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> serverProfile(String authToken) throws Exception {
        return (HashMap<String, Object>) Backend.call("myinfo", authToken).get(HttpUtil.DATA);
    }

    /** The texts a view tree shows. */

    static void awaitToast(String text) throws Exception {
        // Blocks through Backend.await until the latest toast reads exactly text. The latest toast
        // stays latest until ShadowToast.reset, so a second wait for the same text would pass at
        // once on the old toast.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editTheProfile() throws Exception {
        // Logs in with an empty nickname, so the first edit sets a known value; the returned token
        // is used at the end to read the server's copy.
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000020", "");
        // Keeps the homepage controller, not just the activity, so it can be paused and resumed at
        // the end to show the edited profile.
        ActivityController<MyHomepageActivity> home = myHomepage(Robolectric.buildActivity(MainActivity.class).setup().get());
        head(home.get()).findViewById(R.id.ll_info).performClick();
        PersonInfoActivity info = follow(home.get());

        click(info, R.id.rl_username);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("轮滑阿飞");
        d.findViewById(R.id.btn_commit).performClick();
        awaitToast("修改成功");
        assertEquals("轮滑阿飞", userInfo().getString("nickname", ""));

        // Cleared before each further edit so that awaitToast waits for the new save instead of
        // matching the previous 修改成功.
        ShadowToast.reset();
        click(info, R.id.rl_sex);
        // The tv_gray choice is the one that must show 女 on screen and store gender 3 on the
        // server, as the checks below assert.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gray).performClick();
        awaitToast("修改成功");
        assertEquals("女", ((TextView) info.findViewById(R.id.tv_gender)).getText().toString());

        ShadowToast.reset();
        click(info, R.id.rl_city);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) popup.getContentView().findViewById(R.id.wheel_province)).setCurrentItem(1);
        popup.getContentView().findViewById(R.id.ll_ok).performClick();
        awaitToast("修改成功");
        String cityCn = userInfo().getString("city_cn", "");
        assertEquals(cityCn, ((TextView) info.findViewById(R.id.tv_city)).getText().toString());

        ShadowToast.reset();
        click(info, R.id.rl_birth);
        // Confirms the date dialog as it opens; the label is compared with the saved birthday
        // passed through Tools.SubTime, the form the screen shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        awaitToast("修改成功");
        String birthday = userInfo().getString("birthday", "");
        assertEquals(Tools.SubTime(birthday), ((TextView) info.findViewById(R.id.tv_birth)).getText().toString());

        ShadowToast.reset();
        click(info, R.id.rl_avatar);
        // The avatar dialog's option is found by its text, since clickText searches the whole
        // decor view.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选择");
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the gallery pick with a file URI. The screen then asks for a crop, whose result
        // carries a 20 by 20 bitmap in the data extra, and the upload follows that.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        awaitToast("修改成功");
        String avatar = userInfo().getString("avatar_path", "");
        // The saved avatar path must start with 1; the path is also the failure message, so a
        // failure shows what was stored.
        assertTrue(avatar, avatar.startsWith("1"));

        // Reads the server's copy through the token to check that each edit reached the backend
        // and not only local preferences.
        HashMap<String, Object> server = serverProfile(token);
        assertEquals("轮滑阿飞", server.get("nickname"));
        assertEquals("3", server.get("gender"));
        assertEquals(cityCn, server.get("city_cn"));
        assertEquals(birthday, server.get("birthday"));
        assertEquals(avatar, server.get("avatar_path"));
        // Pausing and resuming the homepage makes it load again; the wait ends once its header
        // shows the new nickname.
        home.pause().resume();
        Backend.await(() -> "轮滑阿飞".equals(text(head(home.get()), R.id.tv_nickname)));
    }

    /**
     * Reads the text of the TextView with this id under v; a view of another type throws
     * ClassCastException, and a missing id throws NullPointerException.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void openMyOwnHomepage() throws Exception {
        // Two users log in in turn, and the homepage opened below shows the second one's nickname,
        // so the later login is the one the app holds.
        String fan = Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000025", "");
        String me = Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000024", "滑板少年");
        Backend.call("update_member", me, "sign", "每天刷十公里");
        // The first user follows the second by uid, which is read from the server and formatted to
        // text; this gives the counts 粉丝 1 and 关注 0 checked below.
        Backend.call("attention", fan, "buid", Tools.formatString(serverProfile(me).get("uid")));
        View head = head(myHomepage(Robolectric.buildActivity(MainActivity.class).setup().get()).get());
        assertEquals("滑板少年", text(head, R.id.tv_nickname));
        assertEquals("每天刷十公里", text(head, R.id.tv_sign));
        assertEquals("粉丝 1", text(head, R.id.tv_fans));
        assertEquals("关注 0", text(head, R.id.tv_attention));
    }

    @Test
    public void checkForAnUpdate() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000026", "");
        SettingActivity set = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(set, R.id.rl_update);
        awaitToast("当前已是最新版本");
        // Setting the installed versionCode to 0 in the package manager shadow makes the next
        // check find a newer version and offer it.
        shadowOf(set.getPackageManager()).getInternalMutablePackageInfo(set.getPackageName()).versionCode = 0;
        // 立即更新: a failed download closes the progress box; the served apk runs to 100%, and the package check
        // refuses it (it is not signed like this app): deleted, never handed to the installer
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the served apk at a file that does not exist, so the first download stops at 0%.
        // The finally block clears the property, so the second download gets the real file even if
        // this assertion fails.
        System.setProperty("brush.apk", "target/no-such.apk");
        try {
            assertEquals("更新进度 0%|", Backend.texts(download(set)));
        } finally {
            System.clearProperty("brush.apk");
        }
        assertEquals("更新进度 100%|", Backend.texts(download(set)));
        // Waits until no .apk file is left in external storage, because the refused download is
        // deleted.
        Backend.await(() -> Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".apk")).length == 0);
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    /** Offers the update and takes it; the progress box, once it has closed. */
    private static View download(SettingActivity set) throws Exception {
        click(set, R.id.rl_update);
        // Waits for the offer dialog whose texts begin with 发现新版本1.0|; the expected strings show
        // that Backend.texts ends each text with |.
        Backend.await(() -> Backend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("发现新版本1.0|"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Runs the pending main-thread work so the progress dialog is shown and becomes the latest
        // dialog before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hud = ShadowDialog.getLatestDialog();
        Backend.await(() -> !hud.isShowing());
        // Returned only after the dialog has closed, so its texts hold the last progress reached.
        return hud.getWindow().getDecorView();
    }

    @Test
    public void clearTheCacheCallServiceReadAbout() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000027", "");
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "img.cache");
        // Writes 2048 zero bytes into the external cache, which the settings screen shows as 2KB
        // (2048 / 1024 = 2).
        Files.write(cached.toPath(), new byte[2048]);
        // Storage is marked mounted before the settings screen opens, because the size label is
        // checked as soon as the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingActivity set = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("2KB", text(set.getWindow().getDecorView(), R.id.tv_clear));
        click(set, R.id.rl_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // No wait is needed here: the toast, the 0B label and the deleted file are all checked
        // right after the confirm.
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals("0B", text(set.getWindow().getDecorView(), R.id.tv_clear));
        assertFalse(cached.exists());

        click(set, R.id.rl_phone);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The service number opens the dialer with ACTION_DIAL and a tel: URI instead of placing
        // the call.
        Intent dial = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-555-0100", dial.getDataString());

        click(set, R.id.rl_about);
        Activity about = follow(set);
        assertEquals("版本 1.0", text(about.getWindow().getDecorView(), R.id.tv_version));
    }

    /** The HUD goes by itself after a moment; let it, so that it does not outlive the test. */
    static void hudGoes() {
        // Advances the main looper clock by two seconds, enough for the HUD to close by itself,
        // then checks that the latest dialog is no longer showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Searches v and its descendants depth first for a TextView whose text equals text and returns
     * performClick's result. Visibility is not checked, and false means nothing matching was
     * clicked.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sendFeedback() throws Exception {
        Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000021", "");
        SettingActivity set = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        click(set, R.id.rl_feedback);
        final FeedbackActivity fb = follow(set);
        type(fb, R.id.et_content, "希望能加上夜间模式");
        type(fb, R.id.et_phone, "12900000021");
        click(fb, R.id.btn_submit);
        // The screen finishing marks the submit as done, so the toast is only read after that.
        Backend.await(fb::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNicknameSendsNothing() throws Exception {
        // Logs in with the nickname 阿飞 so that the unchanged value can be checked on screen and on
        // the server.
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "12900000022", "阿飞");
        PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        click(info, R.id.rl_username);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("  ");
        d.findViewById(R.id.btn_commit).performClick();
        // Idling lets any queued request or toast run before the checks, so their absence means
        // none was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("阿飞", ((TextView) info.findViewById(R.id.tv_uname)).getText().toString());
        assertEquals("阿飞", serverProfile(token).get("nickname"));
    }

    @Test
    public void feedbackWithABadContactNumber() throws Exception {
        // No login happens here, because the contact number is rejected on screen before anything
        // is sent.
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(fb, R.id.et_content, "地图加载有点慢");
        // A ten-digit number starting with 2 is refused with 请输入正确的联系方式 in the HUD, and the screen
        // stays open.
        type(fb, R.id.et_phone, "2900000021");
        click(fb, R.id.btn_submit);
        assertTrue(Backend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入正确的联系方式"));
        assertFalse(fb.isFinishing());
        hudGoes();
    }

    @Test
    public void feedbackNeedsContentThenAContact() throws Exception {
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Button submit = (Button) fb.findViewById(R.id.btn_submit);
        // Submit is disabled until the content field has text and is disabled again once the
        // content is cleared; with content but no contact, submitting shows 请输入您的联系方式.
        assertFalse(submit.isEnabled());
        type(fb, R.id.et_content, "好用");
        assertTrue(submit.isEnabled());
        click(fb, R.id.btn_submit);
        assertTrue(Backend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请输入您的联系方式"));
        type(fb, R.id.et_content, "");
        assertFalse(submit.isEnabled());
        hudGoes();
    }
}
