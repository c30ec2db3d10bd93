/*
 * Adds drag-to-close to an activity. attach moves the window's content view into a SlideLayout,
 * which watches for a rightward drag. Interception decides when the drag begins. onTouchEvent then
 * moves the content with the finger and, on release, either finishes the activity or snaps the
 * content back. SlidrConfig supplies the thresholds and an optional listener that hears each
 * stage.
 */
package brush.luck.com.library;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑关闭：从左边缘向右拖动页面，超过距离阈值（或够快）就关闭 Activity。
 */
public class Slidr {

    public static void attach(Activity activity, SlidrConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // Returning when the content is already a SlideLayout stops a second attach from nesting
        // one wrapper inside another.
        if (content == null || content instanceof SlideLayout) {
            return;
        }
        decor.removeView(content);
        SlideLayout layout = new SlideLayout(activity, activity, config == null ? new SlidrConfig() : config);
        layout.addView(content);
        decor.addView(layout);
    }

    static class SlideLayout extends FrameLayout {
        private final Activity activity;
        private final SlidrConfig config;
        private float downX;
        private long downTime;
        private boolean dragging;

        SlideLayout(Context context, Activity activity, SlidrConfig config) {
            super(context);
            this.activity = activity;
            this.config = config;
        }

        private boolean inEdge(float x) {
            // With edge off, every x qualifies. Otherwise the band is the wider of touchSize
            // pixels and edgeSize of the width: a 1080 px view gets 194.4 px, while a 100 px view
            // still gets 32 px.
            return !config.edge || x <= Math.max(config.touchSize, getWidth() * config.edgeSize);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downTime = ev.getEventTime();
                dragging = false;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && inEdge(downX)
                    && ev.getX() - downX > config.touchSize / config.sensitivity) {
                // The drag starts once the finger is more than touchSize / sensitivity pixels
                // right of the down point: 32 px with the defaults, 16 px at sensitivity 2.
                dragging = true;
                if (config.listener != null) {
                    config.listener.onSlideStateChanged(1);
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            View child = getChildAt(0);
            float dx = Math.max(0, ev.getX() - downX);
            // A zero width, before layout, gives 0 instead of a division by zero.
            float percent = getWidth() == 0 ? 0 : dx / getWidth();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return inEdge(ev.getX());
                case MotionEvent.ACTION_MOVE:
                    child.setTranslationX(dx);
                    if (config.listener != null) {
                        config.listener.onSlideChange(percent);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    long ms = Math.max(1, ev.getEventTime() - downTime);
                    // Speed is in pixels per second, with ms held at 1 or more. For example, 300
                    // px in 100 ms is 3000 px/s, which is above the 2400 default, so a short quick
                    // flick also closes.
                    boolean fast = dx * 1000f / ms > config.velocityThreshold;
                    dragging = false;
                    if (config.listener != null) {
                        config.listener.onSlideStateChanged(0);
                    }
                    // With the defaults, a 1080 px page closes when released past 270 px, or
                    // sooner if fast. A cancel is judged like a release.
                    if (percent > config.distanceThreshold || fast) {
                        if (config.listener != null) {
                            config.listener.onSlideClosed();
                        }
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    } else {
                        child.setTranslationX(0);
                        if (config.listener != null) {
                            config.listener.onSlideOpened();
                        }
                    }
                    return true;
            }
            return true;
        }
    }
}
