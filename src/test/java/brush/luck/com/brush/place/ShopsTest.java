/*
 * Robolectric tests of the shop screens, run against the in-process Backend with Walk helpers for
 * navigation. One path opens the about tab's nearby page, follows its links to the city's shop
 * list and a shop's details, and switches city through the brush.city property. Other paths apply
 * for a shop from my homepage, certifying an ID card and a licence through TrainsTest.certify, and
 * check the stored row with Backend.call. Still others edit a shop's photo, notice and facade
 * images. Shops are seeded with store_create and store_edit before the screens open, and each test
 * clears any system property it sets in a finally block.
 */
package brush.luck.com.brush.place;

import static brush.luck.com.brush.place.TrainsTest.addImage;
import static brush.luck.com.brush.place.TrainsTest.certify;
import static brush.luck.com.brush.place.TrainsTest.failedRemoval;
import static brush.luck.com.brush.place.TrainsTest.grid;
import static brush.luck.com.brush.place.TrainsTest.images;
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
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ShopApplyActivity;
import brush.luck.com.brush.activity.ShopDetailsActivity;
import brush.luck.com.brush.activity.StoresActivity;
import brush.luck.com.brush.activity.UpdateShopActivity;

/** Shops: browse and open one, apply for one with an ID card and a licence, edit mine. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

    @Before
    public void setUp() throws Exception {
        // The backend is started before Walk.photo so that every test begins from the same state.
        Backend.start();
        Walk.photo();
    }

    @After
    public void tearDown() {
        // Walk.end runs after every test, including failed ones.
        Walk.end();
    }

    /** The 约 tab's nearby page, with its shops. */
    private static Activity nearby(String shop) throws Exception {
        // Builds a fresh main screen and opens the about tab. The rl_shop link exists only once
        // that tab's view is inflated, so the test waits for it before tapping tv_guid2 and then
        // waits for the named shop to show.
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_about).performClick();
        Backend.await(() -> main.findViewById(R.id.rl_shop) != null);
        main.findViewById(R.id.tv_guid2).performClick();
        Backend.await(() -> texts(main).contains(shop));
        return main;
    }

    /** Its "more shops" link: the city's shops with their distance; back closes the list. */
    private static void stores(Activity main, String shop, String other) throws Exception {
        main.findViewById(R.id.rl_shop).performClick();
        final Activity stores = next(main);
        assertTrue(stores instanceof StoresActivity);
        // The list fills in after the screen opens, so its text is awaited; the other city's shop
        // must then be absent.
        Backend.await(() -> texts(stores).contains(shop));
        assertFalse(texts(stores).contains(other));
        // texts returns a List whose toString looks like "[a, b]". The pattern therefore wants a
        // distance with two decimals and an optional k, ending in m, between a space or bracket
        // and a comma or bracket. For example, "[滨湖轮滑装备店 1.25km, ...]" matches on " 1.25km,".
        assertTrue(texts(stores).toString().matches(".*[ \\[]\\d+\\.\\d\\dk?m[,\\]].*"));
        stores.findViewById(R.id.ll_back).performClick();
        // The back button finishes the list screen instead of starting another.
        assertTrue(stores.isFinishing());
    }

    @Test
    public void browsesTheShopsOfTheCityAndOpensOne() throws Exception {
        Activity main = nearby("滨湖轮滑装备店");
        stores(main, "滨湖轮滑装备店", "朝阳轮滑专卖");
        // The shop name is tapped on the main screen's view tree after the list screen has closed.
        tap(main.getWindow().getDecorView(), "滨湖轮滑装备店");
        final Activity details = next(main);
        assertTrue(details instanceof ShopDetailsActivity);
        Backend.await(() -> texts(details).contains("联系人：王店长"));

        // The second half runs with the city set to Beijing; clearing it in finally keeps later
        // tests on the default city.
        System.setProperty("brush.city", "北京市");
        try {
            stores(nearby("朝阳轮滑专卖"), "朝阳轮滑专卖", "滨湖轮滑装备店");
            // that start's first fix also reached the nearby page shown before: its city and shops follow, no pull
            Backend.await(() -> texts(main).contains("朝阳轮滑专卖"));
            assertFalse(texts(main).contains("滨湖轮滑装备店"));
            // The city label sits in the fragment tagged tab2. It is expected to read 北京, without
            // the 市 suffix that the property carries.
            View tab = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("tab2").getView();
            assertEquals("北京", ((TextView) tab.findViewById(R.id.tv_address)).getText().toString());
        } finally {
            System.clearProperty("brush.city");
        }
    }

    /** Name, phone, shop name, region and address. */
    private static void fill(Activity apply, String title) {
        // Each row is filled through Walk.type with its row id.
        type(apply, R.id.rl_ac_name, "钱店长");
        type(apply, R.id.rl_ac_phone, "13387654321");
        type(apply, R.id.rl_shop_name, title);
        apply.findViewById(R.id.rl_ac_address).performClick();
        // The region row opens a popup, and confirming it with ll_ok accepts the picker's default
        // choice.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_ok).performClick();
        // The street address is typed only after a region is chosen; before that, tapping it gives
        // "请先选择所在城市", as the field-order test shows.
        type(apply, R.id.rl_ac_address_info, "新街口9号");
    }

    @Test
    public void appliesForAShopWithAnIdCardAndALicence() throws Exception {
        Activity home = Walk.me("13300000021");
        home.findViewById(R.id.tv_shop).performClick();
        final Activity mine = next(home);
        // A new user's shop list starts empty, so the no-data image must be showing before
        // applying.
        Backend.await(() -> mine.findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.ll_right).performClick();
        final Activity apply = next(mine);
        // Opening the application screen shows a notice dialog, which is confirmed before the form
        // is used.
        assertTrue(shown("温馨提示"));
        tap(dialog(), "确定");
        // the address is placed where the geocoder finds it, not where the phone is
        System.setProperty("brush.lat", "32.04");
        try {
            fill(apply, "新街口轮滑店");
        } finally {
            System.clearProperty("brush.lat");
        }
        // certify returns what the certificate screen showed, which tells the ID-card row from the
        // licence row.
        assertTrue(certify(apply, R.id.rl_sp_img).contains("身份证"));
        assertTrue(certify(apply, R.id.rl_sp_yy).contains("营业执照"));
        apply.findViewById(R.id.ll_right).performClick();
        Backend.await(apply::isFinishing);
        // Success is reported by a toast, and the screen finishes by itself.
        assertEquals("申请成功，等待审核", ShadowToast.getTextOfLatestToast());
        back(apply, mine);
        Backend.await(() -> texts(mine).contains("新街口轮滑店"));
        assertTrue(texts(mine).contains("审核中"));

        @SuppressWarnings("unchecked")
        HashMap<String, Object> row = ((List<HashMap<String, Object>>) data(Backend.call("my_stores", Walk.token(), "page", "1")).get("models")).get(0);
        assertEquals("13387654321", row.get("phone"));
        // The stored card and licence names are checked to start with "1", as the seeded names
        // such as "1card.jpg" do.
        assertTrue(String.valueOf(row.get("card")).startsWith("1"));
        assertTrue(String.valueOf(row.get("license")).startsWith("1"));
        assertEquals("32.04", String.valueOf(row.get("lat")));
    }

    @Test
    public void anApplicationWithoutAnIdCardPhotoIsRefused() throws Exception {
        Walk.me("13300000022");
        Activity apply = Robolectric.buildActivity(ShopApplyActivity.class).setup().get();
        fill(apply, "无证轮滑店");
        certify(apply, R.id.rl_sp_yy);
        apply.findViewById(R.id.ll_right).performClick();
        assertTrue(shown("请上传身份证"));
        assertFalse(apply.isFinishing());
        assertEquals(0, ((List<?>) data(Backend.call("my_stores", Walk.token(), "page", "1")).get("models")).size());
    }

    @Test
    public void theApplicationChecksItsFieldsInOrder() throws Exception {
        Walk.me("13300000023");
        Activity apply = Robolectric.buildActivity(ShopApplyActivity.class).setup().get();
        // Submitting an empty form reports the name first.
        apply.findViewById(R.id.ll_right).performClick();
        assertTrue(shown("请输入姓名"));
        apply.findViewById(R.id.rl_ac_address_info).performClick();
        assertTrue(shown("请先选择所在城市"));
        fill(apply, "缺照轮滑店");
        // With the ID card but no licence, the check stops at the licence.
        certify(apply, R.id.rl_sp_img);
        apply.findViewById(R.id.ll_right).performClick();
        assertTrue(shown("请上传营业执照"));
    }

    @Test
    public void myShopsLoadTheirNextPageAndThenSayThereIsNoMore() throws Exception {
        Activity home = Walk.me("13300000029");
        // Eleven shops are seeded so the list needs two pages. The asserts show ten rows on the
        // first page and one on the second.
        for (int i = 0; i < 11; i++) {
            Backend.call("store_create", Walk.token(), "contact", "冯店长", "phone", "13300000029", "title", "梁溪轮滑店" + i,
                    "address", "中山路" + i + "号", "card", "1card.jpg", "license", "1lic.jpg");
        }
        home.findViewById(R.id.tv_shop).performClick();
        final Activity mine = next(home);
        final ListView lv = (ListView) mine.findViewById(R.id.pullListView);
        Backend.await(() -> lv.getAdapter().getCount() == 10);
        // Backend.pull triggers the layout's startLoading as a pull-up would. A third pull finds
        // nothing left and shows the no-more toast.
        Backend.pull(mine.findViewById(R.id.pullToRefreshLayout), "startLoading");
        Backend.await(() -> lv.getAdapter().getCount() == 11);
        Backend.pull(mine.findViewById(R.id.pullToRefreshLayout), "startLoading");
        assertEquals("暂无更多数据~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsMyShop() throws Exception {
        Activity home = Walk.me("13300000024");
        // store_create answers with the new shop's id under sid.
        String id = String.valueOf(data(Backend.call("store_create", Walk.token(), "contact", "孙店长", "phone", "13300000024",
                "title", "南长轮滑店", "address", "南长街3号", "card", "1card.jpg", "license", "1lic.jpg")).get("sid"));
        home.findViewById(R.id.tv_shop).performClick();
        final Activity mine = next(home);
        Backend.await(() -> texts(mine).contains("南长轮滑店"));
        ((ListView) mine.findViewById(R.id.pullListView)).performItemClick(null, 0, 0);
        final Activity details = next(mine);
        Backend.await(() -> texts(details).contains("联系人：孙店长"));
        details.findViewById(R.id.ll_right).performClick();
        final Activity edit = next(details);
        assertTrue(edit instanceof UpdateShopActivity);
        Backend.await(() -> texts(edit).contains("孙店长"));

        // The shop photo is taken with the camera option, and its row reports the upload in
        // tv_ac_address.
        edit.findViewById(R.id.rl_shop_photo).performClick();
        tap(dialog(), "拍照");
        Backend.await(() -> "已上传".equals(((TextView) edit.findViewById(R.id.tv_ac_address)).getText().toString()));
        edit.findViewById(R.id.rl_shop_notice).performClick();
        // The notice is written on its own input screen, and back returns to the edit screen.
        Activity input = next(edit);
        ((EditText) input.findViewById(R.id.et_content)).setText("国庆照常营业");
        input.findViewById(R.id.ll_right).performClick();
        back(input, edit);
        edit.findViewById(R.id.rl_images).performClick();
        Activity images = next(edit);
        ((GridView) images.findViewById(R.id.mGridView)).performItemClick(null, 0, 0);
        Backend.await(() -> ((GridView) images.findViewById(R.id.mGridView)).getAdapter().getCount() == 2);
        images.findViewById(R.id.ll_save).performClick();
        back(images, edit);
        // The edit screen counts the images it got back, here 已上传1张.
        Backend.await(() -> texts(edit).contains("已上传1张"));
        edit.findViewById(R.id.ll_right).performClick();
        Backend.await(edit::isFinishing);
        // Once the edit is saved, the details screen must show the new notice.
        back(edit, details);
        Backend.await(() -> texts(details).contains("国庆照常营业"));

        // The server keeps the cover and exactly one image.
        HashMap<String, Object> shop = data(Backend.call("store_info", Walk.token(), "store_id", id));
        assertTrue(String.valueOf(shop.get("cover")).startsWith("1"));
        assertEquals(1, ((List<?>) shop.get("imgs")).size());
    }

    @Test
    public void facadeImagesStayWholeOnASecondVisitAndAfterAFailedUpload() throws Exception {
        Walk.me("13300000026");
        String id = String.valueOf(data(Backend.call("store_create", Walk.token(), "contact", "周店长", "phone", "13300000026",
                "title", "梁溪轮滑店", "address", "梁溪路7号", "card", "1card.jpg", "license", "1lic.jpg")).get("sid"));
        // Two images are seeded, joined with "#".
        Backend.call("store_edit", Walk.token(), "store_id", id, "imgs", "1a.jpg#1b.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateShopActivity.class).putExtra("store_id", id);
        final Activity edit = Robolectric.buildActivity(UpdateShopActivity.class, intent).setup().get();
        Backend.await(() -> texts(edit).contains("已上传2张"));
        // addImage(edit, 3) adds a third image after the two seeded ones.
        addImage(edit, 3);
        Activity images = images(edit);
        // On a second visit the grid shows four cells for three images, so no image is repeated.
        assertEquals(4, grid(images).getAdapter().getCount());
        // The first image is deleted while the session is stale, so that upload is refused; the
        // edit itself is then saved.
        failedRemoval(edit, images);
        List<?> imgs = (List<?>) data(Backend.call("store_info", Walk.token(), "store_id", id)).get("imgs");
        // The server still holds just the two seeded images: neither the added third nor the
        // refused deletion reached it.
        assertEquals(java.util.Arrays.asList("1a.jpg", "1b.jpg"), imgs);
    }

    @Test
    public void aShopWithAnEmptyPhoneIsNotSaved() throws Exception {
        Walk.me("13300000025");
        String id = String.valueOf(data(Backend.call("store_create", Walk.token(), "contact", "李店长", "phone", "13300000025",
                "title", "北塘轮滑店", "address", "北塘路5号", "card", "1card.jpg", "license", "1lic.jpg")).get("sid"));
        // The phone is emptied on the server so the edit screen loads a shop without one.
        Backend.call("store_edit", Walk.token(), "store_id", id, "phone", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateShopActivity.class).putExtra("store_id", id);
        final Activity edit = Robolectric.buildActivity(UpdateShopActivity.class, intent).setup().get();
        Backend.await(() -> texts(edit).contains("李店长"));
        edit.findViewById(R.id.ll_right).performClick();
        // Saving stops at the phone prompt, and the screen stays open.
        assertTrue(shown("请输入联系方式"));
        assertFalse(edit.isFinishing());
    }
}
