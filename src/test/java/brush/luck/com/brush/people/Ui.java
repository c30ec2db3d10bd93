/*
 * Helpers that let the people tests drive screens the way a user would, through Robolectric. open
 * and next build and show an activity, and next and started read the intent the previous screen
 * launched and check where it points. rows and texts flatten views into text, while click, tapRow,
 * longPressRow and confirm fire the events a touch would. myHomepage chains several of these: it
 * builds the main screen, taps the me tab, follows the started intent and waits on Backend for the
 * homepage's answers.
 */
package brush.luck.com.brush.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.MainActivity;
import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;

/** Small steps the people tests share: open the next screen, read and tap list rows, confirm dialogs. */
final class Ui {
    /**
     * Only static helpers are used, so no instance is ever made.
     */
    private Ui() {
    }

    /**
     * Extras are read as alternating key and value pairs, so open(X.class, "uid", "7") puts uid=7.
     * An odd count makes extras[i + 1] throw. setup() takes the screen through create, start and
     * resume.
     */
    static <T extends Activity> T open(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen the activity started last, checked to be {@code cls}, now built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /**
     * Each call takes the next intent off the shadow's started queue, so a second call sees the
     * launch after this one. A launch to another class fails the class-name assertion.
     */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The texts of every TextView of each row the list's adapter makes. */
    static List<String> rows(AdapterView<?> lv) {
        // Each row is built fresh from the adapter with a null convertView. Rows are therefore
        // read whether or not the list has been laid out on screen.
        List<String> out = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(texts(adapter.getView(i, null, lv)));
        }
        return out;
    }

    /**
     * Walks depth first. A TextView, and so also a Button or EditText, gives its own text. A
     * ViewGroup joins the non-empty texts of its children with single spaces, and any other view
     * gives an empty string. For example, a row holding "A", "" and "B" gives "A B".
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) {
                    // A space goes only before the second and later pieces, so empty children add
                    // no stray spaces.
                    sb.append(sb.length() == 0 ? "" : " ").append(t);
                }
            }
        }
        return sb.toString();
    }

    static void tapRow(AdapterView<?> lv, int position) {
        // There is no row view, and the id passed is the position, which is what listeners that
        // read only the position need.
        lv.performItemClick(null, position, position);
    }

    static void longPressRow(AdapterView<?> lv, int position) {
        // Calls the listener directly rather than through a touch, so the list must already have
        // one set.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
    }

    /** Taps the positive button of the latest CustomAlertDialog. */
    static void confirm() {
        // The dialog shown most recently; its positive button must carry R.id.dialog_positive.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_positive).performClick();
    }

    /** 我 on the main screen opens my homepage; its answers are awaited so that none lands in a later test. */
    static MyHomepageActivity myHomepage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_me).performClick();
        MyHomepageActivity home = next(main, MyHomepageActivity.class);
        // The adapter is read from the ListView inside the pull-to-refresh wrapper, not from the
        // wrapper.
        ListView lv = ((PullToRefreshListView) home.findViewById(R.id.mPullListView)).getRefreshableView();
        // Loaded means the signature view has text and, in addition, either the adapter holds more
        // than one entry or the no-data marker is visible.
        Backend.await(() -> ((TextView) home.findViewById(R.id.tv_sign)).length() > 0
                && (lv.getAdapter().getCount() > 1 || home.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE));
        return home;
    }
}
