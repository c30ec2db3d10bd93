// Stand-in for the picture-selector library (com.luck.picture.lib.config.PictureMimeType).
package com.luck.picture.lib.config;

public class PictureMimeType {
    public static int ofImage() {
        return 1;
    }
}
