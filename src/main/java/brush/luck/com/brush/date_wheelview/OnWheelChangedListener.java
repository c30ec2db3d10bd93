package brush.luck.com.brush.date_wheelview;

/**
 * Receives both an item's id and its index whenever the current item changes.
 */
public interface OnWheelChangedListener
{
	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed
	 * @param id
	 *            the current item's id
	 * @param itemIndex
	 *            the current item index
	 */
	void onChanged(WheelView wheel, int id, int itemIndex);
}
