package brush.luck.com.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void startsFromTheManifestWithItsTabBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getChildCount());
        String[] labels = {"刷街", "赛事", "约", "我"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
        }
        // The first tab, rb_brush, is the one checked at start.
        assertEquals(R.id.rb_brush, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void theFirstLocationFixFillsTheCity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs what setup posted, so the location values are in place
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无锡", MyApplication.city);
        assertEquals("157", MyApplication.cityId);
        // lat is a double, so it is compared within 1e-6.
        assertEquals(31.49, MyApplication.lat, 1e-6);
    }

    @Test
    public void theMeTabOpensLoginWhenLoggedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.rb_me)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Opening login leaves the first tab checked instead of switching to rb_me.
        assertEquals(R.id.rb_brush, ((RadioGroup) activity.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
    }

    @Test
    public void changTabSwitchesTheTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 selects the second tab, rb_event.
        MainActivity.getOnFinish().changTab(1);
        assertEquals(R.id.rb_event, ((RadioGroup) activity.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
    }
}
