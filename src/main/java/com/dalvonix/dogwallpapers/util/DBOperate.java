/*
 * Stores photo strings in a SQLite table through DatabaseHelper. The constructor opens the
 * database and makes sure the table exists. savePhoto asks showPhoto for a matching row and
 * inserts only when there is none. showPhoto lists COVER values newest first, and the two delete
 * methods remove rows by type alone or by string and type together.
 */
package com.dalvonix.dogwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the DALVONIX_PHOTO table, where each row pairs a COVER string with a Type that holds the
 * status number as text.
 */
public class DBOperate {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes it do nothing once the table is there.
		createTable();

	}

	public void createTable() {

		SQLiteDatabase mDB = dbHelper.getWritableDatabase();
		String photoTable = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			mDB.execSQL(photoTable);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	
	/**
	 * Returns true both when a matching row already exists and after a fresh insert; it returns
	 * false only when an SQLException is thrown here. If showPhoto itself fails and returns null,
	 * the insert is still attempted.
	 */
	public boolean savePhoto(String url,int status){
		boolean ret = false;
		SQLiteDatabase mDB = dbHelper.getWritableDatabase();
		try{
			  // A null or empty url makes showPhoto skip the COVER filter, so any existing row
			  // with this status counts as a duplicate and nothing is inserted.
			  ArrayList<String> tl = showPhoto( status,url);
			  if(tl != null && tl.size()>=1){//存在原先的数据
				  ret = true;
			  }else{
				  StringBuffer sb = new StringBuffer();
				  sb.append("insert into DALVONIX_PHOTO");
				  sb.append("(COVER,Type)").append(" values (?,?)");
				  AWLog.i("insert sql :" + sb.toString());
				  // Both values go in as text, so status 3 is stored as "3". A null url reaches
				  // String.valueOf(Object) and is stored as the text "null".
				  mDB.execSQL(sb.toString(), new Object[] { String.valueOf(url), String.valueOf(status) });
				  ret = true;
			  }
					
		}catch(SQLException ex){
			ret = false;
		}
		
		return ret;
		
	}
	
	
	public ArrayList<String> showPhoto(int status,String url){
		SQLiteDatabase localDB = dbHelper.getReadableDatabase();		
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(status));
		// With a null or empty url, every row of this status is returned.
		if(StringUtil.isNotNull(url)) {
			sb.append("and COVER = ? ");
			args.add(url);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		Cursor cu = null;
		ArrayList<String> favs = new ArrayList<String>();
		try{
			cu =localDB.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if(cu!=null&&cu.moveToFirst()){				
				do {
					// Only the COVER column is collected; _ID and Type are not returned.
					favs.add(cu.getString(cu.getColumnIndex("COVER")));
				} while (cu.moveToNext());
				
			}
			
		}catch(SQLException e){
			// Callers get null on a query error but an empty list when nothing matched, so the two
			// cases must be told apart.
			favs = null;
		}finally{
			if(cu!=null)
			cu.close();
		}
		
		return favs;
		
	}
	
	
	public boolean deleteAll(String type){
		try{
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = " Type = ? ";
			// type must be the text form that savePhoto stored, such as "3". Returns true even
			// when no row matched, because the deleted count is ignored.
			db.delete("DALVONIX_PHOTO",sql,new String[]{type});	
			return true;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		
	}
	
	public boolean deletePhoto(String url,String type){
		try{			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = " COVER = ? and Type = ? ";
			db.delete("DALVONIX_PHOTO",sql,new String[]{url,type});	
			return true;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		
	}

}
