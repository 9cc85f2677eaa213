/*
 * Stores cover strings grouped by a numeric type in a single table, which the constructor creates
 * if it is absent. savePhoto asks showPhoto first, so a given (cover, type) pair is written once.
 * showPhoto lists covers, and the two delete methods remove rows by type or by pair. SQL failures
 * are caught and turned into false or null instead of being thrown.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the DALVONIX_PHOTO table; each instance opens its own helper on the same database file.
 */
public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes the repeat harmless once the table
		// exists.
		createTable();
	}

	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (" + "_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, " +

				"Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {

			// The error is only logged, and AWLog prints nothing unless isDebug is set, so a
			// failure here passes silently.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			// Duplicate check; if the query fails it returns null, and the code falls through to a
			// plain insert.
			ArrayList<String> list = showPhoto(type, cover);
			// True is also returned for a row that already existed, so the result means "present",
			// not "newly inserted".
			if (list != null && list.size() >= 1) {
				return true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)");
				sql.append(" values (");
				sql.append("?");
				// The int type is written as a quoted literal, e.g. type 2 gives ,'2'); the cover
				// is bound through the ? placeholder.
				sql.append(",'" + type + "')");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover });
				return true;
			}
		} catch (SQLException ex) {
			return false;
		}
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		String[] selectionArgs = null;
		sb.append("select * from DALVONIX_PHOTO where ");
		// Type is compared as text, e.g. type 3 becomes Type = '3'.
		sb.append("Type = '" + type + "' ");
		// A null or empty cover drops the COVER filter and leaves selectionArgs null, so every
		// cover of that type is returned.
		if (StringUtil.isNotNull(cover)) {

			sb.append("and COVER = ? ");
			selectionArgs = new String[] { cover };
		}

		// Highest _id first.
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());

		Cursor c = null;

		ArrayList<String> data = new ArrayList<String>();

		try {
			c = db.rawQuery(sb.toString(), selectionArgs);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			// Null marks a failed query, while an empty list means no matching rows; the finally
			// block still closes the cursor.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * The type arrives as a String and is bound as-is, so it must match the stored text form, e.g.
	 * "2".
	 */
	public boolean deleteAll(String type) {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();

			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			
			// True even when no row matched; the count from delete is discarded.
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	
	}
	/**
	 * Removes only rows matching both cover and type; the result is true whenever no SQLException
	 * occurs, whether or not a row was deleted.
	 */
	public boolean deletePhoto(String cover,String type) {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();

			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;

	}
}
