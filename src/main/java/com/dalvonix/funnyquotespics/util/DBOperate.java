/*
 * Keeps a single SQLite table of cover strings, each tagged with a numeric type, and offers
 * insert, query and delete operations on it. The constructor opens the helper and creates the
 * table, so every later call can assume it exists. savePhoto first queries through showPhoto and
 * inserts only when the same cover and type are not already stored. Types go in as integers but
 * are stored and matched as text.
 */
package com.dalvonix.funnyquotespics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores cover strings grouped by a numeric type in table DALVONIX_PHOTO of DALVONIX_DB.db.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper	dbHelper;
	
	public DBOperate(Context context) {
		dbHelper=new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeated runs harmless.
		createTable();
	}
	public void createTable(){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		StringBuffer sql=new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (");
		
		sql.append("_ID INTEGER PRIMARY KEY,");
		sql.append("COVER  VARCHAR, ");
		sql.append("Type VARCHAR");
		sql.append(");");
		try {
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			// A failure is only logged, so later queries may then fail against a missing table.
			AWLog.i("create table or open db err"+e.getMessage());
		}
	}
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// Duplicate guard: an existing row with the same cover and type counts as a successful
			// save, and nothing new is inserted.
			ArrayList<String> local =showPhoto(type,cover);
			// showPhoto returns null when its query fails, in which case the insert is still
			// attempted.
			if(local!=null){
			if(local.size()>=1){
				return true;
			}
			}
			
			StringBuffer sql=new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)").append(" values (?,?)");
			
			AWLog.i("insert sql :" + sql.toString());
			// The type is stored as text, for example 3 becomes "3", which is why the delete
			// methods take it as a String.
			db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
			flag = true;
		} catch (SQLException e) {
		}
		// False only when the insert itself throws an SQLException.
		return flag;
	}
	public ArrayList<String> showPhoto(int type,String cover){
		SQLiteDatabase	db=dbHelper.getReadableDatabase();
		StringBuffer sb=new StringBuffer();
		ArrayList<String> args=new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// A null or empty cover drops the COVER filter, so the call then lists every cover of that
		// type.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Newest rows first, by descending row id.
		sb.append("order by _id desc");
		
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String>	data=new	ArrayList<String>();
		Cursor c=null;
		try {
			 c = db.rawQuery(sb.toString(),args.toArray(new String[args.size()]));
			if(c!=null&&c.moveToFirst()){
				do{
					data.add(c.getString(c.getColumnIndex("COVER")));
				}while(c.moveToNext());
			}
		}  catch (SQLException e) {
			// Null signals a failed query; a query that finds no rows returns an empty list
			// instead.
			return null;
		}finally{
			if(c!=null){
				c.close();
			 }
		}
		return data;
		
	}
	/**
	 * Removes every row whose stored type text equals the argument; it returns true even when no
	 * rows match.
	 */
	public boolean deleteAll(String type){
		boolean flag = false;
		try {
			SQLiteDatabase	db=dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			flag =true;
		  } catch (SQLException e) {
			e.printStackTrace();
		  }
		return flag;
	}
	/**
	 * Removes the rows matching both the cover and the type; as with deleteAll, matching nothing
	 * still returns true.
	 */
	public boolean deletePhoto(String cover,String type){
		boolean flag = false;
		try {
			SQLiteDatabase	db=dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			flag =true;
		  } catch (SQLException e) {
			e.printStackTrace();
		  }
		return flag;
	}
}
