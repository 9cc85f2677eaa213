/*
 * Stores wallpaper entries and a queue of pending actions in a local SQLite database. The
 * constructor creates both tables if absent, so every other method can assume they exist.
 * savePhoto checks showPhoto first, so a Type and COVER pair is inserted once. Action rows are
 * written with status 0 and read back oldest-first by showOperateLog, up to 30 at a time. They
 * leave the queue only when deleteOperateLog removes them by the id that showOperateLog returned.
 */
package com.dalvonix.sportshzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.sportshzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Keeps two SQLite tables: DALVONIX_PHOTO (COVER, Type) and DALVONIX_OPERATION_LOG (queued actions
 * with a send status).
 */
public class DBOperate {

	private static final String DATABASE_NAME = "DALVONIX_DB.db";

	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS makes repeated runs harmless against an
		// existing database file.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR);";

		// Each CREATE has its own try, so a failure on the photo table is logged and the log table
		// is still attempted.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG(_ID INTEGER PRIMARY KEY,"
			+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	public boolean saveOperationLog(String action,String url){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into " + "DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try {
			// String.valueOf turns a null action or url into the text "null" rather than failing.
			// The timestamp is epoch milliseconds stored as text, and status "0" marks the row as
			// pending for showOperateLog.
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}
	
	
	public boolean deleteOperateLog(String id){
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
					new String[] { id });
			// True whenever no exception occurred, including when no row had that id, since the
			// delete count is not checked.
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public boolean savePhoto(String cover,int type) {
		boolean result = false;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sql = new StringBuffer(
				"insert into " + "DALVONIX_PHOTO");
		try {
			//发现有相同的数据
			ArrayList<String> result_photo = showPhoto(type, cover);
			// An existing row with this Type and COVER counts as success without a second insert.
			// When cover is null or empty, showPhoto filters by Type only, so any stored row of
			// that type also returns here.
			if(result_photo != null && result_photo.size() >= 1)
				return true;
			
			sql.append("(COVER,Type)").append(" values (?,?)");

			AWLog.i("insert sql :" + sql.toString());
			// The int type is stored as text, e.g. 3 becomes "3", which is the form showPhoto
			// binds and deleteAll and deletePhoto must be given.
			db.execSQL(sql.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
			result = true;
		} catch (SQLException e) {
		}

		return result;
	}
	
	// 取得需要上传的操作相关数据
	public  ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from " + "DALVONIX_OPERATION_LOG").append(
				" where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Oldest pending rows first, at most 30 per call. No method here updates SEND_STATUS, so a
		// row comes back on every call until deleteOperateLog removes it.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c
							.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c
							.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c
							.getColumnIndex("URL")));
					log.setId(c.getString(c
							.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Null marks a query failure, unlike the empty list returned when nothing is pending.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from " + "DALVONIX_PHOTO").append(
				" where ");
		// Type is always bound; COVER is added only for a non-empty cover, so the argument array
		// holds one or two entries matching the placeholders.
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		if(StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c
							.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", 
					new String[] { type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public boolean deletePhoto(String cover,String type) {
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover,type });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

}
