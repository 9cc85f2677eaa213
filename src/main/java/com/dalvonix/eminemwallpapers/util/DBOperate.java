/*
 * Stores wallpaper cover strings by numeric type in a single SQLite table. The constructor opens
 * the database through DatabaseHelper and creates the table, so the other methods can rely on it
 * existing. savePhoto queries through showPhoto before inserting to avoid duplicate cover and type
 * rows, and the two delete methods remove rows by type or by cover and type. SQL errors are
 * swallowed and show up only as a false or null return.
 */
package com.dalvonix.eminemwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	private final static String DATABASE_NAME = "DALVONIX_DB.db";
	private final static int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Type is declared VARCHAR, so values are stored and matched as strings such as "2"; IF
		// NOT EXISTS makes repeated construction harmless.
		String createTable_sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(createTable_sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());

		}
	}

	/**
	 * Returns true both when the pair was already stored and when it was inserted, and false only
	 * when the insert throws SQLException. If cover is null or empty, the lookup matches any row
	 * of that type, so nothing is inserted once the type has a row.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			// A null result from a failed query falls through to the insert.
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {
				isSuccess = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");

				sql.append("?");
				sql.append(",?)");

				AWLog.i("insert sql :" + sql.toString());

				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				isSuccess = true;
			}
		} catch (SQLException ex) {

		}
		return isSuccess;
	}

	/**
	 * Returns covers of the given type, newest _id first, narrowed to one cover when cover is
	 * non-empty; returns null on SQLException and an empty list when nothing matches.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;

		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}
	public boolean deleteAll(String type){
		boolean isOk = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase(); 
			db.delete("DALVONIX_PHOTO"," Type = ? ", new String[]{type});
			isOk=true;
	  } catch (SQLException e) {
	  	e.printStackTrace();
	  }
		return isOk;

	}
	
	public boolean deletePhoto(String cover,String type){
		boolean isOk = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase(); 
			db.delete("DALVONIX_PHOTO"," COVER = ? and Type = ? ", new String[]{cover,type});
			isOk=true;
	  } catch (SQLException e) {
	  	e.printStackTrace();
	  }
		return isOk;

	}
}
