/*
 * Keeps photo references in the SQLite table DALVONIX_PHOTO, where each row holds a COVER string
 * and a Type value. The constructor opens the database through DatabaseHelper and creates the
 * table if it is absent, so the other methods work right after construction. savePhoto calls
 * showPhoto first and inserts only when no matching row exists. showPhoto lists covers with the
 * newest row first, and the two delete methods remove rows by type or by cover and type.
 * SQLException is caught in every method: createTable only logs it, and the others return false or
 * null.
 */
package com.dalvonix.nbawallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 操作本地数据库.
 */
public class DBOperate {

	/**
	 * Set once by the constructor; every method takes its database from this helper.
	 */
	public DatabaseHelper dbHelper;

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * 初始化数据库.<br>
	 * 
	 * @param context
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.createTable();
	}

	/**
	 * 生成数据表.<br>
	 */
	public void createTable() {

		// getWritableDatabase creates the database file on first use, so constructing this class
		// touches disk.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		// INTEGER PRIMARY KEY aliases SQLite's rowid, which is filled in on insert; showPhoto
		// orders by it to put the newest rows first.
		buffer.append("_ID INTEGER PRIMARY KEY,");
		buffer.append("COVER  VARCHAR, ");
		buffer.append("Type VARCHAR");
		buffer.append(");");
		try {
			db.execSQL(buffer.toString());
		} catch (SQLException ex) {
			// A failure is only logged, so later statements on DALVONIX_PHOTO can still fail.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	
	public boolean savePhoto(String url,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean f = false;
		try{
			// With a non-empty url, showPhoto also filters on COVER, so a non-empty list means
			// this pair is already stored and the call succeeds without inserting. With a null or
			// empty url it filters on type only, so any existing row of that type counts as a
			// match.
			ArrayList<String> p = showPhoto(type, url);
			if(p != null && p.size() >= 1){
				f = true;
			}else{
				StringBuffer buffer = new StringBuffer();
				buffer.append("insert into DALVONIX_PHOTO");
				buffer.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+buffer.toString());
				// Type is stored as its decimal string, for example 3 becomes "3"; the delete
				// methods therefore take the type as a String.
				db.execSQL(buffer.toString(), new Object[]{url, String.valueOf(type)});
				f = true;
			}
		}catch(SQLException e){
			f = false;
		}
		return f;
	}

	
	
	/**
	 * Returns the COVER values for the type, and also for the url when url is non-empty. The
	 * result is an empty list when nothing matches and null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type ,String url){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer buffer = new StringBuffer();
		buffer.append("select * from DALVONIX_PHOTO where ");
		buffer.append("Type = ? ");
		String[] args = new String[]{String.valueOf(type)};
		if(StringUtil.isNotNull(url)){
			buffer.append("and COVER = ? ");
			// args is rebuilt so its length matches the two ? placeholders once the COVER clause
			// is added.
			args = new String[]{String.valueOf(type), url};
		}
		buffer.append("order by _id desc");
		AWLog.i("query sql:"+buffer.toString());
		ArrayList<String> data  = new ArrayList<String>();
		Cursor c = null;
		try{
			
			c = db.rawQuery(buffer.toString(), args);
			if(c != null && c.moveToFirst()){
				do{
					String u = c.getString(c.getColumnIndex("COVER"));
					data.add(u);
				}while(c.moveToNext());
				
			}
		}catch(SQLException e){
			return null;
		}finally{
			// Runs on the early null return as well, so the cursor is always released.
			if(c!=null)c.close();
		}
		return data;
	}

	public boolean deleteAll(String type){
		boolean f = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true even when no row had this type, because the count that delete returns
			// is not checked.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			f = true;
		}catch(SQLException e){
			e.printStackTrace();
			f = false;
		}
		return f;
	}
	
	public boolean deletePhoto(String url,String type){
		boolean f = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Both cover and type must match; as in deleteAll, zero deleted rows still returns
			// true.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{url,type});
			f = true;
		}catch(SQLException e){
			e.printStackTrace();
			f = false;
		}
		return f;
		
	}

	
}
