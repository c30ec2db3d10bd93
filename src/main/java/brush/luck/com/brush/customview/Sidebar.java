/*
 * Draws the letters A to Z in equal slices of the view's height and turns touches into list jumps.
 * The touched slice's letter goes to getPositionForSection on the first StickyListHeadersListView
 * found in the window's view tree, and the list is moved to that position. While a finger is down
 * or moving, the background is shaded.
 */
package brush.luck.com.brush.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import brush.luck.com.brush.sticky.StickyListHeadersListView;

/**
 * The A-Z index beside the city list: touching a letter scrolls the StickyListHeadersListView
 * of the same screen to the first city of that letter.
 */
public class Sidebar extends View {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True after a down or move and false after anything else; onDraw shades the background from
     * it.
     */
    private boolean pressed;

    public Sidebar(Context context) {
        this(context, null);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pressed) {
            canvas.drawColor(0x22000000);
        }
        float h = (float) getHeight() / LETTERS.length();
        // The text size is 80% of the slice height or of the width, whichever is smaller. A bar
        // 520 pixels tall and 40 wide has 20-pixel slices and 16-pixel text.
        paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length(); i++) {
            // The baseline sits 80% of the way down each slice, so the letter stays inside it.
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, h * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        pressed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        invalidate();
        if (pressed && getHeight() > 0) {
            // Maps the touch to a slice: y = 250 in a 520-pixel bar gives 250 × 26 / 520 = 12,
            // which is M. A drag above or below the bar falls outside 0 to 25 and is skipped
            // below.
            int i = (int) (event.getY() * LETTERS.length() / getHeight());
            StickyListHeadersListView list = findList();
            if (list != null && i >= 0 && i < LETTERS.length()) {
                int position = list.getPositionForSection(LETTERS.substring(i, i + 1));
                // A negative position means no entry matches the letter, so the list stays where
                // it is.
                if (position >= 0) {
                    list.setSelection(position);
                }
            }
        }
        // Consumes every event so that the moves and the up after a down reach this view.
        return true;
    }

    /**
     * Searched again on each touch, depth-first from the root view; the first list in child order
     * wins.
     */
    private StickyListHeadersListView findList() {
        if (getRootView() instanceof ViewGroup) {
            return find((ViewGroup) getRootView());
        }
        return null;
    }

    private static StickyListHeadersListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof StickyListHeadersListView) {
                return (StickyListHeadersListView) child;
            }
            if (child instanceof ViewGroup) {
                StickyListHeadersListView found = find((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
