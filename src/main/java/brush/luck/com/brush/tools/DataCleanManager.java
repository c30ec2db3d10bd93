/*
 * Measures and empties the app's external cache folder by walking its files recursively; sizes are
 * summed in bytes and shown in binary units.
 */
package brush.luck.com.brush.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and cleaning of the app's external cache.
 */
public class DataCleanManager {

    /** Deletes everything inside the external cache folder. */
    public static void cleanExternalCache(Context context) {
        // Does nothing unless external storage is mounted; the cache folder itself is kept and
        // only its contents are removed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) {
                for (File f : children) {
                    delete(f);
                }
            }
        }
    }

    /** Total size of the files under dir, e.g. "0B", "12.5KB", "3.02MB". */
    public static String getCacheSize(File dir) {
        double size = size(dir);
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        // Divides by 1024 until the value is below that or the unit is GB; e.g. 12800 bytes gives
        // 12.5 and "12.5KB", and the "0.##" pattern drops trailing zeros.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return new DecimalFormat("0.##").format(size) + units[i];
    }

    private static long size(File f) {
        // A null or missing path counts as 0, and a folder whose listFiles returns null adds
        // nothing.
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) total += size(c);
        }
        return total;
    }

    private static void delete(File f) {
        // Children are deleted first because File.delete fails on a non-empty folder; failed
        // deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}
