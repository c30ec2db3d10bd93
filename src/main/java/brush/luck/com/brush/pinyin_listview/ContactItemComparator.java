/*
 * Orders contact items by the natural string order of their index keys.
 */
package brush.luck.com.brush.pinyin_listview;

import java.util.Comparator;

public class ContactItemComparator implements Comparator<ContactItemInterface> {

    @Override
    public int compare(ContactItemInterface lhsContactItem, ContactItemInterface rhsContactItem) {
        // When either key is null the result is -1 whichever argument holds the null, so a null
        // key never compares equal.
        if (lhsContactItem.getItemForIndex() != null && rhsContactItem.getItemForIndex() != null) {
            return lhsContactItem.getItemForIndex().compareTo(rhsContactItem.getItemForIndex());
        } else {
            return -1;
        }
    }

}
