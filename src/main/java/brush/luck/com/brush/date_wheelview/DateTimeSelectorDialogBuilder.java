/*
 * Builds a dialog anchored to the bottom of the screen from dialog_date_time, with year, month,
 * day, hour and minute wheels; the hour and minute wheels show only when withTime is set. One
 * static instance is kept and rebuilt when a different activity asks for it. Changing the year or
 * month rebuilds the day wheel for that month's length. 确定 dismisses the dialog and calls save,
 * which passes selectedDate to the listener; subclasses override both to add the time.
 */
package brush.luck.com.brush.date_wheelview;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import brush.luck.com.brush.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker at the bottom of the screen, one per activity: year, month and day wheels (the
 * day wheel follows the month's length). 确定 hands the date to the OnSaveListener as
 * "yyyy-MM-dd".
 */
public class DateTimeSelectorDialogBuilder {

    public interface OnSaveListener {
        void onSaveSelectedDate(String selectedDate);
    }

    /**
     * Holds the last activity's builder and dialog until another activity calls getInstance.
     */
    private static DateTimeSelectorDialogBuilder instance;

    protected final Activity activity;
    protected final Dialog dialog;
    protected final TextView title;
    protected final WheelView year, month, day, hour, minute;
    private final int minYear;
    private OnSaveListener listener;

    public static DateTimeSelectorDialogBuilder getInstance(Activity activity) {
        // A dialog belongs to one activity's window, so a different activity gets a new builder.
        if (instance == null || instance.activity != activity) {
            Calendar now = Calendar.getInstance();
            // Years run from 1930 to the current year, and the wheels open on 1 January twenty
            // years before the current year.
            instance = new DateTimeSelectorDialogBuilder(activity, false, 1930, now.get(Calendar.YEAR));
            instance.setDate(now.get(Calendar.YEAR) - 20, 1, 1, 0, 0);
        }
        return instance;
    }

    /**
     * Wheel indexes are offsets from minYear: year item 0 is minYear, so both updateDays and
     * selectedDate add it back.
     */
    protected DateTimeSelectorDialogBuilder(Activity activity, boolean withTime, int minYear, int maxYear) {
        this.activity = activity;
        this.minYear = minYear;
        dialog = new Dialog(activity, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_date_time);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText("选择日期");
        year = wheel(R.id.wheel_year, new NumberAdapter(minYear, maxYear, "年"));
        month = wheel(R.id.wheel_month, new NumberAdapter(1, 12, "月"));
        day = wheel(R.id.wheel_day, null);
        hour = wheel(R.id.wheel_hour, new NumberAdapter(0, 23, "时"));
        minute = wheel(R.id.wheel_minute, new NumberAdapter(0, 59, "分"));
        hour.setVisibility(withTime ? View.VISIBLE : View.GONE);
        minute.setVisibility(withTime ? View.VISIBLE : View.GONE);
        // The day wheel starts with no adapter; this gives it the days of the initial year and
        // month before any wheel changes.
        updateDays();
        OnWheelChangedListener monthLength = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int id, int itemIndex) {
                updateDays();
            }
        };
        // Only the year and month change a month's length (February in a leap year), so the day
        // wheel has no such listener.
        year.addChangingListener(monthLength);
        month.addChangingListener(monthLength);
        dialog.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                save();
            }
        });
    }

    private WheelView wheel(int id, WheelAdapter adapter) {
        WheelView wheel = (WheelView) dialog.findViewById(id);
        // Five visible items also set the wheel's measured height.
        wheel.setVisibleItems(5);
        wheel.setAdapter(adapter);
        return wheel;
    }

    /** The day wheel gets the days of the chosen month; a day past its end becomes the last. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The month index is 0-based like Calendar's month field, so it needs no adjustment.
        // clear() drops the current time of day so only day 1 of that month counts. Month index 1
        // in a leap year gives 29 days, and index 3 gives 30.
        c.set(minYear + year.getCurrentItem(), month.getCurrentItem(), 1);
        day.setAdapter(new NumberAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "日"));
    }

    /** Turns the wheels to a date and time (month 1 to 12). */
    protected void setDate(int y, int m, int d, int h, int min) {
        // Year and month are set first. Each change fires updateDays, so the day is set against
        // the right month length. WheelView clamps values out of range; a year before minYear
        // lands on minYear.
        year.setCurrentItem(y - minYear);
        month.setCurrentItem(m - 1);
        day.setCurrentItem(d - 1);
        hour.setCurrentItem(h);
        minute.setCurrentItem(min);
    }

    protected String selectedDate() {
        // Month and day indexes are 0-based, so 1 is added: month index 2 and day index 8 give
        // "-03-09".
        return String.format(Locale.US, "%04d-%02d-%02d", minYear + year.getCurrentItem(),
                month.getCurrentItem() + 1, day.getCurrentItem() + 1);
    }

    protected void save() {
        if (listener != null) {
            listener.onSaveSelectedDate(selectedDate());
        }
    }

    /**
     * If no listener is set, 确定 only closes the dialog.
     */
    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    /** Numbers from min to max, two digits at least, with a unit after them. */
    static class NumberAdapter implements WheelAdapter {
        private final int min, max;
        private final String unit;

        NumberAdapter(int min, int max, String unit) {
            this.min = min;
            this.max = max;
            this.unit = unit;
        }

        @Override
        public int getItemsCount() {
            // The range is inclusive: 1 to 12 gives 12 items.
            return max - min + 1;
        }

        @Override
        public String getItem(int index) {
            // %02d pads to two digits: 5 with unit 月 gives "05月", while four-digit years are
            // unchanged.
            return String.format(Locale.US, "%02d", min + index) + unit;
        }

        @Override
        public String getCurrentId(int index) {
            // The plain number without the unit, which WheelView parses to get the id for its
            // change listeners.
            return String.valueOf(min + index);
        }

        @Override
        public int getMaximumLength() {
            return -1;
        }
    }
}
