/*
 * Adds a pull-up flag, true by default, that PullToRefreshLayout reads through the package-private
 * isPullUpEnable when deciding whether an upward drag may start a load.
 */
package brush.luck.com.brush.pull_refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list inside a PullToRefreshLayout; setPullUpEnable(false) stops pulling up for more.
 */
public class PullListView extends ListView {

    private boolean pullUpEnable = true;

    public PullListView(Context context) {
        super(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullUpEnable(boolean enable) {
        pullUpEnable = enable;
    }

    boolean isPullUpEnable() {
        return pullUpEnable;
    }
}
