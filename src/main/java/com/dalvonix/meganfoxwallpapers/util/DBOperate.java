/*
 * Stores picture links in one SQLite table, DALVONIX_PHOTO, where each row holds a link in COVER
 * and a type kept as text. The constructor opens the helper and creates the table, so a new
 * instance can be queried at once. Before inserting, savePhoto checks for an existing row through
 * showPhoto, so this path does not insert a link and type pair twice. Both delete methods match
 * the type as a string, so callers must pass the same String.valueOf form that savePhoto writes.
 */
package com.dalvonix.meganfoxwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * <p>
 * 封装SQLite的类，主要用于存储图片链接的数据
 * </p>
 */
public class DBOperate {

	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS turns repeat calls into a no-op.
		createTable();
	}

	/**
	 * 在数据库内创建数据存储的表
	 */
	public void createTable() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer(
				"CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO");
		sb.append(" (");
		sb.append("_ID INTEGER PRIMARY KEY,");
		sb.append("COVER  VARCHAR, ");
		sb.append("Type VARCHAR");
		sb.append(");");

		// A failure here is logged but not rethrown, so construction still completes.
		try {
			db.execSQL(sb.toString());
		} catch (SQLException e) {
			AWLog.i("create table or open db err" + e.getMessage());
		}
	}

	/**
	 * <p>
	 * 用于保存一条图片信息入库，已存在时不重复插入
	 * </p>
	 * 
	 * @param url
	 *            图片的连接
	 * @param type
	 *            图片的类型
	 * @return 已存在或插入成功时返回true
	 */
	public boolean savePhoto(String url, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isInsertSuc = false;
		try {
			// showPhoto returns null when its query fails, and that case also leads to an insert.
			ArrayList<String> data = showPhoto(type, url);
			if (data == null || data.size() < 1) {
				StringBuffer sqlBuffer = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				sqlBuffer.append("(COVER,Type)").append(" values (?,?)");

				AWLog.i("insert sql :" + sqlBuffer.toString());
				db.execSQL(sqlBuffer.toString(), new Object[] { url,
						String.valueOf(type) });
			}

			// Reached both after an insert and when the row already exists; only an SQLException
			// from execSQL leaves this false.
			isInsertSuc = true;
		} catch (SQLException e) {
		}
		return isInsertSuc;

	}

	/**
	 * <p>
	 * 根据type查询所有的数据出来
	 * </p>
	 * 
	 * @param type
	 *            图片的类型
	 * @param url
	 *            不为空时只查询该连接
	 * @return 返回查询的所有的list的数据，出错时返回null
	 */
	public ArrayList<String> showPhoto(int type, String url) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 符合要求的sql语句，用于查询想要的内容
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();

		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// A null or empty url drops the COVER filter, so every link of the type is listed.
		if (StringUtil.isNotNull(url)) {
			sb.append("and COVER = ? ");
			args.add(url);
		}
		// Rows come back with the highest _id first.
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> list = new ArrayList<String>();
		Cursor ca = null;
		try {
			ca = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			if (ca != null && ca.moveToFirst()) {
				do {
					list.add(ca.getString(ca.getColumnIndex("COVER")));
				} while (ca.moveToNext());
			}

		} catch (SQLException e) {
			// Callers must treat null as a failure and an empty list as no matching rows.
			list = null;
		} finally {
			if (ca != null) {
				ca.close();
			}
		}

		return list;
	}

	public boolean deleteAll(String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String whereClause = " Type = ? ";
			String[] whereArgs = new String[] { type };
			// The result is true even when no row matched, because the count of deleted rows is
			// not checked.
			db.delete("DALVONIX_PHOTO", whereClause, whereArgs);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean deletePhoto(String url, String type) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String whereClause = " COVER = ? and Type = ? ";
			String[] whereArgs = new String[] { url, type };
			db.delete("DALVONIX_PHOTO", whereClause, whereArgs);
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
}
