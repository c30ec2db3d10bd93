/*
 * Hears a slide-to-close drag: state changes, progress and outcome.
 */
package brush.luck.com.library;

public interface SlidrListener {
    void onSlideStateChanged(int state);

    void onSlideChange(float percent);

    void onSlideOpened();

    void onSlideClosed();
}
