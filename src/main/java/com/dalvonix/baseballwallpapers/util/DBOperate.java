/*
 * Keeps picture cover strings, grouped by a numeric type, in one SQLite table, DALVONIX_PHOTO. The
 * constructor opens the database through DatabaseHelper and creates the table. savePhoto asks
 * showPhoto whether that cover already exists for the type before it inserts, and the two delete
 * methods remove rows by type alone or by cover and type. Type is stored as text, so the int given
 * to savePhoto and showPhoto and the strings given to the deletes must print alike to match.
 */
package com.dalvonix.baseballwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	/**
	 * The table is created here, so every later call finds DALVONIX_PHOTO opened and present.
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	/* 建立所有表，目前只有 DALVONIX_PHOTO 表 */
	public void createTable() {
		SQLiteDatabase db;
		String sql;
		db = dbHelper.getWritableDatabase();
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, "
				+ "Type VARCHAR"
				+ ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db;
		boolean bl;
		bl = false;
		db = dbHelper.getWritableDatabase();

		try {
			// 判断是否有该照片存在，如果存在，就不进行保存,有相同的存在，就不进行保存
			ArrayList<String> dataList = showPhoto(type, cover);
			// A null list from a failed query also falls through to the insert; a match returns
			// true without writing, so saving the same cover twice leaves one row.
			if (dataList != null && dataList.size() >= 1) {
				bl = true;
				return bl;
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("insert into DALVONIX_PHOTO");

			buffer.append("(COVER,Type)").append(" values (?,?)");

			AWLog.i("insert sql :" + buffer.toString());

			// The int type is bound as its decimal string, e.g. 3 becomes "3", the same form
			// showPhoto puts in its quoted literal.
			db.execSQL(buffer.toString(), new Object[] { cover, String.valueOf(type) });
			bl = true;
		} catch (SQLException ex) {
		}
		// bl is false only when the insert threw an SQLException, which is swallowed above.
		return bl;

	}

	/** 列出指定类型的图片 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db;
		Cursor c = null;
		StringBuffer strSQL = new StringBuffer();
		String[] args = null;
		db = dbHelper.getReadableDatabase();

		strSQL.append("select * from DALVONIX_PHOTO where ");
		// The int is written straight into the SQL as a quoted literal; only the cover is bound as
		// a parameter.
		strSQL.append("Type = '").append(type).append("' ");
		// With a null or empty cover, every row of the type is listed, newest _id first, and args
		// stays null so rawQuery binds nothing.
		if (StringUtil.isNotNull(cover)) {
			strSQL.append("and COVER = ? ");
			args = new String[] { cover };
		}
		strSQL.append("order by _id desc");

		AWLog.i("query sql:" + strSQL.toString());

		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(strSQL.toString(), args);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String thumbnail = c.getString(c
								.getColumnIndex("COVER"));
						data.add(thumbnail);
					} while (c.moveToNext());
				}
			}
		} catch (SQLException e) {
			// Callers get null on a query error but an empty list when nothing matches; the
			// finally block still closes the cursor.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * 删除所有的相关的数据
	 * 
	 * @param type
	 */
	public boolean deleteAll(String type) {
		boolean rsl;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });

			rsl = true;
		} catch (SQLException e) {
			e.printStackTrace();
			rsl = false;
		}
		return rsl;
	}
	/**
	 * 删除指定的图片
	 * 
	 * @param cover
	 * @param type
	 */
	public boolean deletePhoto(String cover,String type) {
		boolean rsl;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });

			rsl = true;
		} catch (SQLException e) {
			e.printStackTrace();
			rsl = false;
		}
		return rsl;
	}
}
