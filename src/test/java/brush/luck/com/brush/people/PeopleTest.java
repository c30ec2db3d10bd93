/*
 * Exercises the people screens under Robolectric: another skater's homepage with follow and
 * unfollow and its follow, fan, video and skate lists, plus my own follows, fans and collections.
 * It also covers paging of those lists and the logged-out and stale-session paths. Data is seeded
 * by direct Backend calls with several users logged in in turn. sp is read after each loginAs to
 * capture that user's uid, and written directly to log out or to plant an expired token. Screens
 * are then opened through Ui and checked once their loads finish.
 */
package brush.luck.com.brush.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MyCollectionActivity;
import brush.luck.com.brush.activity.MyFansActivity;
import brush.luck.com.brush.activity.MyFollowActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.MyPlayVideoActivity;
import brush.luck.com.brush.activity.MyShoeActivity;
import brush.luck.com.brush.activity.NewsDetailsActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.VideoPlayDetailsActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.util.HttpUtil;

/** Another skater's homepage, my follows and fans, my collections. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. These are the same "userInfo" preferences the app reads for
     * uid, authToken and attention_num.
     */
    private final SharedPreferences sp = context.getSharedPreferences("userInfo", 0);

    @Before
    public void setUp() {
        Backend.start();
    }

    private static ListView pullList(android.app.Activity a) {
        // The rows live in the ListView inside the pull-to-refresh wrapper, not in the wrapper
        // itself.
        return ((PullToRefreshListView) a.findViewById(R.id.mPullListView)).getRefreshableView();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * 大鹏 follows 小燕 and owns one video and one skate entry. 阿明, logged in last, views that
     * homepage, follows and then unfollows.
     */
    @Test
    public void followsAnotherSkaterAndSeesTheirFollowsFansVideosAndSkates() throws Exception {
        String other = Backend.loginAs(context, "13600000111", "小燕");
        String otherUid = sp.getString("uid", "");
        String ta = Backend.loginAs(context, "13600000112", "大鹏");
        String uid = sp.getString("uid", "");
        Backend.call("attention", ta, "buid", otherUid);
        Backend.call("video_create", ta, "title", "倒滑教学", "url", "http://127.0.0.1/v.mp4", "avatar", "", "type", "1");
        Backend.call("edit_equipment", ta, "equipment_id", "1", "type", "1");
        Backend.loginAs(context, "13600000113", "阿明");

        ToHomepageActivity home = Ui.open(ToHomepageActivity.class, "uid", uid, "nickname", "大鹏", "mobile", "13600000112");
        // One follow (小燕) and no fans yet. The three spaces between the parts are part of the text
        // the screen builds.
        Backend.await(() -> text(home, R.id.tv_count).equals("关注 1   粉丝 0"));
        assertEquals("+关注", text(home, R.id.btn_follow));
        Ui.click(home, R.id.btn_follow);
        Backend.await(() -> text(home, R.id.btn_follow).equals("取消关注"));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        // Following raises the viewed user's fan count and updates the viewer's own stored
        // attention_num to "1".
        assertEquals("关注 1   粉丝 1", text(home, R.id.tv_count));
        assertEquals("1", sp.getString("attention_num", ""));

        Ui.click(home, R.id.tv_ta_fans);
        MyFansActivity fans = Ui.next(home, MyFansActivity.class);
        assertEquals("Ta的粉丝", text(fans, R.id.tv_title));
        // The only fan is the viewer, 阿明.
        Backend.await(() -> Ui.rows(pullList(fans)).toString().equals("[阿明]"));

        Ui.click(home, R.id.tv_ta_follow);
        MyFollowActivity follows = Ui.next(home, MyFollowActivity.class);
        assertEquals("Ta的关注", text(follows, R.id.tv_title));
        Backend.await(() -> Ui.rows(pullList(follows)).size() == 1);
        assertTrue(Ui.rows(pullList(follows)).get(0).contains("小燕"));
        Ui.tapRow(pullList(follows), 0);
        assertEquals(otherUid, Ui.started(follows, ToHomepageActivity.class).getStringExtra("uid"));

        Ui.click(home, R.id.tv_ta_video);
        MyPlayVideoActivity videos = Ui.next(home, MyPlayVideoActivity.class);
        Backend.await(() -> Ui.rows(pullList(videos)).size() == 1);
        assertTrue(Ui.rows(pullList(videos)).get(0).contains("倒滑教学"));

        Ui.click(home, R.id.tv_ta_shoe);
        MyShoeActivity shoes = Ui.next(home, MyShoeActivity.class);
        AdapterView<?> slv = (AdapterView<?>) shoes.findViewById(R.id.listView);
        Backend.await(() -> Ui.rows(slv).size() == 1);
        // Equipment 1, set above, shows up under this shoe name.
        assertTrue(Ui.rows(slv).get(0).contains("飞鹰 F6 平花鞋"));

        // Pressing the same button again unfollows. The counts and the stored attention_num drop
        // back, and the backend's fan list for 大鹏 is empty.
        Ui.click(home, R.id.btn_follow);
        Backend.await(() -> text(home, R.id.btn_follow).equals("+关注"));
        assertEquals("关注 1   粉丝 0", text(home, R.id.tv_count));
        assertEquals("0", sp.getString("attention_num", ""));
        assertEquals(0, ((List<?>) ((HashMap<String, Object>) Backend.call("user_fans", ta, "uid", uid)
                .get(HttpUtil.DATA)).get("members")).size());
    }

    @Test
    public void seesMyFollowsAndMyFans() throws Exception {
        // 追风 and 逐月 follow each other, so each of 逐月's lists holds exactly one row. 追风 gets an
        // avatar so its loading can be checked.
        String fan = Backend.loginAs(context, "13600000114", "追风");
        Backend.call("update_member", fan, "avatar_path", Backend.IMAGE);
        String fanUid = sp.getString("uid", "");
        String me = Backend.loginAs(context, "13600000115", "逐月");
        Backend.call("attention", fan, "buid", sp.getString("uid", ""));
        Backend.call("attention", me, "buid", fanUid);

        MyHomepageActivity home = Ui.myHomepage();
        home.findViewById(R.id.tv_attention).performClick();
        MyFollowActivity follows = Ui.next(home, MyFollowActivity.class);
        assertEquals("我的关注", text(follows, R.id.tv_title));
        Backend.await(() -> Ui.rows(pullList(follows)).size() == 1);
        assertTrue(Ui.rows(pullList(follows)).get(0).contains("追风"));

        home.findViewById(R.id.tv_fans).performClick();
        MyFansActivity fans = Ui.next(home, MyFansActivity.class);
        assertEquals("我的粉丝", text(fans, R.id.tv_title));
        Backend.await(() -> Ui.rows(pullList(fans)).size() == 1);
        assertTrue(Ui.rows(pullList(fans)).get(0).contains("追风"));
        View row = pullList(fans).getAdapter().getView(0, null, pullList(fans));
        Backend.await(() -> Backend.loaded((ImageView) row.findViewById(R.id.riv_avatar)));
        Ui.tapRow(pullList(fans), 0);
        assertEquals("追风", Ui.started(fans, ToHomepageActivity.class).getStringExtra("nickname"));
    }

    @Test
    public void collectsNewsAndAVideoAndOpensThemFromMyCollections() throws Exception {
        String me = Backend.loginAs(context, "13600000116", "收藏家");
        String vid = ((HashMap<?, ?>) Backend.call("video_create", me, "title", "刹车技巧", "url", "http://127.0.0.1/b.mp4",
                "avatar", "", "type", "2").get(HttpUtil.DATA)).get("video_id").toString();
        // The news screen is opened with id 2 and a title. Its collect toast is waited for before
        // the video is collected, so the two toasts can be counted.
        NewsDetailsActivity news = Ui.open(NewsDetailsActivity.class, "new_id", "2", "title", "苏州速度轮滑邀请赛赛程公布");
        Ui.click(news, R.id.tv_collect);
        Backend.await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        VideoPlayDetailsActivity video = Ui.open(VideoPlayDetailsActivity.class, "videoId", vid);
        Backend.await(() -> text(video, R.id.tv_title).equals("刹车技巧"));
        Ui.click(video, R.id.tv_collect);
        // The second toast is the video's collect result.
        Backend.await(() -> ShadowToast.shownToastCount() == 2);

        MyHomepageActivity home = Ui.myHomepage();
        home.findViewById(R.id.tv_collection).performClick();
        MyCollectionActivity collection = Ui.next(home, MyCollectionActivity.class);
        ListView lv = pullList(collection);
        // The first tab lists only collected news, so the video is not among its rows.
        Backend.await(() -> Ui.rows(lv).size() == 1);
        assertTrue(Ui.rows(lv).get(0).contains("苏州速度轮滑邀请赛赛程公布"));
        Ui.tapRow(lv, 0);
        android.content.Intent open = Ui.started(collection, NewsDetailsActivity.class);
        assertEquals("2", open.getStringExtra("new_id"));
        // The details screen is told the item is already collected.
        assertEquals(1, open.getIntExtra("is_collect", 0));

        Ui.click(collection, R.id.tv_tab2);
        Backend.await(() -> Ui.rows(lv).size() == 1 && Ui.rows(lv).get(0).contains("刹车技巧"));
        Ui.tapRow(lv, 0);
        assertEquals(vid, Ui.started(collection, VideoPlayDetailsActivity.class).getStringExtra("videoId"));
    }

    /** The list's rows once it has loaded its first page and, at its end, the next one. */
    private static ListView twoPages(Activity a) throws Exception {
        ListView lv = pullList(a);
        Backend.await(() -> Ui.rows(lv).size() == 10);
        // Triggers the list's load-more step by name, as reaching its end would.
        Backend.pull(a.findViewById(R.id.mPullListView), "startLoading");
        Backend.await(() -> Ui.rows(lv).size() == 11);
        assertEquals(11, new HashSet<>(Ui.rows(lv)).size());
        return lv;
    }

    @Test
    public void myFansFollowsAndCollectionsLoadTheirNextPageAtTheEnd() throws Exception {
        // Eleven users, one more than a page. Their mobiles come from "136000002" + (10 + i), for
        // example i = 0 gives 13600000210 and i = 10 gives 13600000220.
        String[] tokens = new String[11], uids = new String[11];
        for (int i = 0; i < 11; i++) {
            tokens[i] = Backend.loginAs(context, "136000002" + (10 + i), "轮友" + i);
            uids[i] = sp.getString("uid", "");
        }
        String me = Backend.loginAs(context, "13600000230", "人气王");
        for (int i = 0; i < 11; i++) {
            Backend.call("attention", tokens[i], "buid", sp.getString("uid", ""));
            Backend.call("attention", me, "buid", uids[i]);
            Backend.call("collect", me, "type", "1", "video_id", ((HashMap<?, ?>) Backend.call("video_create", me, "title", "花式" + i,
                    "url", "http://127.0.0.1/" + i + ".mp4", "avatar", "", "type", "1").get(HttpUtil.DATA)).get("video_id").toString());
        }
        twoPages(Ui.open(MyFansActivity.class));
        twoPages(Ui.open(MyFollowActivity.class));

        // The controller is kept so the test can drive the lifecycle later. No news is collected,
        // so the first tab shows the no-data image.
        ActivityController<MyCollectionActivity> c = Robolectric.buildActivity(MyCollectionActivity.class).setup();
        Backend.await(() -> c.get().findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE);
        Ui.click(c.get(), R.id.tv_tab2);
        ListView lv = twoPages(c.get());
        // back on my collections (from a video, say), they start again from the first page
        c.pause().resume();
        Backend.await(() -> Ui.rows(lv).size() == 10);
    }

    @Test
    public void homepageRules() throws Exception {
        Backend.loginAs(context, "13600000117", "自己");
        String uid = sp.getString("uid", "");
        ToHomepageActivity mine = Ui.open(ToHomepageActivity.class, "uid", uid);
        // On my own homepage the follow and chat actions are hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.ll_actions).getVisibility());
        Backend.await(() -> text(mine, R.id.tv_nickname).equals("自己"));

        // logged out, follow and chat ask for the login
        sp.edit().clear().commit();
        ToHomepageActivity home = Ui.open(ToHomepageActivity.class, "uid", uid);
        Backend.await(() -> text(home, R.id.tv_count).startsWith("关注 0"));
        Ui.click(home, R.id.btn_follow);
        Ui.started(home, LoginActivity.class);
        Ui.click(home, R.id.btn_chat);
        Ui.started(home, LoginActivity.class);
        // An unknown uid makes the homepage show a not-found toast.
        Ui.open(ToHomepageActivity.class, "uid", "99999");
        Backend.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStaleSessionSendsMyListsToTheLogin() throws Exception {
        Backend.loginAs(context, "13600000118", "过期");
        // The uid stays but the token is replaced with one the backend will reject.
        sp.edit().putString("authToken", "stale").commit();
        for (Class<? extends Activity> cls : Arrays.asList(MyFollowActivity.class, MyCollectionActivity.class)) {
            Activity a = Ui.open(cls);
            // The list finishes itself, opens the login and clears the stored uid.
            Backend.await(a::isFinishing);
            Ui.started(a, LoginActivity.class);
            assertEquals("", sp.getString("uid", ""));
            // The rejection cleared the stored session, so a uid and the stale token are put back
            // for the next screen.
            sp.edit().putString("uid", "1").putString("authToken", "stale").commit();
        }
    }
}
