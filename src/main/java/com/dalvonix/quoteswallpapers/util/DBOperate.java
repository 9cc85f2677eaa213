/*
 * Keeps rows of a cover string and a numeric type in one SQLite table, DALVONIX_PHOTO. The
 * constructor opens the database through DatabaseHelper and creates the table if it is missing, so
 * a new instance is ready to query. savePhoto runs showPhoto first, so a cover and type pair is
 * stored once. Deletes go by type alone or by cover and type together. SQL errors are caught and
 * reported through a false or null result instead of being thrown.
 */
package com.dalvonix.quoteswallpapers.util;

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
		// The table is created right away, so the query and insert methods need no separate setup
		// call.
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// INTEGER PRIMARY KEY makes _ID an alias of SQLite's rowid, which is filled in
		// automatically, so inserts supply only COVER and Type.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR, " + "Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/** 保存图片记录，已存在时直接返回 true */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// With a non-empty cover, both columns are matched. With a null or empty cover,
			// showPhoto matches on type alone, so any existing row of that type counts as already
			// saved and nothing is inserted.
			ArrayList<String> p = showPhoto(type, cover);
			// showPhoto returns null when its query fails; that case falls through to the insert.
			if (p != null && p.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type goes in as the decimal text of the int (2 becomes "2"), which is the form
				// the String-typed deletes must pass to match.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				flag = true;
			}
		} catch (SQLException ex) {
		}

		// False only when the insert throws an SQLException; an existing pair also returns true.
		return flag;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// Without a cover, every COVER of the given type is returned, highest _ID first.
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
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException e) {

			// null, not an empty list, signals a failed query, so callers must tell the two apart.
			// The finally block still closes the cursor.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return data;

	}

	public boolean deleteAll(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// type must be the same decimal text savePhoto stored, e.g. "2", or no rows match.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public boolean deletePhoto(String cover, String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

}
