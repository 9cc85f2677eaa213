/*
 * Keeps a local SQLite table of photo addresses grouped by a type number, which is stored as text.
 * The constructor opens the database through the helper and creates the table if it is absent, so
 * the other methods can assume it exists. savePhoto first queries through showPhoto and skips an
 * address already stored under the same type. The delete methods remove rows by type alone, or by
 * address and type together.
 */
package com.dalvonix.basketballwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores photo addresses per integer type in table DALVONIX_PHOTO. The type is kept as text.
 */
public class DBOperate {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.createTable();
	}

	public void createTable() {
		SQLiteDatabase db = null;
		StringBuffer sql = null;
		db = dbHelper.getWritableDatabase();
		sql = new StringBuffer();
		// IF NOT EXISTS lets this run on every construction without failing on a table that is
		// already there.
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY");
		sql.append(",COVER  VARCHAR");
		sql.append(", Type VARCHAR");

		sql.append(");");
		try {
			db.execSQL(sql.toString());
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * save a photo url of the given type to local db, unless it is already stored.
	 *
	 * @return true if the photo is stored.
	 */
	public boolean savePhoto(String url, int status) {
		boolean s = false;
		SQLiteDatabase db = null;
		StringBuffer sql = null;
		db = dbHelper.getWritableDatabase();
		try {
			// Passing the url narrows the query to that one address, so a non-empty result means
			// the pair is already stored and no duplicate row is inserted.
			ArrayList<String> r = showPhoto(status, url);
			if (r != null && r.size() >= 1) {
				s = true;
			} else {
				sql = new StringBuffer();
				sql.append("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				sql.append(",?)");

				AWLog.i("insert sql :" + sql.toString());

				// The type is bound as text, matching the VARCHAR column and the quoted literal
				// that showPhoto compares against; for example, type 3 is stored as "3".
				db.execSQL(sql.toString(), new Object[] { url, String.valueOf(status) });
				s = true;
			}
		} catch (SQLException e) {
		}
		// False only when the insert throws an SQLException; an address that is already stored
		// counts as success.
		return s;
	}

	/**
	 * Returns the stored addresses of one type, newest row first; a null or empty url matches
	 * every address of that type. Returns null, not an empty list, when the query throws an
	 * SQLException.
	 */
	public ArrayList<String> showPhoto(int status, String url) {
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select * from DALVONIX_PHOTO where ");
		// The integer goes into the SQL as a quoted literal, so it compares equal to the text that
		// savePhoto stores.
		sbSql.append("Type = '").append(status).append("' ");

		String[] selectionArgs = null;
		if (StringUtil.isNotNull(url)) {

			sbSql.append("and COVER = ? ");
			selectionArgs = new String[] { url };
		}

		sbSql.append("order by _id desc");
		AWLog.i("query sql:" + sbSql.toString());
		ArrayList<String> data = new ArrayList<String>();
		try {
			cursor = db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					do {
						String cover = cursor.getString(cursor.getColumnIndex("COVER"));

						data.add(cover);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException e) {
			data = null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Removes all rows whose type text equals status, for example "3"; returns false only on an
	 * SQLException.
	 */
	public boolean deleteAll(String status) {
		boolean s = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { status });
		} catch (SQLException e) {
			s = false;
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Removes only the rows matching both the address and the type text; deleting a pair that is
	 * not stored still returns true.
	 */
	public boolean deletePhoto(String url, String status) {
		boolean s = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { url, status });
		} catch (SQLException e) {
			s = false;
			e.printStackTrace();
		}
		return s;
	}
}
