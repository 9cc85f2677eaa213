/*
 * Stores photo URLs tagged with an integer type in one SQLite table and reads them back. The
 * constructor opens the database through DatabaseHelper and creates the table if it is absent, so
 * later calls can assume the table exists. savePhoto asks showPhoto first and inserts only when no
 * matching row is found, so saving the same pair again adds no second row. The two delete methods
 * remove rows either by type or by (COVER, Type) pair.
 */
package com.dalvonix.nflwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the single DALVONIX_PHOTO table of (COVER, Type) rows.
 */
public class DBOperate {
	
	private static final int		DATABASE_VERSION	= 1;
	private static final String	DATABASE_NAME		= "DALVONIX_DB.db";
	public DatabaseHelper		dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// IF NOT EXISTS makes this harmless when the table is already there, so every construction
		// can run it.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String createCate = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(createCate);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * Returns true both when the pair was already stored and when a new row was inserted, and
	 * false only if the insert throws. With a null or empty url the lookup drops the COVER filter,
	 * so any existing row of that type counts as a match and nothing is inserted.
	 */
	public boolean savePhoto(String url,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = false;
		try {
			// A null result from a failed query falls through to the insert branch.
			ArrayList<String> caches = showPhoto(type,url);
			if(caches !=null&&caches.size()>=1){
				success = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as text, so 3 becomes "3"; this is why the delete methods take a
				// String.
				db.execSQL(sql.toString(), new Object[]{url, String.valueOf(type)});
				success = true;
			}
		} catch (SQLException ex) {
			success = false;
		}

		return success;
	}
	
	/**
	 * Returns COVER values newest first (highest _ID first), an empty list when nothing matches,
	 * or null on SQLException. The cursor is closed in every path.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if(c!=null && c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while (c.moveToNext());
			}
		} catch (SQLException ex) {
			return null;
		}finally{
			if(c!=null){
				c.close();
			}
		}
		return data;
	}
	/**
	 * Returns true unless SQLite throws; deleting a type that has no rows still returns true.
	 */
	public boolean deleteAll(String type){
		boolean b = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			b = true;
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
	
	
	
	public boolean deletePhoto(String cover,String type){
		boolean b = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			b = true;
		} catch (SQLException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}
}
