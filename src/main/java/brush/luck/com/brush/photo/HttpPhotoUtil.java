/*
 * Reads a photo file's EXIF orientation as a clockwise angle and rotates a Bitmap by that angle. A
 * caller passes getExifOrientation's result straight to rotateImageView.
 */
package brush.luck.com.brush.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Turns photos upright by their EXIF orientation.
 */
public class HttpPhotoUtil {

    /** Clockwise rotation in degrees (0, 90, 180 or 270) that the file's EXIF data asks for. */
    public static int getExifOrientation(String path) {
        // Any failure opening or reading the file gives 0, so the photo is left as it is.
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // An unset tag and the mirrored orientations (flip, transpose, transverse)
                    // also fall here and give 0.
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotateImageView(int angle, Bitmap bitmap) {
        // No copy is made for angle 0; the same bitmap comes back.
        if (angle == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The result is a new bitmap, with width and height swapped for 90 or 270. The filter flag
        // smooths the resampling, and the input bitmap is left to the caller.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
