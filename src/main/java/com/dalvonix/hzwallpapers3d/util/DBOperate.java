/*
 * Stores wallpaper photo URLs grouped by an integer type, plus a queue of operation log entries,
 * in one SQLite database opened through dbHelper. The constructor creates both tables before any
 * other call, so the insert, query and delete methods can assume the tables exist. Log rows are
 * written with SEND_STATUS "0", and showOperateLog reads back only those rows, oldest first;
 * deleteOperateLog removes one row by its _ID. savePhoto calls showPhoto first so that the same
 * URL is not stored twice for a type.
 */
package com.dalvonix.hzwallpapers3d.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.hzwallpapers3d.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {

	  //数据库名称
	  private static final String DATABASE_NAME = "DALVONIX_DB.db";

	  //数据库版本号
	  private static final int DATABASE_VERSION = 1;

	  public DatabaseHelper dbHelper;
	  
	    public DBOperate(Context c){
	    	dbHelper = new DatabaseHelper(c, DATABASE_NAME, null, DATABASE_VERSION);
	    	// Runs on every construction; because of the IF NOT EXISTS clauses, repeated runs
	    	// leave existing tables and rows untouched.
	    	createTable();
	    }
	    
	    public void createTable(){
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
			// create db table if not exists
			StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
			sql.append("DALVONIX_PHOTO").append(" (");
			sql.append("_ID INTEGER PRIMARY KEY,");
			sql.append("COVER  VARCHAR").append(", ");
			sql.append("Type VARCHAR").append(")");
			sql.append(";");
			// A failed CREATE is only logged, not thrown, so it does not stop construction.
			try {
				db.execSQL(sql.toString());
			} catch (SQLException ex) {
				AWLog.i("create table or open db err" + ex.getMessage());
			}
	    	
			sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
			sql.append("DALVONIX_OPERATION_LOG").append("(");
	        sql.append("_ID").append(" INTEGER PRIMARY KEY,");
	        sql.append("ACTION").append(" VARCHAR").append(",");
	        sql.append("TIMESTAMP").append(" VARCHAR").append(",");
	        sql.append("URL").append(" VARCHAR").append(",");
	        sql.append("SEND_STATUS").append(" VARCHAR");
	        sql.append(");");
			try {
				db.execSQL(sql.toString());
			} catch (SQLException ex) {
				AWLog.i("create table or open db err" + ex.getMessage());
			}
	    }
	    
	    public boolean saveOperationLog(String action,String url) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sql = new StringBuffer("insert into ");
			sql.append("DALVONIX_OPERATION_LOG");
			sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
			try {
				// Values are bound rather than spliced into the SQL. String.valueOf turns a null
				// action or url into the text "null", and the timestamp is epoch milliseconds
				// stored as text. SEND_STATUS "0" is the value showOperateLog filters on.
				db.execSQL(sql.toString(), new Object[]{String.valueOf(action), String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0"});
			} catch (SQLException e) {
				return false;
			}
			return true;
		}
	    
		public boolean deleteOperateLog(String id) {
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// id is matched against the _ID text that showOperateLog puts into setId; an id
				// with no row deletes nothing and still returns true.
				db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	    
		public boolean savePhoto(String url,int type) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// With a non-empty url, this looks for an exact match within the type. With a null
				// or empty url, showPhoto lists the whole type, so any existing photo of that type
				// makes this return true without inserting. A null result from a failed query
				// falls through to the insert.
				ArrayList<String> urls = showPhoto(type, url);
				if(null != urls && urls.size() >= 1){
					return true;
				}
				StringBuffer sql = new StringBuffer("insert into ");
				sql.append("DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// type is stored as decimal text, so type 3 becomes "3"; deleteAll and deletePhoto
				// must be given the type in that same form.
				db.execSQL(sql.toString(), new Object[]{String.valueOf(url), String.valueOf(type)});
			} catch (SQLException e) {
				return false;
			}
			return true;
		}
		
		
		public ArrayList<DalvonixOperateLog> showOperateLog() {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from ").append("DALVONIX_OPERATION_LOG").append(" where ");
			// Only rows with SEND_STATUS '0' are read, in ascending _ID order and at most 30 per
			// call; for example, with 45 such rows the first call returns the 30 lowest _IDs.
			sb.append("SEND_STATUS = '").append(0).append("' ");
			sb.append("order by _id limit 30");
			AWLog.i("query sql:" + sb.toString());
			Cursor c = null;
			ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
			try {
				c = db.rawQuery(sb.toString(), null);
				// No rows gives an empty list and only an SQLException gives null; the finally
				// block closes the cursor on every path, including this early return.
				if (c == null || !c.moveToFirst()) {
					return data; 
				} 
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			} catch (SQLException ex) {
				ex.printStackTrace();
				return null;
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			return data;
		}
	    
		
		public ArrayList<String> showPhoto(int type,String url) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from ").append("DALVONIX_PHOTO").append(" where ");
			// type is an int, so appending it inline cannot break the quoting; the url is bound as
			// a parameter and is added only when it is non-empty.
			sb.append("Type = '").append(type).append("' ");
			String[] args = null;
			if(StringUtil.isNotNull(url)){
				sb.append("and COVER = ? ");
				args = new String[]{url};
			}
			sb.append("order by _id desc");
			AWLog.i("query sql:" + sb.toString());
			Cursor c = null;
			ArrayList<String> data = new ArrayList<String>();
			try {
				c = db.rawQuery(sb.toString(), args);
				if (c == null || !c.moveToFirst()) {
					return data; 
				} 
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			} catch (SQLException e) {
				return null;
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			return data;
		}

		public boolean deleteAll(String type) {
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		public boolean deletePhoto(String url,String type) {
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{url,type});
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}


}
