/*
 * Orders contact items by index key, with "@" before every other key, "#" after every other key,
 * and plain string order in between.
 */
package brush.luck.com.brush.model;

import brush.luck.com.brush.pinyin_listview.ContactItemInterface;

import java.util.Comparator;

/**排序*/
public class PinyinComparators implements Comparator<ContactItemInterface> {

    @Override
    public int compare(ContactItemInterface o1, ContactItemInterface o2) {
        if (o1.getItemForIndex().equals(o2.getItemForIndex())) {
            return 0;
        } else if (o1.getItemForIndex().equals("@") || o2.getItemForIndex().equals("#")) {
            return -1;
        } else if (o1.getItemForIndex().equals("#") || o2.getItemForIndex().equals("@")) {
            return 1;
        } else {
            return o1.getItemForIndex().compareTo(o2.getItemForIndex());
        }
    }

}
