/*
 * Keeps the chosen index in currentItem and a drag's pixel shift in offset, which stays within
 * half an item. A move adds to offset and steps currentItem each time an item passes the middle.
 * On release, the leftover offset is rounded, fling steps are added, or a tapped item is chosen,
 * and setCurrentItem clamps the result and resets the offset. Each change of the chosen item, from
 * a drag or a call, goes through onItemChanged to the change listeners.
 */
package brush.luck.com.brush.date_wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of the WheelAdapter's items, the chosen one in the middle. Dragging turns it item by
 * item, a fling turns it further, a tap on an outer item brings that one to the middle. Each
 * change of the chosen item goes to the OnWheelChangedListeners (with the item's id from
 * WheelAdapter.getCurrentId, -1 when not a number); a touch's start and end go to the
 * OnWheelScrollListeners.
 */
public class WheelView extends View {

    private WheelAdapter adapter;
    private int currentItem;
    /**
     * Also sets the measured height: five items of 40 dp each.
     */
    private int visibleItems = 5;
    /** how far, in pixels, the items are moved up from their rest position */
    private float offset;
    /**
     * 40 dp in pixels, for example 120 at density 3.
     */
    private final int itemHeight;
    /**
     * Any movement smaller than this between down and up counts as a tap.
     */
    private final int slop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private VelocityTracker velocity;
    private float downY, lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * density);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Keeps the chosen index inside the new list: index 30 becomes 28 for a 29-item list, and
        // a null or empty adapter gives 0. No listener is told of this change.
        currentItem = Math.max(0, Math.min(currentItem, count() - 1));
        offset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to the item (kept inside the list) and tells the listeners if it changed. */
    public void setCurrentItem(int index) {
        offset = 0;
        // With count 0 the clamp gives 0. Listeners hear only of a real change; setting the same
        // index just resets the offset.
        index = Math.max(0, Math.min(index, count() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            onItemChanged(old, index);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected void onItemChanged(int oldIndex, int newIndex) {
        int id;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a null id gives -1
            // as well.
            id = Integer.parseInt(adapter.getCurrentId(newIndex));
        } catch (NumberFormatException e) {
            id = -1;
        }
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, id, newIndex);
        }
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a width of two item heights and a height of visibleItems rows; resolveSize lets
        // the parent's spec override either.
        setMeasuredDimension(resolveSize(itemHeight * 2, widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, paint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, paint);
        // ascent is negative, so subtracting this half-sum from y places the text's vertical
        // middle on y.
        float textMiddle = (paint.ascent() + paint.descent()) / 2;
        // One extra item is drawn on each side so that an item sliding in during a drag is
        // visible; five visible items draw indexes −3 to 3 around the chosen one.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count()) {
                continue;
            }
            // A positive offset moves every item up, matching a finger drawn upward.
            float y = center + i * itemHeight - offset;
            // Items fade with distance and become fully transparent at one item beyond the
            // half-height. With a center of 100 and items of 40, a distance of 140 gives alpha 0.
            float fade = Math.min(1f, Math.abs(y - center) / (center + itemHeight));
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1 - fade)));
            String text = adapter.getItem(index);
            canvas.drawText(text == null ? "" : text, getWidth() / 2f, y - textMiddle, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel ignores touches, so they reach the parent.
        if (count() == 0) {
            return false;
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive dy, so later items move toward the middle.
                scroll(lastY - event.getY());
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second. An upward fling of −1600 with 40-pixel items
                // adds round(1600 / 4 / 40) = 10 steps, and setCurrentItem clamps the total.
                velocity.computeCurrentVelocity(1000);
                // The offset is capped at half an item, so this gives −1, 0 or 1; an offset of 15
                // with 40-pixel items rounds to 0.
                int steps = Math.round(offset / itemHeight);
                if (Math.abs(event.getY() - downY) < slop) {
                    // A tap counts the items from the center: 85 pixels below the center with
                    // 40-pixel items gives round(2.125) = 2.
                    steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                } else if (Math.abs(velocity.getYVelocity()) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    // a fling runs on for about a quarter of a second
                    steps += Math.round(-velocity.getYVelocity() / 4 / itemHeight);
                }
                // The tracker is released at the end of each gesture and obtained again on the
                // next touch.
                velocity.recycle();
                velocity = null;
                // Going through setCurrentItem clamps the index and resets the offset to 0, so the
                // drawing snaps to rest.
                setCurrentItem(currentItem + steps);
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                break;
        }
        return true;
    }

    /** Turns the wheel by dy pixels, moving the chosen item each time an item passes the middle. */
    private void scroll(float dy) {
        offset += dy;
        // Each item that crosses the middle shifts the chosen index by one. An offset of 25 with
        // 40-pixel items becomes −15, and the next item is chosen.
        while (offset > itemHeight / 2f && currentItem < count() - 1) {
            offset -= itemHeight;
            setChosen(currentItem + 1);
        }
        while (offset < -itemHeight / 2f && currentItem > 0) {
            offset += itemHeight;
            setChosen(currentItem - 1);
        }
        // At the first or last item the loops stop, so this cap keeps the drag within half an item
        // past the end.
        offset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, offset));
        invalidate();
    }

    /**
     * Unlike setCurrentItem, this keeps the offset and does no clamping; the loops in scroll check
     * the bounds first.
     */
    private void setChosen(int index) {
        int old = currentItem;
        currentItem = index;
        onItemChanged(old, index);
    }
}
