/*
 * Feeds a picker wheel from a list of District entries. Index i shows that entry's district name
 * and gives back its id, so each label stays paired with its id through the list's order. A null
 * list reports zero items.
 */
package brush.luck.com.brush.widget.adapters;

import android.content.Context;

import brush.luck.com.brush.date_wheelview.WheelAdapter;
import brush.luck.com.brush.model.District;

import java.util.List;

/**
 * A picker wheel's list of districts: the names are shown, the ids kept.
 */
public class ArrayWheelDistrictAdapter implements WheelAdapter {

    private final List<District> items;

    public ArrayWheelDistrictAdapter(Context context, List<District> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public String getItem(int index) {
        // An index outside the list throws from List.get, as getCurrentId does.
        return items.get(index).getDistrictName();
    }

    @Override
    public String getCurrentId(int index) {
        return items.get(index).getId();
    }

    @Override
    public int getMaximumLength() {
        return -1;
    }
}
