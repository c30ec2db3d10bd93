/*
 * A ViewPager that advances itself on a timer for banner use. Only a BannerPagerAdapter is
 * accepted, since toNextPage reads its real item count. startAutoScroll posts a message that a
 * handler turns into one page advance followed by a new delayed message. The cycle therefore
 * repeats every mScrollInterval milliseconds for as long as the view is still referenced.
 */
package brush.luck.com.brush.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * 滚动Viewpager
 */
public class BannerViewPager extends ViewPager {

    public static final int TIMING_MESSAGE = 0;

    public static final int SCROLL_INTERVAL = 5000;

    public static final String EXCEPTION_VIEWPAGER_ADAPTER_WRONG = "view pager adapter should be BannerPagerAdapter";

    private BannerPagerAdapter mAdapter;

    private TimingHandler mHandler = new TimingHandler(this);

    private int mScrollInterval = SCROLL_INTERVAL;

    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asks every parent not to intercept touches, so horizontal drags inside scrolling
        // containers stay with the banner.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BannerPagerAdapter) {
            mAdapter = (BannerPagerAdapter) adapter;
        } else {
            throw new RuntimeException(EXCEPTION_VIEWPAGER_ADAPTER_WRONG);
        }
    }

    /**
     * 启动滚动
     */
    public void startAutoScroll() {
        // Clearing first keeps a single pending tick. The first advance then happens at once, not
        // after the interval.
        mHandler.removeMessages(TIMING_MESSAGE);
        mHandler.sendEmptyMessage(TIMING_MESSAGE);
    }

    /**
     * 设置滚动间隔，默认5000
     * @param scrollInterval
     */
    public void setScrollInterval(int scrollInterval) {
        // Takes effect from the next scheduled tick.
        this.mScrollInterval = scrollInterval;
    }

    private void toNextPage() {
        // With one image or none the pager stays put, but ticks keep being scheduled.
        if (mAdapter.getActualCount() > 1) {
            int currentIndex = getCurrentItem();
            // No wrap-around is needed, because the adapter reports Integer.MAX_VALUE pages.
            setCurrentItem(currentIndex + 1);
        }
    }

    private void sendScrollMessage() {
        mHandler.removeMessages(TIMING_MESSAGE);
        mHandler.sendEmptyMessageDelayed(TIMING_MESSAGE, mScrollInterval);
    }

    /**
     * 轮播Handle
     */
    private static class TimingHandler extends Handler {
        /* 弱引用防止内存泄漏 */
        private final WeakReference<BannerViewPager> mViewPager;

        private TimingHandler(BannerViewPager viewPager) {
            // The weak reference lets the view be collected while messages are queued. Once it is
            // gone, the next tick schedules nothing more.
            this.mViewPager = new WeakReference<BannerViewPager>(viewPager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMING_MESSAGE:
                    BannerViewPager viewPager = mViewPager.get();
                    if (viewPager != null) {
                        viewPager.toNextPage();
                        viewPager.sendScrollMessage();
                    }
                    break;
            }
        }
    }
}
