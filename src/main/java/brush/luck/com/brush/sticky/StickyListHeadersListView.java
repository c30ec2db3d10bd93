/*
 * Wraps the caller's adapter in SectionAdapter, which puts each row below a letter header shown
 * only on a group's first row. After the children are drawn, one more header is pinned over the
 * list's top. getSection takes the letter from each item's index key, so items must already be
 * ordered by that letter for each letter to head one group. getPositionForSection finds a group's
 * first row for jumping.
 */
package brush.luck.com.brush.sticky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.pinyin_listview.ContactItemInterface;

/**
 * A ListView whose rows are grouped by the first letter of their item's index key (the adapter's
 * items are ContactItemInterface): the first row of each group shows the letter above it, and the
 * letter of the group at the top stays pinned while the list scrolls.
 */
public class StickyListHeadersListView extends ListView {

    private ListAdapter inner;
    private TextView pinned;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // inner is kept for getSection; getAdapter on this list returns the wrapper, not the
        // caller's adapter.
        inner = adapter;
        super.setAdapter(adapter == null ? null : new SectionAdapter());
    }

    /** The group letter of a row, "" when its item has no index key. */
    public String getSection(int position) {
        // Out-of-range positions, including −1 for the row before the first, give "".
        Object item = inner == null || position < 0 || position >= inner.getCount() ? null : inner.getItem(position);
        if (item instanceof ContactItemInterface) {
            String key = ((ContactItemInterface) item).getItemForIndex();
            if (key != null && key.length() > 0) {
                // Example: the key "wuxi" gives "W".
                return key.substring(0, 1).toUpperCase();
            }
        }
        return "";
    }

    /** The first row of the group with this letter, or -1. */
    public int getPositionForSection(String letter) {
        // This is a linear scan that returns the earliest match, so if a letter repeats out of
        // order, its first row wins.
        for (int i = 0; inner != null && i < inner.getCount(); i++) {
            if (getSection(i).equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    private TextView newHeader() {
        TextView tv = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        // With the 6dp base: left padding 12dp, top and bottom 3dp, right 6dp.
        tv.setPadding(pad * 2, pad / 2, pad, pad / 2);
        tv.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        tv.setTextColor(Color.DKGRAY);
        return tv;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the pinned header lands on top of them.
        super.dispatchDraw(canvas);
        String section = getSection(getFirstVisiblePosition());
        if (getChildCount() == 0 || section.length() == 0) {
            return;
        }
        if (pinned == null) {
            pinned = newHeader();
        }
        pinned.setText(section);
        // pinned is never added as a child, so it has to be measured and laid out here by hand.
        pinned.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinned.layout(0, 0, getWidth(), pinned.getMeasuredHeight());
        // the next group's header pushes the pinned one up
        int top = 0;
        View second = getChildAt(1);
        if (second != null && !getSection(getFirstVisiblePosition() + 1).equals(section)) {
            // Example: a 40 px header with the next group's row at top 25 gives top −15, sliding
            // the pinned header up 15. From a row top of 40 onward it stays at 0.
            top = Math.min(0, second.getTop() - pinned.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(0, top);
        pinned.draw(canvas);
        canvas.restore();
    }

    private class SectionAdapter extends android.widget.BaseAdapter {

        SectionAdapter() {
            // This forwards the inner adapter's change notices so the list redraws; invalidation
            // is not forwarded.
            inner.registerDataSetObserver(new android.database.DataSetObserver() {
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
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is a row this method built, with the header at child 0 and
            // the content at child 1.
            LinearLayout row = (LinearLayout) convertView;
            View old = null;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.addView(newHeader());
            } else {
                old = row.getChildAt(1);
            }
            // The inner adapter gets back its own previous content view to reuse.
            View content = inner.getView(position, old, row);
            // If the inner adapter returns a different view, the old one is swapped out, so the
            // row keeps exactly two children.
            if (content != old) {
                if (old != null) {
                    row.removeView(old);
                }
                row.addView(content);
            }
            String section = getSection(position);
            TextView header = (TextView) row.getChildAt(0);
            header.setText(section);
            // The header shows only when the letter differs from the previous row's. Row 0
            // compares against "", so it shows whenever it has a letter.
            header.setVisibility(section.length() > 0 && !section.equals(getSection(position - 1)) ? VISIBLE : GONE);
            return row;
        }
    }
}
