/*
 * Keeps a per-user list of saved members in an SQLite table named member. Each row is scoped by
 * the uid read from the userInfo shared preferences, which defaults to "0" when none is stored.
 * Every method opens the static connection on demand. saveMember checks for a duplicate username
 * through hasMember before inserting, so the two share that connection within one call.
 */
package brush.luck.com.brush.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import brush.luck.com.brush.model.Member;

import java.util.ArrayList;
import java.util.List;

public class MemberDB {

	/**
	 * Shared across instances. getMembers, saveMember and deleteMember close it when done, so
	 * the next call reopens it.
	 */
	private static SQLiteDatabase database;
	private DBMessageManager dBManager;
	private SharedPreferences sp;
	private Context context;
	public MemberDB(Context context) {
		this.dBManager = new DBMessageManager(context);
		this.sp=context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		this.context=context;
	}

	protected void openDataBase() {
		database = this.dBManager.openDatabase();
	}

	protected void closeDataBase() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * getMembers
	 * 获取好友列表
	 * @return 好友列表，出错时为 null
	 */
	public List<Member> getMembers() {
		List<Member> members = null;
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}

		// Only rows belonging to the current uid from preferences are returned.
		String sql = "SELECT * from member where uid= "+sp.getString("uid","0");

		Cursor cur = database.rawQuery(sql, null);
		if (cur != null) {
			try {
				int num = cur.getCount();
				members = new ArrayList<Member>(num);
				if (cur.moveToFirst()) {
					do {
						String id = cur.getString(cur.getColumnIndex("id"));
						String avatar = cur.getString(cur.getColumnIndex("avatar"));
						String uid=cur.getString(cur.getColumnIndex("uid"));
						String nickname=cur.getString(cur.getColumnIndex("nickname"));
						String username=cur.getString(cur.getColumnIndex("username"));
						Member member = new Member();
						member.setId(id);
						member.setUid(uid);
						member.setAvatar(avatar);
						member.setNickname(nickname);
						member.setUsername(username);
						members.add(member);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally {
				// Closing both here means the next call has to reopen the connection.
				database.close();
				cur.close();
			}
		} else {
			database.close();
			cur.close();
		}
		return members;
	}

	/**
	 * hasMember
	 * 查询用户
	 * @param username
	 * @return 用户是否存在
	 */
	public boolean hasMember(String username){
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		String sql = "SELECT * from member where username=? and uid="+sp.getString("uid","0");
		Cursor cr=database.rawQuery(sql,new String[]{String.valueOf(username)});
		if(cr!=null){
			try{
				// True when at least one row has this username under the current uid.
				if(cr.moveToFirst()){
					return true;
				}else{
					return false;
				}
			}catch (Exception e){
				e.printStackTrace();
				return false;
			}finally {
				cr.close();
			}
		}else{
			cr.close();
			return false;
		}
	}

	/**
	 * saveMember
	 * 保存用户信息到本地数据库
	 * @param member
	 * @return 总是 true
	 */
	public boolean saveMember(Member member){
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		// Inserts only if this username is not yet saved for the current uid. hasMember leaves
		// the connection open, so the insert can use it.
		if(!hasMember(member.getUsername())){
			ContentValues cv=new ContentValues();
			// The id is the first ten digits of the current time in milliseconds. For a 13-digit
			// value such as 1700000000123 this gives "1700000000", whole seconds, so two saves
			// within the same second get the same id.
			String id= String.valueOf(System.currentTimeMillis());
			id=id.substring(0,10);
			cv.put("uid",sp.getString("uid","0"));
			cv.put("id",id);
			cv.put("nickname",member.getNickname());
			cv.put("avatar",member.getAvatar());
			cv.put("username",member.getUsername());
			// The insert's result is not checked.
			database.insert("member",null,cv);
		}

		database.close();
		return true;
	}

	/**
	 * deleteMember
	 * 删除用户
	 * @param username
	 * @return 总是 true
	 */
	public boolean deleteMember(String username){
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		// Removes every row with this username under the current uid. If nothing matches, no rows
		// change and true is still returned.
		database.delete("member","username = ? and uid="+sp.getString("uid","0"),new String[]{username});
		database.close();

		return true;
	}

	public void deleteDataBase(Context context) {
		// Deletes the database file named area.db through the given context.
		context.deleteDatabase("area.db");
	}

}
