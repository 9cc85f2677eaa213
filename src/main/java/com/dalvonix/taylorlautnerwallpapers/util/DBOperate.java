/*
 * Keeps saved photo addresses in one SQLite table, each row pairing a cover string with an integer
 * type. The constructor opens the DatabaseHelper and creates the table if absent, so later calls
 * can assume it exists. savePhoto asks showPhoto for a matching cover and type before inserting,
 * so each pair is stored once. showPhoto returns covers newest first by _ID. The delete methods
 * remove rows by type alone or by cover and type.
 */
package com.dalvonix.taylorlautnerwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	public DBOperate(Context ct){
		dbHelper = new DatabaseHelper(ct, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS turns repeat runs into no-ops.
		createTable();
	}
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("COVER  VARCHAR, ");
		sql.append("Type VARCHAR");
		sql.append(");");
		try{
			db.execSQL(sql.toString());
		}catch(SQLException ex){
			// A failure is only logged, so the constructor still returns normally.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
	}
	
	public boolean savePhoto(String cover,int type){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			
			// An existing row for this cover and type counts as success without inserting a
			// duplicate.
			ArrayList<String> photo = showPhoto(type, cover);
			if(photo!=null && photo.size()>=1){
				result = true;
			}else{
				StringBuffer sql = new StringBuffer();
				sql.append("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (");
				sql.append("?");
				// The int type is written as quoted text, e.g. '3', which matches the VARCHAR
				// column and the string type that the delete methods bind.
				sql.append(",'").append(type).append("')");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[]{cover});
				result = true;
			}
		}catch(SQLException e){
		} 
		return result;
	}
	
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		// A null or empty cover drops the COVER filter, so every cover of that type is returned.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[]{cover};
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if(c!=null && c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		} catch (SQLException e) {
			// null signals a query failure, distinct from an empty list for no matches; in both
			// cases savePhoto goes on to insert.
			return null;
		}finally{
			if(c!=null)
				c.close();
		}
		return data;
	}
	public boolean deleteAll(String type){
		boolean result = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			result = true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return result;
	}
	public boolean deletePhoto(String cover,String type){
		
		boolean result = false;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			result = true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return result;
	}
	
}
