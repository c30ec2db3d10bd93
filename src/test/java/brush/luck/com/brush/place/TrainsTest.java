/*
 * Robolectric tests of the training-point screens against the in-process Backend, mirroring the
 * shop tests. One path browses the city's points from the about tab's "more training points" link,
 * then applies with a certificate and checks the stored row. Others edit a point's phone, details
 * and logo, and page through my points, including a failed page load and a reload after an
 * application. The helpers certify, images, grid, addImage and failedRemoval are package-visible
 * and are also used by ShopsTest. failedRemoval swaps the saved auth token in the userInfo
 * preferences and restores it before the final save.
 */
package brush.luck.com.brush.place;

import static brush.luck.com.brush.place.Walk.back;
import static brush.luck.com.brush.place.Walk.data;
import static brush.luck.com.brush.place.Walk.dialog;
import static brush.luck.com.brush.place.Walk.next;
import static brush.luck.com.brush.place.Walk.shown;
import static brush.luck.com.brush.place.Walk.tap;
import static brush.luck.com.brush.place.Walk.texts;
import static brush.luck.com.brush.place.Walk.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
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

import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.AuthenticationActivity;
import brush.luck.com.brush.activity.TrainApplyActivity;
import brush.luck.com.brush.activity.TrainDetailsActivity;
import brush.luck.com.brush.activity.UpdateTrainActivity;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;

/** Training points: browse and open one, apply for one with a certificate, edit mine. */
@RunWith(RobolectricTestRunner.class)
public class TrainsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Walk.photo();
    }

    @After
    public void tearDown() {
        Walk.end();
    }

    private static ListView rows(Activity a) {
        // The list sits inside a PullToRefreshListView, and its inner ListView is the one that
        // gets row clicks.
        return ((PullToRefreshListView) a.findViewById(R.id.mPullListView)).getRefreshableView();
    }

    /** The 约 tab's nearby page, its "more training points" link. */
    private static Activity trainsList() throws Exception {
        // Builds a fresh main screen each time, so the second call reads the city set at that
        // moment.
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_about).performClick();
        // The about tab's view has to exist before the link can be found and tapped.
        Backend.await(() -> main.findViewById(R.id.rl_more_training) != null);
        main.findViewById(R.id.tv_guid2).performClick();
        main.findViewById(R.id.rl_more_training).performClick();
        return next(main);
    }

    @Test
    public void browsesTheTrainingPointsOfTheCityAndOpensOne() throws Exception {
        final Activity list = trainsList();
        // The list shows only the current city's points.
        Backend.await(() -> texts(list).contains("梁溪轮滑培训中心"));
        assertFalse(texts(list).contains("徐汇轮滑俱乐部"));
        rows(list).performItemClick(null, 0, 0);
        final Activity details = next(list);
        assertTrue(details instanceof TrainDetailsActivity);
        Backend.await(() -> texts(details).contains("联系人：张教练"));

        // With the city set to Shanghai, a fresh list shows the Xuhui point and no longer the
        // Liangxi one; the property is cleared so later tests use the default.
        System.setProperty("brush.city", "上海市");
        try {
            final Activity shanghai = trainsList();
            Backend.await(() -> texts(shanghai).contains("徐汇轮滑俱乐部"));
            assertFalse(texts(shanghai).contains("梁溪轮滑培训中心"));
        } finally {
            System.clearProperty("brush.city");
        }
    }

    /** Fills the application up to the certificates: name, phone, point name, region, address. */
    private static void fill(Activity apply, String title) {
        type(apply, R.id.rl_ac_name, "周教练");
        type(apply, R.id.rl_ac_phone, "13312345678");
        type(apply, R.id.rl_shop_name, title);
        // Here the region row is rl_ac_city and the street address is rl_ac_address, unlike the
        // shop form.
        apply.findViewById(R.id.rl_ac_city).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_ok).performClick();
        type(apply, R.id.rl_ac_address, "湖滨路8号");
    }

    /** A certificate's photo picked and uploaded through AuthenticationActivity; what that screen showed. */
    static List<String> certify(Activity apply, int row) throws Exception {
        apply.findViewById(row).performClick();
        final Activity auth = next(apply);
        assertTrue(auth instanceof AuthenticationActivity);
        // The screen's texts are read before anything is picked, so they show which certificate
        // the row opened.
        List<String> seen = texts(auth);
        auth.findViewById(R.id.iv_image).performClick();
        tap(dialog(), "从相册中选择");
        // Runs the tasks the pick posted to the main looper before the upload button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        auth.findViewById(R.id.btn_upload).performClick();
        // The certificate screen finishes after a successful upload, and back returns to the form.
        Backend.await(auth::isFinishing);
        back(auth, apply);
        return seen;
    }

    @Test
    public void appliesForATrainingPointWithACertificate() throws Exception {
        Activity home = Walk.me("13300000011");
        home.findViewById(R.id.tv_train).performClick();
        final Activity mine = next(home);
        // A new user's training list starts empty.
        Backend.await(() -> mine.findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.ll_right).performClick();
        final Activity apply = next(mine);
        assertTrue(apply instanceof TrainApplyActivity);
        assertTrue(shown("温馨提示"));
        tap(dialog(), "确定");

        // the address is placed where the geocoder finds it, not where the phone is
        System.setProperty("brush.lat", "31.60");
        System.setProperty("brush.lng", "120.25");
        try {
            fill(apply, "太湖轮滑学校");
        } finally {
            System.clearProperty("brush.lat");
            System.clearProperty("brush.lng");
        }
        assertTrue(certify(apply, R.id.rl_sp_img1).contains("营业执照"));
        // The certificate row shows 已上传 once its photo is uploaded.
        assertEquals("已上传", ((TextView) apply.findViewById(R.id.tv_sp_img1)).getText().toString());

        apply.findViewById(R.id.ll_right).performClick();
        // Success here comes in a dialog, not a toast, and the dialog must be confirmed.
        Backend.await(() -> shown("店铺申请成功，等待审核中..."));
        tap(dialog(), "确定");
        back(apply, mine);
        Backend.await(() -> texts(mine).contains("太湖轮滑学校"));
        assertTrue(texts(mine).contains("审核中"));

        @SuppressWarnings("unchecked")
        HashMap<String, Object> row = ((List<HashMap<String, Object>>) data(Backend.call("my_tarin_tarins", Walk.token(), "page", "1")).get("models")).get(0);
        assertEquals("周教练", row.get("contact"));
        assertEquals("湖滨路8号", row.get("address"));
        assertTrue(String.valueOf(row.get("card")).startsWith("1"));
        // The latitude comes back as a number, so 31.60 prints as "31.6".
        assertEquals("31.6", String.valueOf(row.get("lat")));
        assertEquals("120.25", String.valueOf(row.get("lng")));
    }

    @Test
    public void anApplicationWithoutAnyCertificateIsRefused() throws Exception {
        Walk.me("13300000012");
        Activity apply = Robolectric.buildActivity(TrainApplyActivity.class).setup().get();
        fill(apply, "无证轮滑班");
        apply.findViewById(R.id.ll_right).performClick();
        // Without any certificate, submitting asks for one, and nothing is stored.
        assertTrue(shown("请选填一项认证"));
        assertEquals(0, ((List<?>) data(Backend.call("my_tarin_tarins", Walk.token(), "page", "1")).get("models")).size());
    }

    @Test
    public void aCityWithoutDistrictsCanBeChosen() throws Exception {
        Walk.me("13300000017");
        new FindCityDB(RuntimeEnvironment.getApplication()).getProvinces();
        // The private static field database is read by reflection, so the test edits the same
        // database the region picker reads.
        java.lang.reflect.Field shared = FindCityDB.class.getDeclaredField("database");
        shared.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) shared.get(null);
        // the districts of 北京 are gone for this test only: the transaction is rolled back
        db.beginTransaction();
        try {
            // Deleting these rows leaves Beijing with no districts to pick.
            db.delete("city", "pid=?", new String[]{"36"});
            Activity apply = Robolectric.buildActivity(TrainApplyActivity.class).setup().get();
            fill(apply, "东城轮滑班");
            // The region is accepted as 北京-北京, a city without a district.
            assertTrue(((TextView) apply.findViewById(R.id.tv_ac_address)).getText().toString().startsWith("北京-北京"));
            apply.findViewById(R.id.ll_right).performClick();
            // The form gets past the region to the certificate check, so the choice counts as
            // complete.
            assertTrue(shown("请选填一项认证"));
        } finally {
            // endTransaction without setTransactionSuccessful rolls the deletion back.
            db.endTransaction();
        }
    }

    @Test
    public void theApplicationChecksItsFieldsInOrderAndItsNoticeShowsOnce() throws Exception {
        Walk.me("13300000013");
        // The first build shows the notice, which is confirmed.
        Robolectric.buildActivity(TrainApplyActivity.class).setup();
        assertTrue(shown("温馨提示"));
        tap(dialog(), "确定");
        // The dialogs shown so far are counted, and a second build must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Activity apply = Robolectric.buildActivity(TrainApplyActivity.class).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        apply.findViewById(R.id.ll_right).performClick();
        assertTrue(shown("请输入姓名"));
        apply.findViewById(R.id.rl_ac_address).performClick();
        assertTrue(shown("请先选择所在城市"));
        fill(apply, "授权轮滑班");
        // Typing a blank name keeps the earlier one.
        type(apply, R.id.rl_ac_name, " ");
        assertEquals("周教练", ((TextView) apply.findViewById(R.id.tv_ac_name)).getText().toString());
        // Certificate row 4 asks for the authorising party's phone before the form can be sent.
        certify(apply, R.id.rl_sp_img4);
        apply.findViewById(R.id.ll_right).performClick();
        assertTrue(shown("请填写授权方联系方式"));
    }

    @Test
    public void editsMyTrainingPoint() throws Exception {
        Activity home = Walk.me("13300000014");
        // The point is seeded with a province and city so the edit screen can load it.
        String id = String.valueOf(data(Backend.call("train_create", Walk.token(), "contact", "吴教练", "phone", "13300000014",
                "title", "锡山轮滑营", "address", "东亭路1号", "card", "1card.jpg", "province", "10", "city", "157")).get("sid"));
        home.findViewById(R.id.tv_train).performClick();
        final Activity mine = next(home);
        Backend.await(() -> texts(mine).contains("锡山轮滑营"));
        rows(mine).performItemClick(null, 0, 0);
        final Activity details = next(mine);
        Backend.await(() -> texts(details).contains("联系人：吴教练"));
        details.findViewById(R.id.ll_right).performClick();
        final Activity edit = next(details);
        assertTrue(edit instanceof UpdateTrainActivity);
        Backend.await(() -> texts(edit).contains("吴教练"));

        // The phone is typed on the edit form, and the details text is written on its own input
        // screen.
        type(edit, R.id.rl_ac_phone, "13311112222");
        edit.findViewById(R.id.rl_sp_details).performClick();
        Activity input = next(edit);
        ((EditText) input.findViewById(R.id.et_content)).setText("周末成人班");
        input.findViewById(R.id.ll_right).performClick();
        back(input, edit);
        // The logo is picked from the gallery, and the tv_shop_name row reports the upload.
        edit.findViewById(R.id.rl_shop_logo).performClick();
        tap(dialog(), "从相册中选择");
        Backend.await(() -> "已上传".equals(((TextView) edit.findViewById(R.id.tv_shop_name)).getText().toString()));
        edit.findViewById(R.id.ll_right).performClick();
        Backend.await(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // The server must hold the new phone, the new details as content, and the uploaded logo.
        HashMap<String, Object> train = data(Backend.call("train_info", Walk.token(), "train_id", id));
        assertEquals("13311112222", train.get("phone"));
        assertEquals("周末成人班", train.get("content"));
        assertTrue(String.valueOf(train.get("logo")).startsWith("1"));
    }

    /** Opens the edit screen's images screen. */
    static Activity images(Activity edit) throws Exception {
        edit.findViewById(R.id.rl_images).performClick();
        return next(edit);
    }

    static GridView grid(Activity images) {
        return (GridView) images.findViewById(R.id.mGridView);
    }

    /** Adds the picker's photo to the images, saves, and waits for the shown count. */
    static void addImage(Activity edit, int count) throws Exception {
        Activity images = images(edit);
        // With count - 1 images already present, tapping position count - 1 adds the next one. For
        // count 3, two images fill cells 0 and 1, position 2 is tapped, and the grid grows to 4
        // cells.
        grid(images).performItemClick(null, count - 1, 0);
        Backend.await(() -> grid(images).getAdapter().getCount() == count + 1);
        images.findViewById(R.id.ll_save).performClick();
        back(images, edit);
        // The edit screen then shows the new total, for example 已上传3张.
        Backend.await(() -> texts(edit).contains("已上传" + count + "张"));
    }

    /** Deletes the first image and saves while the session has gone stale, so the upload is refused; then saves the edit. */
    static void failedRemoval(Activity edit, Activity images) throws Exception {
        // Long-pressing cell 0 and confirming the dialog removes the first image.
        grid(images).getOnItemLongClickListener().onItemLongClick(grid(images), null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The real token is kept so it can be put back after the refused upload.
        String token = Walk.token();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
        // commit writes the stale token at once, before save is tapped.
        sp.edit().putString("authToken", "stale").commit();
        images.findViewById(R.id.ll_save).performClick();
        back(images, edit);
        Backend.await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The token is restored before saving the edit, so only the images upload was refused.
        sp.edit().putString("authToken", token).commit();
        edit.findViewById(R.id.ll_right).performClick();
        Backend.await(edit::isFinishing);
    }

    @Test
    public void galleryImagesAreNeitherRepeatedNorRestoredAfterAFailedUpload() throws Exception {
        Walk.me("13300000016");
        String id = String.valueOf(data(Backend.call("train_create", Walk.token(), "contact", "钱教练", "phone", "13300000016",
                "title", "滨湖轮滑班", "address", "滨湖路6号", "card", "1card.jpg")).get("sid"));
        // Two images are seeded, joined with "#", before the edit screen opens.
        Backend.call("train_edit", Walk.token(), "train_id", id, "imgs", "1a.jpg#1b.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateTrainActivity.class).putExtra("train_id", id);
        final Activity edit = Robolectric.buildActivity(UpdateTrainActivity.class, intent).setup().get();
        Backend.await(() -> texts(edit).contains("已上传2张"));
        addImage(edit, 3);
        // The images screen is opened and left with back, so the next visit is a second one.
        images(edit).findViewById(R.id.ll_back).performClick();
        Activity images = images(edit);
        // The second visit still shows four cells for three images: none is repeated.
        assertEquals(4, grid(images).getAdapter().getCount());
        failedRemoval(edit, images);
        List<?> imgs = (List<?>) data(Backend.call("train_info", Walk.token(), "train_id", id)).get("imgs");
        // The server keeps only the two seeded images, so the deleted first image was not restored
        // by any later save.
        assertEquals(java.util.Arrays.asList("1a.jpg", "1b.jpg"), imgs);
    }

    private static String name(ListView lv, int i) {
        // The name is read from a freshly built row, whether or not it is on screen.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void myTrainingPointsPageOnAfterAFailedPageAndReloadFromTheFirstPage() throws Exception {
        Activity home = Walk.me("13300000019");
        // Eleven points make two pages of ten and one.
        for (int i = 0; i < 11; i++) {
            Backend.call("train_create", Walk.token(), "contact", "钱教练", "phone", "13300000019", "title", "蠡园轮滑班" + i,
                    "address", "蠡湖路" + i + "号", "card", "1card.jpg");
        }
        home.findViewById(R.id.tv_train).performClick();
        final Activity mine = next(home);
        final ListView lv = rows(mine);
        Backend.await(() -> lv.getAdapter().getCount() == 10);
        // Backend.down makes my_tarin_tarins fail until the returned Runnable runs; finally
        // restores it even if the wait fails.
        Runnable up = Backend.down("my_tarin_tarins");
        try {
            Backend.pull(mine.findViewById(R.id.mPullListView), "startLoading");
            // The failed pull shows a network-error toast.
            Backend.await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            up.run();
        }
        // Loading again after the failure still reaches page two and gives 11 rows.
        Backend.pull(mine.findViewById(R.id.mPullListView), "startLoading");
        Backend.await(() -> lv.getAdapter().getCount() == 11);
        // The first point created comes last, at position 10, so the failed load skipped no page.
        assertEquals("蠡园轮滑班0", name(lv, 10));

        // an application sent from the list reloads it from its first page
        mine.findViewById(R.id.ll_right).performClick();
        // The application screen is started for a result; its intent is kept to answer it.
        Intent apply = shadowOf(mine).getNextStartedActivityForResult().intent;
        Backend.call("train_create", Walk.token(), "contact", "钱教练", "phone", "13300000019", "title", "蠡园轮滑班11",
                "address", "蠡湖路11号", "card", "1card.jpg");
        // Handing back RESULT_OK makes the list reload.
        shadowOf(mine).receiveResult(apply, Activity.RESULT_OK, null);
        // The reload starts from the first page: ten rows, with the newest point, 蠡园轮滑班11, first.
        Backend.await(() -> lv.getAdapter().getCount() == 10 && name(lv, 0).equals("蠡园轮滑班11"));
    }

    @Test
    public void aTrainingPointWithAnEmptyNameIsNotSaved() throws Exception {
        Walk.me("13300000015");
        String id = String.valueOf(data(Backend.call("train_create", Walk.token(), "contact", "郑教练", "phone", "13300000015",
                "title", "惠山轮滑队", "address", "惠山路2号", "card", "1card.jpg")).get("sid"));
        // The contact is emptied on the server and a notice is set; seeing that notice on screen
        // shows the point has loaded.
        Backend.call("train_edit", Walk.token(), "train_id", id, "contact", "", "notice", "旧公告");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateTrainActivity.class).putExtra("train_id", id);
        final Activity edit = Robolectric.buildActivity(UpdateTrainActivity.class, intent).setup().get();
        Backend.await(() -> texts(edit).contains("旧公告"));
        edit.findViewById(R.id.ll_right).performClick();
        // Saving stops at the name prompt, and the edit screen stays open.
        assertTrue(shown("请输入姓名"));
        assertFalse(edit.isFinishing());
    }
}
