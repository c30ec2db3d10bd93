/*
 * Renders an activity's decor view into an ARGB bitmap, writes it as a PNG and also returns the
 * bitmap. A view that has not been laid out yet is first measured and laid out at the display
 * size.
 */
package brush.luck.com.brush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's decor view into a Bitmap and writes it as PNG. */
public final class Screens {
    private Screens() {}

    public static Bitmap capture(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // Without this, a zero width or height would make createBitmap throw.
        if (w == 0 || h == 0) { // not laid out yet: lay it out at screen size
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = png.getAbsoluteFile().getParentFile();
        // A failed mkdirs is reported as an IOException that names the folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The stream is closed even if compress throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }
}
