/*
 * An SQLite store with a single table of id and data text pairs. onCreate makes the table with one
 * row, "1", holding an empty string. updateData overwrites the data of an existing id, and getData
 * reads row 1.
 */
package telritix.soft.dev.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// keeps the encrypted config that the update server sent, in row "1"
public class DataBaseHelper extends SQLiteOpenHelper {

    public DataBaseHelper(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would run no migration.
        super(context, "config.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE config (id TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("INSERT INTO config VALUES ('1', '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateData(String id, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // update only changes rows that already exist, so an id other than "1" writes nothing, and
        // the returned row count is ignored.
        getWritableDatabase().update("config", values, "id = ?", new String[]{id});
    }

    public String getData() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM config WHERE id = ?", new String[]{"1"})) {
            // Returns an empty string if row 1 is missing. The try-with-resources closes the
            // cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
