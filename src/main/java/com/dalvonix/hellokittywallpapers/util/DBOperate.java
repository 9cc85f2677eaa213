/*
 * Keeps cover strings grouped by an integer type in one SQLite table, DALVONIX_PHOTO. The
 * constructor opens the database through DatabaseHelper and creates the table, savePhoto inserts a
 * pair only after showPhoto finds no match, and the delete methods remove rows by type or by cover
 * and type. Type is stored as text, so the string given to the delete methods must equal
 * String.valueOf of the int used when saving, e.g. "3" for 3.
 */
package com.dalvonix.hellokittywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	public DatabaseHelper dbHelper;

	private final static String DATABASE_NAME = "DALVONIX_DB.db";
	private final static int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeat runs no-ops.
		createTable();
	}

	/**
	 * create Table
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO "
				+ "(_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR, "
				+ "Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * 收藏图片
	 * 
	 * @param cover
	 * @return
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// With a null or empty cover, showPhoto matches by type alone, so any existing row of
			// that type skips the insert. If showPhoto hits an SQL error it returns null and the
			// insert goes ahead.
			ArrayList<String> result = showPhoto(type, cover);
			if (result == null || result.size() < 1) {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");

				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover,
						String.valueOf(type) });
				return true;
			} else {
				// An existing row counts as success: saving the same cover and type twice leaves
				// one row and returns true both times.
				return true;
			}
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * 查询记录
	 * 
	 * @param cover
	 * @return
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// The cover filter is added only for a non-empty cover; values go in as bind arguments in
		// the same order as the placeholders.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());

		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					String c_name = c.getString(c.getColumnIndex("COVER"));
					data.add(c_name);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			// null means the query failed, while an empty list means no rows matched.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * delete row
	 * 
	 * @param cover
	 * @param type
	 * @return
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {
					cover, type });
			result = true;
		} catch (SQLException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

}
