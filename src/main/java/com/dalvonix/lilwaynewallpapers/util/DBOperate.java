/*
 * Wraps a SQLite database holding one table of cover strings, each tagged with a type. The
 * constructor opens the helper and creates the table, so later calls can assume it exists.
 * savePhoto asks showPhoto first so the same cover and type pair is not inserted twice. The delete
 * methods remove rows by type alone or by cover and type together.
 */
package com.dalvonix.lilwaynewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores photo covers by type in the DALVONIX_PHOTO table.
 */
public class DBOperate {
	
	// 数据库名字和版本号
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;


	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null
				, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeated calls harmless.
		createTable();
	}
	
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO");
		sql.append(" (_ID INTEGER PRIMARY KEY,");
		// dalvonix_photo cover字段
		sql.append("COVER ").append(" VARCHAR").append(", "); 
		sql.append("Type VARCHAR");
		sql.append(");");
		
		try{
			db.execSQL(sql.toString());
			
		}catch(SQLException ex){
			// A failure here is only logged, and the constructor still completes.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	
	// 已存在相同记录时不重复插入
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			// Passing the cover makes showPhoto filter on both type and cover, so any hit means
			// the pair is already stored and success is reported without inserting.
			ArrayList<String> result = showPhoto(type,cover);
			// A null result from a query error falls through to the insert.
			if(result!=null && result.size()>=1){
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (?,?)");
			
			String tmpsql = sql.toString();
			AWLog.i("insert sql :" + tmpsql);
			// Type is stored as its decimal text, which is the form showPhoto binds and the delete
			// methods expect.
			db.execSQL(tmpsql, new Object[]{cover, String.valueOf(type)});
			return true;
		}catch(SQLException ex){
			return false;
		}
	}
	
	
	/**
	 * Returns covers newest first by _id. A null or empty cover returns every cover of the type,
	 * and otherwise only matching rows. The result is null on an SQL error and an empty list when
	 * nothing matches.
	 */
	public ArrayList<String> showPhoto(int type,String cover){	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER").append(" = ? ");
			args = new String[]{String.valueOf(type), cover};
		}else{
			args = new String[]{String.valueOf(type)};
		}
		sb.append("order by _id desc");
		
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try{
		c = db.rawQuery(sb.toString(), args);
		if(c != null && c.moveToFirst()){
			  do{
				data.add(c.getString(c.getColumnIndex("COVER")));
			  }while(c.moveToNext());
			}
		}catch(SQLException ex){
			return null;
		}finally{
			// Closing in finally releases the cursor on both the success path and the error path.
			if(c!=null)
				c.close();
			c=null;
		}
		
		return data;
	}
	
	
	/**
	 * Type arrives as a string and must equal the text savePhoto wrote, e.g. "3" for type 3, or no
	 * rows match.
	 */
	public boolean deleteAll(String type){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
		return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public boolean deletePhoto(String cover,String type){
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
		return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
}
