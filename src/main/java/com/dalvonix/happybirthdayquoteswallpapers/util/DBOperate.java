/*
 * Stores cover strings, grouped by an integer type, in one SQLite table, DALVONIX_PHOTO. The
 * constructor opens the database through DatabaseHelper and creates the table, so the other
 * methods can assume it exists. savePhoto first calls showPhoto to look for the same cover and
 * type, and inserts only when none is found. showPhoto returns the matching covers with the
 * highest _ID first. The delete methods take the type as a string, which matches how savePhoto
 * stores it.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	public DatabaseHelper dbHelper = null;
	
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
		createTable();
	}
	
	//创建表
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer tabels = new StringBuffer("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		tabels.append("_ID INTEGER PRIMARY KEY,");
		tabels.append("COVER  VARCHAR, ");
		tabels.append("Type VARCHAR");
		tabels.append(");");
		String sql = tabels.toString();
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	
	//保存图片地址，已存在时不重复保存
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ArrayList<String> sameData = showPhoto(type, cover);
			if (null !=sameData && sameData.size()>=1) {
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)");
			sql.append(" values (?,?)");
			AWLog.i("insert sql :"+sql.toString());
			// Type is bound as text, so type 3 is stored as "3", the same form that showPhoto and
			// the delete methods compare against.
			db.execSQL(sql.toString(), new Object[] {cover, String.valueOf(type)});
			return true;
		} catch (SQLException ex) {
			
		}
		return false;
	}
	
	/**
	 * A null or empty cover drops the COVER filter and lists every cover of that type. Returns an
	 * empty list when nothing matches and null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor =  db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (null == cursor) {
				return data;
			}
			if (cursor.moveToFirst()) {
				do {
					data.add(cursor.getString(cursor.getColumnIndex("COVER")));
				} while (cursor.moveToNext());
			}
			
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data;
	}
	
	/**
	 * Returns true even when no row matches, and false only on SQLException.
	 */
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
	
	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {cover, type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

}
