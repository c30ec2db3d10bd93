package brush.luck.com.brush.widget;

/**
 * Told when the chosen item of a WheelView changes, with the old and the new index.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
