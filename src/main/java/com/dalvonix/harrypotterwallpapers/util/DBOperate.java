/*
 * Keeps cover strings grouped by an integer type in one SQLite table, DALVONIX_PHOTO, which is
 * created when the object is built if it is absent. savePhoto first asks showPhoto whether the
 * pair is already stored and inserts only when nothing is found; showPhoto lists covers newest
 * first. The two delete methods remove rows by type, or by cover and type. Each method opens the
 * database through the shared helper, and SQL errors become false or null results instead of
 * exceptions.
 */
package com.dalvonix.harrypotterwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs in the constructor so the table exists before any query; IF NOT EXISTS makes
		// building a second instance harmless.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String createTableStr = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(createTableStr);
		} catch (SQLException ex) {
			// The error is only logged, and only when AWLog.isDebug is set, so construction still
			// succeeds.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean status = false;
		try {
			// Duplicate check: when cover is null or empty, showPhoto filters by type alone, so
			// any existing row of that type suppresses the insert.
			ArrayList<String> arrList = showPhoto(type, cover);
			if (arrList == null || arrList.size() < 1) {
				StringBuffer sql = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as its decimal string, e.g. 3 becomes "3", which is why the
				// delete methods take type as a String.
				db.execSQL(sql.toString(), new Object[] { cover,
						String.valueOf(type) });
			}
			// Also true when the row already existed and nothing was inserted; false only when an
			// SQLException was thrown.
			status = true;
		} catch (SQLException e) {

		}
		return status;
	}

	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();

		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// The cover filter is optional: null or "" lists every cover of the type.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// _id names the _ID column because SQLite column names are case-insensitive; the largest
		// id, the latest insert, comes first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		Cursor cursor = null;
		ArrayList<String> arrList = new ArrayList<String>();
		try {
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			// moveToFirst is false on an empty result, so no match yields an empty list, not null.
			if ((cursor != null) && cursor.moveToFirst()) {
				do {
					arrList.add(cursor.getString(cursor
							.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {
			// null marks a failed query as distinct from an empty list; savePhoto treats both as
			// not found.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrList;
	}

	public boolean deleteAll(String type) {
		boolean status = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// type must be the same string savePhoto stored, e.g. "3" for type 3.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });

			status = true;
		} catch (SQLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	public boolean deletePhoto(String cover , String type) {
		boolean status = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {cover , type });

			status = true;
		} catch (SQLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

}
