package brush.luck.com.brush.video;

import static brush.luck.com.brush.match.MatchJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.Screens;
import brush.luck.com.brush.activity.CommentListActivity;
import brush.luck.com.brush.activity.FillintheVideoActivity;
import brush.luck.com.brush.activity.GoSubmissionActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.MyPlayVideoActivity;
import brush.luck.com.brush.activity.SearchVideoActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.VideoListActivity;
import brush.luck.com.brush.activity.VideoPlayDetailsActivity;
import brush.luck.com.brush.banner.BannerPagerAdapter;
import brush.luck.com.brush.banner.BannerViewPager;
import brush.luck.com.brush.customview.HeaderGridView;
import brush.luck.com.brush.customview.IconCenterEditText;
import brush.luck.com.brush.refreshlayout.PullToRefreshHeaderGridView;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** The video jobs, each through the app's own screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    @Before
    public void startBackend() {
        Backend.start();
    }

    /**
     * Focus is requested and also registered with the shadow activity before the text is set.
     * Screen code that asks the activity for its current focus then finds this field, as it would
     * after a real tap.
     */
    static void type(Activity a, int id, String text) {
        EditText et = (EditText) a.findViewById(id);
        et.requestFocus();
        shadowOf(a).setCurrentFocus(et);
        et.setText(text);
    }

    /**
     * Throws if the id is missing from the view or is not a TextView, so a wrong id fails the test
     * at once instead of comparing against nothing.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list as its adapter binds it (with the row's own listeners). */
    static View row(AbsListView lv, int i) {
        // A null convertView makes the adapter inflate and bind a fresh row on every call. The
        // result is not the view the list displays, and clicks on it reach only listeners the
        // adapter set on the row itself. In the video home's grid, position 0 is the header and
        // position 2 is the first video, as the tests below use it.
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * Binds every adapter position afresh and reads its tv_title, so the result follows the
     * adapter's current order; an empty adapter gives an empty list.
     */
    static List<String> titles(AbsListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(text(row(lv, i), R.id.tv_title));
        }
        return out;
    }

    /** Picks entry i of the drop-down that the header opened. */
    static void pick(int i) {
        // The popup must still be the latest one, opened by the header tap just before. The row
        // index is passed as both position and id, so entry 1 is reported as position 1 and id 1.
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv1);
        lv.performItemClick(row(lv, i), i, i);
    }

    static void awaitToast(String text) throws Exception {
        // Only the newest toast is compared. If an earlier step already left a toast with this
        // exact text, the wait ends immediately.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    static List<HashMap<String, Object>> rows(String endpoint, String token, String... kv) throws Exception {
        // The backend answers some endpoints with a plain list and others with a map holding the
        // list under "models"; both shapes are unwrapped here. A map without "models" gives null.
        Object data = Backend.call(endpoint, token, kv).get(HttpUtil.DATA);
        return (List<HashMap<String, Object>>) (data instanceof List ? data : ((HashMap<String, Object>) data).get("models"));
    }

    @SuppressWarnings("unchecked")
    static String newVideo(String token, String title, String type) throws Exception {
        // The url is built from the title, so each title yields its own address, and every video
        // gets Backend.IMAGE as its cover. The id is run through Tools.formatString so it can be
        // compared with the String extras the screens put in intents.
        HashMap<String, Object> data = (HashMap<String, Object>) Backend.call("video_create", token, "title", title,
                "content", "", "url", "http://v.example.com/" + title + ".mp4", "avatar", Backend.IMAGE, "type", type).get(HttpUtil.DATA);
        return Tools.formatString(data.get("video_id"));
    }

    /** The 赛事 tab's first page, the video home, once its newest videos arrived: its fragment's grid. */
    static HeaderGridView videoHome(MainActivity main) throws Exception {
        main.findViewById(R.id.rb_event).performClick();
        // Idling the main looper lets the tab switch and its fragment transactions finish before
        // the fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives its page 0, here
        // nested inside the fragment tagged "tab1".
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp + ":0");
        HeaderGridView grid = ((PullToRefreshHeaderGridView) home.getView().findViewById(R.id.pullGridView)).getRefreshableView();
        // Waiting for more than two cells means the header slots are filled and at least one video
        // sits at position 2.
        Backend.await(() -> grid.getAdapter().getCount() > 2);
        return grid;
    }

    /** Opens the video home from MainActivity, taps the view (in its header, or the tab's 投稿) and gives the screen it starts. */
    static Intent fromVideoHome(int id) throws Exception {
        // Each call builds a new MainActivity, so the returned intent comes only from this tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeaderGridView grid = videoHome(main);
        (id == R.id.tv_tg ? main.findViewById(id) : row(grid, 0).findViewById(id)).performClick();
        // The intent is taken off the shadow's queue, so a second call would not return it again;
        // null means the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    static String uid() {
        // Holds the uid of whoever logged in last, or an empty string before any login.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("uid", "");
    }

    /** The soft keyboard opening or closing, as the window resizes the comment screen for it. */
    static void keyboard(Activity a, boolean shown) {
        // Shrinks the root's bottom by 300 pixels when shown and stretches it to the decor height
        // when hidden. For example, a decor 800 high gives a bottom of 500 when the root ended at
        // 800. Layout listeners on this view then see the same change a real keyboard would cause.
        View root = a.findViewById(R.id.keyboardRelativeLayout);
        int full = a.getWindow().getDecorView().getHeight();
        root.layout(root.getLeft(), root.getTop(), root.getRight(), shown ? root.getBottom() - 300 : full);
    }

    @Test
    public void theVideoHomeShowsBannerRecommendedAndNewestAndOpensThem() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000009", "首页");
        // Type "2" with thirty video_info calls gives this video a play count of 30, which the
        // recommended grid must show as text.
        String hot = newVideo(token, "首页热门", "2");
        for (int i = 0; i < 30; i++) {
            Backend.call("video_info", token, "video_id", hot);
        }
        // Created after the popular video, so the newest-first section shows it at position 2,
        // just after the header.
        String newest = newVideo(token, "首页最新", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeaderGridView grid = videoHome(main);
        View head = row(grid, 0);
        assertEquals("首页最新", text(row(grid, 2), R.id.tv_title));
        GridView recommended = (GridView) head.findViewById(R.id.mGridView1);
        // The recommended grid holds at most four videos, however many exist.
        assertTrue(recommended.getAdapter().getCount() <= 4);
        assertEquals("首页热门", text(row(recommended, 0), R.id.tv_title));
        assertEquals("30", text(row(recommended, 0), R.id.tv_play_num));
        BannerViewPager banner = (BannerViewPager) head.findViewById(R.id.banner_pager);
        // Two banners are expected from the ads the backend is seeded with; the wait covers their
        // asynchronous load.
        Backend.await(() -> ((BannerPagerAdapter) banner.getAdapter()).getActualCount() == 2);
        ImageView ad = (ImageView) ((BannerPagerAdapter) banner.getAdapter()).getView(0, null, banner).findViewById(R.id.imageview);
        Backend.await(() -> Backend.loaded(ad));

        int[] taps = {R.id.ll_tab1, R.id.rl_more_tj, R.id.rl_more_news, R.id.icet_search};
        // Each entry pairs with the tap at the same index, as "key=value" of the int extra
        // expected. For example "pty=2" for rl_more_news becomes key "pty" with value 2. The empty
        // fourth entry is the search box, whose intent carries no extra to check.
        String[] extras = {"type=1", "pty=1", "pty=2", ""};
        for (int i = 0; i < taps.length; i++) {
            head.findViewById(taps[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(i < 3 ? VideoListActivity.class.getName() : SearchVideoActivity.class.getName(), next.getComponent().getClassName());
            if (i < 3) {
                String[] kv = extras[i].split("=");
                assertEquals(Integer.parseInt(kv[1]), next.getIntExtra(kv[0], 0));
            }
        }
        // Tapping the loaded banner image opens the seeded ad's video, whose title and id come
        // from the seed data.
        ad.performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("精彩视频推荐", video.getStringExtra("title"));
        assertEquals("1", video.getStringExtra("videoId"));
        row(recommended, 0).performClick();
        assertEquals(hot, shadowOf(main).getNextStartedActivity().getStringExtra("videoId"));
        row(grid, 2).performClick();
        assertEquals(newest, shadowOf(main).getNextStartedActivity().getStringExtra("videoId"));
    }

    @Test
    public void theVideoHomeOpensWithNoBanners() throws Exception {
        // The ads list is shared seed data. A copy is kept so the finally block can restore the
        // type "2" entries removed here and later tests still see banners.
        List<Map<String, Object>> ads = stored("ads");
        List<Map<String, Object>> seedAds = new ArrayList<>(ads);
        ads.removeIf(ad -> "2".equals(ad.get("type")));
        try {
            newVideo(Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000010", "无横幅"), "无横幅", "1");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            HeaderGridView grid = videoHome(main);
            // A non-empty "images" preference signals that the home has finished handling the ad
            // answer. Only after that does zero banners prove the absence rather than a pending
            // load.
            Backend.await(() -> !main.getSharedPreferences("userInfo", 0).getString("images", "").isEmpty());
            BannerViewPager banner = (BannerViewPager) row(grid, 0).findViewById(R.id.banner_pager);
            assertEquals(0, ((BannerPagerAdapter) banner.getAdapter()).getActualCount());
            // Writes a screenshot of the banner-less home under target/ for inspection.
            Screens.capture(main, new File("target/video-home-no-banners.png"));
        } finally {
            ads.clear();
            ads.addAll(seedAds);
        }
    }

    @Test
    public void submitAVideoWithItsCover() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000001", "投稿人");
        // The picker is pointed at a temporary folder that holds a single 64×48 PNG, so choosing
        // from the album has exactly one photo to return.
        File pics = Files.createTempDirectory("pics").toFile();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "cover.png"));
        System.setProperty("brush.pictures", pics.getPath());

        GoSubmissionActivity go = Robolectric.buildActivity(GoSubmissionActivity.class, fromVideoHome(R.id.tv_tg)).setup().get();
        type(go, R.id.et_content, "https://v.example.com/skate/night.mp4");
        go.findViewById(R.id.btn_next).performClick();
        // The fill-in screen is started for a result, so it is read from the for-result queue
        // rather than the plain started-activity queue.
        Intent next = shadowOf(go).getNextStartedActivityForResult().intent;
        assertEquals("https://v.example.com/skate/night.mp4", next.getStringExtra("url"));

        FillintheVideoActivity fill = Robolectric.buildActivity(FillintheVideoActivity.class, next).setup().get();
        fill.findViewById(R.id.ll_camera).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        // Idling runs the picked photo's handling. The wait then lasts until the upload dialog
        // closes, after which the preview must be visible.
        shadowOf(Looper.getMainLooper()).idle();
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, fill.findViewById(R.id.iv_image).getVisibility());
        type(fill, R.id.et_title, "外滩夜刷");
        type(fill, R.id.et_content, "周末和朋友一起");
        fill.findViewById(R.id.rl_type).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Entry 1 of the type dialog is 比赛视频, which the backend later holds as type "2".
        types.performItemClick(row(types, 1), 1, 1);
        assertEquals("比赛视频", text(fill.getWindow().getDecorView(), R.id.tv_type));
        fill.findViewById(R.id.ll_right).performClick();
        awaitToast("发布成功");
        assertTrue(fill.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fill).getResultCode());
        // Handing RESULT_OK back to the submission screen must close it as well, ending the
        // two-step flow.
        shadowOf(go).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(go.isFinishing());

        // Type "5" with this uid lists the user's own videos; index 0 is taken as the newest and
        // must be the one just published.
        HashMap<String, Object> mine = rows("video_list", token, "uid", uid(), "type", "5", "sort", "0").get(0);
        assertEquals("外滩夜刷", mine.get("title"));
        assertEquals("周末和朋友一起", mine.get("content"));
        assertEquals("2", Tools.formatString(mine.get("type")));
        assertEquals("https://v.example.com/skate/night.mp4", mine.get("url"));
        assertTrue(Tools.formatString(mine.get("avatar")).startsWith("1"));
        HeaderGridView home = videoHome(Robolectric.buildActivity(MainActivity.class).setup().get());
        View newest = row(home, 2);
        assertEquals("外滩夜刷", text(newest, R.id.tv_title));
        // The new video leads the newest section of a freshly built home, and its cover image must
        // load there.
        Backend.await(() -> Backend.loaded((ImageView) newest.findViewById(R.id.iv_image)));
    }

    @Test
    public void commentReplyAndDeleteMine() throws Exception {
        // The owner seeds one comment and sets an avatar, so the list has a row whose avatar image
        // can load. Logging in as a second user then makes that user the author of everything
        // typed later.
        String owner = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000002", "视频主");
        String id = newVideo(owner, "双排基础", "1");
        Backend.call("video_comment", owner, "video_id", id, "content", "欢迎交流");
        Backend.call("update_member", owner, "avatar_path", Backend.IMAGE);
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000003", "路人甲");

        VideoPlayDetailsActivity p = Robolectric.buildActivity(VideoPlayDetailsActivity.class,
                new Intent().putExtra("videoId", id)).setup().get();
        p.findViewById(R.id.tv_comment).performClick();
        CommentListActivity c = Robolectric.buildActivity(CommentListActivity.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.listview);
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        Backend.await(() -> Backend.loaded((ImageView) row(lv, 0).findViewById(R.id.iv_avatar)));

        // The keyboard is opened before typing and closed after sending, matching how the screen
        // expects a real input session.
        keyboard(c, true);
        type(c, R.id.reply, "刷得漂亮");
        c.findViewById(R.id.send_msg).performClick();
        awaitToast("评论成功！");
        keyboard(c, false);
        // The new comment comes first, which moves the owner's comment to row 1.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("刷得漂亮", text(row(lv, 0), R.id.tv_content));

        // Tapping another user's comment turns the input into a reply to them, as the hint shows.
        // After sending, the hint returns to the default.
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
        // The owner's comment is index 1 in the backend answer as well, and its "reply" list must
        // now hold the text sent.
        HashMap<String, Object> held = rows("video_comments", token, "video_id", id).get(1);
        assertEquals("求教程", ((List<HashMap<String, Object>>) held.get("reply")).get(0).get("content"));

        // Long-pressing the user's own comment asks for confirmation; confirming deletes it and
        // leaves only the owner's comment.
        row(lv, 0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定删除此条评论吗?", text(d.getWindow().getDecorView(), R.id.tv_content));
        d.findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        assertEquals("欢迎交流", text(row(lv, 0), R.id.tv_content));

        // The reply sits in the nested list of the owner's comment row; deleting it must empty
        // that list both on screen and in the backend.
        row((ListView) row(lv, 0).findViewById(R.id.lv), 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> ((ListView) row(lv, 0).findViewById(R.id.lv)).getAdapter().getCount() == 0);
        assertTrue(((List<?>) rows("video_comments", token, "video_id", id).get(0).get("reply")).isEmpty());
    }

    @Test
    public void browseVideosByCategoryAndSort() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000004", "教练");
        // Type "3" lists under 教学. Three views make this video rank first under the default sort,
        // ahead of the one created after it.
        String braking = newVideo(token, "刹车教学", "3");
        for (int i = 0; i < 3; i++) {
            Backend.call("video_info", token, "video_id", braking);
        }
        newVideo(token, "转弯教学", "3");
        newVideo(token, "街头集锦", "1");

        VideoListActivity v = Robolectric.buildActivity(VideoListActivity.class, fromVideoHome(R.id.ll_tab3)).setup().get();
        GridView grid = ((PullToRefreshHeaderGridView) v.findViewById(R.id.pullGridView)).getRefreshableView();
        List<String> mine = Arrays.asList("刹车教学", "转弯教学");
        // Only this test's titles are kept, so other videos in the same category cannot change the
        // order being checked.
        Callable<List<String>> shown = () -> titles(grid).stream().filter(mine::contains).collect(Collectors.toList());
        Backend.await(() -> shown.call().size() == 2);
        assertEquals("教学", text(v.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(mine, shown.call());
        Backend.await(() -> Backend.loaded((ImageView) row(grid, 0).findViewById(R.id.iv_image)));

        v.findViewById(R.id.tv_sort).performClick();
        // Entry 2 of the sort drop-down is 最新, which puts the later-created 转弯教学 first.
        pick(2);
        Backend.await(() -> shown.call().equals(Arrays.asList("转弯教学", "刹车教学")));
        assertEquals("最新", text(v.getWindow().getDecorView(), R.id.tv_sort));

        v.findViewById(R.id.tv_fenlei).performClick();
        // Entry 1 of the category drop-down switches to 集锦, where the type "1" video just created
        // comes first and the 教学 videos drop out.
        pick(1);
        Backend.await(() -> titles(grid).get(0).equals("街头集锦"));
        assertEquals("集锦", text(v.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(!titles(grid).contains("转弯教学"));
    }

    @Test
    public void searchVideosByTitle() throws Exception {
        // Logs in with an empty nickname; this search depends only on the video's title.
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000005", "");
        String id = newVideo(token, "螺旋桨转体", "1");
        SearchVideoActivity s = Robolectric.buildActivity(SearchVideoActivity.class, fromVideoHome(R.id.icet_search)).setup().get();
        IconCenterEditText box = (IconCenterEditText) s.findViewById(R.id.icet_search);
        GridView grid = (GridView) s.findViewById(R.id.mGridView);
        box.setText("螺旋桨");
        // Triggering the search action runs the same path as pressing search on the keyboard; a
        // partial title must still find the video.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("螺旋桨转体", text(row(grid, 0), R.id.tv_title));
        Backend.await(() -> Backend.loaded((ImageView) row(grid, 0).findViewById(R.id.iv_image)));
        row(grid, 0).performClick();
        Intent play = shadowOf(s).getNextStartedActivity();
        assertEquals(VideoPlayDetailsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(id, play.getStringExtra("videoId"));

        box.setText("没有这种视频");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match empties the grid and shows the no-data image.
        Backend.await(() -> grid.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, s.findViewById(R.id.iv_nodata).getVisibility());
    }

    @Test
    public void watchAVideoAndCollectIt() throws Exception {
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000006", "收藏家");
        String id = newVideo(token, "夜刷外滩", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 2 of the home is the newest video, the one just created.
        row(videoHome(main), 2).performClick();
        VideoPlayDetailsActivity p = Robolectric.buildActivity(VideoPlayDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(id, p.getIntent().getStringExtra("videoId"));
        View screen = p.getWindow().getDecorView();
        // The comment count text is set once the details have arrived; "评论(0)" shows that load has
        // finished.
        Backend.await(() -> text(screen, R.id.tv_comment).equals("评论(0)"));
        p.findViewById(R.id.tv_collect).performClick();
        // Each tap toggles the collection, and the label and the backend list of type "1" collects
        // must follow it both ways.
        awaitToast("收藏成功");
        assertEquals("已收藏", text(screen, R.id.tv_collect));
        assertEquals(id, Tools.formatString(rows("user_my_collects", token, "type", "1").get(0).get("video_id")));

        p.findViewById(R.id.tv_collect).performClick();
        awaitToast("取消收藏");
        assertEquals("收藏", text(screen, R.id.tv_collect));
        assertTrue(rows("user_my_collects", token, "type", "1").isEmpty());

        p.findViewById(R.id.tv_comment).performClick();
        Intent comments = shadowOf(p).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(id, comments.getStringExtra("id"));
    }

    @Test
    public void myVideosAndAnotherUsersVideos() throws Exception {
        String other = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000008", "别人");
        // The other user's uid is read now, because the next login replaces the stored uid.
        String otherUid = uid();
        newVideo(other, "别人的视频", "1");
        String token = Backend.loginAs(RuntimeEnvironment.getApplication(), "13400000007", "我");
        // Created without an avatar, so this video has no cover and its row must fall back to the
        // placeholder image.
        Backend.call("video_create", token, "title", "我的第一条", "url", "http://v.example.com/1.mp4", "type", "1");
        newVideo(token, "我的第二条", "1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_me).performClick();
        MyHomepageActivity home = Robolectric.buildActivity(MyHomepageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        home.findViewById(R.id.tv_video).performClick();
        MyPlayVideoActivity m = Robolectric.buildActivity(MyPlayVideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.ll_touhap).getVisibility());
        ListView lv = ((PullToRefreshListView) m.findViewById(R.id.mPullListView)).getRefreshableView();
        Backend.await(() -> lv.getAdapter().getCount() == 2);
        // a row still loading its cover, reused for the video without one, keeps the placeholder
        Glide.get(m).clearMemory();
        View reused = row(lv, 0);
        // Glide keeps the running request as the ImageView's tag, which lets the test wait for
        // that request to stop.
        Request pending = (Request) reused.findViewById(R.id.iv_image).getTag();
        // Rebinding the same view for position 1, the video without a cover, must not let the old
        // request overwrite the placeholder.
        lv.getAdapter().getView(1, reused, lv);
        Backend.await(() -> !pending.isRunning());
        assertEquals(R.mipmap.back_4b3, shadowOf(((ImageView) reused.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("我的第二条", "我的第一条"), titles(lv));
        // Calls the list's long-click listener directly with position 0, the newest video, without
        // a row view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除此视频吗？", text(d.getWindow().getDecorView(), R.id.dialog_msg));
        d.findViewById(R.id.dialog_positive).performClick();
        Backend.await(() -> lv.getAdapter().getCount() == 1);
        // The backend must agree that one of the user's videos remains.
        assertEquals(1, rows("video_list", token, "uid", uid(), "type", "5", "sort", "0").size());

        m.findViewById(R.id.btn_submission).performClick();
        Intent go = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(GoSubmissionActivity.class.getName(), go.getComponent().getClassName());
        // The video is created directly while the submission screen is notionally open. Handing
        // back RESULT_OK must then make the list reload and show it.
        newVideo(token, "我的新投稿", "1");
        shadowOf(m).receiveResult(go, Activity.RESULT_OK, null);
        Backend.await(() -> titles(lv).equals(Arrays.asList("我的新投稿", "我的第一条")));

        ToHomepageActivity page = Robolectric.buildActivity(ToHomepageActivity.class,
                new Intent().putExtra("uid", otherUid).putExtra("nickname", "别人")).setup().get();
        page.findViewById(R.id.tv_ta_video).performClick();
        MyPlayVideoActivity theirs = Robolectric.buildActivity(MyPlayVideoActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // On another user's page, the submission bar is hidden.
        assertEquals(View.GONE, theirs.findViewById(R.id.ll_touhap).getVisibility());
        ListView lv2 = ((PullToRefreshListView) theirs.findViewById(R.id.mPullListView)).getRefreshableView();
        Backend.await(() -> titles(lv2).equals(Arrays.asList("别人的视频")));
        lv2.getOnItemLongClickListener().onItemLongClick(lv2, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Deleting someone else's video is refused with a toast, and the list keeps its single
        // row.
        awaitToast("无权操作");
        assertEquals(1, lv2.getAdapter().getCount());
    }
}
