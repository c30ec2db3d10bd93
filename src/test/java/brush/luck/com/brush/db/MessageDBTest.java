/*
 * Tests stored notices for the signed-in uid that signIn writes into "userInfo". Saving is keyed
 * by mid, so a repeat save does not add a row. Unread counts are queried by data type, and marking
 * a type read removes it from the unread counts. Reply queries accept a comma-joined list of data
 * types.
 */
package brush.luck.com.brush.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import brush.luck.com.brush.model.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Notices synced at login are stored per user; the notice screen counts the unread ones by kind. */
@RunWith(RobolectricTestRunner.class)
public class MessageDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MessageDB db = new MessageDB(context);

    @After
    public void close() {
        db.closeDataBase();
    }

    private void signIn(String uid) {
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
    }

    private static Message message(String mid, String type, String dataType, String createdAt) {
        Message m = new Message();
        m.setMid(mid);
        m.setType(type);
        m.setData_type(dataType);
        m.setTitle("notice " + mid);
        m.setCreated_at(createdAt);
        return m;
    }

    @Test
    public void savesOncePerMidAndCountsUnreadByKindForTheSignedInUser() {
        signIn("5");
        db.saveMessage(Arrays.asList(message("1", "2", "201", "100"), message("2", "2", "201", "300"),
                message("3", "3", "302", "200"), message("4", "3", "303", "400")));
        // Saving mid 1 again leaves four rows, as the count of 4 below confirms.
        db.saveMessage(message("1", "2", "201", "100"));

        // Mids are joined with a trailing comma and ordered by created_at, newest first: 400, 300,
        // 200, 100 gives "4,2,3,1,".
        assertEquals("4,2,3,1,", db.getMessages());
        assertEquals(4, db.getMessagesCount());
        assertEquals(2, db.getMessagesCountType("201"));
        // Data types 302 and 303 fall in the list, so mids 3 and 4 are counted as 2; the first
        // reply row is the newer mid 4.
        assertEquals(2, db.getMessagesReplyCount("302,303,304"));
        assertEquals("notice 4", db.getMessagesReplyData("302,303,304").get(0).getTitle());

        // Marking type 201 read drops mids 1 and 2 from the unread count, so 4 becomes 2.
        db.updateMessageTypeRead("201");
        assertEquals(0, db.getMessagesCountType("201"));
        assertEquals(2, db.getMessagesCount());

        signIn("6");
        // Another uid sees no notices: a count of 0 and an empty mid string.
        assertEquals(0, db.getMessagesCount());
        assertEquals("", db.getMessages());

        signIn("5");
        // Deleting mid 4 leaves only mid 3 among the 302–304 replies.
        db.deleteMessage("4");
        assertEquals(1, db.getMessagesReplyCount("302,303,304"));
    }
}
