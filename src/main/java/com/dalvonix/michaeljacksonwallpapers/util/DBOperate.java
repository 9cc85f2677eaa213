/*
 * Wraps a SQLite database whose DALVONIX_PHOTO table stores cover strings grouped by a type. The
 * constructor builds a DatabaseHelper and creates the table if it is absent, so a new instance is
 * ready to use. savePhoto calls showPhoto first and inserts only when no matching row comes back.
 * showPhoto lists the covers of a type by descending _id, and the two delete methods remove rows
 * by type alone or by cover and type.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores cover strings per type in the DALVONIX_PHOTO table.
 */
public class DBOperate {

	public DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}
	
	
	public void createTable(){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// IF NOT EXISTS makes repeated calls harmless; Type is a text column, so integer types are
		// written and queried through String.valueOf.
		String tabSql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
							+"COVER  VARCHAR, Type VARCHAR);";

		try{
			db.execSQL(tabSql);
		}catch (SQLException e) {
			AWLog.i("create table or open db err" + e.getMessage());
		}
		
	}
	
	/**
	 * 保存图片，已存在时不重复插入
	 * @param cover
	 * @param type_
	 * @return
	 */
	public boolean savePhoto(String cover, int type_) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean success = false;
		try {
			// With a non-empty cover this matches on both type and cover, so any row means the
			// pair is already stored and success is reported without an insert; with a null or
			// empty cover any row of that type counts as a match.
			ArrayList<String> result = showPhoto(type_,cover);
			if(null != result && result.size() >= 1){
				success = true;
			
			}else{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Bound arguments keep the cover text out of the SQL string itself.
				db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type_)});
				success = true;
			}
		} catch (SQLException e) {
		}
		// False only when an SQLException is thrown; the exception itself is discarded.
		return success;
	}

	/**
	 * 显示所有数据
	 * @param type_
	 * @param cover
	 * @return
	 */
	public ArrayList<String> showPhoto(int type_,String cover) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type_));
		// A null or empty cover drops this filter, so the query returns every cover of the type.
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Highest _id first, so later inserts come earlier in the list.
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null&&c.moveToFirst()) 
			{
				do {

					data.add(c.getString(c.getColumnIndex("COVER")));
					
				} while (c.moveToNext());
			}

		} catch (SQLException e) {
			// A failed query yields null rather than an empty list; savePhoto treats both the same
			// way and goes on to insert.
			return null;
			
		} finally {
			// Runs on every path, including the early return above, so the cursor is always
			// released.
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type_){
		boolean success = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// type_ is matched as text against Type; deleting zero rows still returns true.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type_});
			
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean deletePhoto(String id,String type_){
		boolean success = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{id,type_});
			
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

}
