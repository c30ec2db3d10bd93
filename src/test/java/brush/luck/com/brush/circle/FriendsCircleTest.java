/*
 * Robolectric tests of the 刷友圈 feed and the publish screen. One user posts straight on the Backend
 * through Circle.post, another logs in, and MainActivity is opened on the feed. Row actions (like,
 * and the more menu's follow, report or delete) are checked by their toast, the row's texts, and a
 * Backend query through Circle.data. Publishing tests put PNG files in a temp directory named by
 * the brush.pictures property, open ReleaseSaidActivity from the feed's right button, and hand its
 * result back to MainActivity; logged-out actions must start LoginActivity.
 */
package brush.luck.com.brush.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.PhotoActivity;
import brush.luck.com.brush.activity.ReleaseSaidActivity;
import brush.luck.com.brush.util.HttpUtil;

@RunWith(RobolectricTestRunner.class)
public class FriendsCircleTest {
    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the post's "more" menu and returns its view. */
    private View menu(ListView lv, String content) throws Exception {
        // Each call clicks the row's more button anew and returns the newest popup's content, so a
        // menu is never reused after an action.
        Circle.row(lv, content).findViewById(R.id.ll_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void awaitToast(String text) throws Exception {
        // Only the latest toast is compared, so a matching toast left from an earlier step ends
        // the wait at once.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String hits(ListView lv, String content) throws Exception {
        // tv_hit shows 赞 while a post has no likes and the count once it has some.
        return ((TextView) Circle.row(lv, content).findViewById(R.id.tv_hit)).getText().toString();
    }

    @Test
    public void theFeedShowsPostsAndALikeToggles() throws Exception {
        String a = Backend.loginAs(app, "13500000011", "作者甲");
        // The '#'-joined image names give the row two cells in its picture grid.
        String snsId = Circle.post(a, "今天刷了十公里", "1f1.jpg#1f2.jpg");
        String me = Backend.loginAs(app, "13500000012", "读者乙");
        ListView lv = Circle.feed(Circle.openAbout(2));
        View row = Circle.row(lv, "今天刷了十公里");
        assertTrue(Circle.texts(row).startsWith("作者甲|"));
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.nineGrid)).getChildCount());
        assertEquals("赞", hits(lv, "今天刷了十公里"));

        row.findViewById(R.id.ll_zang).performClick();
        awaitToast("点赞成功");
        assertEquals("1", hits(lv, "今天刷了十公里"));
        // The Backend must agree: the reader's is_hit is 1 after the like and hit_num is back to 0
        // after unliking from the menu.
        assertEquals("1", Circle.data("sns_info", me, "sns_id", snsId).get("is_hit"));
        // After a like, the menu's like button offers to undo it.
        Button unlike = (Button) menu(lv, "今天刷了十公里").findViewById(R.id.item_zang);
        assertEquals("取消点赞", unlike.getText().toString());
        unlike.performClick();
        awaitToast("取消点赞");
        assertEquals("赞", hits(lv, "今天刷了十公里"));
        assertEquals("0", Circle.data("sns_info", me, "sns_id", snsId).get("hit_num"));
    }

    @Test
    public void theMenuFollowsAndUnfollowsTheAuthor() throws Exception {
        String a = Backend.loginAs(app, "13500000013", "作者戊");
        Circle.post(a, "关注我吧", "");
        String me = Backend.loginAs(app, "13500000014", "读者己");
        SharedPreferences sp = app.getSharedPreferences("userInfo", 0);
        ListView lv = Circle.feed(Circle.openAbout(2));
        Button follow = (Button) menu(lv, "关注我吧").findViewById(R.id.item_gz);
        assertEquals("关注TA", follow.getText().toString());
        follow.performClick();
        awaitToast("关注成功");
        // Following updates the stored attention_num at once and the Backend's myinfo count must
        // match it; a second click on the follow button undoes both.
        assertEquals("1", sp.getString("attention_num", ""));
        assertEquals("1", Circle.data("myinfo", me).get("attention_num"));

        follow = (Button) menu(lv, "关注我吧").findViewById(R.id.item_gz);
        assertEquals("取消关注", follow.getText().toString());
        follow.performClick();
        awaitToast("取消关注");
        assertEquals("0", sp.getString("attention_num", ""));
        assertEquals("0", Circle.data("myinfo", me).get("attention_num"));
    }

    @Test
    public void aPostIsReportedWithAReason() throws Exception {
        Circle.post(Backend.loginAs(app, "13500000021", "作者丙"), "卖鞋加微信", "");
        Backend.loginAs(app, "13500000022", "读者丁");
        ListView lv = Circle.feed(Circle.openAbout(2));
        View more = menu(lv, "卖鞋加微信");
        assertEquals("举报用户", ((Button) more.findViewById(R.id.btn_jubao)).getText().toString());
        // Picking the second reason in the dialog's list sends the report.
        more.findViewById(R.id.btn_jubao).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(null, 1, 1);
        awaitToast("举报成功");
    }

    @Test
    public void reportingOtherWithEmptyTextIsIgnored() throws Exception {
        Circle.post(Backend.loginAs(app, "13500000023", "作者庚"), "别人的照片", "");
        Backend.loginAs(app, "13500000024", "读者辛");
        ListView lv = Circle.feed(Circle.openAbout(2));
        // Two spaces count as an empty reason: the dialog closes but nothing is sent.
        Dialog own = reportOther(lv, "别人的照片", "  ");
        assertFalse(own.isShowing());
        // Waits and idles the main looper so any request could answer before checking that no
        // toast appeared; Robolectric starts each test with no toasts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("an empty reason is not sent", ShadowToast.getTextOfLatestToast());
        reportOther(lv, "别人的照片", "冒用我的照片");
        awaitToast("举报成功");
    }

    /** Report → "其他" → types the text and commits; returns the text dialog. */
    private Dialog reportOther(ListView lv, String content, String text) throws Exception {
        menu(lv, content).findViewById(R.id.btn_jubao).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(null, 5, 5);
        Dialog own = ShadowDialog.getLatestDialog();
        EditText et = (EditText) own.findViewById(R.id.et_name);
        assertEquals("请输入举报内容~", et.getHint().toString());
        et.setText(text);
        own.findViewById(R.id.btn_commit).performClick();
        return own;
    }

    @Test
    public void myOwnPostIsDeletedAfterConfirming() throws Exception {
        String me = Backend.loginAs(app, "13500000025", "作者壬");
        String mine = Circle.post(me, "发错了要删", "");
        ListView lv = Circle.feed(Circle.openAbout(2));
        View more = menu(lv, "发错了要删");
        // On the user's own post the follow button is hidden and the report button carries the
        // delete label.
        assertEquals(View.GONE, more.findViewById(R.id.item_gz).getVisibility());
        assertEquals("删除帖子", ((Button) more.findViewById(R.id.btn_jubao)).getText().toString());
        more.findViewById(R.id.btn_jubao).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除该帖子吗？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.btn_commit).performClick();
        awaitToast("删除成功");
        // After confirming, the post leaves the feed and the Backend's sns_info answers with
        // status 0 for its id.
        assertFalse(Circle.texts(lv).contains("发错了要删"));
        assertEquals("0", Backend.call("sns_info", me, "sns_id", mine).get(HttpUtil.STATUS));
    }

    private static void pictures(int n) throws Exception {
        // A fresh temp directory per call, so files from an earlier call never add to the count.
        File dir = Files.createTempDirectory("pictures").toFile();
        for (int i = 0; i < n; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                // Each picture is a tiny 8×8 PNG.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The directory path is published through the brush.pictures system property.
        System.setProperty("brush.pictures", dir.getAbsolutePath());
    }

    private static ReleaseSaidActivity release(MainActivity main) {
        main.findViewById(R.id.tv_right).performClick();
        // ReleaseSaidActivity is started for a result, so it is built from that intent and its
        // result is later handed back to MainActivity.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReleaseSaidActivity.class, start).setup().get();
    }

    @Test
    public void aPostWithTextAndNinePhotosShowsInTheFeed() throws Exception {
        pictures(5);
        Backend.loginAs(app, "13500000031", "发帖人");
        MainActivity main = Circle.openAbout(2);
        final ReleaseSaidActivity rel = release(main);
        ((EditText) rel.findViewById(R.id.et_content)).setText("周末一起刷街");
        GridView grid = (GridView) rel.findViewById(R.id.mGridView);
        // With no photos the grid holds only the add cell at position 0; choosing from it adds all
        // five files.
        grid.performItemClick(null, 0, 0);
        Backend.await(() -> rel.imgs.size() == 5);
        // The add cell now sits at position 5; five more files would make 10, but the wait is for
        // 9, so the list stops at nine and the add cell disappears.
        grid.performItemClick(null, 5, 5);
        Backend.await(() -> rel.imgs.size() == 9);
        assertEquals("nine photos, no add cell", 9, grid.getAdapter().getCount());
        rel.findViewById(R.id.ll_release).performClick();
        // Publishing finishes the screen with RESULT_OK and the success toast.
        Backend.await(rel::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(rel).getResultCode());

        // Handing the result back makes the feed show the new post with all nine pictures.
        shadowOf(main).receiveResult(rel.getIntent(), Activity.RESULT_OK, null);
        View row = Circle.row(Circle.feed(main), "周末一起刷街");
        assertTrue(Circle.texts(row).startsWith("发帖人|"));
        assertEquals(9, ((ViewGroup) row.findViewById(R.id.nineGrid)).getChildCount());
        ((ViewGroup) row.findViewById(R.id.nineGrid)).getChildAt(0).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        // The full-screen viewer gets full image URLs that start with HttpUtil.IMG_ROOT.
        assertTrue(((List<?>) full.getSerializableExtra("imgs")).get(0).toString().startsWith(HttpUtil.IMG_ROOT));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, full).setup().get();
        Backend.await(() -> Backend.loaded((ImageView) photo.findViewById(R.id.viewPager).findViewById(R.id.image)));
    }

    @Test
    public void publishingAsksBeforeLosingWorkAndNeedsContent() throws Exception {
        pictures(2);
        Backend.loginAs(app, "13500000032", "发帖人二");
        final ReleaseSaidActivity rel = release(Circle.openAbout(2));
        GridView grid = (GridView) rel.findViewById(R.id.mGridView);
        grid.performItemClick(null, 0, 0);
        Backend.await(() -> rel.imgs.size() == 2);
        Dialog before = ShadowDialog.getLatestDialog();
        // Position 2 is the add cell after two photos; long-pressing it must leave the latest
        // dialog unchanged.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        assertEquals("no dialog for the add cell", before, ShadowDialog.getLatestDialog());
        ImageView picked = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_grid_image);
        // A drawable not created from a resource id reports -1, so this waits until the picked
        // photo replaces any placeholder.
        Backend.await(() -> shadowOf(picked.getDrawable()).getCreatedFromResId() == -1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除此图片吗？", ((TextView) ask.findViewById(R.id.dialog_msg)).getText().toString());
        ask.findViewById(R.id.dialog_positive).performClick();
        // Deleting a photo shrinks both mDataList and imgs, which must stay the same size.
        assertEquals(1, rel.mDataList.size());
        assertEquals(1, rel.imgs.size());

        rel.findViewById(R.id.ll_back).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertEquals("亲，确定要放弃本次发帖吗？", ((TextView) ask.findViewById(R.id.dialog_msg)).getText().toString());
        // Back only asks; the screen finishes after the positive button.
        assertFalse(rel.isFinishing());
        ask.findViewById(R.id.dialog_positive).performClick();
        assertTrue(rel.isFinishing());

        final ReleaseSaidActivity empty = release(Circle.openAbout(2));
        empty.findViewById(R.id.ll_release).performClick();
        // Publishing with no text and no photos shows a toast and keeps the screen open.
        awaitToast("请输入内容或选择图片");
        assertFalse(empty.isFinishing());
    }

    @Test
    public void loggedOutActionsOpenLogin() throws Exception {
        Circle.post(Backend.loginAs(app, "13500000041", "作者癸"), "游客看看", "");
        app.getSharedPreferences("userInfo", 0).edit().clear().commit();
        MainActivity main = Circle.openAbout(2);
        ListView lv = Circle.feed(main);
        Circle.row(lv, "游客看看").findViewById(R.id.ll_zang).performClick();
        Circle.row(lv, "游客看看").findViewById(R.id.ll_share).performClick();
        menu(lv, "游客看看").findViewById(R.id.item_gz).performClick();
        main.findViewById(R.id.tv_right).performClick();
        // The four actions above each started LoginActivity; getNextStartedActivity removes one
        // intent per call, so the loop checks them in turn.
        for (int i = 0; i < 4; i++) {
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
