// Stand-in for the picture-selector library (com.luck.picture.lib.photoview.PhotoView): a plain
// ImageView (no zoom) whose single tap calls its OnPhotoTapListener.
package com.luck.picture.lib.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private OnPhotoTapListener photoTapListener;
    private final GestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener == null) return false;
                float w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
                photoTapListener.onPhotoTap(PhotoView.this, e.getX() / w, e.getY() / h);
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * No pinch zoom or panning here, unlike the library's PhotoView; touches only feed single-tap
     * detection and the plain ImageView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
