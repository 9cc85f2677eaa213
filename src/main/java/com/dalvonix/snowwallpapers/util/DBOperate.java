/*
 * Keeps photo strings grouped by a type value in one SQLite table, DALVONIX_PHOTO, reached through
 * the DatabaseHelper that the constructor opens. The constructor creates the table if it is
 * absent. savePhoto queries through showPhoto first so an existing photo and type pair is not
 * inserted twice. The delete methods remove rows by type alone or by photo and type together. The
 * Type column holds text, so saving and querying take an int while deleting takes a String.
 */
package com.dalvonix.snowwallpapers.util;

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
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// createTable runs on every construction; IF NOT EXISTS makes the repeat calls harmless.
		createTable();
	}
	
	/**
	 * create table and open database
	 */
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql_create_table ="CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// Only an SQLException is caught here, and AWLog.i prints it only while debug logging is
		// on.
		try {
			db.execSQL(sql_create_table);
		} catch(SQLException ex){
			AWLog.i("create table or open db err"+ ex.getMessage());
		}
		
	}
	
	
	/**
	 * save photo to local database unless it is already stored
	 * @return true if the photo is stored afterwards
	 */
	public boolean savePhoto(String photo, int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean saved = false;
		try {
		    // Passing the photo also filters on COVER, so any row here means this exact photo and
		    // type are stored. A null result from a query error falls through to the insert.
		    ArrayList<String> existing = showPhoto(type, photo);
		    if(existing != null && existing.size() >= 1) {
		    	saved = true;
		    } else {
		    	StringBuffer insert_sql = new StringBuffer("insert into DALVONIX_PHOTO");
		    	insert_sql.append("(COVER,Type)").append(" values (?,?)");
		    	AWLog.i("insert sql :"+ insert_sql.toString());
		    	// type is turned into text to match the quoted comparison that showPhoto uses.
		    	db.execSQL(insert_sql.toString(), new Object[]{photo, String.valueOf(type)});
		    	saved = true;
		    }
		}catch(SQLException ex){
			
		}
		return saved;
	}
	
	public ArrayList<String> showPhoto(int type, String photo){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
    	StringBuffer q_sql = new StringBuffer();
    	q_sql.append("select * from DALVONIX_PHOTO where ");
    	// type is written in as a quoted literal, for example Type = '2', while photo is bound
    	// with ?. A null or empty photo drops the COVER filter and returns every photo of that
    	// type, newest _id first.
    	q_sql.append("Type = ").append("'").append(type).append("' ");
    	String[] args = null;
    	if(StringUtil.isNotNull(photo)) {
    		q_sql.append("and COVER = ? ");
    		args = new String[]{photo};
    	}
    	q_sql.append("order by _id desc");
    	
    	AWLog.i("query sql:"+ q_sql.toString());
    	ArrayList<String> photos = new ArrayList<String>();
    	Cursor c = null;
    	try {
			c = db.rawQuery(q_sql.toString(), args);
			if(c != null && c.moveToFirst()){
				do {
					String cover = c.getString(c.getColumnIndex("COVER"));
					photos.add(cover);
				} while(c.moveToNext());
			}
		}catch (SQLException ex) {
			// A query error returns null, not an empty list; the finally block still closes the
			// cursor.
			return null;
		} finally {
			if(c!=null){
				c.close();
			}
		}
		return photos;
	}
	
	public boolean deleteAll(String type){
		try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		// This returns true even when no row matched; only an SQLException gives false.
    		db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
    		return true;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean deletePhoto(String photo, String type){
		try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{photo, type});
    		return true;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return false;
	}

}
