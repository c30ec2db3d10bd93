/*
 * Robolectric tests that drive the video screens against the local Backend and check what they
 * refuse: a submission with no usable link, publishing without a cover or title, a blank comment
 * or search keyword, taps from a logged-out user, and requests sent with an expired session. Each
 * test starts the backend, usually logs a user in through Backend.loginAs, builds an activity with
 * setup(), clicks its views and then checks the latest HUD dialog, toast, started activity or the
 * server's own rows. Helpers shared with VideoJobsTest type text, create videos and read rows with
 * the test's token. Results arrive asynchronously, so tests wait with Backend.await, or sleep
 * briefly and then idle the main looper, before asserting.
 */
package brush.luck.com.brush.video;

import static brush.luck.com.brush.video.VideoJobsTest.awaitToast;
import static brush.luck.com.brush.video.VideoJobsTest.newVideo;
import static brush.luck.com.brush.video.VideoJobsTest.row;
import static brush.luck.com.brush.video.VideoJobsTest.rows;
import static brush.luck.com.brush.video.VideoJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.CommentListActivity;
import brush.luck.com.brush.activity.FillintheVideoActivity;
import brush.luck.com.brush.activity.GoSubmissionActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.SearchVideoActivity;
import brush.luck.com.brush.activity.VideoPlayDetailsActivity;
import brush.luck.com.brush.customview.IconCenterEditText;
import brush.luck.com.brush.tools.Tools;

/** The mistakes the video screens refuse, and the rules their jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Before
    public void startBackend() {
        // Called before every test; the screens and the row helpers all reach the server through
        // it.
        Backend.start();
    }

    /** The HUD goes away by itself after a moment: let it, so no later test finds it still showing. */
    @After
    public void letTheHudGo() {
        // idleFor moves the paused main looper's clock forward and runs every task posted within
        // those two seconds, including the HUD's own delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The texts a view tree shows, joined by "|". */

    static String hud() {
        // Reads the last dialog Robolectric recorded, so call this only after a HUD has shown;
        // with no dialog yet getLatestDialog gives null and this line throws.
        return Backend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void aSubmissionNeedsALink() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first click.
        GoSubmissionActivity go = Robolectric.buildActivity(GoSubmissionActivity.class).setup().get();
        // The first tap comes with the link box still empty, so the HUD must ask for a link.
        go.findViewById(R.id.btn_next).performClick();
        assertTrue(hud().contains("请输入或粘贴视频地址"));
        type(go, R.id.et_content, "周末的视频 v.example.com");
        go.findViewById(R.id.btn_next).performClick();
        assertTrue(hud().contains("请输入有效的视频地址"));
        // Neither refused tap may open the next screen.
        assertNull(shadowOf(go).getNextStartedActivity());
    }

    @Test
    public void publishingNeedsACoverAndATitleAndFilesUnderOtherByDefault() throws Exception {
        // The returned token is kept so the test can later read this user's rows straight from the
        // server.
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000101", "");
        File pics = Files.createTempDirectory("pics").toFile();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(pics, "a.jpg"));
        // The brush.pictures property is set to a temp folder holding one 40×40 JPEG before the
        // screen is built; the cover chosen through the popup below is expected to come from
        // there.
        System.setProperty("brush.pictures", pics.getPath());
        FillintheVideoActivity fill = Robolectric.buildActivity(FillintheVideoActivity.class,
                new Intent().putExtra("url", "http://v.example.com/a.mp4")).setup().get();
        // With no cover yet, the cover prompt must come before any title check.
        fill.findViewById(R.id.ll_right).performClick();
        assertTrue(hud().contains("请上传视频封面"));

        fill.findViewById(R.id.iv_image).performClick();
        // The camera item starts the cover upload; idling the looper lets its HUD show, and
        // waiting until the latest dialog stops showing marks the end of that upload.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With a cover now set, the same tap stops at the missing title instead.
        fill.findViewById(R.id.ll_right).performClick();
        assertTrue(hud().contains("请输入视频标题"));

        type(fill, R.id.et_title, "花式刹车");
        fill.findViewById(R.id.ll_right).performClick();
        // awaitToast waits for the success toast, which comes only after the server has taken the
        // video.
        awaitToast("发布成功");
        // The uid saved by the login identifies whose videos to read back.
        String uid = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("uid", "");
        // Type 5 asks for the videos of that uid; get(0) is the one video this user has published.
        HashMap<String, Object> mine = rows("video_list", token, "uid", uid, "type", "5", "sort", "0").get(0);
        assertEquals("花式刹车", mine.get("title"));
        // The test chose no category and wrote no description, so it expects category 4 and empty
        // content; formatString turns the stored type into text before the comparison.
        assertEquals("4", Tools.formatString(mine.get("type")));
        assertEquals("", mine.get("content"));
    }

    @Test
    public void emptyTextSendsNothingAndMyOwnCommentIsNoReplyTarget() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000102", "自己");
        String id = newVideo(token, "倒滑", "1");
        // The viewer posts the only comment directly through the server, so the list opens with
        // one row that belongs to the viewer.
        Backend.call("video_comment", token, "video_id", id, "content", "我先来");
        CommentListActivity c = Robolectric.buildActivity(CommentListActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.listview);
        // The list loads asynchronously; waiting for one row keeps row(lv, 0) below from running
        // on an empty adapter.
        Backend.await(() -> lv.getAdapter().getCount() == 1);

        // Three spaces count as empty text: after the send tap, the 300 ms sleep gives any request
        // time to run and idling the looper delivers its result, yet no toast may appear.
        type(c, R.id.reply, "   ");
        c.findViewById(R.id.send_msg).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The server still holds only the first comment.
        assertEquals(1, rows("video_comments", token, "video_id", id).size());

        // Tapping one's own comment must leave the reply box on its general hint instead of
        // switching it to a reply to that comment.
        row(lv, 0).performClick();
        assertEquals("我也说一句", ((EditText) c.findViewById(R.id.reply)).getHint().toString());
    }

    @Test
    public void loggedOutTapsOnCommentsAndCollectOpenLogin() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000103", "别人");
        String id = newVideo(token, "蛇形", "1");
        Backend.call("video_comment", token, "video_id", id, "content", "你好");
        // The content is created while logged in; clearing userInfo afterwards makes the screens
        // built below see nobody logged in, while the server keeps its data.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
        CommentListActivity c = Robolectric.buildActivity(CommentListActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.listview);
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        row(lv, 0).performClick();
        // getNextStartedActivity removes the intent it returns, so the next assert sees only the
        // long press's own start of LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        row(lv, 0).performLongClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        VideoPlayDetailsActivity p = Robolectric.buildActivity(VideoPlayDetailsActivity.class,
                new Intent().putExtra("videoId", id)).setup().get();
        // Collecting on the details screen is refused the same way.
        p.findViewById(R.id.tv_collect).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // Waiting for the title shows that the details still load for a logged-out viewer, and
        // lets that load finish inside this test.
        Backend.await(() -> "蛇形".equals(((TextView) p.findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void anEmptyKeywordSendsNothing() throws Exception {
        // The search screen is used without logging in.
        SearchVideoActivity s = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        IconCenterEditText box = (IconCenterEditText) s.findViewById(R.id.icet_search);
        box.setText("  ");
        // A blank keyword is typed and the keyboard's search action is fired directly on the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the same sleep and idle, no loading dialog may have appeared, the grid stays empty
        // and the no-data image stays hidden, so the screen neither searched nor showed an empty
        // result.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((GridView) s.findViewById(R.id.mGridView)).getAdapter().getCount());
        assertEquals(View.GONE, s.findViewById(R.id.iv_nodata).getVisibility());
    }

    @Test
    public void aStaleSessionGoesToLoginFromTheCoverUploadAndFromDeletingAComment() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000105", "过期");
        String id = newVideo(token, "过期会话", "1");
        Backend.call("video_comment", token, "video_id", id, "content", "删不掉");
        CommentListActivity c = Robolectric.buildActivity(CommentListActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.listview);
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
        // Only the app's saved token is spoiled; the test's own token still works for reading rows
        // afterwards.
        prefs.edit().putString("authToken", "expired").commit();
        // The long press on one's own comment opens a confirm dialog; btn_commit confirms the
        // delete, which goes out with the stale token.
        row(lv, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        // The app clears the saved uid when it meets the expired session; waiting on that marks
        // the moment the reply was handled.
        Backend.await(() -> prefs.getString("uid", "").isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // The delete did not happen.
        assertEquals(1, rows("video_comments", token, "video_id", id).size());

        // The first half left the preferences cleared, so a uid and a stale token are written
        // again to look logged in for the upload.
        prefs.edit().putString("uid", "1").putString("authToken", "expired").commit();
        File pics = Files.createTempDirectory("pics").toFile();
        // A PNG this time, in a fresh folder, for the photo item to pick.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "b.png"));
        System.setProperty("brush.pictures", pics.getPath());
        FillintheVideoActivity fill = Robolectric.buildActivity(FillintheVideoActivity.class,
                new Intent().putExtra("url", "http://v.example.com/b.mp4")).setup().get();
        // ll_camera opens the same popup; its Photo item starts the cover upload.
        fill.findViewById(R.id.ll_camera).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_Photo).performClick();
        // isFinishing turns true once the screen calls finish() on the stale session.
        Backend.await(fill::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(fill).getNextStartedActivity().getComponent().getClassName());
        // Every saved preference is gone, not just the uid.
        assertTrue(prefs.getAll().isEmpty());
    }
}
