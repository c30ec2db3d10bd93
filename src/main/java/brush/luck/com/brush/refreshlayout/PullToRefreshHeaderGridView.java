/*
 * Supplies a new HeaderGridView as the base's list through createRefreshableView, called from the
 * base constructor; the one-argument constructor delegates with null attributes.
 */
package brush.luck.com.brush.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import brush.luck.com.brush.customview.HeaderGridView;

/**
 * Pull to refresh around a HeaderGridView.
 */
public class PullToRefreshHeaderGridView extends PullToRefreshBase<HeaderGridView> {

    public PullToRefreshHeaderGridView(Context context) {
        this(context, null);
    }

    public PullToRefreshHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HeaderGridView createRefreshableView(Context context) {
        return new HeaderGridView(context);
    }
}
