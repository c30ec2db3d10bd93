/*
 * Stores and reads push messages in a local SQLite table named message. Every query, update,
 * delete and insert is limited to the buid equal to the uid saved in the userInfo preferences,
 * which is "0" when no uid is set. The connection is kept in a static field that all instances
 * share. Each data method opens it when it is null or closed, and most methods close it again
 * before returning, so the next call reopens it. Row readers turn each row into a Message, storing
 * the integer columns as strings; saving skips mids already stored, then plays a loaded sound, and
 * the list variant also sends a broadcast.
 */
package brush.luck.com.brush.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;

import brush.luck.com.brush.R;
import brush.luck.com.brush.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageDB {
  /**
   * Supplies the SQLiteDatabase through openDatabase(); it is built once per instance from the
   * constructor's context.
   */
  private DBMessageManager dBManager;
  /**
   * Static, so one connection is shared by every MessageDB. When any instance's method closes it,
   * the next call on any instance reopens it through that instance's own dBManager.
   */
  private static SQLiteDatabase database;
  /**
   * Preferences file userInfo. Its uid entry is read again on each call, so changing the stored
   * uid changes which rows every later method sees.
   */
  private SharedPreferences sp;
  /**
   * Used to load the notification sound resource and to send the broadcast after a batch save.
   */
  private Context context;
  /** The notification sound loads asynchronously, so it is played once its load completes. */
  private static final SoundPool.OnLoadCompleteListener PLAY_WHEN_LOADED = new SoundPool.OnLoadCompleteListener() {
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
      // Plays at left and right volume 1, priority 0, loop 0 (once) and rate 1 (normal speed); the
      // status argument is ignored.
      soundPool.play(sampleId, 1, 1, 0, 0, 1);
    }
  };

  /**
   * Only builds helpers; no connection is opened until a data method runs.
   */
  public MessageDB(Context context) {
    dBManager = new DBMessageManager(context);
    sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    this.context = context;
  }

  /**
   * 打开数据库
   */
  protected void openDataBase() {
    // Replaces the shared static connection, so calls from any instance use this one until it is
    // closed.
    database = dBManager.openDatabase();
  }

  /**
   * 关闭数据库
   */
  protected void closeDataBase() {
    // The check covers the case where no method has opened a connection yet.
    if (database != null) {
      database.close();
    }
  }

  /**
   * Returns the current uid's messages whose type column equals type_id, newest first by
   * created_at. It returns an empty list when nothing matches and null when reading a row throws.
   * The connection and cursor are both closed before the caller gets the list.
   */
  public List<Message> getMessages(String type_id) {
    // Every method repeats this open check because other methods close the shared connection when
    // they finish.
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    // The uid is appended unquoted while type stays a bound argument. With uid "42" the clause
    // reads type=? and buid=42; with no stored uid it becomes buid=0.
    String sql =
        "SELECT * from message where type=? and buid=" + sp.getString("uid", "0") + " order by created_at desc ";

    Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type_id) });
    if (cursor != null) {
      try {
        int cursorCount = cursor.getCount();
        // Sized to the row count so the list does not have to grow while it fills.
        List<Message> result = new ArrayList<Message>(cursorCount);
        if (cursor.moveToFirst()) {
          Message message;
          do {
            // Column indexes are looked up by name for each row, so the mapping does not depend on
            // the column order that SELECT * returns.
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            String  title = cursor.getString(cursor.getColumnIndex("title"));
            int  uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int  is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            String   uname = cursor.getString(cursor.getColumnIndex("uname"));
            String  uavatar = cursor.getString(cursor.getColumnIndex("uavatar"));
            String  link_url = cursor.getString(cursor.getColumnIndex("link_url"));
            int   type = cursor.getInt(cursor.getColumnIndex("type"));
            int  data_type = cursor.getInt(cursor.getColumnIndex("data_type"));
            int  data_id = cursor.getInt(cursor.getColumnIndex("data_id"));
            String  data = cursor.getString(cursor.getColumnIndex("data"));
            String  content = cursor.getString(cursor.getColumnIndex("content"));
            int   created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
            int   updated_at = cursor.getInt(cursor.getColumnIndex("updated_at"));
            int   message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
            int   buid = cursor.getInt(cursor.getColumnIndex("buid"));
            message = new Message();
            // Integer columns are stored in the Message as strings, e.g. mid 17 becomes "17"; only
            // is_read stays an int.
            message.setMid(String.valueOf(mid));
            message.setTitle(title);
            message.setUid(String.valueOf(uid));
            message.setUname(uname);
            message.setLink_url(link_url);
            // Of the list readers, only this one copies buid into the Message.
            message.setBuid(String.valueOf(buid));
            message.setUavatar(uavatar);
            message.setType(String.valueOf(type));
            message.setData_type(String.valueOf(data_type));
            message.setData_id(String.valueOf(data_id));
            message.setData(data);
            message.setContent(content);
            message.setCreated_at(String.valueOf(created_at));
            message.setUpdated_at(String.valueOf(updated_at));
            message.setMessage_id(String.valueOf(message_id));
            message.setIs_read(is_read);
            result.add(message);
          } while (cursor.moveToNext());
        }
        // Returning here still runs the finally block, which closes the connection and cursor once
        // the list is complete.
        return result;
      } catch (Exception e) {
        // If reading fails, control falls through to the null return after the finally block has
        // closed everything.
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Joins the mid of every stored message for the current uid into one string, newest first, with
   * a comma after each. Mids 9 then 4 give "9,4,", and no rows give an empty string. It returns
   * null if reading throws.
   */
  public String getMessages() {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql = "SELECT * from message where buid=" + sp.getString("uid", "0") + " order by created_at desc ";

    Cursor cursor = database.rawQuery(sql, null);
    if (cursor != null) {
      try {
        // Mids are appended in cursor order, so the string keeps the created_at descending order.
        StringBuffer buffer = new StringBuffer();
        if (cursor.moveToFirst()) {
          do {
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            buffer.append(mid).append(",");
          } while (cursor.moveToNext());
        }
        return buffer.toString();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Reports whether a row with this mid already exists for the current uid. It closes only the
   * cursor and leaves the shared connection open, which both saveMessage variants rely on. It
   * returns false when reading throws.
   */
  public boolean hasMessage(String mid) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    // The ORDER BY does not change the answer, since the method only checks whether a first row
    // exists.
    String sql = "SELECT * from message where mid=? and buid=" + sp.getString("uid", "0") + " order by created_at desc ";
    Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(mid) });
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          return true;
        }
        return false;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        cursor.close();
      }
    } else {
      cursor.close();
    }
    return false;
  }

  /**
   * Same row mapping as getMessages(String) but filtered on data_type, and buid is not copied into
   * the Message. It closes the connection and returns null on a read error.
   */
  public List<Message> getMessagesDataType(String data_type) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql =
        "SELECT * from message where data_type=? and buid=" + sp.getString("uid", "0") + " order by created_at desc ";

    Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(data_type) });
    if (cursor != null) {
      try {
        int cursorCount = cursor.getCount();
        List<Message> result = new ArrayList<Message>(cursorCount);
        if (cursor.moveToFirst()) {
          Message message;
          do {
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            String  title = cursor.getString(cursor.getColumnIndex("title"));
            int  uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int  is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            String   uname = cursor.getString(cursor.getColumnIndex("uname"));
            String  uavatar = cursor.getString(cursor.getColumnIndex("uavatar"));
            int   type = cursor.getInt(cursor.getColumnIndex("type"));
            int  dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
            int  data_id = cursor.getInt(cursor.getColumnIndex("data_id"));
            String  data = cursor.getString(cursor.getColumnIndex("data"));
            String  content = cursor.getString(cursor.getColumnIndex("content"));
            int   created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
            int   updated_at = cursor.getInt(cursor.getColumnIndex("updated_at"));
            int   message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
            String  link_url = cursor.getString(cursor.getColumnIndex("link_url"));
            message = new Message();
            message.setMid(String.valueOf(mid));
            message.setTitle(title);
            message.setUid(String.valueOf(uid));
            message.setUname(uname);
            message.setUavatar(uavatar);
            message.setType(String.valueOf(type));
            message.setData_type(String.valueOf(dataType));
            message.setData_id(String.valueOf(data_id));
            message.setData(data);
            message.setLink_url(link_url);
            message.setContent(content);
            message.setCreated_at(String.valueOf(created_at));
            message.setUpdated_at(String.valueOf(updated_at));
            message.setMessage_id(String.valueOf(message_id));
            message.setIs_read(is_read);
            result.add(message);
          } while (cursor.moveToNext());
        }
        return result;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Filters on the type column, like getMessages(String).
   */
  public List<Message> getMessagesSystemType(String type_id) {
    // For the same argument it returns the same rows as getMessages(String); the messages differ
    // only in leaving buid unset.
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql =
        "SELECT * from message where type=? and buid=" + sp.getString("uid", "0") + " order by created_at desc ";

    Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(type_id) });
    if (cursor != null) {
      try {
        int cursorCount = cursor.getCount();
        List<Message> result = new ArrayList<Message>(cursorCount);
        if (cursor.moveToFirst()) {
          Message message;
          do {
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            String  title = cursor.getString(cursor.getColumnIndex("title"));
            int  uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int  is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            String   uname = cursor.getString(cursor.getColumnIndex("uname"));
            String  uavatar = cursor.getString(cursor.getColumnIndex("uavatar"));
            int   type = cursor.getInt(cursor.getColumnIndex("type"));
            int  dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
            int  data_id = cursor.getInt(cursor.getColumnIndex("data_id"));
            String  data = cursor.getString(cursor.getColumnIndex("data"));
            String  content = cursor.getString(cursor.getColumnIndex("content"));
            int   created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
            int   updated_at = cursor.getInt(cursor.getColumnIndex("updated_at"));
            int   message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
            String  link_url = cursor.getString(cursor.getColumnIndex("link_url"));
            message = new Message();
            message.setMid(String.valueOf(mid));
            message.setTitle(title);
            message.setUid(String.valueOf(uid));
            message.setUname(uname);
            message.setUavatar(uavatar);
            message.setType(String.valueOf(type));
            message.setData_type(String.valueOf(dataType));
            message.setData_id(String.valueOf(data_id));
            message.setData(data);
            message.setLink_url(link_url);
            message.setContent(content);
            message.setCreated_at(String.valueOf(created_at));
            message.setUpdated_at(String.valueOf(updated_at));
            message.setMessage_id(String.valueOf(message_id));
            message.setIs_read(is_read);
            result.add(message);
          } while (cursor.moveToNext());
        }
        return result;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Matches any of several data_type values. The argument is pasted into an IN list rather than
   * bound, so the caller passes a comma-separated list: "3,5" gives data_type in(3,5) and returns
   * rows with either value.
   */
  public List<Message> getMessagesReplyData(String data_type) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql =
        "SELECT * from message where data_type in("
            + data_type
            + ") and buid="
            + sp.getString("uid", "0")
            + " order by created_at desc ";

    // No selection arguments are passed because every value is already part of the SQL string.
    Cursor cursor = database.rawQuery(sql, null);
    if (cursor != null) {
      try {
        int cursorCount = cursor.getCount();
        List<Message> result = new ArrayList<Message>(cursorCount);
        if (cursor.moveToFirst()) {
          Message message;
          do {
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            String  title = cursor.getString(cursor.getColumnIndex("title"));
            int  uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int  is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            String   uname = cursor.getString(cursor.getColumnIndex("uname"));
            String  uavatar = cursor.getString(cursor.getColumnIndex("uavatar"));
            int   type = cursor.getInt(cursor.getColumnIndex("type"));
            int  type_data = cursor.getInt(cursor.getColumnIndex("data_type"));
            int  data_id = cursor.getInt(cursor.getColumnIndex("data_id"));
            String  data = cursor.getString(cursor.getColumnIndex("data"));
            String  content = cursor.getString(cursor.getColumnIndex("content"));
            int   created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
            int   updated_at = cursor.getInt(cursor.getColumnIndex("updated_at"));
            int   message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
            String  link_url = cursor.getString(cursor.getColumnIndex("link_url"));
            message = new Message();
            message.setMid(String.valueOf(mid));
            message.setTitle(title);
            message.setUid(String.valueOf(uid));
            message.setUname(uname);
            message.setUavatar(uavatar);
            message.setType(String.valueOf(type));
            message.setData_type(String.valueOf(type_data));
            message.setData_id(String.valueOf(data_id));
            message.setData(data);
            message.setLink_url(link_url);
            message.setContent(content);
            message.setCreated_at(String.valueOf(created_at));
            message.setUpdated_at(String.valueOf(updated_at));
            message.setMessage_id(String.valueOf(message_id));
            message.setIs_read(is_read);
            result.add(message);
          } while (cursor.moveToNext());
        }
        return result;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Although it covers every type, it returns only unread rows (is_read = 0) for the current uid,
   * newest first, or null on a read error.
   */
  public List<Message> getAllMessages() {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql = "SELECT * from message where is_read =0 and  buid=" + sp.getString("uid", "0") + " order by created_at desc ";

    Cursor cursor = database.rawQuery(sql, null);
    if (cursor != null) {
      try {
        int cursorCount = cursor.getCount();
        List<Message> result = new ArrayList<Message>(cursorCount);
        if (cursor.moveToFirst()) {
          Message message;
          do {
            int  mid = cursor.getInt(cursor.getColumnIndex("mid"));
            String  title = cursor.getString(cursor.getColumnIndex("title"));
            int  uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int  is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
            String   uname = cursor.getString(cursor.getColumnIndex("uname"));
            String  uavatar = cursor.getString(cursor.getColumnIndex("uavatar"));
            int   type = cursor.getInt(cursor.getColumnIndex("type"));
            int  data_type = cursor.getInt(cursor.getColumnIndex("data_type"));
            int  data_id = cursor.getInt(cursor.getColumnIndex("data_id"));
            String  data = cursor.getString(cursor.getColumnIndex("data"));
            String  content = cursor.getString(cursor.getColumnIndex("content"));
            int   created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
            int   updated_at = cursor.getInt(cursor.getColumnIndex("updated_at"));
            int   message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
            String  link_url = cursor.getString(cursor.getColumnIndex("link_url"));
            message = new Message();
            message.setMid(String.valueOf(mid));
            message.setTitle(title);
            message.setUid(String.valueOf(uid));
            message.setUname(uname);
            message.setUavatar(uavatar);
            message.setType(String.valueOf(type));
            message.setData_type(String.valueOf(data_type));
            message.setData_id(String.valueOf(data_id));
            message.setData(data);
            message.setLink_url(link_url);
            message.setContent(content);
            message.setCreated_at(String.valueOf(created_at));
            message.setUpdated_at(String.valueOf(updated_at));
            message.setMessage_id(String.valueOf(message_id));
            message.setIs_read(is_read);
            result.add(message);
          } while (cursor.moveToNext());
        }
        return result;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        database.close();
        cursor.close();
      }
    } else {
      database.close();
      cursor.close();
    }
    return null;
  }

  /**
   * Counts unread rows of one data_type for the current uid using the cursor's row count. Unlike
   * the list readers, it closes only the cursor and leaves the shared connection open.
   */
  public int getMessagesCountType(String data_type) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    // There is no ORDER BY because only the count is used.
    String sql = "SELECT * from message where is_read = 0 and data_type=? and buid=" + sp.getString("uid", "0");
    Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(data_type) });
    int cursorCount = cursor.getCount();
    cursor.close();
    return cursorCount;
  }

  /**
   * Counts unread rows across a comma-separated data_type list pasted into IN; "2,6" counts unread
   * rows whose data_type is 2 or 6. Like the other counters, it leaves the connection open.
   */
  public int getMessagesReplyCount(String data_type) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String sql =
        "SELECT * from message where is_read = 0 and data_type in("
            + data_type
            + ") and buid="
            + sp.getString("uid", "0");
    Cursor cursor = database.rawQuery(sql, null);
    int cursorCount = cursor.getCount();
    cursor.close();
    return cursorCount;
  }

  /**
   * Total unread rows for the current uid; the filter matches getAllMessages(), so the count
   * equals the size of the list it returns.
   */
  public int getMessagesCount() {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    String uid = sp.getString("uid", "0");
    String sql = "SELECT * from message where is_read = 0 and buid=" + uid;
    Cursor cursor = database.rawQuery(sql, null);
    int cursorCount = cursor.getCount();
    cursor.close();
    return cursorCount;
  }

  /**
   * Marks every row of the given type for the current uid as read by setting is_read to "1", then
   * closes the connection. It returns true whether or not any row changed, because the row count
   * from update is not used.
   */
  public boolean updateMessageRead(String type_id) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    ContentValues cv = new ContentValues();
    cv.put("is_read", "1");
    database.update("message", cv, "type=? and buid=" + sp.getString("uid", "0"), new String[] { type_id });
    database.close();
    return true;
  }

  /**
   * Works like updateMessageRead but selects rows by data_type instead of type.
   */
  public boolean updateMessageTypeRead(String data_type) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    ContentValues cv = new ContentValues();
    cv.put("is_read", "1");
    database.update("message", cv, "data_type=? and buid=" + sp.getString("uid", "0"),
        new String[] { data_type });
    database.close();
    return true;
  }

  /**
   * Inserts the message as unread under the current uid unless its mid is already stored there,
   * then closes the connection and plays the notification sound. The sound and the true result
   * happen even when the mid was a duplicate and nothing was inserted.
   */
  public boolean saveMessage(Message message) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    // hasMessage keeps the connection open, so the insert below can use it.
    if (!hasMessage(message.getMid())) {
      ContentValues cv = new ContentValues();
      // buid comes from preferences rather than from the Message, so the row is filed under
      // whatever uid is stored at save time.
      cv.put("buid", sp.getString("uid", "0"));
      cv.put("mid", message.getMid());
      cv.put("link_url", message.getLink_url());
      cv.put("title", message.getTitle());
      cv.put("uid", message.getUid());
      cv.put("uname", message.getUname());
      cv.put("uavatar", message.getUavatar());
      cv.put("type", message.getType());
      cv.put("data_type", message.getData_type());
      cv.put("data_id", message.getData_id());
      cv.put("data", message.getData());
      cv.put("content", message.getContent());
      cv.put("created_at", message.getCreated_at());
      cv.put("updated_at", message.getUpdated_at());
      // New rows always start unread, whatever is_read value the Message carries.
      cv.put("is_read", "0");
      database.insert("message", null, cv);
    }
    // The close comes after the insert; closing earlier would leave the insert without the
    // connection that hasMessage kept open.
    database.close();
    // A new SoundPool is built on every save, allowing up to 10 simultaneous streams on the system
    // stream, with a quality argument of 5; PLAY_WHEN_LOADED plays the sample.
    SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
    soundPool.setOnLoadCompleteListener(PLAY_WHEN_LOADED);
    // Loading with priority 1 runs asynchronously, so playback happens later in the listener,
    // after this method has returned true.
    soundPool.load(context, R.raw.pay, 1);

    return true;
  }

  /**
   * Inserts each message whose mid is not yet stored for the current uid, as unread. Duplicates
   * within the list are skipped as well, because later entries see the rows that earlier entries
   * inserted on the same connection.
   */
  public boolean saveMessage(List<Message> messages) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    for (int i = 0; i < messages.size(); i++) {
      Message message = messages.get(i);
      // hasMessage leaves the connection open, so the loop can run it before each insert without
      // reopening.
      if (!hasMessage(message.getMid())) {
        ContentValues cv = new ContentValues();
        // The uid preference is read again for every inserted message.
        cv.put("buid", sp.getString("uid", "0"));
        cv.put("mid", message.getMid());
        cv.put("title", message.getTitle());
        cv.put("link_url", message.getLink_url());
        cv.put("uid", message.getUid());
        cv.put("uname", message.getUname());
        cv.put("uavatar", message.getUavatar());
        cv.put("type", message.getType());
        cv.put("data_type", message.getData_type());
        cv.put("data_id", message.getData_id());
        cv.put("data", message.getData());
        cv.put("content", message.getContent());
        cv.put("created_at", message.getCreated_at());
        cv.put("updated_at", message.getUpdated_at());
        cv.put("is_read", "0");
        database.insert("message", null, cv);
      }
    }
    // After the loop, one broadcast with action brush.luck.com.brush is sent, even if nothing was
    // inserted or the list was empty. The intent carries no extras, so receivers cannot tell from
    // it how many rows were added.
    Intent intent = new Intent("brush.luck.com.brush");
    context.sendBroadcast(intent);
    // The sound plays once per batch, not once per message.
    SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
    soundPool.setOnLoadCompleteListener(PLAY_WHEN_LOADED);
    soundPool.load(context, R.raw.pay, 1);
    // Closed only after all inserts, since hasMessage and insert share the connection across loop
    // iterations.
    database.close();
    return true;
  }

  /**
   * Removes the row with this mid for the current uid only; a row with the same mid under another
   * buid is kept. It returns true even if no row matched.
   */
  public boolean deleteMessage(String mid) {
    if (database == null || !database.isOpen()) {
      openDataBase();
    }
    database.delete("message", "mid = ? and buid=" + sp.getString("uid", "0"),
        new String[] { mid });
    database.close();
    return true;
  }

  public void deleteDataBase(Context context) {
    // Deletes the database named area.db through the given context, not the one stored in the
    // instance; the static connection field is not reset here.
    context.deleteDatabase("area.db");
  }
}
