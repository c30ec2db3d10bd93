package brush.luck.com.brush.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files for upload.
 */
public class FileUtils {
    private static final int MAX_SIDE = 1280;

    /** Saves the bitmap as ConstantSet.LOCALFILE + name + ".jpg"; null if it cannot be written. */
    public static File saveBitmap(Bitmap bitmap, String name) {
        SDCardUtils.makeRootDirectory(ConstantSet.LOCALFILE);
        File file = new File(ConstantSet.LOCALFILE, name + ".jpg");
        return write(bitmap, file, 90) ? file : null;
    }

    /**
     * A copy of the image at the uri (a file path or file: uri) scaled down to at most 1280 pixels on
     * its longer side, as JPEG in ConstantSet.LOCALFILE; the original file when it cannot be decoded.
     */
    public static File scal(Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        File source = new File(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (side <= 0) {
            return source;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (side / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return source;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            float s = (float) MAX_SIDE / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * s),
                    Math.round(bitmap.getHeight() * s), true);
        }
        SDCardUtils.makeRootDirectory(ConstantSet.LOCALFILE);
        File out = new File(ConstantSet.LOCALFILE, "scal_" + System.currentTimeMillis() + ".jpg");
        return write(bitmap, out, 80) ? out : source;
    }

    private static boolean write(Bitmap bitmap, File file, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
