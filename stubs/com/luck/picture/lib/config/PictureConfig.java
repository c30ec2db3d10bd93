// Stand-in for the picture-selector library (com.luck.picture.lib.config.PictureConfig): selection modes.
package com.luck.picture.lib.config;

public class PictureConfig {
    /** One picture; any other selection mode picks several. */
    public static final int SINGLE = 1;
}
