/*
 * Wraps the caller's adapter in a HeaderAdapter. The first headers.size() × columns positions form
 * the header rows, and later positions map to the inner adapter shifted by that count. The first
 * cell of each header row holds the header inside a FullWidthLayout measured across the whole
 * grid. The row's other cells are Fillers that copy the header's height so the row lines up.
 * Adding a header after setAdapter wraps the adapter again so the grid counts the new row.
 */
package brush.luck.com.brush.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its cells. Each header takes a whole row: its first cell
 * spans the grid's width and the other cells of that row stay empty. Cell positions given to
 * listeners count the header rows' cells first.
 */
public class HeaderGridView extends GridView {

    /**
     * Headers appear as rows in the order they were added.
     */
    private final List<View> headers = new ArrayList<View>();
    /**
     * The caller's adapter, null until setAdapter is called.
     */
    private ListAdapter inner;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        headers.add(v);
        if (inner != null) {
            // Wrapping again makes a fresh HeaderAdapter, so the grid rebuilds its positions with
            // the extra header row.
            setAdapter(inner);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        inner = adapter;
        super.setAdapter(adapter == null ? null : new HeaderAdapter());
    }

    private int columns() {
        int n = getNumColumns();
        // Any value below 1 counts as one column. This keeps the header cell count and the
        // division and modulo in getView defined before the column count is known.
        return n > 0 ? n : 1;
    }

    /** Spans the whole grid width, so the header is not squeezed into one column. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The holder sits in a single cell, but measuring it to the grid's inner width lets
            // the header draw across all columns. For example, a 1080-pixel grid with 20 pixels of
            // padding on each side gives the header 1040 pixels.
            int w = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** The empty cells beside a header: as tall as the header. */
    private static class Filler extends View {
        View header;

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the header's measured height so the empty cells neither shorten nor stretch
            // the row.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        HeaderAdapter() {
            // Forwards the inner adapter's change events so the grid refreshes when the caller's
            // data changes.
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // For example, two headers in three columns take positions 0 to 5, so inner item 0 is
            // at position 6.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : inner.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : inner.getItemId(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && inner.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Fillers use type inner count + 1, so the total must be inner count + 2 for that type
            // to be valid.
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // Header cells are IGNORE_ITEM_VIEW_TYPE, so the grid never recycles them for
                // another position; getView reuses a header's holder through the header's parent
                // instead.
                return position % columns() == 0 ? IGNORE_ITEM_VIEW_TYPE : inner.getViewTypeCount() + 1;
            }
            return inner.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return inner.getView(position - headerCells(), convertView, parent);
            }
            // Dividing by the column count gives the header row. With three columns, position 4 is
            // row 1, column 1, which is a filler for the second header.
            View header = headers.get(position / columns());
            if (position % columns() != 0) {
                Filler filler = convertView instanceof Filler ? (Filler) convertView : new Filler(getContext());
                filler.header = header;
                return filler;
            }
            // If the header is already wrapped, the same holder is returned. Otherwise it is first
            // detached from any other parent, because a view can have only one parent and addView
            // would throw.
            ViewGroup old = (ViewGroup) header.getParent();
            if (old instanceof FullWidthLayout) {
                return old;
            }
            if (old != null) {
                old.removeView(header);
            }
            FullWidthLayout holder = new FullWidthLayout(getContext());
            holder.addView(header);
            return holder;
        }
    }
}
