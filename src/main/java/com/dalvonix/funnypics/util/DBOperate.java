/*
 * Keeps a single SQLite table of (COVER, Type) rows through a helper opened at construction. The
 * constructor creates the table right away, so the insert, query and delete methods can assume it
 * exists. savePhoto calls showPhoto first and inserts only when no row with that cover and type
 * exists, so each pair is stored at most once. Type is written as text, so the delete methods take
 * it as a String that must match the stored text.
 */
package com.dalvonix.funnypics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {

		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// The table is created eagerly, so every later call on this object finds it in place; IF
		// NOT EXISTS makes repeat construction harmless.
		createTable();
	}

	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";

		try {
			db.execSQL(sql);

		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}

	/**
	 * Returns true both when a row is inserted and when the pair already exists; it returns false
	 * only when an SQLException is thrown.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result=false;
		try {
			// A null result means the lookup failed; it falls into the insert branch, the same as
			// an empty list.
			ArrayList<String> list = showPhoto(type, cover);
			if (list != null && list.size() >= 1) {
			} else {

				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)");
				sql.append(" values (?,?)");
				AWLog.i("insert sql :"+sql.toString());
				// The int type is stored as text, e.g. 3 becomes "3", matching the quoted
				// comparison in showPhoto.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
			}
			result=true;

		} catch (SQLException ex) {
			result=false;
		}
		return result;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();

		sb.append("select * from DALVONIX_PHOTO where ");
		// The type is an int, so it is safe to inline; it is quoted to compare against the text
		// stored by savePhoto.
		sb.append("Type = '").append(type).append("' ");

		String[] args = null;
		// A null or empty cover drops the COVER filter, so the query then returns every cover of
		// that type.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}

		// Newest rows come first, since _ID grows with each insert.
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());

		ArrayList<String> data = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null && cursor.moveToFirst()) {
				int column = -1;
				do {
					column = cursor
							.getColumnIndex("COVER");
					data.add(cursor.getString(column));
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			// Failure returns null, while a query with no matching rows returns an empty list, so
			// callers can tell the two apart.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;
	}

	/**
	 * Type must be the text form of the stored value, e.g. "3". Returns false only on
	 * SQLException.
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
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;

	}

}
