/*
 * Tests the event features of the 约 tab, each driven from the screen that opens it. Events and
 * users are created through Backend.call and the login helper. Activities are then built with
 * Robolectric, and the tests wait with Backend.await for asynchronous loads. Each click is checked
 * through the next queued Intent. Static helpers are shared by all tests, and some are imported
 * elsewhere: login, newEvent, info, details, type, pictures, choose, pickTime and texts2click.
 * setUp resets the static city fields in MyApplication, because some tests change them.
 */
package brush.luck.com.brush.event;

import static brush.luck.com.brush.event.PhotosTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivityNearActivity;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.activity.ActivitysMember;
import brush.luck.com.brush.activity.BaiduMapActivity;
import brush.luck.com.brush.activity.ChatActivity;
import brush.luck.com.brush.activity.CityActivity;
import brush.luck.com.brush.activity.CreateActivitys;
import brush.luck.com.brush.activity.ImagesActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.PhotoActivity;
import brush.luck.com.brush.activity.SearchActivity;
import brush.luck.com.brush.activity.ShopDetailsActivity;
import brush.luck.com.brush.activity.StoresActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.activity.TrainDetailsActivity;
import brush.luck.com.brush.activity.TrainsListActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.date_wheelview.WheelView;

/** The events jobs of the 约 tab, each followed from the screen that opens it, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * MyApplication.city and cityId are static and several tests change cityId, so every test
     * starts from 无锡 / 157.
     */
    @Before
    public void setUp() {
        Backend.start();
        MyApplication.city = "无锡";
        MyApplication.cityId = "157";
    }

    static String login(String mobile, String nickname) throws Exception {
        return Backend.loginAs(RuntimeEnvironment.getApplication(), mobile, nickname);
    }

    /** an event in the city, starting in a day, with its photos (paths joined by #) */
    static String newEvent(String token, String title, String city, String imgs) throws Exception {
        // Times are epoch seconds. The event opens one day ahead (86400), ends an hour after that
        // (90000), and closes sign-up earlier (80000).
        long now = System.currentTimeMillis() / 1000;
        // The phone passed here is the event's contact number. It is what the phone dialog and the
        // chat user id are later checked against, not the organizer's login mobile.
        HashMap<String, Object> r = Backend.call("activity_create", token, "title", title, "open_time", "" + (now + 86400),
                "end_time", "" + (now + 90000), "deadline", "" + (now + 80000), "address", "蠡湖大道1号",
                "phone", "13100000001", "lng", "120.27", "lat", "31.54", "province", "10", "city", city, "town", "1018",
                "content", "一起刷街", "notice", "带护具", "cover", "1cover.jpg", "imgs", imgs);
        // The new event id is read from the reply's data map.
        return data(r).get("aid").toString();
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> data(HashMap<String, Object> reply) {
        return (HashMap<String, Object>) reply.get("data");
    }

    static HashMap<String, Object> info(String token, String aid) throws Exception {
        return data(Backend.call("info", token, "aid", aid));
    }

    static ListView list(Activity a) {
        // Unwraps the pull-to-refresh container to reach the ListView inside it.
        return ((PullToRefreshListView) a.findViewById(R.id.mPullListView)).getRefreshableView();
    }

    static View row(ListView lv, int position) {
        // Builds a fresh row view without a convertView, so each call reflects the adapter's
        // current data.
        return lv.getAdapter().getView(position, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Intent next(Activity a, Class<?> screen) {
        // Removes the oldest queued Intent and fails unless it targets the expected screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static ActivitysDetails details(Intent intent) throws Exception {
        final ActivitysDetails d = Robolectric.buildActivity(ActivitysDetails.class, intent).setup().get();
        // tv_member ends with "人" only once the event details have loaded, so this waits for the
        // whole page.
        Backend.await(() -> text(d.getWindow().getDecorView(), R.id.tv_member).endsWith("人"));
        return d;
    }

    static ActivitysDetails details(String aid) throws Exception {
        return details(new Intent().putExtra("aid", aid));
    }

    /** types into the field dialog a row opens, and saves */
    static void type(Activity a, int row, String value) {
        // Clicking the row opens a text dialog; the value goes into et_name and btn_commit saves
        // it.
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(value);
        d.findViewById(R.id.btn_commit).performClick();
    }

    /** a pictures folder with n small images for the picker stand-in */
    static void pictures(int n) throws Exception {
        // Writes n 40×30 PNG files (p0.png …) into a cache folder and publishes its path under the
        // system property brush.pictures.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            try (OutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.setProperty("brush.pictures", dir.getPath());
    }

    static void choose(WheelView wheel, String item) {
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
            // The call is made on the wanted label, so a null adapter item does not throw.
            if (item.equals(wheel.getAdapter().getItem(i))) {
                wheel.setCurrentItem(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theNearbyHubShowsEventsSkatersShopsAndTrainingAndOpensThem() throws Exception {
        String organizer = login("13100000001", "湖滨队长");
        String aid = newEvent(organizer, "湖滨夜刷", "157", "");
        // The organizer gets an avatar and reports a location in city 157, so they show up among
        // nearby skaters.
        Backend.call("update_member", organizer, "avatar_path", Backend.IMAGE);
        Backend.call("near", organizer, "lng", "120.28", "lat", "31.50", "city", "157");
        // A second user logs in last, so the hub is viewed by someone other than the organizer.
        login("13100000002", "阿伦");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_about).performClick();
        // The hub view exists only after the tab has loaded, so findViewById returns null until
        // then.
        Backend.await(() -> main.findViewById(R.id.tv_guid2) != null);
        main.findViewById(R.id.tv_guid2).performClick();
        final ListView acts = (ListView) main.findViewById(R.id.multi1);
        Backend.await(() -> acts.getAdapter().getCount() > 0);
        assertEquals("湖滨夜刷", text(row(acts, 0), R.id.tv_title));
        assertEquals("未开始", text(row(acts, 0), R.id.tv_state));
        ListView people = (ListView) main.findViewById(R.id.multi2);
        View skater = row(people, 0);
        for (int i = 1; !text(skater, R.id.tv_name).equals("湖滨队长"); i++) skater = row(people, i);
        assertEquals("湖滨队长", text(skater, R.id.tv_name));
        assertEquals("3.06km", text(skater, R.id.tv_min));
        ImageView avatar = (ImageView) skater.findViewById(R.id.riv_avatar);
        // Native graphics mode lets the avatar bitmap actually decode, so the load can be observed
        // on the ImageView.
        Backend.await(() -> Backend.loaded(avatar));
        assertEquals("滨湖轮滑装备店", text(row((ListView) main.findViewById(R.id.multi3), 0), R.id.tv_name));
        ListView trains = (ListView) main.findViewById(R.id.pullListView);
        assertEquals("梁溪轮滑培训中心", text(row(trains, 1), R.id.tv_name));

        row(acts, 0).performClick();
        assertEquals(aid, next(main, ActivitysDetails.class).getStringExtra("aid"));
        skater.performClick();
        assertEquals("湖滨队长", next(main, ToHomepageActivity.class).getStringExtra("nickname"));
        row((ListView) main.findViewById(R.id.multi3), 0).performClick();
        assertEquals("1", next(main, ShopDetailsActivity.class).getStringExtra("store_id"));
        row(trains, 1).performClick();
        // The extra key is spelled "tarin_id" as the screen reads it.
        assertEquals("1", next(main, TrainDetailsActivity.class).getStringExtra("tarin_id"));
        // links and screens are parallel arrays: the link at index i must start the screen at
        // index i.
        int[] links = {R.id.rl_more_acs, R.id.rl_shop, R.id.rl_more_training, R.id.icet_search};
        Class<?>[] screens = {ActivityNearActivity.class, StoresActivity.class, TrainsListActivity.class, SearchActivity.class};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            next(main, screens[i]);
        }
    }

    @Test
    public void choosingACityReloadsTheHubForIt() throws Exception {
        String organizer = login("13100000003", "北京队长");
        // One event in city 36 and one in 157, so the top row of the list shows which city the hub
        // loaded.
        newEvent(organizer, "长安街夜刷", "36", "");
        newEvent(organizer, "蠡湖晨刷", "157", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_about).performClick();
        Backend.await(() -> main.findViewById(R.id.tv_guid2) != null);
        main.findViewById(R.id.tv_guid2).performClick();
        ListView acts = (ListView) main.findViewById(R.id.multi1);
        Backend.await(() -> acts.getAdapter().getCount() > 0);

        // Each pick gives how to choose a city (the btn_b button or a search list), the label
        // expected on tv_address, and the event expected first.
        for (String[] pick : new String[][]{{"btn_b", "北京", "长安街夜刷"}, {"list", "无锡", "蠡湖晨刷"}}) {
            main.findViewById(R.id.tv_address).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            CityActivity city = Robolectric.buildActivity(CityActivity.class, open).setup().get();
            if (pick[0].equals("list")) {
                ListView list = (ListView) city.findViewById(R.id.listview);
                ((EditText) city.findViewById(R.id.input_search_query)).setText("wu");
                // Searching "wu" narrows the list to one row, which is then clicked.
                Backend.await(() -> list.getAdapter().getCount() == 1);
                list.performItemClick(row(list, 0), 0, 0);
            } else {
                city.findViewById(R.id.btn_b).performClick();
            }
            assertTrue(city.isFinishing());
            // The city screen's result is delivered to MainActivity by hand; it must update the
            // label and reload the list.
            shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(city).getResultIntent());
            assertEquals(pick[1], ((TextView) main.findViewById(R.id.tv_address)).getText().toString());
            Backend.await(() -> text(row(acts, 0), R.id.tv_title).equals(pick[2]));
        }
        // The last pick, 无锡, must leave the shared city id at 157.
        assertEquals("157", MyApplication.cityId);
    }

    @Test
    public void theNearbyListPagesAndOpensAnEvent() throws Exception {
        String organizer = login("13100000004", "苏州队长");
        // Eleven events in one city: the first page shows at least ten, newest first, and a
        // pull-up must load the oldest as row 10.
        for (int i = 0; i < 11; i++) newEvent(organizer, "苏州活动" + i, "154", "");
        MyApplication.cityId = "154";
        ActivityNearActivity near = Robolectric.buildActivity(ActivityNearActivity.class).setup().get();
        ListView lv = list(near);
        Backend.await(() -> lv.getAdapter().getCount() >= 10);
        assertEquals("苏州活动10", text(row(lv, 0), R.id.tv_title));
        pullUp(near);
        Backend.await(() -> lv.getAdapter().getCount() >= 11);
        assertEquals("苏州活动0", text(row(lv, 10), R.id.tv_title));
        lv.performItemClick(row(lv, 10), 10, 10);
        String aid = next(near, ActivitysDetails.class).getStringExtra("aid");
        assertEquals("苏州活动0", info(organizer, aid).get("title"));
    }

    /**
     * The pull listener is a private field named "listener" on the pull view's superclass. It is
     * read by reflection and onPullUpToRefresh is called directly instead of simulating a gesture.
     * Renaming that field breaks this helper.
     */
    static void pullUp(ActivityNearActivity near) throws Exception {
        Object pull = near.findViewById(R.id.mPullListView);
        java.lang.reflect.Field f = pull.getClass().getSuperclass().getDeclaredField("listener");
        f.setAccessible(true);
        ((brush.luck.com.brush.refreshlayout.PullToRefreshBase.OnRefreshListener) f.get(pull)).onPullUpToRefresh(null);
    }

    @Test
    public void anEventShowsItsPhotosMembersOrganizerMapAndPhone() throws Exception {
        String organizer = login("13100000005", "惠山队长");
        String aid = newEvent(organizer, "惠山古镇刷街", "157", "1a.jpg#1b.jpg");
        // A second user signs up, so the details page shows one member; that user is also the one
        // logged in afterwards.
        Backend.call("activity_sign", login("13100000006", "小周"), "aid", aid, "name", "周同学", "phone", "13100000006");
        // the address row tapped before the details arrive opens nothing
        ActivitysDetails early = Robolectric.buildActivity(ActivitysDetails.class, new Intent().putExtra("aid", aid)).create().get();
        early.findViewById(R.id.rl_ac_address).performClick();
        assertNull(shadowOf(early).getNextStartedActivity());
        // Because 小周 is the logged-in user and has signed up, the button reads "报名成功".
        ActivitysDetails d = details(aid);
        assertEquals("惠山古镇刷街", text(d.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("惠山队长", text(d.getWindow().getDecorView(), R.id.tv_person));
        assertEquals("1人", text(d.getWindow().getDecorView(), R.id.tv_member));
        assertEquals("报名成功", ((TextView) d.findViewById(R.id.btn_bm)).getText().toString());

        ListView imgs = (ListView) d.findViewById(R.id.iv_lv);
        imgs.performItemClick(row(imgs, 1), 1, 1);
        Intent photo = next(d, PhotoActivity.class);
        // Clicking photo 1 passes its index and the full list of two paths from newEvent's
        // "1a.jpg#1b.jpg".
        assertEquals(1, photo.getIntExtra("Id", -1));
        assertEquals(2, ((List<?>) photo.getSerializableExtra("imgs")).size());
        d.findViewById(R.id.rl_re).performClick();
        assertEquals(info(organizer, aid).get("uid"), next(d, ToHomepageActivity.class).getStringExtra("uid"));
        d.findViewById(R.id.rl_ac_address).performClick();
        // The map receives the latitude sent by newEvent (31.54).
        assertEquals(31.54, next(d, BaiduMapActivity.class).getDoubleExtra("latitude", 0), 1e-9);
        d.findViewById(R.id.rl_phone).performClick();
        assertTrue(dialogText().contains("是否拨打13100000001"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Confirming the dialog starts a tel: Intent for the event's contact number.
        assertEquals("tel:13100000001", shadowOf(d).getNextStartedActivity().getDataString());

        d.findViewById(R.id.rl_more).performClick();
        ActivitysMember members = Robolectric.buildActivity(ActivitysMember.class, next(d, ActivitysMember.class)).setup().get();
        ListView lv = list(members);
        Backend.await(() -> lv.getAdapter().getCount() > 0);
        assertEquals("周同学", text(row(lv, 0), R.id.tv_name));
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals("13100000006", next(members, ToHomepageActivity.class).getStringExtra("mobile"));
    }

    @Test
    public void signingUpSendsTheNameAndPhoneAndMarksTheButton() throws Exception {
        String aid = newEvent(login("13100000007", "队长七"), "太湖骑行", "157", "");
        String token = login("13100000008", "小八");
        ActivitysDetails d = details(aid);
        d.findViewById(R.id.btn_bm).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The sign-up form is prefilled with the logged-in user's nickname and mobile; only the
        // name is changed before committing.
        assertEquals("小八", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
        assertEquals("13100000008", ((EditText) form.findViewById(R.id.et_phone)).getText().toString());
        ((EditText) form.findViewById(R.id.et_name)).setText("王小八");
        form.findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> text(d.getWindow().getDecorView(), R.id.tv_member).equals("1人"));
        assertEquals("报名成功", ((TextView) d.findViewById(R.id.btn_bm)).getText().toString());
        // After sign-up the button shows success and is disabled; the stored member keeps the
        // edited name and the prefilled phone.
        assertFalse(d.findViewById(R.id.btn_bm).isEnabled());
        HashMap<?, ?> member = (HashMap<?, ?>) ((List<?>) Backend.call("activity_members", token, "aid", aid).get("data")).get(0);
        assertEquals("王小八", member.get("name"));
        assertEquals("13100000008", member.get("phone"));
    }

    @Test
    public void followingTogglesAndTheOrganizerCanBeAskedInChat() throws Exception {
        String aid = newEvent(login("13100000009", "队长九"), "运河夜刷", "157", "");
        String token = login("13100000010", "小十");
        ActivitysDetails d = details(aid);
        TextView gz = (TextView) d.findViewById(R.id.btn_gz);
        gz.performClick();
        // Each tap flips the label, and the backend's is_attention flips between "1" and "0" to
        // match.
        Backend.await(() -> gz.getText().toString().equals("取消关注"));
        assertEquals("1", info(token, aid).get("is_attention"));
        gz.performClick();
        Backend.await(() -> gz.getText().toString().equals("+关注"));
        assertEquals("0", info(token, aid).get("is_attention"));

        d.findViewById(R.id.btn_zx).performClick();
        Intent chat = next(d, ChatActivity.class);
        // The chat target is the event's contact phone from newEvent, while the nickname is the
        // organizer's.
        assertEquals("13100000001", chat.getStringExtra("userId"));
        assertEquals("队长九", chat.getStringExtra("nickname"));
    }

    @Test
    public void reportingAnEventSendsTheReason() throws Exception {
        String aid = newEvent(login("13100000011", "队长十一"), "鼋头渚刷街", "157", "");
        login("13100000012", "小十二");
        ActivitysDetails d = details(aid);
        d.findViewById(R.id.ll_report).performClick();
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Six reasons are offered. Row 1 reports at once; row 5 opens a further dialog for free
        // text before reporting.
        assertEquals(6, reasons.getAdapter().getCount());
        reasons.performItemClick(row(reasons, 1), 1, 1);
        Backend.await(() -> dialogText().contains("举报成功，我们会在24小时内处理。"));

        d.findViewById(R.id.ll_report).performClick();
        reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        reasons.performItemClick(row(reasons, 5), 5, 5);
        Dialog more = ShadowDialog.getLatestDialog();
        ((EditText) more.findViewById(R.id.et_name)).setText("冒用他人照片");
        more.findViewById(R.id.btn_commit).performClick();
        Backend.await(() -> dialogText().contains("举报成功"));
    }

    @Test
    public void creatingAnEventFromTheNearbyListStoresEveryField() throws Exception {
        String token = login("13100000013", "队长十三");
        pictures(2);
        MyApplication.cityId = "157";
        ActivityNearActivity near = Robolectric.buildActivity(ActivityNearActivity.class).setup().get();
        near.findViewById(R.id.ll_create).performClick();
        Intent open = next(near, CreateActivitys.class);
        CreateActivitys c = Robolectric.buildActivity(CreateActivitys.class, open).setup().get();
        // Dismisses the dialog that CreateActivitys shows when it opens, by pressing its tv_ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

        type(c, R.id.rl_ac_name, "梅园夜刷");
        c.findViewById(R.id.rl_ac_city).performClick();
        // The city row opens a popup window rather than a dialog, so it is found through the
        // application shadow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        choose((WheelView) popup.findViewById(R.id.wheel_province), "江苏");
        choose((WheelView) popup.findViewById(R.id.wheel_city), "无锡");
        popup.findViewById(R.id.ll_ok).performClick();
        type(c, R.id.rl_ac_address, "梅园路1号");
        type(c, R.id.rl_ac_phone, "13100000113");
        type(c, R.id.rl_ac_details, "赏梅刷街");
        type(c, R.id.rl_ac_note, "自带头盔");
        c.findViewById(R.id.rl_ac_img).performClick();
        // Choosing the album option uploads the cover from the pictures folder; the row reads
        // "已上传" when it is done.
        texts2click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选择");
        Backend.await(() -> text(c.getWindow().getDecorView(), R.id.tv_ac_img).equals("已上传"));
        // Start time is moved a year on at hour 9 and end time kept in that year at hour 11. The
        // assertions below expect end − open = 2 × 3600 s and a deadline equal to the open time.
        pickTime(c, R.id.rl_ac_stm, 1, 9);
        pickTime(c, R.id.rl_ac_stom, 0, 11);
        pickTime(c, R.id.rl_ac_jz, 0, -1);

        c.findViewById(R.id.rl_ac_photo).performClick();
        // The photo row starts ImagesActivity for a result; that Intent builds the picker, and its
        // result is delivered back by hand.
        Intent album = shadowOf(c).getNextStartedActivityForResult().intent;
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, album).setup().get();
        android.widget.GridView grid = (android.widget.GridView) images.findViewById(R.id.mGridView);
        grid.performItemClick(null, 0, 0);
        // The grid must hold three cells before saving; the form then reports two uploaded photos.
        Backend.await(() -> grid.getAdapter().getCount() == 3);
        images.findViewById(R.id.ll_save).performClick();
        shadowOf(c).receiveResult(album, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        Backend.await(() -> text(c.getWindow().getDecorView(), R.id.tv_ac_photo).equals("已上传2张"));

        c.findViewById(R.id.btn_create).performClick();
        Backend.await(() -> c.isFinishing());
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // Handing the creation result to the nearby list must reload it with the new event on top.
        shadowOf(near).receiveResult(open, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        ListView lv = list(near);
        Backend.await(() -> lv.getAdapter().getCount() > 0 && text(row(lv, 0), R.id.tv_title).equals("梅园夜刷"));
        lv.performItemClick(row(lv, 0), 0, 0);
        HashMap<String, Object> e = info(token, next(near, ActivitysDetails.class).getStringExtra("aid"));
        assertEquals("157", e.get("city"));
        assertEquals("13100000113", e.get("phone"));
        assertEquals("自带头盔", e.get("notice"));
        assertEquals(2, ((List<?>) e.get("imgs")).size());
        assertTrue(e.get("cover").toString().startsWith("1"));
        // The stored latitude is 31.49 here, unlike events made through newEvent, which store
        // 31.54.
        assertEquals(31.49, Double.parseDouble(e.get("lat").toString()), 1e-6);
        long open_time = Long.parseLong(e.get("open_time").toString());
        assertEquals(2 * 3600, Long.parseLong(e.get("end_time").toString()) - open_time);
        assertEquals(open_time, Long.parseLong(e.get("deadline").toString()));
    }

    static void texts2click(View v, String text) {
        // Depth-first over the view tree. The return only ends the branch of a matching view, so
        // every TextView with that exact text is clicked, not just the first.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            v.performClick();
            return;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts2click(((ViewGroup) v).getChildAt(i), text);
    }

    /** opens the row's date picker (one per screen, it keeps its wheels), moves the year on and sets the hour, saves */
    static void pickTime(Activity a, int row, int years, int hour) {
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView y = (WheelView) d.findViewById(R.id.wheel_year);
        // Moves the year by an index offset from the wheel's current item; a negative hour leaves
        // the hour wheel untouched.
        y.setCurrentItem(y.getCurrentItem() + years);
        if (hour >= 0) ((WheelView) d.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        d.findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void editingMyEventFromMyHomepageChangesItAndKeepsItsPlaceAndPhotos() throws Exception {
        String token = login("13100000014", "队长十四");
        String aid = newEvent(token, "南长街刷街", "157", "1c.jpg#1d.jpg");
        MyHomepageActivity home = Robolectric.buildActivity(MyHomepageActivity.class).setup().get();
        ListView lv = list(home);
        // The list is a HeaderViewListAdapter. The wait checks the wrapped data, and row 1 is the
        // first event because position 0 is the header.
        Backend.await(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() > 0);
        row(lv, 1).performClick();
        ActivitysDetails d = details(next(home, ActivitysDetails.class));
        // For the viewer's own event, the report area is labelled "编辑" and opens the edit form for
        // a result.
        assertEquals("编辑", text(d.getWindow().getDecorView(), R.id.tv_update));
        d.findViewById(R.id.ll_report).performClick();
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        CreateActivitys c = Robolectric.buildActivity(CreateActivitys.class, edit).setup().get();
        assertEquals("南长街刷街", text(c.getWindow().getDecorView(), R.id.tv_ac_name));
        // The edit form arrives prefilled with the event's name and its two photos.
        assertEquals("已上传2张", text(c.getWindow().getDecorView(), R.id.tv_ac_photo));
        type(c, R.id.rl_ac_name, "南长街夜刷");
        // a save the server refuses (the session went stale) leaves the photos as they were for the next one
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("authToken", "stale").commit();
        c.findViewById(R.id.btn_create).performClick();
        Backend.await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The valid token is restored and the same form is saved again; it must succeed with its
        // photos intact.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("authToken", token).commit();
        c.findViewById(R.id.btn_create).performClick();
        Backend.await(() -> c.isFinishing());
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        shadowOf(d).receiveResult(edit, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        Backend.await(() -> text(d.getWindow().getDecorView(), R.id.tv_title).equals("南长街夜刷"));
        HashMap<String, Object> e = info(token, aid);
        // The edit leaves the latitude sent by newEvent and both photos unchanged.
        assertEquals("31.54", e.get("lat"));
        assertEquals(2, ((List<?>) e.get("imgs")).size());
    }
}
