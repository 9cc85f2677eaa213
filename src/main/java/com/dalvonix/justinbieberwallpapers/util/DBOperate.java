/*
 * Keeps a list of cover strings per integer type in one SQLite table, opening the database and
 * creating the table when constructed. savePhoto checks showPhoto before inserting, so a cover is
 * stored at most once per type, and showPhoto returns covers newest first. The delete methods take
 * the type as a string, matching how savePhoto stores it.
 */
package com.dalvonix.justinbieberwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the single table DALVONIX_PHOTO, which stores cover strings grouped by an integer type.
 */
public class DBOperate {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	public DatabaseHelper dbHelper;

	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		// The table is created here, so every other method can assume it exists once the
		// constructor returns.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

	}

	/**
	 * Returns true when the cover was already present or was just inserted, and false only when
	 * SQL fails. If cover is null or empty, showPhoto matches the whole type, so any existing row
	 * of that type counts as present and nothing is inserted.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			ArrayList<String> tmp_resource = this.showPhoto(type, cover);
			// A null result means the lookup failed with SQLException, and the code then falls
			// through to an insert.
			if (tmp_resource != null && tmp_resource.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sb = new StringBuffer("insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sb.toString());
				// Type is bound as its decimal string, for example 3 becomes "3", which is also
				// how showPhoto and the delete methods compare it.
				db.execSQL(sb.toString(), new Object[] { cover, String.valueOf(type) });
				flag = true;
			}
		} catch (SQLException ex) {
			flag = false;
		}

		return flag;
	}

	/**
	 * get photo by type and cover
	 * 
	 * @param type
	 * @param cover
	 * @return
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<String> res = null;
		ArrayList<String> args = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// Without a cover, the query returns every cover of the type.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Descending _ID puts the most recently inserted covers first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		Cursor cursor = null;
		try {
			// The list is created before the query, so no matching rows gives an empty list; null
			// means the query threw.
			res = new ArrayList<String>();
			cursor = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {

				do {
					res.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
		} catch (SQLException ex) {
			res = null;
		} finally {
			// The cursor is closed even when reading fails.
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}

	/**
	 * delete all photos of a type
	 * 
	 * @param type
	 * @return
	 */
	public boolean deleteAll(String type) {
		// Returns true whenever no SQLException is thrown, including when no rows matched.
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * delete photo by cover and type
	 * 
	 * @param cover
	 * @param type
	 * @return
	 */
	public boolean deletePhoto(String cover, String type) {
		boolean flag = true;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Removes only rows matching both values; like deleteAll, it reports true even when
			// nothing was deleted.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover, type });
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

}
