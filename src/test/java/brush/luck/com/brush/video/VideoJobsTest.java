package brush.luck.com.brush.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.CommentListActivity;
import brush.luck.com.brush.activity.FillintheVideoActivity;
import brush.luck.com.brush.activity.GoSubmissionActivity;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** The video jobs, each through the app's own screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    @Before
    public void startBackend() {
        Backend.start();
    }

    static void type(Activity a, int id, String text) {
        EditText et = (EditText) a.findViewById(id);
        et.requestFocus();
        shadowOf(a).setCurrentFocus(et);
        et.setText(text);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list as its adapter binds it (with the row's own listeners). */
    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    static void awaitToast(String text) throws Exception {
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    static List<HashMap<String, Object>> rows(String endpoint, String token, String... kv) throws Exception {
        Object data = Backend.call(endpoint, token, kv).get(HttpUtil.DATA);
        return (List<HashMap<String, Object>>) (data instanceof List ? data : ((HashMap<String, Object>) data).get("models"));
    }

    @SuppressWarnings("unchecked")
    static String newVideo(String token, String title) throws Exception {
        HashMap<String, Object> data = (HashMap<String, Object>) Backend.call("video_create", token, "title", title,
                "content", "", "url", "http://v.example.com/" + title + ".mp4", "avatar", "1cover.jpg", "type", "1").get(HttpUtil.DATA);
        return Tools.formatString(data.get("video_id"));
    }

    /** The soft keyboard opening or closing, as the window resizes the comment screen for it. */
    static void keyboard(Activity a, boolean shown) {
        View root = a.findViewById(R.id.keyboardRelativeLayout);
        int full = a.getWindow().getDecorView().getHeight();
        root.layout(root.getLeft(), root.getTop(), root.getRight(), shown ? root.getBottom() - 300 : full);
    }

    @Test
    public void submitAVideoWithItsCover() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000001", "投稿人");
        File pics = Files.createTempDirectory("pics").toFile();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "cover.png"));
        System.setProperty("brush.pictures", pics.getPath());

        GoSubmissionActivity go = Robolectric.buildActivity(GoSubmissionActivity.class).setup().get();
        type(go, R.id.et_content, "https://v.example.com/skate/night.mp4");
        go.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(go).getNextStartedActivityForResult().intent;
        assertEquals("https://v.example.com/skate/night.mp4", next.getStringExtra("url"));

        FillintheVideoActivity fill = Robolectric.buildActivity(FillintheVideoActivity.class, next).setup().get();
        fill.findViewById(R.id.ll_camera).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, fill.findViewById(R.id.iv_image).getVisibility());
        type(fill, R.id.et_title, "外滩夜刷");
        type(fill, R.id.et_content, "周末和朋友一起");
        fill.findViewById(R.id.rl_type).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        types.performItemClick(row(types, 1), 1, 1);
        assertEquals("比赛视频", text(fill.getWindow().getDecorView(), R.id.tv_type));
        fill.findViewById(R.id.ll_right).performClick();
        awaitToast("发布成功");
        assertTrue(fill.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fill).getResultCode());
        shadowOf(go).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(go.isFinishing());

        String uid = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("uid", "");
        HashMap<String, Object> mine = rows("video_list", token, "uid", uid, "type", "5", "sort", "0").get(0);
        assertEquals("外滩夜刷", mine.get("title"));
        assertEquals("周末和朋友一起", mine.get("content"));
        assertEquals("2", Tools.formatString(mine.get("type")));
        assertEquals("https://v.example.com/skate/night.mp4", mine.get("url"));
        assertTrue(Tools.formatString(mine.get("avatar")).startsWith("1"));
    }

    @Test
    public void commentReplyAndDeleteMine() throws Exception {
        String owner = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000002", "视频主");
        String id = newVideo(owner, "双排基础");
        Backend.call("video_comment", owner, "video_id", id, "content", "欢迎交流");
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000003", "路人甲");

        CommentListActivity c = Robolectric.buildActivity(CommentListActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.listview);
        Backend.await(() -> lv.getAdapter().getCount() == 1);

        keyboard(c, true);
        type(c, R.id.reply, "刷得漂亮");
        c.findViewById(R.id.send_msg).performClick();
        awaitToast("评论成功！");
        keyboard(c, false);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("刷得漂亮", text(row(lv, 0), R.id.tv_content));

        row(lv, 1).performClick();
        EditText reply = (EditText) c.findViewById(R.id.reply);
        assertEquals("回复视频主:", reply.getHint().toString());
        keyboard(c, true);
        type(c, R.id.reply, "求教程");
        c.findViewById(R.id.send_msg).performClick();
        awaitToast("回复成功！");
        keyboard(c, false);
        assertEquals("我也说一句", reply.getHint().toString());
        ListView replies = (ListView) row(lv, 1).findViewById(R.id.lv);
        assertEquals("回复视频主：求教程", text(row(replies, 0), R.id.tv_content));
        HashMap<String, Object> held = rows("video_comments", token, "video_id", id).get(1);
        assertEquals("求教程", ((List<HashMap<String, Object>>) held.get("reply")).get(0).get("content"));

        row(lv, 0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定删除此条评论吗?", text(d.getWindow().getDecorView(), R.id.tv_content));
        d.findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        assertEquals("欢迎交流", text(row(lv, 0), R.id.tv_content));

        row((ListView) row(lv, 0).findViewById(R.id.lv), 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> ((ListView) row(lv, 0).findViewById(R.id.lv)).getAdapter().getCount() == 0);
        assertTrue(((List<?>) rows("video_comments", token, "video_id", id).get(0).get("reply")).isEmpty());
    }
}
