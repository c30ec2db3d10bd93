package brush.luck.com.brush.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import brush.luck.com.brush.huanxin.User;

import java.util.List;

/**
 * Keeps the chat contacts in the user table of the local database, one row per user name.
 */
public class UserDao {
    private final DBMessageManager dBManager;

    public UserDao(Context context) {
        dBManager = new DBMessageManager(context);
    }

    public void saveContactList(List<User> contactList) {
        SQLiteDatabase db = dBManager.openDatabase();
        try {
            for (User user : contactList) {
                ContentValues cv = new ContentValues();
                cv.put("username", user.getUsername());
                cv.put("nick", user.getNick());
                cv.put("header", user.getHeader());
                db.insertWithOnConflict("user", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            db.close();
        }
    }
}
