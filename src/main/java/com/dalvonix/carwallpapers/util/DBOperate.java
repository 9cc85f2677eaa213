/*
 * Keeps image paths in one SQLite table, DALVONIX_PHOTO, with each row tagged by an integer type
 * stored as text. The constructor opens the database through DatabaseHelper and creates the table.
 * savePhoto asks showPhoto whether the same type and path pair already exists and inserts only if
 * it does not. showPhoto returns the stored paths of one type, newest first. The delete methods
 * remove rows by type alone, or by path and type together.
 */
package com.dalvonix.carwallpapers.util;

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
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, 1);
		// The table is created here so every later query can assume DALVONIX_PHOTO exists.
		createTable();
	}
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sqlString = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (" +
				"_ID INTEGER PRIMARY KEY," +
				"COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sqlString);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	public boolean  savePhoto(String path,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// A null result, meaning the lookup query failed, is treated like "not found" and
			// falls through to the insert.
			ArrayList<String> key = showPhoto(type, path);
			if (key != null && key.size() >= 1) {
				result = true;
			} else {
				StringBuffer bf = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				bf.append("(COVER,Type)");
				bf.append(" values (?,?)");
				AWLog.i("insert sql :"+bf.toString());
				db.execSQL(bf.toString(), new Object[] { path, String.valueOf(type) });
				result = true;
			}
		} catch (SQLException e) {
			
		}
		// True both when a row already existed and when the insert succeeded; false only when the
		// insert threw SQLException.
		return result;
	}
	
	public ArrayList<String> showPhoto(int type,String path){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO" + " where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// A null or empty path drops the COVER filter, so every path stored under that type is
		// returned.
		if (StringUtil.isNotNull(path)) {
			sb.append("and COVER = ? ");
			args.add(path);
		}
		// Rowids grow on insert, so descending _id puts the most recently saved paths first.
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						data.add(c.getString(c.getColumnIndex("COVER")));
					} while (c.moveToNext());
				}
			}
		} catch (SQLException e) {
			// Returning null tells a query error apart from an empty list, which means nothing
			// matched; the finally block still closes the cursor.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data ;
	}
	
	/**
	 * type must be the same text savePhoto stored, e.g. "3" for type 3, or no rows match.
	 */
	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	public boolean deletePhoto(String path,String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { path,type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
