/*
 * Stores photo file names in one SQLite table, each tagged with an integer type kept as text. The
 * constructor opens the database through DatabaseHelper and creates the table, so later calls can
 * assume it exists. savePhoto asks showPhoto whether the name is already stored under that type
 * before inserting, showPhoto returns names newest first, and the delete methods remove rows by
 * type or by name and type, reporting SQL failures as false or null instead of throwing.
 */
package com.dalvonix.drostewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 数据库操作类。
 * 
 * @see DatabaseHelper
 * 
 */
public class DBOperate {

	/** 版本号 */
	private static final int DATABASE_VERSION = 1;

	/** 数据库 */
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	/** 数据库帮助类 */
	public DatabaseHelper dbHelper;

	/**
	 * 创建数据库操作类。此时操作数据库名称是{@value #DATABASE_NAME}
	 * 
	 * @param context
	 *            上下文环境
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		this.createTable();
	}

	/**
	 * 创建数据表。 表名是：DALVONIX_PHOTO
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR," + " Type VARCHAR);";
		try {
			// IF NOT EXISTS makes repeated construction harmless; a failure here is only logged
			// and the constructor still returns.
			db.execSQL(sql);
		} catch (SQLException e) {
			AWLog.i("create table or open db err" + e.getMessage());
		}
	}

	public boolean savePhoto(String filename, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isOk = true;
		try {
			// A null list means the lookup failed and is treated like no match, so the insert is
			// still tried. The result is true both when a row is added and when it already
			// existed; only an SQLException gives false.
			ArrayList<String> list = showPhoto(type, filename);
			if (null == list || list.size() < 1) {
				StringBuffer sb = new StringBuffer();
				sb.append("insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)");
				sb.append(" values (?,?)");
				AWLog.i("insert sql :" + sb.toString());
				// The type is stored as decimal text, e.g. 2 becomes "2", which is the string
				// deleteAll and deletePhoto must pass to match the row.
				db.execSQL(sb.toString(), new Object[] { filename, String.valueOf(type) });
			}
		} catch (SQLException e) {
			isOk = false;
		}
		return isOk;
	}

	public ArrayList<String> showPhoto(int type, String filename) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();

		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");

		String[] args = new String[] { String.valueOf(type) };
		// With a null or empty filename the query lists every name of that type; otherwise it
		// checks for one exact name.
		if (StringUtil.isNotNull(filename)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), filename };
		}

		// Highest _ID first, so the most recently inserted names come first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if (null != c && c.moveToFirst()) {
				do {
					String pic = c.getString(c.getColumnIndex("COVER"));
					data.add(pic);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			// Null rather than an empty list tells callers such as savePhoto that the query itself
			// failed.
			data = null;
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true even when no row matched; only an SQLException leaves the result false.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean deletePhoto(String cover, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
