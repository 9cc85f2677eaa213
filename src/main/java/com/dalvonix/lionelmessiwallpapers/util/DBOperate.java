/*
 * Keeps cover strings grouped by a numeric type in SQLite. The constructor builds the helper and
 * then runs createTable, so later calls find the table in place. savePhoto asks showPhoto for a
 * matching row first and inserts only when none is found, so a cover and type pair is stored once
 * as long as that lookup succeeds. The type is stored as text, which is why the delete methods
 * take it as a string.
 */
package com.dalvonix.lionelmessiwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores cover strings per type in the single DALVONIX_PHOTO table.
 */
public class DBOperate {
    public DatabaseHelper dbHelper;

    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;

    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        // IF NOT EXISTS lets each new instance repeat this without error.
        createTable();
    }

    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String createTableSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
                + "COVER  VARCHAR, Type VARCHAR);";
        try {
            db.execSQL(createTableSql);
        } catch (SQLException e) {
            AWLog.i("create table or open db err" + e.getMessage());
        }
    }

    public boolean savePhoto(String cover, int type_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSave = true;
        try {
            // A null list, from a failed lookup, also leads to the insert.
            ArrayList<String> photoList = showPhoto(type_id, cover);
            if (photoList != null && photoList.size() >= 1) {
                // Example: savePhoto("a.jpg", 3) called twice stores one row and returns true both
                // times.
                isSave = true;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("insert into DALVONIX_PHOTO");
                sb.append("(COVER,Type)").append(" values (?,?)");
                AWLog.i("insert sql :" + sb.toString());
                // Type is written as text, so 3 is stored as "3", the form showPhoto and the
                // delete methods compare with.
                db.execSQL(sb.toString(), new Object[] { cover, String.valueOf(type_id) });
                isSave = true;
            }
        } catch (SQLException e) {
            // Only a failed insert gives false; a cover already present still returns true.
            isSave = false;
        }
        return isSave;
    }

    public ArrayList<String> showPhoto(int type_id, String cover) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from DALVONIX_PHOTO ");
        sb.append("where ");
        sb.append("Type = '").append(type_id).append("' ");
        String[] args = null;
        // A null or empty cover drops this filter, so every cover of the type is returned.
        if (StringUtil.isNotNull(cover)) {
            sb.append("and COVER = ? ");
            args = new String[] { cover };
        }
        sb.append("order by _id desc");
        AWLog.i("query sql:" + sb.toString());
        ArrayList<String> list = new ArrayList<String>();
        Cursor cur = null;
        try {
            cur = db.rawQuery(sb.toString(), args);
            if (cur != null && cur.moveToFirst()) {
                do {
                    list.add(cur.getString(cur.getColumnIndex("COVER")));
                } while (cur.moveToNext());
            }
        } catch (SQLException e) {
            // null marks a failed query, unlike the empty list returned when no rows match.
            list = null;
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return list;
    }

    public boolean deleteAll(String type_id) {
        boolean flag = true;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes every row whose Type text equals type_id, such as "3"; returns false only on
            // SQLException.
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type_id });
        } catch (SQLException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public boolean deletePhoto(String cover, String type_id) {
        boolean flag = true;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {
                    cover, type_id });
        } catch (SQLException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }
}
