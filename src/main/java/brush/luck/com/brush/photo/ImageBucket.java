/*
 * Groups image items under a bucket name, with a count and selection flag.
 */
package brush.luck.com.brush.photo;

import java.util.List;

public class ImageBucket {

    public int count = 0;
    public String bucketName;
    public boolean selected;
    public List<ImageItem> imageList;
}
