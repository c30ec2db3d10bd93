/*
 * Helpers shared by the square and friends-circle tests. openAbout builds MainActivity and clicks
 * through to a page of the 约 tab. page and feed find that page as a child of the "tab2" fragment,
 * using the FragmentPagerAdapter tag "android:switcher:<pager id>:<position>". row waits until a
 * visible list row contains a text, matched through texts(); post and data call Backend endpoints
 * directly and unwrap the DATA map.
 */
package brush.luck.com.brush.circle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.HashMap;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.util.HttpUtil;

/** Shared steps of the square and friends-circle tests: the 约 tab and its pages, texts on screen. */
final class Circle {
    private Circle() {
    }

    /** MainActivity with tab 约 shown, on the given page (0 广场, 2 刷友圈). */
    static MainActivity openAbout(int page) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_about)).performClick();
        // Idling the main looper runs the work queued by the click, so the page's fragments exist
        // before callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
        if (page == 2) {
            ((RadioButton) main.findViewById(R.id.tv_guid3)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    static Fragment page(MainActivity main, int page) {
        return main.getSupportFragmentManager().findFragmentByTag("tab2").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_brush + ":" + page);
    }

    static ListView feed(MainActivity main) {
        return ((PullToRefreshListView) page(main, 2).getView().findViewById(R.id.mPullListView)).getRefreshableView();
    }

    /** The feed row that shows this text, once the answer is on screen. */
    static View row(final ListView lv, final String text) throws Exception {
        // A one-slot array because the lambda can only capture effectively final locals.
        final View[] found = new View[1];
        Backend.await(() -> {
            // Only attached children are scanned, so the row must be laid out on screen; with
            // several matches the last one wins.
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (texts(lv.getChildAt(i)).contains(text)) found[0] = lv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String texts(View v) {
        // Only a TextView's own visibility is checked; a hidden ViewGroup still contributes its
        // children's texts. The trailing "|" lets callers match a whole field, as with
        // startsWith("name|").
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A post made straight at the backend; returns its sns_id. */
    static String post(String authToken, String content, String imgs) throws Exception {
        HashMap<String, Object> r = Backend.call("publish", authToken, "content", content, "imgs", imgs);
        // String.valueOf yields "null" if the answer has no sns_id.
        return String.valueOf(((HashMap<?, ?>) r.get(HttpUtil.DATA)).get("sns_id"));
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> data(String endpoint, String authToken, String... kv) throws Exception {
        return (HashMap<String, Object>) Backend.call(endpoint, authToken, kv).get(HttpUtil.DATA);
    }
}
