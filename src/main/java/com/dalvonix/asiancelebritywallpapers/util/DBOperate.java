/*
 * Wraps a DatabaseHelper to keep cover strings grouped by an integer type. The constructor ensures
 * the table exists, savePhoto inserts only when showPhoto finds no matching pair, and the delete
 * methods remove rows by type or by cover and type. Callers pass type as an int when saving and
 * querying but as a String when deleting, so that String must equal the decimal form savePhoto
 * writes.
 */
package com.dalvonix.asiancelebritywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads and writes the DALVONIX_PHOTO table of (COVER, Type) rows. Type is stored as decimal text.
 */
public class DBOperate {
	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS lets repeat calls leave an existing table
		// untouched.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String photo = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {

			db.execSQL(photo);

		} catch (SQLException e) {
			AWLog.i("create table or open db err" + e.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			// The lookup doubles as a duplicate check, so a (cover, type) pair already stored is
			// not inserted again.
			ArrayList<String> datas = showPhoto(type, cover);
			if (datas == null || datas.size() < 1) {
				StringBuffer sb = new StringBuffer("insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sb.toString());
				db.execSQL(sb.toString(),
						new Object[] { cover, String.valueOf(type) });
			}
			// Set after the check whether or not a row was inserted, so true also means the pair
			// was already present.
			isSuccess = true;
		} catch (SQLException e) {

		}

		return isSuccess;
	}

	public ArrayList<String> showPhoto(int type, String COVER) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// With a null or empty COVER the filter is type only, which returns every cover of that
		// type.
		if (StringUtil.isNotNull(COVER)) {
			sb.append("and COVER = ? ");
			args.add(COVER);
		}
		// Highest _ID first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		Cursor cur = null;
		ArrayList<String> data = new ArrayList<String>();
		try {
			cur = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));

			if (cur != null && cur.moveToFirst()) {
				do {
					data.add(cur.getString(cur.getColumnIndex("COVER")));
				} while (cur.moveToNext());
			}
		} catch (SQLException e) {
			// A failed query returns null rather than an empty list; savePhoto treats both as no
			// match.
			return null;
		} finally {
			if (cur != null)
				cur.close();
		}
		return data;

	}

	public boolean deleteAll(String type) {
		boolean isSuccess = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			isSuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean deletePhoto(String Cover, String type) {

		boolean isSuccess = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { Cover, type });
			isSuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
