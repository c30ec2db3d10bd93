/*
 * Shared constants: an application name, a temporary-images preference key, and an image cap.
 */
package brush.luck.com.brush.photo;

public class CustomConstants {
    public static final String APPLICATION_NAME="myApp";
    public static final String PREF_TEMP_IMAGES = "pref_temp_images";
    public static final int MAX_IMAGE_SIZE = 9;




}
