/*
 * Keeps wallpaper covers by type and a queue of operation log entries in a local SQLite database.
 * Log rows go in with SEND_STATUS "0" through saveOperationLog. showOperateLog reads them back
 * oldest first, at most 30 per call, and deleteOperateLog removes them one at a time by id. Photo
 * rows are added by savePhoto, which first asks showPhoto whether the pair already exists, and are
 * removed by cover and type or by type alone. Failures in the statements come back as false or
 * null return values rather than as exceptions.
 */
package com.dalvonix.carhzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.carhzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Owns the SQLite helper for DALVONIX_DB.db; both tables are created when an instance is built, so
 * every other method can assume they exist.
 */
public class DBOperate {

    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Each method takes a fresh database handle from this helper on every call instead of holding
     * one.
     */
    public DatabaseHelper dbHelper;

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        createTable();
    }

    /**
     * IF NOT EXISTS lets this run on every construction without touching existing tables or rows.
     * The database is opened before either try block, so a failure to open reaches the caller
     * instead of being logged.
     */
    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
        // Each statement has its own try, so a failure creating DALVONIX_PHOTO does not stop the
        // log table being created.
        sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
    }

    /**
     * TIMESTAMP is stored as epoch milliseconds in text form, and SEND_STATUS as "0", which is the
     * value showOperateLog selects. _ID is assigned by the INTEGER PRIMARY KEY column. Returns
     * false on SQLException.
     */
    public boolean saveOperationLog(String action, String url) {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
        sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
        try {
            db.execSQL(sql.toString(), new Object[]{action, String.valueOf(System.currentTimeMillis()), url, "0"});
            success = true;
        } catch (SQLException e) {
        }

        return success;
    }

    /**
     * The id is the _ID text that showOperateLog puts into each DalvonixOperateLog. The result is
     * true even when no row matched, because the deleted-row count is ignored.
     */
    public boolean deleteOperateLog(String id) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
            success = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Type is stored as decimal text, so savePhoto("a.jpg", 2) writes ("a.jpg", "2"). A second
     * identical call finds that row through showPhoto and returns true without adding another.
     * With a null or empty cover, showPhoto matches on type alone, so nothing is inserted once any
     * row of that type exists. If showPhoto returns null, the insert goes ahead.
     */
    public boolean savePhoto(String cover, int type) {
        boolean success = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ArrayList<String> result = showPhoto(type, cover);
            if (result != null && result.size() >= 1) {
                success = true;
            } else {
                StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (?,?)");
                AWLog.i("insert sql :"+sql.toString());
                db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
                success = true;
            }
        } catch (SQLException e) {
        }
        return success;
    }

    /**
     * Ascending _id with limit 30 returns the 30 oldest unsent entries. The list is empty when
     * there are none, and null on SQLException. The finally block closes the cursor on every path.
     */
    public ArrayList<DalvonixOperateLog> showOperateLog() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_OPERATION_LOG where ");
        sb.append("SEND_STATUS = '").append(0).append("' ");
        sb.append("order by _id limit 30");
        AWLog.i("query sql:"+sb.toString());
        ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), null);
            if (c != null && c.moveToFirst()) {
                do {
                    DalvonixOperateLog log = new DalvonixOperateLog();
                    log.setAction(c.getString(c.getColumnIndex("ACTION")));
                    log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
                    log.setUrl(c.getString(c.getColumnIndex("URL")));
                    log.setId(c.getString(c.getColumnIndex("_ID")));
                    data.add(log);
                } while (c.moveToNext());
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    /**
     * Covers come back newest first (_id desc). The COVER condition and its argument are added
     * only when cover is non-empty, which keeps the placeholders and args the same length. Returns
     * null on SQLException.
     */
    public ArrayList<String> showPhoto(int type, String cover) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        String[] args;
        if (StringUtil.isNotNull(cover)) {
            sb.append("and COVER = ? ");
            args = new String[]{String.valueOf(type), cover};
        } else {
            args = new String[]{String.valueOf(type)};
        }
        sb.append("order by _id desc");
        AWLog.i("query sql:"+sb.toString());
        ArrayList<String> data = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), args);
            if (c != null && c.moveToFirst()) {
                do {
                    data.add(c.getString(c.getColumnIndex("COVER")));
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return data;
    }

    /**
     * Type is compared as text, so pass the same decimal form savePhoto stored, for example "2".
     * Returns true even when no row was deleted.
     */
    public boolean deleteAll(String type) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
            success = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Both cover and type must match for a row to be removed. The result is true whether or not a
     * row existed.
     */
    public boolean deletePhoto(String cover, String type) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover, type});
            success = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return success;
    }
}
