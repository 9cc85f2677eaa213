/*
 * Stores photo references in one SQLite table, DALVONIX_PHOTO, where each row pairs a cover string
 * with a type. The table exists from construction on, so the other methods never create it. Saving
 * first looks the pair up with showPhoto and skips existing rows; queries list covers newest
 * first, and the deletes remove rows by type alone or by cover plus type.
 */
package com.dalvonix.funnyanimewallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DBOperate {

	public DatabaseHelper dbHelper=null;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	/**
	 * Opening the helper and creating the table here means any query made after construction finds
	 * DALVONIX_PHOTO.
	 */
	public DBOperate(Context ctx) {
		dbHelper = new DatabaseHelper(ctx,DATABASE_NAME,null,DATABASE_VERSION);
		createTable();
	}
	
	public void createTable(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on each insert, which is what
		// showPhoto's newest-first order relies on. IF NOT EXISTS lets each new instance run this
		// without error.
		String tablesql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"+
		// 封面
		"COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(tablesql);
		} catch (SQLException ex) {
			// Failures are only logged, and AWLog prints nothing unless isDebug is set.
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
	}
	
	/**
	 * 保存照片
	 */
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = false;
		try {
			// With a non-empty cover, this finds rows with the same type and cover, and a match
			// counts as success without inserting. With a null or empty cover, any row of that
			// type counts as a match. A null result from a query error lets the insert go ahead.
			ArrayList<String> re=showPhoto(type, cover);
			if(re!=null && re.size()>=1){
				return true;
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("insert into DALVONIX_PHOTO");
			buffer.append("(COVER,Type)").append(" values (");
			buffer.append("?");
			buffer.append(",?")
					.append(")");
			AWLog.i("insert sql :" + buffer.toString());
			// Type is bound as a string, for example "3" for 3, which matches the string arguments
			// that showPhoto and the deletes compare against.
			db.execSQL(buffer.toString(), new Object[] { cover, String.valueOf(type) });
			result = true;
		} catch (SQLException e) {
			
		}
		// False only when the insert threw SQLException.
		return result;
	}

	/**
	 * Returns COVER values for the type, also filtered by cover when cover is non-empty. It
	 * returns an empty list when nothing matches and null when the query throws SQLException.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// _id resolves to the _ID column because SQLite column names are case-insensitive.
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data=new ArrayList<>();
        Cursor c=null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[0]));
			if (c != null) {
				if (c.moveToFirst()) {
					do {						
						data.add(c.getString(c.getColumnIndex("COVER")));	
					} while (c.moveToNext());
				}else{
					return data ;
				}
			} else {
				return data;
			}
		} catch (SQLException e) {
			return null;
		}finally{
			// The finally block closes the cursor on every path, including the early returns
			// above.
			if(c!=null){
				c.close();
			}
		}
		return data;
	}

	/**
	 * 清空表格
	 * 
	 * @return
	 */
	public boolean deleteAll(String type) {
		boolean result;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Type is compared as text, so the caller must pass the form savePhoto stored, such as
			// "2" for type 2.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * The id argument is matched against COVER, not _ID, so every row with that cover and type is
	 * removed.
	 */
	public boolean deletePhoto(String id,String type) {
		boolean result;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// 删除一条记录
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { id,type });
			result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
}
