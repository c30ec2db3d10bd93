package brush.luck.com.brush.tools;

import android.os.Environment;

/**
 * Shared constants.
 */
public class ConstantSet {
    /** The app's folder on external storage, ending with a separator. */
    public static final String LOCALFILE = Environment.getExternalStorageDirectory().getPath() + "/brush/";
}
