package brush.luck.com.brush.widget;

import android.content.Context;
import android.util.AttributeSet;

import brush.luck.com.brush.date_wheelview.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheel of the province, city and district pickers: the date wheel, with listeners that get
 * the old and the new index.
 */
public class WheelView extends brush.luck.com.brush.date_wheelview.WheelView {

    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        setAdapter(adapter);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onItemChanged(int oldIndex, int newIndex) {
        super.onItemChanged(oldIndex, newIndex);
        for (OnWheelChangedListener listener : listeners) {
            listener.onChanged(this, oldIndex, newIndex);
        }
    }
}
