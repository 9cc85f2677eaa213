/*
 * Stores cover strings tagged with a type in the SQLite table DALVONIX_PHOTO, which the
 * constructor creates if it is absent. savePhoto asks showPhoto first, so a cover is kept once per
 * type. showPhoto lists covers newest first, and the two delete methods remove rows by type alone
 * or by cover and type. Type is written as the text of an int, so delete callers must pass that
 * same text: savePhoto(c, 3) is undone by deletePhoto(c, "3").
 */
package com.dalvonix.taylorswiftwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// _ID is an INTEGER PRIMARY KEY, so SQLite fills it on insert, and showPhoto's order by
		// _id desc follows insertion order.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}

	/**
	 * Returns true when the pair already exists or the insert succeeds, and false only on
	 * SQLException. A null or empty cover makes showPhoto match on type alone, so any row of that
	 * type counts as existing and nothing is inserted.
	 */
	public boolean savePhoto(String cover,int type) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			ArrayList<String> result = showPhoto(type,cover);
			if (result != null && result.size() >= 1) {
				flag = true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[] {cover, String.valueOf(type)});
				flag = true;
			}
		} catch (SQLException e) {
			
		}
		
		return flag;
	}

	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// Without a cover the query returns every cover of the type.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
				
			}
			
		} catch (SQLException e) {
			// A failed query yields null rather than an empty list; savePhoto then treats the pair
			// as absent and tries the insert.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return data;
	}
	
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] {type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean deletePhoto(String cover,String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {cover,type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
