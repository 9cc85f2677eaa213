/*
 * Stores picture references (COVER strings) grouped by a type in one SQLite table, DALVONIX_PHOTO,
 * which is created on construction if it is missing. savePhoto asks showPhoto first and inserts
 * only when no matching row exists, so repeated saves of the same cover and type add no
 * duplicates. showPhoto lists covers with the highest _ID first. The two delete methods remove
 * rows by type alone or by cover and type. SQLException from the statements is caught rather than
 * thrown, and the boolean and list methods report it as false or null.
 */
package com.dalvonix.funnyanimalwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
    public DatabaseHelper dbHelper;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DALVONIX_DB.db";

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Runs on every construction; IF NOT EXISTS makes it a no-op once the table exists.
        createTable();
    }

    /***
     * create a table 
     * **/
    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Type is a VARCHAR column, so a type is stored as text such as "2", and the delete
        // methods take it as a String to match. _ID is filled in automatically because inserts
        // leave it out.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
                + "COVER  VARCHAR, Type VARCHAR);";
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
    }

    /***
     * save a photo unless it is already stored for this type
     * **/
    public boolean savePhoto(String cover,int type) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Passing cover narrows the lookup to that cover. If cover is null or "", showPhoto
            // filters by type only, so any existing row of that type counts as a match and nothing
            // is inserted.
            ArrayList<String> list = showPhoto(type,cover);
            // showPhoto returns null when its query throws, and in that case the insert is still
            // attempted.
            if (list != null && list.size() >= 1) {
                result = true;
            } else {
                StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
                sql.append("(COVER,Type)").append(" values (?,?)");
                AWLog.i("insert sql :" + sql.toString());
                // Values are bound as parameters, so quotes inside cover cannot break the
                // statement; the int type is stored as its decimal string.
                db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
                result = true;
            }
        } catch (SQLException ex) {
            
        }
        // False only when the lookup or the insert threw SQLException; a photo that was already
        // stored also counts as success.
        return result;

    }

    /***
     * search stored photos of a type, newest first
     * */
    public ArrayList<String> showPhoto(int type,String cover) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        args.add(String.valueOf(type));
        // A null or empty cover adds no COVER condition, so every row of the type is returned.
        if(StringUtil.isNotNull(cover)){
            sb.append("and COVER = ? ");
            args.add(cover);
        }
        // SQLite identifiers are case-insensitive, so _id matches the _ID column. Sorting on it
        // descending puts the most recently inserted rows first.
        sb.append("order by _id desc");
        AWLog.i("query sql:" + sb.toString());
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
            // moveToFirst is false for an empty result, so no match yields an empty list, not
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String temp = cursor.getString(cursor.getColumnIndex("COVER"));
                    list.add(temp);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // null, unlike an empty list, signals that the query itself failed.
            list = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
    
    /**
     * delete all photos of a type
     * 
     * @return if true then success,else failure.
     */
    public boolean deleteAll(String type) {
        boolean flag = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // type must be in the stored text form; for example, deleteAll("2") removes the rows
            // saved by savePhoto(cover, 2). The method returns true even when no row matched.
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
            flag = true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }
    
    /**
     * delete a photo by cover and type
     * 
     * @return if true then success,else failure.
     */
    public boolean deletePhoto(String cover,String type) {
        boolean flag = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes only rows whose cover and type both match exactly, and returns true whether
            // or not any row was removed.
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
            flag = true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }
}
