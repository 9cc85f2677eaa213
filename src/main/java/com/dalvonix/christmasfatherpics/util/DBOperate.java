/*
 * Keeps cover strings tagged with a type in one SQLite table, and lets callers query or delete
 * them by those two columns. The constructor builds the helper and then makes sure the table
 * exists, so every later method can rely on it. savePhoto asks showPhoto first, so saving the same
 * cover and type twice still leaves one row. showPhoto returns null on a failed query, and the
 * delete methods report success as a boolean.
 */
package com.dalvonix.christmasfatherpics.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wrapper around the single table DALVONIX_PHOTO, whose rows are identified by cover string and
 * type.
 */
public class DBOperate {
	public DatabaseHelper dbHelper;
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME="DALVONIX_DB.db";
	
	public DBOperate(Context mContext) {
		dbHelper = new DatabaseHelper(mContext,DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	/**
	 * Safe to call more than once because of IF NOT EXISTS. A failure is only logged, and later
	 * queries would then fail.
	 */
	public void createTable(){
		SQLiteDatabase db =dbHelper.getWritableDatabase();		 		
		StringBuffer sb_last_page = new StringBuffer();
		sb_last_page.append("CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (")
		.append("_ID INTEGER PRIMARY KEY,")
		.append("COVER  VARCHAR, Type VARCHAR);");
		
		String  str_last_page = sb_last_page.toString();
		
		try {
			db.execSQL(str_last_page);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		
	}
	
	/**
	 * Returns true both when a row is inserted and when a match already exists. It returns false
	 * only when SQLite throws.
	 */
	public boolean savePhoto(String cover,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// An empty or null cover drops the COVER filter in showPhoto, so the insert then
			// happens only if that type has no rows at all.
			ArrayList<String> result = showPhoto(type,cover);
			if(result == null || result.size() < 1)
			{
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				
				AWLog.i("insert sql :" + sql.toString());
				// Type is written as decimal text, for example 3 becomes "3", which is the form
				// deleteAll and deletePhoto must pass.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				
				return true;
			}
			else
				return true;
		} catch (SQLException e) {
			return false;
		}
		
		
	}
	
	public ArrayList<String> showPhoto(int type,String cover)
	{
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			// values are bound as arguments instead of being pasted into the SQL
			ArrayList<String> args = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from DALVONIX_PHOTO where ");
			sb.append("Type = ? ");
			args.add(String.valueOf(type));
			// A null or empty cover widens the query to every row of the type.
			if(StringUtil.isNotNull(cover))
			{
				sb.append("and COVER = ? ");
				args.add(cover);
			}
			
			// Highest _id first, so the most recently inserted rows come first.
			sb.append("order by _id desc");
			
			AWLog.i("query sql:" + sb.toString());
			
			Cursor c = null;
			ArrayList<String> data= new ArrayList<String>();
			
			
			try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			
			if(c!=null&&c.moveToFirst()){
				do{
					data.add(c.getString(c
								.getColumnIndex("COVER")));
					
				}while (c.moveToNext());
			}
			
			} catch (SQLException e) {
				// Null tells a failed query apart from a query that matched nothing, which returns
				// an empty list.
				data = null;
				return data;
			}
			finally
			{
				if(c!=null)
					c.close();
			}
				
			return data;
		}
	}
	
	
	/**
	 * type must be the same decimal text savePhoto stored, for example "3" and not "03", or
	 * nothing matches.
	 */
	public boolean deleteAll(String type)
	{
		boolean boo = false;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			
			boo = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return boo;
	}
	
	/**
	 * Removes every row with this exact cover and type pair. Matching nothing still returns true.
	 */
	public boolean deletePhoto(String cover,String type){
		boolean boo = false;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] { cover,type });
			
			boo = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return boo;
	}
}
