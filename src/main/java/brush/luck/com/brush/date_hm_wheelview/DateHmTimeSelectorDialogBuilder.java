package brush.luck.com.brush.date_hm_wheelview;

import android.app.Activity;

import brush.luck.com.brush.date_wheelview.DateTimeSelectorDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date and time picker at the bottom of the screen, one per activity: year, month, day, hour
 * and minute wheels, opening at the present time. 确定 hands the choice to the OnSaveListener as
 * "yyyy-MM-dd HH:mm". setTextType names what is chosen (1 start, 2 end, 3 sign-up deadline);
 * setStartTime turns the wheels to a time given in that same form.
 */
public class DateHmTimeSelectorDialogBuilder extends DateTimeSelectorDialogBuilder {

    public interface OnSaveListener {
        void onSaveSelectedDate(String selectedDate);
    }

    private static final String[] TITLES = {"选择时间", "开始时间", "结束时间", "报名截止时间"};
    private static DateHmTimeSelectorDialogBuilder instance;
    private OnSaveListener listener;

    public static DateHmTimeSelectorDialogBuilder getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            Calendar now = Calendar.getInstance();
            instance = new DateHmTimeSelectorDialogBuilder(activity, now);
        }
        return instance;
    }

    private DateHmTimeSelectorDialogBuilder(Activity activity, Calendar now) {
        super(activity, true, now.get(Calendar.YEAR) - 1, now.get(Calendar.YEAR) + 5);
        title.setText(TITLES[0]);
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

    public void setTextType(int type) {
        title.setText(TITLES[type >= 0 && type < TITLES.length ? type : 0]);
    }

    public void setStartTime(String time) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time));
            setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } catch (ParseException e) {
            // not a time of this form: the wheels stay where they are
        }
    }

    @Override
    protected String selectedDate() {
        return super.selectedDate() + String.format(Locale.US, " %02d:%02d", hour.getCurrentItem(), minute.getCurrentItem());
    }

    @Override
    protected void save() {
        if (listener != null) {
            listener.onSaveSelectedDate(selectedDate());
        }
    }
}
