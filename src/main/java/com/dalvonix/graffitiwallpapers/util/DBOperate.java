/*
 * Keeps a list of cover strings in SQLite, each row tagged with a type code. The constructor opens
 * the database through DatabaseHelper and creates the table if needed, so every instance is ready
 * to use. savePhoto calls showPhoto first and inserts only when no row with the same cover and
 * type exists, which keeps pairs unique. The delete methods remove rows by type alone or by cover
 * and type.
 */
package com.dalvonix.graffitiwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the DALVONIX_PHOTO table, which stores cover strings grouped by a type code.
 */
public class DBOperate {
	
	public DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	/**
	 * IF NOT EXISTS makes this harmless on every construction; an SQL failure is only logged.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO ");
		sb.append("(_ID INTEGER PRIMARY KEY,");
		sb.append("COVER  VARCHAR, ");
		sb.append("Type VARCHAR);");
		try {
			db.execSQL(sb.toString());
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * Returns true when the pair is already stored or the insert succeeds, and false only on
	 * SQLException. Type is stored as text so it matches the quoted comparison in showPhoto; e.g.
	 * a second savePhoto("a", 3) finds the row and inserts nothing.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			ArrayList<String> list = showPhoto(type, cover);
			if(list != null && list.size() >=1)
				result = true;
			else{
				StringBuffer sql = new StringBuffer();
				sql.append("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :"+sql.toString());
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
				result = true;
			}
		} catch (SQLException ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Rows come newest first by _id; a null or empty cover lists every cover of the type. Returns
	 * an empty list when nothing matches and null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = '").append(type).append("' ");
		String[] args = null;
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[]{cover};
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> result = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst())
				do {
					result.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
	
	public boolean deleteAll(String type){
		boolean flag = true;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO"," Type = ? ",new String[]{type});
		}catch(SQLException e){
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	public boolean deletePhoto(String cover,String type){
		boolean flag = true;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO"," COVER = ? and Type = ? ",new String[]{cover,type});
		}catch(SQLException e){
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
}
