/*
 * Robolectric tests of my skates list against the in-process Backend. add walks from the list
 * through the brand screen and the model screen; the model screen finishes, and the chosen pair
 * must show when control returns to the list. swipeAndDelete drags a row open with synthetic touch
 * events and taps its menu button. Each test checks the server through myinfo's equipments list as
 * well as the screen. One test also seeds a pair with edit_equipment so it can check duplicate
 * refusal, and another views a followed user's read-only list.
 */
package brush.luck.com.brush.place;

import static brush.luck.com.brush.place.Walk.back;
import static brush.luck.com.brush.place.Walk.data;
import static brush.luck.com.brush.place.Walk.next;
import static brush.luck.com.brush.place.Walk.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.BrandListActivity;
import brush.luck.com.brush.activity.MyShoeActivity;
import brush.luck.com.brush.activity.RollerListActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;

/** My skates: add through brands and models, remove by swiping; another user's skates. */
@RunWith(RobolectricTestRunner.class)
public class SkatesTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        Walk.end();
    }

    private static List<?> skates() throws Exception {
        // Ownership is checked on the server's list, not only on the screen.
        return (List<?>) data(Backend.call("myinfo", Walk.token())).get("equipments");
    }

    /** From my skates: a brand, then one of its models; the choice travels back and the list reloads. */
    private static void add(final Activity shoes, int brand, final int model, String shown) throws Exception {
        shoes.findViewById(R.id.ll_add_shop).performClick();
        final Activity brands = next(shoes);
        assertTrue(brands instanceof BrandListActivity);
        final ListView brandRows = (ListView) brands.findViewById(R.id.pullListView);
        // The brand list loads after the screen opens; three rows are needed because positions up
        // to 2 are used.
        Backend.await(() -> brandRows.getAdapter().getCount() >= 3);
        // The brand's logo is built from a fresh row view, and the test waits until Backend
        // reports that image loaded before the brand is tapped.
        View logo = brandRows.getAdapter().getView(brand, null, brandRows).findViewById(R.id.iv_image);
        Backend.await(() -> Backend.loaded((ImageView) logo));
        brandRows.performItemClick(null, brand, brand);
        final Activity models = next(brands);
        assertTrue(models instanceof RollerListActivity);
        final ListView modelRows = (ListView) models.findViewById(R.id.pullListView);
        // The count must exceed model so that the row at that position exists.
        Backend.await(() -> modelRows.getAdapter().getCount() > model);
        modelRows.performItemClick(null, model, model);
        // The model screen finishes once the backend accepts the pair, and the toast confirms the
        // addition.
        Backend.await(models::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        back(models, brands);
        back(brands, shoes);
        Backend.await(() -> texts(shoes).contains(shown));
    }

    /** Drags the row to the left until its menu shows, then taps the menu's first button. */
    private static void swipeAndDelete(ListView lv, int row) {
        View child = lv.getChildAt(row);
        // The touch starts halfway down the row, 10 px inside the list's right edge.
        float y = child.getTop() + child.getHeight() / 2f, x = lv.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 40 px each, 10 ms apart, with the lift at 120 ms, drag the finger 400 px to
        // the left.
        for (int i = 1; i <= 10; i++) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        // A positive scrollX means the row's content moved left and uncovered its menu.
        assertTrue("the row slid open", child.getScrollX() > 0);
        ((ViewGroup) child).getChildAt(0).performClick();
    }

    @Test
    public void addsSkatesAndRemovesOneBySwiping() throws Exception {
        Activity home = Walk.me("13300000031");
        home.findViewById(R.id.tv_shoe).performClick();
        final Activity shoes = next(home);
        assertTrue(shoes instanceof MyShoeActivity);
        assertTrue(texts(shoes).contains("我的轮滑鞋"));
        // A new user starts with no skates, so the no-data image shows first.
        Backend.await(() -> shoes.findViewById(R.id.iv_nodata).getVisibility() == View.VISIBLE);

        // Brand 1, model 1 is the RX6, and brand 0, model 0 is the F6. After two additions the
        // server holds two pairs.
        add(shoes, 1, 1, "乐秀 RX6 成人鞋");
        add(shoes, 0, 0, "飞鹰 F6 平花鞋");
        assertEquals(2, skates().size());

        final ListView lv = (ListView) shoes.findViewById(R.id.listView);
        Backend.await(() -> lv.getChildCount() == 2);
        // The row is chosen by its text, since the test does not rely on the list's order.
        swipeAndDelete(lv, texts(lv.getChildAt(0)).contains("乐秀 RX6 成人鞋") ? 0 : 1);
        Backend.await(() -> !texts(shoes).contains("乐秀 RX6 成人鞋"));
        // The deleted pair leaves the screen, the other stays, and the server keeps one.
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(shoes).contains("飞鹰 F6 平花鞋"));
        assertEquals(1, skates().size());
    }

    @Test
    public void aModelAlreadyOwnedIsNotAddedTwice() throws Exception {
        Activity home = Walk.me("13300000033");
        // Equipment 5 is owned before the screen opens, and the list is awaited to show it.
        Backend.call("edit_equipment", Walk.token(), "type", "1", "equipment_id", "5");
        home.findViewById(R.id.tv_shoe).performClick();
        final Activity shoes = next(home);
        Backend.await(() -> texts(shoes).contains("美洲狮 MZS 刷街鞋"));
        shoes.findViewById(R.id.ll_add_shop).performClick();
        Activity brands = next(shoes);
        final ListView brandRows = (ListView) brands.findViewById(R.id.pullListView);
        Backend.await(() -> brandRows.getAdapter().getCount() >= 3);
        brandRows.performItemClick(null, 2, 2);
        final Activity models = next(brands);
        final ListView modelRows = (ListView) models.findViewById(R.id.pullListView);
        // Brand 2 has exactly one model, the pair already owned.
        Backend.await(() -> modelRows.getAdapter().getCount() == 1);
        modelRows.performItemClick(null, 0, 0);
        Backend.await(() -> "您已添加过这双轮滑鞋".equals(ShadowToast.getTextOfLatestToast()));
        // Choosing it again shows the refusal toast, keeps the model screen open and leaves one
        // pair on the server.
        assertFalse(models.isFinishing());
        assertEquals(1, skates().size());
    }

    @Test
    public void seesAnotherSkatersSkatesWithoutAddingOrRemoving() throws Exception {
        // loginAs returns the other skater's token, which is used to give them a pair and read
        // their uid.
        String other = Backend.loginAs(RuntimeEnvironment.getApplication(), "13300000032", "轮滑王");
        Backend.call("edit_equipment", other, "type", "1", "equipment_id", "2");
        String otherUid = String.valueOf(data(Backend.call("myinfo", other)).get("uid"));
        Activity home = Walk.me("13300000034");
        // Following the other skater puts them on my attention list, which the test opens.
        Backend.call("attention", Walk.token(), "buid", otherUid);
        home.findViewById(R.id.tv_attention).performClick();
        final Activity follows = next(home);
        final ListView rows = ((PullToRefreshListView) follows.findViewById(R.id.mPullListView)).getRefreshableView();
        Backend.await(() -> texts(follows).contains("轮滑王"));
        rows.performItemClick(null, 0, 0);
        Activity page = next(follows);
        page.findViewById(R.id.tv_ta_shoe).performClick();
        final Activity shoes = next(page);
        assertTrue(shoes instanceof MyShoeActivity);
        Backend.await(() -> texts(shoes).contains("飞鹰 F7 速滑鞋"));
        assertTrue(texts(shoes).contains("Ta的轮滑鞋"));
        // On someone else's list the add button is gone.
        assertEquals(View.GONE, shoes.findViewById(R.id.ll_add_shop).getVisibility());
        ViewGroup row = (ViewGroup) ((ListView) shoes.findViewById(R.id.listView)).getChildAt(0);
        // Each row holds a single child, so no swipe menu can be uncovered.
        assertEquals("no remove button", 1, row.getChildCount());
    }
}
