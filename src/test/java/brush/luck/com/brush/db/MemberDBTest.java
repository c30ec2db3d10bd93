/*
 * Tests the list of shielded chat users, whose rows are kept per signed-in uid. signIn writes that
 * uid into the "userInfo" preferences, which MemberDB is expected to read on each call. Switching
 * uid between calls therefore checks which rows each user sees and can delete. Saving the same
 * username twice must leave one row.
 */
package brush.luck.com.brush.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import brush.luck.com.brush.model.Member;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Shielding a chat user: MemberDB keeps one row per username for each signed-in uid. */
@RunWith(RobolectricTestRunner.class)
public class MemberDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MemberDB db = new MemberDB(context);

    @After
    public void close() {
        db.closeDataBase();
    }

    private void signIn(String uid) {
        // commit writes synchronously, so the new uid is in place before the next database call.
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
    }

    private static Member member(String username) {
        Member m = new Member();
        m.setUsername(username);
        m.setNickname("nick " + username);
        m.setAvatar("1/a.png");
        return m;
    }

    @Test
    public void shieldsOncePerUserAndUnshields() {
        signIn("7");
        db.saveMember(member("13800000001"));
        // The repeated save must not add a row: three saves of two usernames give a count of 2.
        db.saveMember(member("13800000001"));
        db.saveMember(member("13800000002"));
        List<Member> shielded = db.getMembers();
        assertEquals(2, shielded.size());
        assertEquals("nick 13800000001", shielded.get(0).getNickname());

        signIn("8");
        // Rows saved under uid 7 are not visible to uid 8.
        assertEquals(0, db.getMembers().size());
        db.deleteMember("13800000001");

        signIn("7");
        // After uid 7 deletes one username, only the other remains in its list.
        db.deleteMember("13800000001");
        shielded = db.getMembers();
        assertEquals(1, shielded.size());
        assertEquals("13800000002", shielded.get(0).getUsername());
    }
}
