package brush.luck.com.brush.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that shows every row at full height, for use inside a ScrollView. It takes no focus: nested in
 * another list, a focused inner list is handed focus back at each layout of the outer one, and its focus change
 * asks for the next layout, so the two lay out for ever.
 */
public class MultiListView extends ListView {

    public MultiListView(Context context) {
        super(context);
        setFocusable(false);
    }

    public MultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
