package brush.luck.com.brush.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The region database "area.db": table city (id, pid, name), where provinces have pid 0, cities the id
 * of their province and districts the id of their city. Filled on first open from assets/area.csv
 * (lines "id,pid,name" after a header line).
 */
public class DBCityManager extends SQLiteOpenHelper {
    private final Context context;

    public DBCityManager(Context context) {
        super(context, "area.db", null, 1);
        this.context = context;
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE city (id INTEGER PRIMARY KEY, pid INTEGER, name TEXT)");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("area.csv"), "UTF-8"));
            try {
                in.readLine();
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.split(",");
                    if (f.length < 3) continue;
                    ContentValues cv = new ContentValues();
                    cv.put("id", Integer.parseInt(f[0].trim()));
                    cv.put("pid", Integer.parseInt(f[1].trim()));
                    cv.put("name", f[2].trim());
                    db.insert("city", null, cv);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("assets/area.csv", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
