/*
 * Adapts PullToRefreshBase to a list declared in XML. onFinishInflate moves the first AbsListView
 * child into the refreshable slot, setOnRefreshListener turns the base's pull-down and pull-up
 * callbacks into onRefresh and onLoadMore, and the finish methods return the base to idle.
 */
package brush.luck.com.brush.pull_refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import brush.luck.com.brush.refreshlayout.PullToRefreshBase;

/**
 * Pull to refresh around the list the layout puts inside it (a PullListView): pulling down calls
 * onRefresh, pulling up at the end calls onLoadMore; refreshFinish and loadMoreFinish end them.
 */
public class PullToRefreshLayout extends PullToRefreshBase<AbsListView> {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The loop stops right after a match because setRefreshableView moves that child and
        // shifts the indices. With no AbsListView child, refreshableView stays null and neither
        // pull direction can start.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                setRefreshableView((AbsListView) child);
                break;
            }
        }
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AbsListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                listener.onRefresh(PullToRefreshLayout.this);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                listener.onLoadMore(PullToRefreshLayout.this);
            }
        });
    }

    @Override
    protected boolean isPullLoadEnabled() {
        // Any list that is not a PullListView allows pull-up; a PullListView decides by its own
        // flag. The base's setPullLoadEnabled is not consulted here.
        return !(refreshableView instanceof PullListView) || ((PullListView) refreshableView).isPullUpEnable();
    }

    /**
     * succeed is not used: success and failure both just collapse the header. loadMoreFinish
     * ignores it the same way.
     */
    public void refreshFinish(boolean succeed) {
        onPullDownRefreshComplete();
    }

    public void loadMoreFinish(boolean succeed) {
        onPullUpRefreshComplete();
    }

    /**
     * The text appears as a second line under the header's status on the next header update.
     */
    public void setOnRefreshTimeText(String text) {
        setLastUpdatedLabel(text);
    }
}
