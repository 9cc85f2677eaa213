/*
 * Keeps one SQLite table of photo entries, each a COVER string with a Type, through a helper
 * opened in the constructor, which also creates the table if absent. savePhoto calls showPhoto
 * first to skip duplicates, and the delete methods match on cover and type given as text.
 */
package com.dalvonix.funnycatwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {
	/**
	 * 数据库名*
	 * */
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	/**
	 * 数据库版本号*
	 * */
	private static final int DATABASE_VERSION = 1;

	/**
	 * SQLite Helper 初始化*
	 * */
	public DatabaseHelper dbHelper;


	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	/**
	 * @Description: 初始化数据库
	 */
	public void createTable() {
		// CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched on later
		// constructions; a failure here is only logged.
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
		//pics
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ");
		sb.append("(_ID INTEGER PRIMARY KEY,").append("COVER  VARCHAR, ");
		sb.append("Type VARCHAR");
		sb.append(");");
		try {
			db.execSQL(sb.toString());
		}catch(SQLException ex){
			AWLog.i("create table or open db err"+ex.getMessage());
		}
		
	}
	
	public boolean savePhoto(String url,int type){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			// An existing row with this type and url blocks the insert; if url is null or empty
			// the check drops the COVER filter, so any row of that type blocks it. A null from a
			// failed query counts as none found.
			ArrayList<String> data = showPhoto(type,url);
			if(data==null||data.size()<1){
				StringBuffer sb = new StringBuffer("insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+sb.toString());
				// Type is bound as text, e.g. 3 becomes "3", which is the form deleteAll and
				// deletePhoto must be given to match it.
				db.execSQL(sb.toString(), new Object[]{url, String.valueOf(type)});
			}
			// True also when the row already existed; false only after an SQLException.
			result = true;
		}catch (SQLException e) {
		}
		return result;
	}
	
	
	public ArrayList<String> showPhoto(int type,String currCover){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(currCover)) {
			sb.append("and COVER = ? ");
			args.add(currCover);
		}
		// Results come back with the highest _ID first.
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor cr=null;
		try{
			 cr = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if(cr != null){
				if (cr.moveToFirst()){
					do{
						 data.add(cr.getString(cr.getColumnIndex("COVER")));
					}
					while (cr.moveToNext());
				}
			}
		}catch (SQLException e) {
			// null signals a query failure, while no match yields an empty list; the finally block
			// still closes the cursor.
			return null;
		}finally{
			if(cr!=null){
				cr.close();
			}
		}
		return data;
	}
	public boolean deleteAll(String type){
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			return true;
		}catch(android.database.SQLException e){
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean deletePhoto(String cover ,String type){
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true even when no row matched.
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			return true;
		}catch(android.database.SQLException e){
			e.printStackTrace();
			return false;
		}
	}
	
	
}
