/*
 * Stores image references, each tagged with a numeric type, in one SQLite table reached through a
 * DatabaseHelper that the constructor builds before creating the table. savePhoto asks showPhoto
 * whether the cover and type already exist before it inserts. showPhoto lists the covers of one
 * type, newest first, and the two deletes remove rows by type alone or by cover and type. Errors
 * from the statements come back as false or null rather than as exceptions.
 */
package com.dalvonix.coolcolorwallpapers.util;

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
	 * Constructor
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// IF NOT EXISTS makes this harmless on every construction, so the table exists before any
		// save, query or delete; a failure is only logged.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Because _ID is INTEGER PRIMARY KEY, SQLite assigns it on insert, so savePhoto supplies
		// only COVER and Type and showPhoto can sort by _id to get newest first.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

	}

	/**
	 * 保存图片记录，已存在时直接返回 true
	 */
	public boolean savePhoto(String cover, int type) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			// A query error makes showPhoto return null, which falls through to the insert. A null
			// or empty cover matches on type alone, so any saved row of that type returns true.
			ArrayList<String> temp = showPhoto(type, cover);

			if (null != temp && temp.size() >= 1) {
				return true;
			}

			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (?,?)");
			AWLog.i("insert sql :" + sql.toString());
			// Type is stored as text, e.g. 3 becomes '3', the same quoted text showPhoto compares
			// against.
			db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
			result = true;
		} catch (SQLException ex) {
			result = false;
		}
		return result;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ").append("'").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> TempData = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sb.toString(), args);
			if (null != cursor && cursor.moveToFirst()) {

				do {
					TempData.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			// Returning null instead of an empty list lets a caller tell a failed query from a
			// type with no rows.
			TempData = null;
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return TempData;
	}

	/**
	 * 删除指定类型的全部图片
	 */
	public boolean deleteAll(String type) {
		boolean delFlag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Reports true whenever no exception occurs, even if no row matched; type must be the
			// text form of the stored number, e.g. "3".
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			delFlag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
			delFlag = false;
		}
		return delFlag;
	}

	/**
	 * 删除指定的图片
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean delFlag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
			delFlag = true;
		} catch (SQLException ex) {
			ex.printStackTrace();
			delFlag = false;
		}
		return delFlag;
	}
}
