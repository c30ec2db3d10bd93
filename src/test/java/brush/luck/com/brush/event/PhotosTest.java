/*
 * Tests for an event's photos: the photo grid's delete and save, opening the full-screen viewer
 * with no photos, and saving and closing from the viewer. dialogText is also used by
 * EventRulesTest, and it collects every text in the latest dialog's view tree. The saving test
 * first uploads a real five-byte file with BaseGetDataController, so that the viewer loads an
 * image the Backend actually serves.
 */
package brush.luck.com.brush.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ImagesActivity;
import brush.luck.com.brush.activity.PhotoActivity;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.util.HttpUtil;

/** An event's photos: picked and arranged for a new event (ImagesActivity), shown full screen and saved (PhotoActivity). */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** the texts of the latest dialog (SimpleHUD shows its message in one) */
    public static String dialogText() {
        // Call this only after some dialog has been shown. getLatestDialog is null otherwise, and
        // getWindow would then fail.
        StringBuilder b = new StringBuilder();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), b);
        return b.toString();
    }

    /**
     * Walks the tree depth first, adding each TextView's text followed by a newline.
     */
    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        // The loop condition checks instanceof ViewGroup, so a plain view runs no iterations and
        // the recursion stops there.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    @Test
    public void thePhotoListDeletesOnLongPressButNotTheAddCellAndReportsTheChange() throws Exception {
        // Two photos give three cells: the photos at 0 and 1, and the add cell at 2.
        Intent open = new Intent().putExtra("imgs", new ArrayList<>(Arrays.asList("1a.jpg", "1b.jpg")));
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        GridView grid = (GridView) images.findViewById(R.id.mGridView);
        // Long-pressing the add cell opens no dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        assertNull(ShadowDialog.getLatestDialog());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertTrue(dialogText().contains("确定要删除此图片吗？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // One photo is left, plus the add cell. Saving returns just "1b.jpg" and size 1.
        assertEquals(2, grid.getAdapter().getCount());
        images.findViewById(R.id.ll_save).performClick();
        Intent result = shadowOf(images).getResultIntent();
        assertEquals(Arrays.asList("1b.jpg"), result.getSerializableExtra("mDataList"));
        assertEquals(1, result.getIntExtra("size", 0));
    }

    @Test
    public void thePhotoScreenOpensWithoutPhotos() {
        // Without extras the pager has no pages. An empty list with Id 0 adds no indicator dots.
        PhotoActivity none = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        assertEquals(0, ((android.support.v4.view.ViewPager) none.findViewById(R.id.viewPager)).getAdapter().getCount());
        Intent open = new Intent().putExtra("Id", 0).putExtra("imgs", new ArrayList<String>());
        assertEquals(0, ((ViewGroup) Robolectric.buildActivity(PhotoActivity.class, open).setup().get().findViewById(R.id.ll_dian)).getChildCount());
    }

    @Test
    public void aPhotoIsSavedOnLongPressAndATapCloses() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Files.write(png.toPath(), new byte[]{1, 2, 3, 4, 5});
        // One slot the listener can write to. It stays null until a callback runs; failure writes
        // "", so the await below ends in either case.
        final String[] path = new String[1];
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        // The first ten digits of the millisecond clock are the whole seconds. The request token
        // is the MD5 of those digits followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        p.put("token", MD5.Md5(time + HttpUtil.KEY));
        p.put("time", time);
        p.put("authToken", "");
        LinkedHashMap<String, File> files = new LinkedHashMap<>();
        files.put("img", png);
        new BaseGetDataController(RuntimeEnvironment.getApplication(), new OnDataGetListener() {
            public void onGetDataSucceed(ResponseEntity e) {
                path[0] = ((java.util.HashMap<?, ?>) JsonUtil.parseJsonFinal(e.getContentAsString()).get("data")).get("path").toString();
            }

            public void onGetDataFailed(ResponseEntity e) {
                path[0] = "";
            }
        }).getDatas(HttpUtil.upload, p, files);
        Backend.await(() -> path[0] != null);
        // The public file URL is BASE with "/api/" replaced by the storage path, followed by the
        // returned path.
        String url = HttpUtil.BASE.replace("/api/", "/storage/web/source/") + path[0];

        Intent open = new Intent().putExtra("Id", 1).putExtra("imgs", new ArrayList<>(Arrays.asList(url, url)));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        View image = photo.findViewById(R.id.viewPager).findViewById(R.id.image);
        image.performLongClick();
        assertTrue(dialogText().contains("是否保存图片？"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The success toast has the saved path on its second line. The file there must hold the
        // five uploaded bytes.
        String saved = ShadowToast.getTextOfLatestToast().split("\n")[1];
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存成功"));
        assertTrue(saved.contains("/brush_photo/"));
        assertEquals(5, new File(saved).length());

        // A down and an up at the same point 50 ms apart make a tap. Idling the main looper for
        // one second lets the pending tap handling run, and that finishes the activity.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(photo.isFinishing());
    }
}
