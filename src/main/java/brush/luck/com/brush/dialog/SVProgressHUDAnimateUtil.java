/*
 * Maps a gravity value and an enter/exit flag to an animation resource id: a fade for centered
 * gravity, a slide for top or bottom, and INVALID (-1) for anything else.
 */
package brush.luck.com.brush.dialog;

import android.view.Gravity;

import brush.luck.com.brush.R;

public class SVProgressHUDAnimateUtil {

    private static final int INVALID = -1;

    static int getAnimationResource(int gravityEnum, boolean in) {
        int animResId = INVALID;
        // The switch compares the whole value, so combined gravities such as Gravity.TOP |
        // Gravity.CENTER_HORIZONTAL match no case and yield INVALID.
        switch (gravityEnum) {
            case Gravity.CENTER:
                animResId = in ? R.anim.svfade_in_center : R.anim.svfade_out_center;
                break;
            case Gravity.TOP:
                animResId = in ? R.anim.svslide_in_top : R.anim.svslide_out_top;
                break;
            case Gravity.BOTTOM:
                animResId = in ? R.anim.svslide_in_bottom : R.anim.svslide_out_bottom;
                break;
        }
        return animResId;
    }
}
