/*
 * Keeps one SQLite table of cover strings opened through DatabaseHelper, and the constructor
 * creates the table so any instance is ready at once. savePhoto asks showPhoto whether the same
 * cover and type already exist and inserts only when nothing is found, so a pair is stored at most
 * once through this path. showPhoto also serves as the plain listing of every cover for a type,
 * newest first. The two delete methods take the type already as text.
 */
package com.dalvonix.christmaswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores cover strings per integer type in the DALVONIX_PHOTO table. The type is kept as text.
 */
public class DBOperate {

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper dbHelper;

    private static final String DATABASE_NAME = "DALVONIX_DB.db";


    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        createTable();
    }

    public void createTable() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert and later rows get larger
        // ids; showPhoto orders by it to put newest rows first.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ("
                + "_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR, Type VARCHAR);";

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            AWLog.i("create table or open db err" + e.getMessage());

        }

    }


    /**
     * Returns true both when a row is inserted and when the pair already exists; false only when
     * the insert itself throws SQLException.
     */
    public boolean savePhoto(String cover, int type) {

        boolean result = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ArrayList<String> mCacheArray = showPhoto(type, cover);

            // showPhoto gives null after a query error, which is handled like no match, so the
            // insert is still attempted.
            if (null == mCacheArray || mCacheArray.size() < 1) {
                StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)");
                sql.append(" values (?,?)");

                AWLog.i("insert sql :" + sql.toString());
                db.execSQL(sql.toString(), new Object[] {
                        cover, String.valueOf(type)
                });
                result = true;
            } else {
                result = true;
            }

        } catch (SQLException e) {
        }

        return result;
    }

    public ArrayList<String> showPhoto(int type, String cover) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        args.add(String.valueOf(type));

        // A null or empty cover drops the COVER condition, so the query returns every cover of the
        // type.
        if (StringUtil.isNotNull(cover)) {
            sb.append("and COVER = ? ");
            args.add(cover);
        }

        sb.append("order by _id desc");

        AWLog.i("query sql:" + sb.toString());

        Cursor c = null;
        ArrayList<String> mCacheArray = new ArrayList<String>();

        try {
            c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));

            if (null != c && c.moveToFirst()) {
                do {
                    mCacheArray.add(c.getString(c.getColumnIndex("COVER")));

                } while (c.moveToNext());

            }

        } catch (SQLException e) {
            // The finally block still closes the cursor before this null reaches the caller.
            return null;
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return mCacheArray;
    }

    /**
     * Removes every row whose stored type equals this text and returns true even when no row
     * matched.
     */
    public boolean deleteAll(String type) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {
                type
            });
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Both cover and type must match for a row to go; zero matches still returns true.
     */
    public boolean deletePhoto(String cover, String type) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
                    new String[] {
                            cover, type
                    });
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

    }

}
