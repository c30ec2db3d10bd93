/*
 * Holds two string lists, imgs and tips, for a banner.
 */
package brush.luck.com.brush.model;

import java.util.List;

public class BannerModel {
    public List<String> imgs;
    public List<String> tips;
}
