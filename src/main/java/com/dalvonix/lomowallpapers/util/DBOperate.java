/*
 * Stores photo identifiers in one SQLite table, DALVONIX_PHOTO, where each row pairs a COVER
 * string with a numeric type held as text. The constructor opens the database through
 * DatabaseHelper and makes sure the table exists. savePhoto calls showPhoto first, so saving the
 * same cover and type again adds no row. The delete methods remove rows by type, or by cover and
 * type.
 */
package com.dalvonix.lomowallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME,null,
				DATABASE_VERSION);
		// Runs at every construction. IF NOT EXISTS makes repeat runs add nothing, and a failure
		// is only logged.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ("
				+ "_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, "
				+ "Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean savePhoto(String md5, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean ret = false;
		try {
			// A null result from a failed query counts as not found, so the insert is still tried.
			// With a null or empty md5, showPhoto filters by type alone, so any existing row of
			// that type returns true with no insert.
			ArrayList<String> list = showPhoto(type,md5);
			if (null != list && list.size() >= 1) {
				ret = true;
			} else {
				StringBuffer buffer = new StringBuffer();
				buffer.append("insert into DALVONIX_PHOTO");
				buffer.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + buffer.toString());
				// Both values bind as strings, so type 3 is stored as "3". deleteAll and
				// deletePhoto must pass the type in that same text form.
				db.execSQL(buffer.toString(), new Object[] { String.valueOf(md5), String.valueOf(type) });
				ret = true;
			}
		} catch (SQLException e) {
		}
		return ret;
	}

	/**
	 * Returns the COVER values for a type, newest _ID first. The list is empty when nothing
	 * matches, and the method returns null if the query throws SQLException.
	 */
	public ArrayList<String> showPhoto(int type, String md5) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer buffer = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		buffer.append("select * from DALVONIX_PHOTO where ");
		buffer.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(md5)){
			buffer.append("and COVER = ? ");
			args.add(md5);
		}
		buffer.append("order by _id desc");
		AWLog.i("query sql:" + buffer.toString());
		Cursor c = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			c = db.rawQuery(buffer.toString(), args.toArray(new String[args.size()]));
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						list.add(c.getString(c.getColumnIndex("COVER")));
					} while (c.moveToNext());
				}
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			// Returns true even when no row matched; it returns false only on SQLException.
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean deletePhoto(String md5,String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { md5 ,type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
}
