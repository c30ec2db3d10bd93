package brush.luck.com.brush.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a screenshot as a PNG file.
 */
public class ScreenShot {

    /** Writes the bitmap to path + ".png" (the name StopBrushActivity reads back). */
    public static void saveMyBitmap(String path, Bitmap bitmap) {
        File file = new File(path + ".png");
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
