/*
 * Tests the two wheel date pickers. One is the birthday DateTimeSelectorDialogBuilder; the other
 * is the event-time DateHmTimeSelectorDialogBuilder. A single host activity implements both save
 * listeners and records the last string handed to it. Each test shows a builder and finds the
 * wheels in ShadowDialog's latest dialog. It turns them, presses dialog_positive, then compares
 * the saved string with the expected date text.
 */
package brush.luck.com.brush.date_wheelview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import brush.luck.com.brush.R;
import brush.luck.com.brush.date_hm_wheelview.DateHmTimeSelectorDialogBuilder;

/** The pickers hand the chosen date on as "yyyy-MM-dd" / "yyyy-MM-dd HH:mm" (Tools parses these). */
@RunWith(RobolectricTestRunner.class)
public class DateSelectorDialogBuilderTest {

    /**
     * One onSaveSelectedDate method satisfies both listener interfaces. The casts in the tests
     * only choose which setOnSaveListener overload receives the activity.
     */
    public static class DateActivity extends Activity implements DateTimeSelectorDialogBuilder.OnSaveListener,
            DateHmTimeSelectorDialogBuilder.OnSaveListener {
        String saved;

        @Override
        public void onSaveSelectedDate(String selectedDate) {
            saved = selectedDate;
        }
    }

    /**
     * Linear search over the wheel's labels. A label that is absent throws AssertionError naming
     * it, so a missing year or month fails the test instead of leaving the wheel where it was.
     */
    private static void choose(WheelView wheel, String item) {
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
            if (wheel.getAdapter().getItem(i).equals(item)) {
                wheel.setCurrentItem(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void birthdayPickerHandsOnTheDayAndKeepsItInsideTheMonth() {
        DateActivity activity = Robolectric.buildActivity(DateActivity.class).setup().get();
        DateTimeSelectorDialogBuilder builder = DateTimeSelectorDialogBuilder.getInstance(activity);
        builder.setOnSaveListener((DateTimeSelectorDialogBuilder.OnSaveListener) activity);
        builder.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.wheel_year);
        WheelView day = (WheelView) dialog.findViewById(R.id.wheel_day);
        choose(year, "2000年");
        choose((WheelView) dialog.findViewById(R.id.wheel_month), "02月");
        // Selects the last day the wheel offers. For February 2000, a leap year, that is the 29th.
        day.setCurrentItem(day.getAdapter().getItemsCount() - 1);
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals("2000-02-29", activity.saved);
        assertFalse(dialog.isShowing());

        // The second show is expected to reuse the same dialog, because the year and day wheels
        // found after the first show are turned again here.
        builder.show();
        choose(year, "2001年");
        // Moving to the non-leap year 2001 must shrink the day wheel from 29 to 28 entries. The
        // selected last day then saves as the 28th.
        assertEquals(28, day.getAdapter().getItemsCount());
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals("2001-02-28", activity.saved);
    }

    @Test
    public void eventTimePickerStartsAtTheGivenTimeAndHandsOnHoursAndMinutes() {
        DateActivity activity = Robolectric.buildActivity(DateActivity.class).setup().get();
        DateHmTimeSelectorDialogBuilder builder = DateHmTimeSelectorDialogBuilder.getInstance(activity);
        builder.setOnSaveListener((DateHmTimeSelectorDialogBuilder.OnSaveListener) activity);
        // Text type 3 selects the dialog title asserted below ("报名截止时间").
        builder.setTextType(3);
        // The start time is set one year ahead so it lies in the future. With no wheel turned,
        // saving must hand back exactly this "yyyy-MM-dd HH:mm" string.
        String start = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "-05-06 07:08";
        builder.setStartTime(start);
        builder.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("报名截止时间", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(start, activity.saved);
    }
}
