/*
 * Wraps the app's SQLite database "vbd_camp.db", whose single table mst_vbd_img_info maps an image
 * slot code to its image text. Callers pass either ready SQL or ContentValues, and each call takes
 * its readable or writable handle from the helper itself. The table exists once onCreate has run,
 * which happens on the first open of a new database file.
 */
package com.galneno.vbd.camp.reg.data.ui.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. mst_vbd_img_info keeps one Base64 photo per image slot (img_code).
 */
public class UserDataHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vbd_camp.db";
    /**
     * onUpgrade is empty, so raising this number runs no schema change unless code is added there.
     */
    private static final int DATABASE_VERSION = 1;

    public UserDataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint: two rows may share an img_code, and updateData then changes
        // every one of them.
        db.execSQL("create table mst_vbd_img_info (img_code TEXT, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteData(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public Cursor getVbdCampImage(String img_code) {
        // The caller owns the returned cursor and must close it; it has zero rows when the slot
        // has no image.
        return getReadableDatabase().rawQuery("select img_code, image from mst_vbd_img_info where img_code = ?",
                new String[]{img_code});
    }

    public void insertData(ContentValues cv, String table) {
        // insertOrThrow raises SQLException on a failed insert instead of returning -1 as insert
        // does.
        getWritableDatabase().insertOrThrow(table, null, cv);
    }

    public void updateData(ContentValues cv, String table, String img_code) {
        getWritableDatabase().update(table, cv, "img_code = ?", new String[]{img_code});
    }

    public Cursor getData(String query) {
        return getReadableDatabase().rawQuery(query, null);
    }
}
