/*
 * Reads a place hierarchy from a single SQLite table named city, in which each row points to its
 * parent row through pid. Rows with pid 0 are read as provinces, and the children of any given id
 * are read as cities or as districts. Each query method first reopens the static connection if it
 * is missing or closed. It then runs one query, copies the name and id columns into model objects
 * and closes the cursor, leaving the connection open for the next call. Callers must handle a null
 * result, returned when reading fails, as well as an empty list.
 */
package brush.luck.com.brush.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import brush.luck.com.brush.model.CityItem;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.pinyin_listview.ContactItemInterface;
import brush.luck.com.brush.pinyin_listview.PinYin;

import java.util.ArrayList;
import java.util.List;

public class FindCityDB {

	/**
	 * Static, so every FindCityDB instance shares one connection, and opening from any instance
	 * replaces it for all.
	 */
	private static SQLiteDatabase database;
	private DBCityManager dBManager;

	public FindCityDB(Context context) {
		this.dBManager = new DBCityManager(context);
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
	 * 省
	 * 
	 * @return 省列表，出错时为 null
	 */
	public List<Sort> getProvinces() {
		List<Sort> provinces = null;
		// Reopening here lets a method run after closeDataBase or on a fresh instance without a
		// separate open call.
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}

		String sql = "SELECT * from city where pid=0";

		Cursor cur = database.rawQuery(sql, null);
		if (cur != null) {
			try {
				int num = cur.getCount();
				// The list is sized from the row count. A query with no rows makes moveToFirst
				// return false, so the result is an empty list rather than null.
				provinces = new ArrayList<Sort>(num);
				if (cur.moveToFirst()) {
					do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String id = cur.getString(cur.getColumnIndex("id"));
						Sort province = new Sort();
						province.setId(id);
						province.setSortName(name);
						provinces.add(province);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The finally block still closes the cursor before this null is returned.
				return null;
			}finally {
				cur.close();
			}
		} else {
			cur.close();
		}
		return provinces;
	}

	/**
	 * 市
	 * 
	 * @param sortId
	 * @return 市列表，出错时为 null
	 */
	public List<Model> getCitys(String sortId) {
		List<Model> citys = null;
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		String sql = "SELECT * from city where pid =?";
		// getCitys and getDistrict run the same child query on pid and differ only in the model
		// type they fill. For example, passing a province id returned by getProvinces yields that
		// province's direct children.
		Cursor cur = database.rawQuery(sql, new String[]{String.valueOf(sortId)});
		if (cur != null) {
			try {
				int num = cur.getCount();
				citys = new ArrayList<Model>(num);
				if (cur.moveToFirst()) {
					do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String id = cur.getString(cur.getColumnIndex("id"));
						Model city = new Model();
						city.setId(id);
						city.setModelName(name);
						citys.add(city);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				return null;
			}finally {
				cur.close();
			}
		} else {
			cur.close();
			return null;
		}

		return citys;
	}
	
	/**
	 * 区
	 * 
	 * @param sortId
	 * @return 区列表，出错时为 null
	 */
	public List<District> getDistrict(String sortId) {
		List<District> districts = null;
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		String sql = "SELECT * from city where pid =?";
		Cursor cur = database.rawQuery(sql, new String[]{String.valueOf(sortId)});
		if (cur != null) {
			try {
				int num = cur.getCount();
				districts = new ArrayList<District>(num);
				if (cur.moveToFirst()) {
					do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String id = cur.getString(cur.getColumnIndex("id"));
						District district = new District();
						district.setId(id);
						district.setDistrictName(name);
						districts.add(district);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				return null;
			}finally {
				cur.close();
			}
		} else {
			cur.close();
			return null;
		}

		return districts;
	}

	/**
	 * 城市
	 * 
	 * @return 城市列表，出错时为 null
	 */
	public List<ContactItemInterface> getAddressCitys() {
		List<ContactItemInterface> citys = null;
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		// Keeps only rows whose parent id lies between 1 and 35 inclusive.
		String sql = "select * from city where pid >=1 and pid<=35";
		Cursor cur = database.rawQuery(sql, null);
		if (cur != null) {
			try {
				cur.getCount();
				citys = new ArrayList<ContactItemInterface>();
				if (cur.moveToFirst()) {
					do {
						String name = cur.getString(cur.getColumnIndex("name"));
						String id = cur.getString(cur.getColumnIndex("id"));
						CityItem city = new CityItem();
						city.setCityId(id);
						city.setNickName(name);
						// The nick name keeps the stored name, while the full name holds its
						// pinyin form from PinYin.getPinYin.
						city.setFullName(PinYin.getPinYin(name));
						citys.add(city);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				return null;
			}finally {
				cur.close();
			}
		} else {
			cur.close();
			return null;
		}

		return citys;
	}

	/**
	 * 根据名字查找城市
	 * 
	 * @param cityName
	 *            城市名称
	 * @return 城市 id，出错时为 null
	 */

	public String selectCityByName(String cityName) {
		// Starts as an empty string, so a name that matches no row returns "" rather than null. If
		// several rows match, the loop keeps overwriting cityId and the last row's id is returned.
		String cityId = "";
		if ((database == null) || (!database.isOpen())) {
			openDataBase();
		}
		String sql = "SELECT * from city where pid >=1 and pid<=35 and name =?";
		Cursor cur = database.rawQuery(sql, new String[]{String.valueOf(cityName)});
		if (cur != null) {
			try {
				cur.getCount();

				if (cur.moveToFirst()) {
					do {
						cityId = cur.getString(cur.getColumnIndex("id"));
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
				return null;
			}finally {
				cur.close();
			}
		} else {
			cur.close();
			return null;
		}
		return cityId;
	}

	public void deleteDataBase(Context context) {
		// Deletes the database file named area.db through the given context.
		context.deleteDatabase("area.db");
	}

}
