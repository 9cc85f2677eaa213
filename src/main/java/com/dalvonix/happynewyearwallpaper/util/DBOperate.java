/*
 * Stores and reads cover-path strings by type in one SQLite table through a DatabaseHelper. The
 * constructor runs createTable before any other call can happen. savePhoto queries through
 * showPhoto first, so a given cover and type pair is inserted only once. Type is stored as text,
 * so int types written by savePhoto match the string arguments of deleteAll and deletePhoto only
 * when their text is equal, for example 3 and "3".
 */
package com.dalvonix.happynewyearwallpaper.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Keeps cover paths per integer type in the DALVONIX_PHOTO table. The constructor creates the table
 * if needed.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}


	public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
        sql.append("_ID INTEGER PRIMARY KEY,");
        sql.append("COVER  " + "VARCHAR, ");
        sql.append("Type" + " VARCHAR" );
        sql.append(");");
        try {
            // IF NOT EXISTS makes repeated construction harmless; an SQLException here is only
            // logged, not thrown.
            db.execSQL(sql.toString());
        } catch (SQLException ex) {
        	AWLog.i("create table or open db err" + ex.getMessage());
        }
	}

	public boolean savePhoto(String coverpath,int type){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
        	// A non-empty coverpath narrows the check to that exact cover. A null or empty
        	// coverpath checks by type alone, so any existing row of that type returns true
        	// without inserting.
        	ArrayList<String> result=showPhoto(type,coverpath);
        	// showPhoto returns null on SQLException, which counts as no match here.
        	if(null!=result&&result.size()>=1)return true;
        	StringBuffer  sql = new StringBuffer("insert into DALVONIX_PHOTO");
            sql.append("(COVER,Type)").append(" values (?,?)");
            AWLog.i("insert sql :" + sql.toString());
            db.execSQL(sql.toString(), new Object[] { String.valueOf(coverpath), String.valueOf(type) });
        } catch (SQLException e) {
        	return false;
        }
        
        return true;
	}

	/**
	 * Returns the COVER values for the type, newest _ID first, and narrows to one exact cover when
	 * path is non-empty. It returns an empty list when nothing matches and null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String path){
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        StringBuffer sb = new StringBuffer();
	        ArrayList<String> args = new ArrayList<String>();
	        sb.append("select * from DALVONIX_PHOTO where ");
	        sb.append("Type = ? ");
	        args.add(String.valueOf(type));
	        if(StringUtil.isNotNull(path)){
	        	sb.append("and COVER = ? ");
	        	args.add(path);
	        }
	        sb.append("order by _id desc");
	        AWLog.i("query sql:" + sb.toString());
	        Cursor cursor = null;
	        ArrayList<String> data = new ArrayList<String>();
	       
	        try {
	            // The args list is filled in the same order the ? placeholders are appended, so
	            // type binds first and path second.
	            cursor = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
	            if (null != cursor && cursor.moveToFirst()) {
	                do {
	                	data.add(cursor.getString(cursor.getColumnIndex("COVER")));
	                } while (cursor.moveToNext());
	            }
	        } catch (SQLException e) {
	            return null;
	        } finally {
	            // The finally block closes the cursor on the null-return path too.
	            if (null != cursor) {
	                cursor.close();
	            }
	        }
	        return data;
	}

	/**
	 * Returns true unless delete throws SQLException, so a type with no rows still gives true.
	 */
	public boolean deleteAll(String type){
			boolean flag = false;
	    	try {
	    		SQLiteDatabase db = dbHelper.getReadableDatabase();
	    		db.delete("DALVONIX_PHOTO", " Type = ? ",
	    				new String[] { type });
	    		flag=true;
		   	} catch (SQLException e) {
		   		e.printStackTrace();
		   	}
	    	return flag;
	}
	
	/**
	 * Removes only rows matching both cover and type; the return value follows the same rule as
	 * deleteAll.
	 */
	public boolean deletePhoto(String cover ,String type) {
		boolean flag = false;
    	try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
    				new String[] { cover ,type});
    		flag=true;
	   	} catch (SQLException e) {
	   		e.printStackTrace();
	   	}
    	return flag;
	}
	
}
