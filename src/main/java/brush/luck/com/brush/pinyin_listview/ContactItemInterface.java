/*
 * Contract for list items: a sort key, display text and an id.
 */
package brush.luck.com.brush.pinyin_listview;

public interface ContactItemInterface {

    /** 排序键值*/
    String getItemForIndex();

    /** 列表显示*/
    String getDisplayInfo();

    /*ID */
    String getCityInfoId();
}
