/*
 * Selectable image record with id, thumbnail and source paths and an optional bitmap; new items
 * start unselected.
 */
package brush.luck.com.brush.photo;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ImageItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized items readable across class edits.
     */
    private static final long serialVersionUID = -7188270558443739436L;
    public String imageId;
    public String thumbnailPath;
    public String sourcePath;
    public boolean isSelected;
    public Bitmap bitmap;
    public ImageItem() {
        super();
        isSelected = false;
    }


}
