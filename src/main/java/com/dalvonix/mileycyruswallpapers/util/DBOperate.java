/*
 * Opens DALVONIX_DB.db through DatabaseHelper and keeps cover strings grouped by a type value in
 * DALVONIX_PHOTO. The constructor runs createTable, so the table exists before any other call.
 * savePhoto asks showPhoto for the same cover and type first, so each pair is inserted at most
 * once. The delete methods remove rows by type, or by cover and type. Type arrives as an int when
 * saving or querying and as a String when deleting, and it is stored as text either way.
 */
package com.dalvonix.mileycyruswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores picture references per numeric type in one SQLite table, DALVONIX_PHOTO.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// IF NOT EXISTS lets this run on every construction without failing on an existing table.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Passing the cover limits the lookup to this exact cover and type pair; a null result
			// from a failed query falls through to the insert.
			ArrayList<String> result = this.showPhoto(type, cover);
			if (null != result && result.size() >= 1) {
				// already exists
				return true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// The INTEGER PRIMARY KEY fills _ID by itself, and the type is stored as decimal
				// text, e.g. 5 as "5".
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				return true;
			}
		} catch (SQLException ex) {

		}
		return false;
	}

	/**
	 * Returns COVER values for one type, newest _id first; a null or empty cover drops the cover
	 * filter, e.g. type 5 and cover null run "select * from DALVONIX_PHOTO where Type = ? order by
	 * _id desc" with "5". The list is empty when nothing matches and null when the query throws.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (null != c && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			// The finally block still closes the cursor before this null is returned.
			return null;
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Deletes every row whose Type text equals the argument; it returns true even when no row
	 * matched, and false only on SQLException.
	 */
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
}
