/*
 * Keeps photo addresses (COVER) with a numeric type in one SQLite table named DALVONIX_PHOTO,
 * reached through DatabaseHelper. The constructor makes sure the table exists. savePhoto calls
 * showPhoto to skip duplicates and then inserts. showPhoto lists covers newest first, and the two
 * delete methods remove rows by type, or by cover and type together. Type is stored and compared
 * as text, so int types are turned into strings before they reach SQL.
 */
package com.dalvonix.christmastreepics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	/** Database Info **/
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	/** DataBase class **/
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs once per instance so later queries find the table; IF NOT EXISTS makes repeated
		// construction harmless.
		createTable();
	}

	public void createTable() {
		/** create database or open database **/
		SQLiteDatabase db_r = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db_r.execSQL(sql);
		} catch (SQLException mSQLException) {
			AWLog.i("create table or open db err"
					+ mSQLException.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean is = false;
		try {
			// A row with the same type and cover means savePhoto returns true without inserting,
			// so saving twice leaves one row. When cover is null or empty, showPhoto matches on
			// type alone, so any existing row of that type stops the insert.
			ArrayList<String> tempVec = showPhoto(type,cover);
			if ((tempVec==null || tempVec.size() < 1)) {
				StringBuffer sb = new StringBuffer();
				sb.append("insert into ").append("DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (");
				sb.append("?");
				sb.append(",?").append(")");
				AWLog.i("insert sql :" + sb.toString());
				// Type is bound as a string, the same form showPhoto uses when it matches Type.
				db.execSQL(sb.toString(), new Object[] { cover, String.valueOf(type) });
				is = true;
			}else {
				is = true;
			}
		} catch (SQLException e) {
			is = false;
		}
		return is;
	}

	/**
	 * Returns an empty list when nothing matches and null only if the query throws an
	 * SQLException. A null or empty cover widens the filter to the whole type.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append("DALVONIX_PHOTO").append(" where ");
		sb.append("Type = ? ");
		String[] args;
		if(StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), cover };
		} else {
			args = new String[] { String.valueOf(type) };
		}
		// With SQLite's default rowid assignment, later inserts get a higher _ID, so the newest
		// covers come first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					String imageUrl = c.getString(c
							.getColumnIndex("COVER"));
					data.add(imageUrl);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			data = null;

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Returns true even when no row has this type; false only on SQLException.
	 */
	public boolean deleteAll(String type) {
		boolean is = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ",
					new String[] { type });
			is = true;
		} catch (SQLException e) {
			e.printStackTrace();
			is = false;
		}
		return is;
	}

	/**
	 * Both cover and type must match for a row to go; as with deleteAll, zero matched rows still
	 * returns true.
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean is = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			is = true;
		} catch (SQLException e) {
			e.printStackTrace();
			is = false;
		}
		return is;
	}
}
