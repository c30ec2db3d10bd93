/*
 * Lays out thumbnail ImageViews in a grid of equal square cells. setAdapter builds one child per
 * picture, picks the column count and starts the Glide loads. onMeasure derives the cell size and
 * row count from the available width, and onLayout places the children row by row. Taps call the
 * adapter with the tapped child's index.
 */
package brush.luck.com.brush.preview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Up to nine thumbnails in a grid: three to a row (two for four pictures), one picture larger.
 * A tap on a thumbnail goes to the adapter.
 */
public class NineGridView extends ViewGroup {

    private static final int MAX = 9;
    private ClickNineGridViewAdapter adapter;
    private final int gap;
    private int columns = 3, cell;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is 4dp in pixels, for example 12 px at density 3.
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(ClickNineGridViewAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        List<ImageInfo> infos = adapter.getImageInfo();
        // Pictures past the ninth get no thumbnail, but the adapter still holds them, so a tap
        // opens the viewer on the whole list.
        int n = Math.min(MAX, infos.size());
        // With one picture there is one column. With four there are two, giving a 2×2 block; five
        // pictures use three columns over two rows.
        columns = n == 1 ? 1 : n == 4 ? 2 : 3;
        for (int i = 0; i < n; i++) {
            // A final copy of i, so that each listener captures its own index.
            final int index = i;
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(Color.LTGRAY);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NineGridView.this.adapter.onImageItemClick(index);
                }
            });
            addView(iv);
            Glide.with(getContext()).load(infos.get(i).getThumbnailUrl()).into(iv);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // one picture takes two thirds of the width, otherwise a third each
        int third = (width - 2 * gap) / 3;
        // Example: width 300 and gap 12 give third = (300 − 24) / 3 = 92. A single picture's cell
        // is then 92·2 + 12 = 196, spanning two columns and their gap.
        cell = columns == 1 ? third * 2 + gap : third;
        // Ceiling division: five children at three columns need two rows.
        int rows = (getChildCount() + columns - 1) / columns;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        // For two rows of 92 with a gap of 12 the height is 196; with no children only the padding
        // is left.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child i goes to column i % columns and row i / columns. With two columns, child 3
            // lands at column 1, row 1.
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
