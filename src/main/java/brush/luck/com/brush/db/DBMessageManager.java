package brush.luck.com.brush.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database "message.db": pushed notices (message, MessageDB), shielded chat users
 * (member, MemberDB) and chat contacts (user, UserDao).
 */
public class DBMessageManager extends SQLiteOpenHelper {

    public DBMessageManager(Context context) {
        super(context, "message.db", null, 1);
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT, buid INTEGER,"
                + " mid INTEGER, title TEXT, uid INTEGER, uname TEXT, uavatar TEXT, link_url TEXT,"
                + " type INTEGER, data_type INTEGER, data_id INTEGER, data TEXT, content TEXT,"
                + " created_at INTEGER, updated_at INTEGER, is_read INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE member (id TEXT, uid INTEGER, username TEXT, nickname TEXT, avatar TEXT)");
        db.execSQL("CREATE TABLE user (username TEXT PRIMARY KEY, nick TEXT, header TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
