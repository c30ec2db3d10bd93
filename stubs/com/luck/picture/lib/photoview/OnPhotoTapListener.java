// Stand-in for the picture-selector library (com.luck.picture.lib.photoview.OnPhotoTapListener).
package com.luck.picture.lib.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are fractions (0..1) of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
