/*
 * Stores and queries string values in one SQLite table, each tagged with an integer type that is
 * written as text. The constructor opens the database through the helper and creates the table if
 * it is absent, so an instance is ready for the other calls. savePhoto queries through showPhoto
 * first and inserts only when no row matches. showPhoto returns covers newest first. Both delete
 * methods take the type already as a string, which must equal String.valueOf of the int used when
 * saving, for example "3".
 */
package com.dalvonix.lovequoteswallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 保存操作
 *
 */
public class DBOperate {
	
	public DatabaseHelper dbHelper;
 	private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;
    public DBOperate(Context context){
    	dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    	createTable();    	
    }
    
    public void createTable (){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        // IF NOT EXISTS lets every new instance run this again without error; a failure is only
        // logged.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        try {   
             db.execSQL(sql);   
        } catch (SQLException ex) {   
            AWLog.i("create table or open db err" + ex.getMessage());  
        }   
    }
    
   
    
    public boolean savePhoto(String cover,int type){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	try {
    		// With a null or empty cover, showPhoto matches on type alone, so any existing row of
    		// that type skips the insert; a null result from a failed query falls through to the
    		// insert.
    		ArrayList<String> result  = showPhoto(type,cover);
    		if(result != null && result.size() >= 1){
    			return true;
    		} 
    		StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");   
        	sql.append("(COVER,Type)").append(" values (?,?)");
            AWLog.i("insert sql :"+sql.toString());
            db.execSQL(sql.toString(), new Object[]{cover, String.valueOf(type)});
    	} catch (SQLException ex) {
    		return false;
    	}  
        return true;
    }
    
    
    public ArrayList<String> showPhoto(int type,String cover){
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	StringBuffer sb = new StringBuffer();
    	sb.append("select * from DALVONIX_PHOTO where ");
    	sb.append("Type = ? ");
    	String[] args;
    	if(StringUtil.isNotNull(cover)){
    		sb.append("and COVER = ? ");
    		args = new String[]{String.valueOf(type), cover};
    	}else{
    		args = new String[]{String.valueOf(type)};
    	}
    	// Highest _id comes first, so the newest insert leads; the result is an empty list when
    	// nothing matches and null on SQLException.
    	sb.append("order by _id desc");
    	AWLog.i("query sql:"+ sb.toString());
    	ArrayList<String> data = new ArrayList<String>();
    	Cursor cursor = null;
    	try {   
            cursor =  db.rawQuery(sb.toString(), args);
            if(cursor != null && cursor.moveToFirst()){
            	do {
            		data.add(cursor.getString(cursor.getColumnIndex("COVER")));
       		    } while (cursor.moveToNext());
            }
       } catch (SQLException ex) {
    	   return null;
       } finally{
    	   if(cursor != null ){
    		   cursor.close();
    	   }
       }
       return data; 
    }
    
    public boolean deleteAll(String type){
    	try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns true whether or not any rows matched, because the delete count is not
			// checked.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
    }
    
    public boolean deletePhoto(String cover,String type){
    	try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{cover,type});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
    }
    

}
