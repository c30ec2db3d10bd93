/*
 * Plain pair of strings, icon and desc, for one item.
 */
package brush.luck.com.brush.model;

public class StaggeredModel {
    public String icon;
    public String desc;

}
