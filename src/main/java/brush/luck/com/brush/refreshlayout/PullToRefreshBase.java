/*
 * Drives a pull-to-refresh list with one state field, IDLE, REFRESHING or LOADING, shared by the
 * touch and scroll handlers; only IDLE lets a drag or a load begin. onInterceptTouchEvent claims a
 * move once it passes the touch slop in a direction the list can go. onTouchEvent grows the header
 * while dragging, and on release startRefreshing or startLoading calls the listener. The
 * completion methods return to IDLE and reset the header or footer.
 */
package brush.luck.com.brush.refreshlayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list with pull to refresh: dragging down while the list is at its top shows a header, and
 * letting go past the threshold calls onPullDownToRefresh; dragging up at its end (when pull
 * load is enabled), or scrolling to its end (when scroll load is enabled), calls
 * onPullUpToRefresh while there is more data. onPullDownRefreshComplete and
 * onPullUpRefreshComplete end those states.
 */
public class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    public interface OnRefreshListener<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;
    private final TextView header, footer;
    /**
     * threshold is 60dp, for example 180 px at density 3: the half-distance of finger travel that
     * arms a refresh. slop is the system's touch slop.
     */
    private final int threshold, slop;
    protected T refreshableView;
    private OnRefreshListener<T> listener;
    private boolean pullLoadEnabled, scrollLoadEnabled, hasMoreData = true, dragging;
    private int state = IDLE;
    private float downY;
    private String lastUpdated = "";

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = label(context);
        footer = label(context);
        // The header starts at height 0, so it takes no space until it is pulled.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.setVisibility(GONE);
        // This runs inside the base constructor, before any subclass constructor body, so an
        // override may use only its context argument.
        T view = createRefreshableView(context);
        if (view != null) {
            setRefreshableView(view);
        }
    }

    private TextView label(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        // This matters for the footer, whose height wraps its content. The header's exact layout
        // height takes precedence over it.
        tv.setMinHeight(threshold * 2 / 3);
        return tv;
    }

    /** The list this view holds; null when it comes from the layout instead. */
    protected T createRefreshableView(Context context) {
        return null;
    }

    /** Puts the list between the header and the footer and watches it for scroll load. */
    protected void setRefreshableView(T view) {
        refreshableView = view;
        // A list from XML is detached first, since addView throws for a view that already has a
        // parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Index 1 places the list between header and footer, and height 0 with weight 1 makes it
        // fill the remaining space.
        addView(view, 1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // This replaces any scroll listener already on the list. A listener set on the list later
        // replaces this one and turns scroll load off.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                // Scroll load fires only when scrolling settles at the end of a non-empty list;
                // startLoading then checks the state and hasMoreData.
                if (scrollLoadEnabled && scrollState == SCROLL_STATE_IDLE && v.getCount() > 0 && isReadyForPullUp()) {
                    startLoading();
                }
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
            }
        });
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setPullLoadEnabled(boolean enabled) {
        pullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        scrollLoadEnabled = enabled;
    }

    protected boolean isPullLoadEnabled() {
        return pullLoadEnabled;
    }

    /** False ends a load in progress and shows that the list is complete. */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        // Going to false while loading returns to IDLE without calling the listener. Going to true
        // does not start a load.
        if (!hasMoreData && state == LOADING) {
            state = IDLE;
        }
        updateFooter();
    }

    public void setLastUpdatedLabel(String label) {
        lastUpdated = label == null ? "" : label;
    }

    /**
     * Callable in any state: only REFRESHING changes, and the header is always collapsed.
     */
    public void onPullDownRefreshComplete() {
        if (state == REFRESHING) {
            state = IDLE;
        }
        setHeaderHeight(0);
    }

    public void onPullUpRefreshComplete() {
        if (state == LOADING) {
            state = IDLE;
        }
        updateFooter();
    }

    private void updateFooter() {
        boolean loading = state == LOADING;
        footer.setText(loading ? "正在加载..." : "没有更多数据了");
        // Example: with no more data, the footer stays hidden only if both scroll load and pull
        // load are off.
        footer.setVisibility(loading || (!hasMoreData && (scrollLoadEnabled || isPullLoadEnabled())) ? VISIBLE : GONE);
    }

    private void setHeaderHeight(int height) {
        // The height is changed in place; requestLayout makes the LinearLayout measure again.
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    private void startRefreshing() {
        state = REFRESHING;
        // The header is held at threshold height until onPullDownRefreshComplete.
        setHeaderHeight(threshold);
        header.setText(headerText("正在刷新..."));
        if (listener != null) {
            listener.onPullDownToRefresh(this);
        }
    }

    private void startLoading() {
        // This stops a second scroll stop or release from calling the listener again while a load
        // runs or after the data ran out.
        if (state != IDLE || !hasMoreData) {
            return;
        }
        state = LOADING;
        updateFooter();
        if (listener != null) {
            listener.onPullUpToRefresh(this);
        }
    }

    private String headerText(String text) {
        return lastUpdated.length() == 0 ? text : text + "\n最后更新：" + lastUpdated;
    }

    private boolean isReadyForPullDown() {
        T list = refreshableView;
        // Ready when the list is empty, or when its first row is showing and not scrolled above
        // the top padding.
        return list != null && (list.getCount() == 0 || (list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop())));
    }

    private boolean isReadyForPullUp() {
        T list = refreshableView;
        if (list == null || list.getCount() == 0) {
            return false;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // The last row must be fully visible above the bottom padding. last is null only when no
        // rows are laid out yet.
        return list.getLastVisiblePosition() == list.getCount() - 1
                && (last == null || last.getBottom() <= list.getHeight() - list.getPaddingBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // A drag is claimed only from IDLE and past the slop. Downward needs the list at
                // its top; upward also needs pull load, more data and the list at its end. From
                // then on the gesture comes to onTouchEvent.
                if (state == IDLE && ((dy > slop && isReadyForPullDown())
                        || (dy < -slop && isPullLoadEnabled() && hasMoreData && isReadyForPullUp()))) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Half the finger travel, for resistance: moving the finger 240 px pulls 120.
        float pulled = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // When the list did not take the touch, moves are checked by the same rules as
                    // interception.
                    return onInterceptTouchEvent(ev);
                }
                if (pulled > 0) {
                    // Only downward pulls resize the header; an upward drag shows nothing until
                    // release.
                    setHeaderHeight((int) pulled);
                    header.setText(headerText(pulled >= threshold ? "松开刷新" : "下拉刷新"));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // Example with threshold 180: 400 px down gives 200, which refreshes. 200 px up
                // gives −100 ≥ 90, which loads. 150 px up gives −75, which does nothing.
                if (pulled >= threshold) {
                    startRefreshing();
                } else {
                    setHeaderHeight(0);
                    if (-pulled >= threshold / 2) {
                        startLoading();
                    }
                }
                return true;
        }
        return dragging;
    }
}
