/*
 * Stores cover strings per numeric type in a single SQLite table reached through a helper built in
 * the constructor. The constructor creates the table before returning, so the other methods can
 * assume it exists. savePhoto calls showPhoto first to avoid duplicate rows, and showPhoto lists
 * covers newest first. Type is stored as text, so the delete methods take it already converted to
 * a string.
 */
package com.dalvonix.disneywallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the DALVONIX_PHOTO table, which stores COVER strings grouped by a Type value.
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;
	
	public DBOperate(Context context){
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);		
		createTable();
	}
	
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// IF NOT EXISTS lets this run on every construction without failing once the table is
		// there.
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err"+ex.getMessage());
		}
	}
	public boolean savePhoto(String cover,int type){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean r = false;
		try{
			// A non-empty result means the pair is already stored, so true is returned with no
			// insert; if cover is null or empty, showPhoto matches on type alone, so any stored
			// row of that type counts as existing.
			ArrayList<String> result = showPhoto(type, cover);
			if(null !=result && result.size()>=1){//exist
				r = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)")
				.append(" values (?,?)");
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				r = true;
			}
		}catch(SQLException e){
			// Any SQL failure during the lookup or insert reports false.
			r = false;
		}
		return r;
	}
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();		

		StringBuffer sb = new StringBuffer();
		String[] args;

		sb.append("select * from DALVONIX_PHOTO where ");

		sb.append("Type = ? ");
		
		// A null or empty cover drops the COVER filter, so every cover of the type is listed.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), cover };
		} else {
			args = new String[] { String.valueOf(type) };
		}

		// Descending _ID puts the most recently inserted rows first.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		Cursor c = null;
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					String _cover = c.getString(c.getColumnIndex("COVER"));
					data.add(_cover);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			// A failed query returns null rather than an empty list, so callers must handle both.
			data = null;
		} finally {
			if (c!= null)
				c.close();			
		}
		return data;
	}
	
	
	public boolean deleteAll(String type) {
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// type must be the same string form savePhoto stored, for example "3" for type 3.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean deletePhoto(String cover,String type) {
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
