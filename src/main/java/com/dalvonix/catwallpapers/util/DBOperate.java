/*
 * Keeps a list of picture strings (COVER), each tagged with a numeric type, in one SQLite table.
 * The constructor opens the database through DatabaseHelper and makes sure the table exists. After
 * that, callers add rows with savePhoto, read them newest first with showPhoto, and remove them
 * with deleteAll or deletePhoto. Every method catches SQLException and reports failure through its
 * return value instead of throwing.
 */
package com.dalvonix.catwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	public DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";// 数据库名称
	private static final int DATABASE_VERSION = 1;// 数据库版本

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction, so the table exists before the first query or insert; IF NOT
		// EXISTS makes the repeat harmless.
		createTable();
	}

	/**
	 * 创建名为APPWILL_PHOTO的数据表
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();// 获得SQLiteDatabase实例
		StringBuffer sb = new StringBuffer(
				"CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ");
		sb.append("(_ID INTEGER PRIMARY KEY,");
		sb.append("COVER  VARCHAR, ");
		sb.append("Type VARCHAR");
		sb.append(");");
		try {
			db.execSQL(sb.toString());
		} catch (SQLException e) {
			AWLog.i("create table or open db err" + e.getMessage());
		}
	}

	/**
	 * 往数据表中插入数据，已存在则不重复插入
	 * 
	 * @param cover
	 *            图片
	 * @param type
	 *            类型
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// Duplicate check: a row with the same type and cover counts as already saved, and the
			// method returns true without inserting.
			ArrayList<String> photos = showPhoto(type, cover);
			// If cover is null or empty, showPhoto filters by type alone, so any existing row of
			// that type counts as a match and nothing is inserted.
			if (photos != null && photos.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sqlSb = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				sqlSb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sqlSb.toString());
				// Type is bound as a string such as "3", which is why deleteAll and deletePhoto
				// take the type as a String.
				db.execSQL(sqlSb.toString(),
						new Object[] { cover, String.valueOf(type) });
				flag = true;
			}
		} catch (SQLException e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 查询某个Type 或cover的所有图片
	 * 
	 * @return
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		// The cover filter is added only for a non-empty cover, so a null or "" cover returns
		// every picture of the type.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		selectionArgs.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			selectionArgs.add(cover);
		}
		// Highest _ID first, which means the most recently inserted rows come first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]));
			if (cursor != null && cursor.moveToFirst()) {
				do {
					data.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			// Null signals a query error, unlike an empty list, which means no rows matched; the
			// finally block still closes the cursor.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes every row whose Type equals the given string. It returns true even when no
			// row matched.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public boolean deletePhoto(String file, String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A row is removed only when both the cover and the type match.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { file, type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
