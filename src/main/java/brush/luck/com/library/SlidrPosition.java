/*
 * The sides a page can be dragged from; only LEFT exists.
 */
package brush.luck.com.library;

/** 从哪一边滑动关闭 */
public enum SlidrPosition {
    LEFT
}
