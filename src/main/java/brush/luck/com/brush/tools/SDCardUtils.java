/*
 * Creates the folder at path, with any missing parents, when it does not exist yet.
 */
package brush.luck.com.brush.tools;

import java.io.File;

/**
 * External storage helpers.
 */
public class SDCardUtils {

    public static void makeRootDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
