/*
 * Builds three WheelViews outside any screen, fills them from the city database read through
 * FindCityDB, and links them with change listeners: a province change reloads the city list and
 * resets it to the first city, and a city change reloads the districts. Touch events replayed on a
 * wheel stand in for a finger, and the test reads back what each wheel shows after dragging the
 * province by three rows and then the city by two. The expected names and ids are the database's
 * own rows.
 */
package brush.luck.com.brush.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.widget.adapters.ArrayWheelAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelCityAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelDistrictAdapter;

/**
 * The province / city / district picker, wired as the screens wire it (PersonInfoActivity,
 * CreateActivitys, ShopApplyActivity, TrainApplyActivity): dragging a wheel brings the lists
 * below it in step with the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class CityWheelsTest {

    /**
     * One database helper serves every lookup; the lists it returns are kept in the fields below
     * because the listeners and updateAreas find the chosen row's id in them.
     */
    private final FindCityDB cityDB = new FindCityDB(RuntimeEnvironment.getApplication());
    private WheelView province, city, district;
    private List<Sort> provinces;
    private List<Model> citys;
    private List<District> districts;

    /**
     * setVisibleItems(7) must match the 7 that dragUp divides the height by. The width is fixed at
     * 200 and the height left unspecified so the wheel picks its own; layout gives it a real
     * height, without which getHeight is 0 and dragUp would move the finger by nothing.
     */
    private WheelView wheel() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setVisibleItems(7);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        return wheel;
    }

    /** A finger drag of the wheel up by the given number of rows, held still before it lifts. */
    private static void dragUp(WheelView wheel, int rows) {
        // Row height is the laid-out height over the seven visible rows, and the finger starts at
        // the wheel's middle. For a 350 px wheel and rows = 3, each row is 50 px and the finger
        // ends 150 px above where it went down.
        float rowHeight = wheel.getHeight() / 7f, x = 50, y0 = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves 40 ms apart, each a tenth of the distance, give a steady drag instead of a
        // jump.
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x, y0 - rows * rowHeight * i / 10, 0));
        }
        // The finger then stays at the end point until 900 ms, so the last 500 ms carry no motion
        // before the ACTION_UP at 1000 ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y0 - rows * rowHeight, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y0 - rows * rowHeight, 0));
    }

    private void updateAreas() {
        // Reads the city wheel's current index into citys, so citys must already hold the list
        // that wheel shows; the district wheel is then reset to its first entry.
        districts = cityDB.getDistrict(citys.get(city.getCurrentItem()).getId());
        district.setViewAdapter(new ArrayWheelDistrictAdapter(RuntimeEnvironment.getApplication(), districts));
        district.setCurrentItem(0);
    }

    private static String shown(WheelView wheel) {
        // Asks the wheel's adapter for the text of its current row.
        return wheel.getAdapter().getItem(wheel.getCurrentItem());
    }

    @Test
    public void cityAndDistrictFollowTheChosenProvince() {
        province = wheel();
        city = wheel();
        district = wheel();
        provinces = cityDB.getProvinces();
        province.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Order matters here: citys is replaced before updateAreas, which looks up the
                // chosen city in it.
                citys = cityDB.getCitys(provinces.get(wheel.getCurrentItem()).getId());
                city.setViewAdapter(new ArrayWheelCityAdapter(RuntimeEnvironment.getApplication(), citys));
                city.setCurrentItem(0);
                updateAreas();
            }
        });
        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateAreas();
            }
        });
        // The initial lists are filled by hand with the same steps the listeners take, starting
        // from province 0.
        province.setViewAdapter(new ArrayWheelAdapter(RuntimeEnvironment.getApplication(), provinces));
        citys = cityDB.getCitys(provinces.get(0).getId());
        city.setViewAdapter(new ArrayWheelCityAdapter(RuntimeEnvironment.getApplication(), citys));
        updateAreas();
        assertEquals("北京", shown(province));
        assertEquals("北京", shown(city));
        assertEquals("东城区", shown(district));

        // Three rows up moves the province from row 0 to row 3; the listener then reloads cities
        // and districts, whose first entries are expected.
        dragUp(province, 3);
        assertEquals("江苏", shown(province));
        assertEquals("南京", shown(city));
        assertEquals("玄武区", shown(district));
        // 150 is the database id of the chosen city, the id updateAreas passes to getDistrict.
        assertEquals("150", citys.get(city.getCurrentItem()).getId());

        // Two rows on from 南京 gives the third city of that province; its districts replace the old
        // list, four of them, starting at id 1017.
        dragUp(city, 2);
        assertEquals("无锡", shown(city));
        assertEquals("157", citys.get(city.getCurrentItem()).getId());
        assertEquals(4, district.getAdapter().getItemsCount());
        assertEquals("1017", districts.get(district.getCurrentItem()).getId());
    }
}
