/*
 * Wraps the caller's adapter so that each row view sits inside a Row, with that row's menu buttons
 * placed just past its right edge. A mostly sideways drag becomes a horizontal scroll of that Row.
 * Intercepted and direct touch events both pass through swipe(), which tracks the touched row,
 * cancels the list's own gesture once a swipe starts and, on release, snaps the row fully open or
 * shut. At most one row stays open, held in `open`. Touching another row closes it. Set the menu
 * creator before the adapter, since each Row builds its buttons once, when it is created.
 */
package brush.luck.com.brush.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows slide left under the finger to show the menu the SwipeMenuCreator gave
 * them; a tap on a menu button calls onMenuItemClick(row position, menu, button index) and
 * closes the row.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the adapter position that getView stored on the Row; index counts buttons in the
     * order the creator added them.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * The caller's adapter; MenuAdapter reads all counts, ids and views from it.
     */
    private ListAdapter inner;
    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    /**
     * Pixels a finger must travel before a drag may become a swipe.
     */
    private final int slop;
    private float downX, downY;
    /**
     * The row's scroll offset at the down event, so a drag on an open row carries on from its open
     * position.
     */
    private int startScroll;
    private boolean swiping;
    /**
     * touched is the Row under the current gesture; open is the Row left fully open by the last
     * release.
     */
    private Row touched, open;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Assigned before wrapping, because the MenuAdapter constructor registers its observer on
        // inner.
        inner = adapter;
        super.setAdapter(adapter == null ? null : new MenuAdapter());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the rest of the gesture from child views such as the buttons,
        // so a swipe that starts over them still moves the row.
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onTouchEvent(ev);
    }

    /** Follows a sideways drag of a row; true while the drag is a swipe. */
    private boolean swipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                // pointToPosition gives a negative value off any row, and header or footer views
                // are not Rows; in both cases touched is null and no swipe can start.
                int position = pointToPosition((int) downX, (int) downY);
                View child = position < 0 ? null : getChildAt(position - getFirstVisiblePosition());
                touched = child instanceof Row ? (Row) child : null;
                // Touching anywhere but the open row shuts it at once, without animation.
                if (open != null && open != touched) {
                    open.scrollTo(0, 0);
                    open = null;
                }
                startScroll = touched == null ? 0 : touched.getScrollX();
                // The down event is never consumed, so the list can still handle a tap or a
                // vertical scroll.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // The drag must pass the slop and be more sideways than vertical; with slop 16, dx
                // -30 and dy 10 start a swipe, while dx -30 and dy 40 stay a list scroll.
                if (!swiping && touched != null && touched.menuWidth() > 0
                        && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // The list gets a cancel copy so it drops its pressed state, pending click or
                    // scroll; the copy was obtained, so it is recycled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // A leftward drag has a negative dx and raises the scroll; from 0 with dx -60
                    // and menu width 200 the row scrolls to 60, clamped to 0..200.
                    int x = (int) (startScroll - dx);
                    touched.scrollTo(Math.max(0, Math.min(touched.menuWidth(), x)), 0);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release that never became a swipe is left to the list as a normal click.
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // The row opens only past half the menu width; with width 200, scroll 101 opens to
                // 200 and scroll 100 closes to 0.
                boolean opened = touched.getScrollX() > touched.menuWidth() / 2;
                touched.scrollTo(opened ? touched.menuWidth() : 0, 0);
                open = opened ? touched : null;
                return true;
        }
        return swiping;
    }

    /** A row: the adapter's view, with the menu buttons laid out to its right. */
    private class Row extends ViewGroup {
        final SwipeMenu menu = new SwipeMenu();
        int position;

        Row(Context context) {
            super(context);
            // With no creator the menu stays empty, menuWidth() is 0 and the row can never be
            // swiped.
            if (creator != null) {
                creator.create(menu);
            }
            List<SwipeMenuItem> items = menu.getMenuItems();
            // Buttons are added first, as children 0..n-1; getView later adds the content as the
            // last child, which content() relies on.
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                ImageView button = new ImageView(context);
                button.setBackground(items.get(i).getBackground());
                button.setImageResource(items.get(i).getIcon());
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this row and clears `open` before notifying; position is read at
                        // click time, so it matches the item the row now shows.
                        scrollTo(0, 0);
                        open = null;
                        if (listener != null) {
                            listener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                addView(button, items.get(i).getWidth(), LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * Sum of the item widths in pixels, e.g. two items of 180 give 360; this is the farthest
         * the row may scroll.
         */
        int menuWidth() {
            int w = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                w += item.getWidth();
            }
            return w;
        }

        View content() {
            return getChildAt(getChildCount() - 1);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View content = content();
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Only an explicit pixel height is honoured exactly; MATCH_PARENT and WRAP_CONTENT are
            // negative, so in those cases the content picks its own height, unbounded.
            int wantH = content.getLayoutParams() != null && content.getLayoutParams().height > 0
                    ? MeasureSpec.makeMeasureSpec(content.getLayoutParams().height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wantH);
            int h = content.getMeasuredHeight();
            for (int i = 0; i < getChildCount() - 1; i++) {
                // Each button is measured at the width it was added with and at the content's
                // height.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getChildAt(i).getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            // Content fills the visible width and the buttons sit beyond it; e.g. width 1080 with
            // two 180 buttons puts them at 1080..1260 and 1260..1440, fully shown once scrollX
            // reaches 360.
            content().layout(0, 0, w, b - t);
            for (int i = 0; i < getChildCount() - 1; i++) {
                View button = getChildAt(i);
                button.layout(w, 0, w + button.getMeasuredWidth(), b - t);
                w += button.getMeasuredWidth();
            }
        }
    }

    private class MenuAdapter extends BaseAdapter {

        MenuAdapter() {
            // Forwards the caller's notifyDataSetChanged so the list refreshes.
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            // Uses the same view types as inner, so a recycled Row handed back holds content of
            // the matching type.
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = (Row) convertView;
            View old = row == null ? null : row.content();
            // A recycled Row with no buttons is rebuilt once a creator exists; its old content is
            // still offered to inner for reuse.
            if (row == null || (row.menu.getMenuItems().isEmpty() && creator != null)) {
                row = new Row(getContext());
            }
            View content = inner.getView(position, old, row);
            // A new view, or one taken from another Row, is detached from its old parent and
            // replaces any content child; more children than buttons means a content child is
            // present.
            if (content != old || content.getParent() != row) {
                if (content.getParent() != null) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                if (row.getChildCount() > row.menu.getMenuItems().size()) {
                    row.removeViewAt(row.getChildCount() - 1);
                }
                row.addView(content);
            }
            row.position = position;
            // Recycled rows are shut so an open menu does not appear on a different item.
            row.scrollTo(0, 0);
            return row;
        }
    }
}
