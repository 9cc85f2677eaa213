/*
 * Keeps one SQLite table of photo entries, each a COVER string and a Type, opened through
 * DatabaseHelper. The constructor creates the table. savePhoto first looks the entry up with
 * showPhoto, so a given cover and type pair is stored once, and the two delete methods remove rows
 * by type or by cover and type. Type is written and compared as quoted text, so the int given to
 * savePhoto and showPhoto matches the String given to the delete methods as the same text value.
 */
package com.dalvonix.illusionpics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Database Operate
 */
public class DBOperate {
	public DatabaseHelper dbHelper;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	
	public DBOperate(Context c) {
		dbHelper = new DatabaseHelper(c, DATABASE_NAME,
				null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeat runs harmless.
		this.createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String createTableSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO " +
				"(_ID INTEGER PRIMARY KEY," +
				"COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(createTableSql);
		} catch(SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * Save item.
	 * **/
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isSuccess = false;
		try {
			// A null list (the query failed) or an empty one falls through to the insert, while a
			// hit returns true without a second row. With a null or empty cover, showPhoto matches
			// any row of that type, so nothing is inserted once the type has rows.
			ArrayList<String> t = this.showPhoto(type, cover);
			if (t != null && t.size() >= 1 ) {
				isSuccess = true;//had exists
			} else {
				StringBuffer insert_sql = new StringBuffer("insert into DALVONIX_PHOTO");
				insert_sql.append("(COVER,Type)").append(" values (");
				insert_sql.append("?");
				// cover is bound as a parameter, but type goes in as literal text: type 3 gives
				// values (?,'3').
				insert_sql.append(",'").append(type).append("')");
				AWLog.i("insert sql :" + insert_sql.toString());
				// An SQLException here is caught below and leaves the result false.
				db.execSQL(insert_sql.toString(), new Object[]{cover});
				isSuccess = true;
			}
			
		} catch(SQLException ex) {
			
		}
		return isSuccess;
	}
	
	/**
	 * Returns covers newest first (_id descending); a null or empty cover returns every cover of
	 * the type, and an SQLException returns null instead of a list.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer query_sql = new StringBuffer();
		query_sql.append("select * from DALVONIX_PHOTO where ");
		query_sql.append("Type = '").append(type).append("' ");
		String[] args = null;
		if (StringUtil.isNotNull(cover)) {
			query_sql.append("and COVER = ? ");
			args = new String[]{cover};
		}
		query_sql.append("order by _id desc");
		
		AWLog.i("query sql:" + query_sql.toString());
		Cursor c = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			c = db.rawQuery(query_sql.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					String t = c.getString(c.getColumnIndex("COVER"));
					result.add(t);
				} while(c.moveToNext());
			} 
		} catch(SQLException ex) {
			result = null;
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}
	
	public boolean deleteAll( String type){
		boolean isComplete = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			isComplete = true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return isComplete;
	}
	
	public boolean deletePhoto(String cover, String type){
		boolean isComplete = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			isComplete = true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return isComplete;
	}
}
