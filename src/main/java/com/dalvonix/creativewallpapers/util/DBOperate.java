/*
 * Keeps a list of photo paths, grouped by a numeric type, in one SQLite table opened through
 * DatabaseHelper. The constructor creates the table, so every instance can be used at once.
 * savePhoto first calls showPhoto with the same type and path to avoid duplicate rows, then
 * inserts. showPhoto returns paths newest first. deleteAll and deletePhoto remove rows by type, or
 * by path and type, and return false only when SQLite throws.
 */
package com.dalvonix.creativewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;
    public DatabaseHelper dbHelper;

    public DBOperate(Context context) {
        this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        // Runs on every construction; IF NOT EXISTS makes repeated runs harmless.
        createTable();
    }

    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
                + "COVER  VARCHAR, Type VARCHAR);";
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }

    }

    //append photo to database
    public boolean savePhoto(String filepath, int type) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // With a null or empty path, showPhoto filters by type alone, so any existing row of
            // that type makes this return true without inserting.
            ArrayList<String> files = showPhoto(type, filepath);
            // showPhoto returns null on a query error, and that case goes on to the insert.
            if (files != null && files.size() >=1) {
                result = true;
            } else {
                StringBuffer sql = new StringBuffer();
                sql.append("insert into ").append("DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (?,?)");
                AWLog.i("insert sql :" + sql.toString());
                // Bound parameters keep the path out of the SQL text; the type is stored as its
                // decimal string, so 3 becomes "3".
                db.execSQL(sql.toString(), new Object[] {filepath, String.valueOf(type)});
                result = true;
            }
        } catch (SQLException ex) {
        }
        // True when the row already existed or was inserted; false only if SQLite threw.
        return result;
    }

    //query old data
    public ArrayList<String> showPhoto(int fileType, String path) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sql = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        sql.append("select * from ").append("DALVONIX_PHOTO").append(" where ")
                .append("Type = ? ");
        args.add(String.valueOf(fileType));
        // The COVER filter is added only for a non-empty path, so args always holds one or two
        // values that match the placeholders in order.
        if (StringUtil.isNotNull(path)) {
            sql.append("and COVER = ? ");
            args.add(path);
        }
        // Descending _id puts the most recently inserted rows first.
        sql.append("order by _id desc");
        AWLog.i("query sql:" + sql.toString());
        ArrayList<String> fileList = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        fileList.add(c.getString(c.getColumnIndex("COVER")));
                    } while (c.moveToNext());
                }
            }
        } catch (SQLException ex) {
            // Null, not an empty list, marks a failed query; an empty list means no rows matched.
            fileList = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileList;
    }

    //delete all photos of a type from DB
    public boolean deleteAll(String type) {
        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String where = " Type = ? ";
            // Type holds text, so callers pass the type as a string; rows saved with
            // savePhoto(path, 2) match "2".
            String whereVals[] = {type};
            db.delete("DALVONIX_PHOTO", where, whereVals);
            // True even when no row matched, because the count returned by delete is ignored.
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    
  //delete photo from DB by path
    public boolean deletePhoto( String path, String type) {
        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String where = " COVER = ? and Type = ? ";
            String whereVals[] = {path, type};
            db.delete("DALVONIX_PHOTO", where, whereVals);
            // True even when no row had this path and type, since the deleted-row count is not
            // checked.
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
