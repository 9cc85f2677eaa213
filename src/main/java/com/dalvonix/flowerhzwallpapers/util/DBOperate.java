/*
 * Stores wallpaper cover entries and a queue of action logs in a local SQLite database. The
 * constructor opens the database through the helper and creates both tables, so the other methods
 * can assume they exist. Photos are matched by cover and type, and savePhoto asks showPhoto first
 * so it can skip pairs already stored. Logs are written with send status "0", read back in batches
 * by showOperateLog and removed one at a time by id. SQL failures are caught inside each method
 * and come back as false, null or a log line rather than being thrown.
 */
package com.dalvonix.flowerhzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.flowerhzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on every construction; IF NOT EXISTS leaves existing tables and their rows as they
		// are on repeat calls.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; Type holds the int from
		// savePhoto as text, e.g. "3".
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY" + ",COVER " + " VARCHAR"
				+ ", Type" + " VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" + "(_ID INTEGER PRIMARY KEY"
		+ ",ACTION VARCHAR"
		+ ",TIMESTAMP VARCHAR"
		+ ",URL VARCHAR"
		+ ",SEND_STATUS VARCHAR" + ");";
		
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		// String.valueOf turns a null action or url into the text "null"; the timestamp is epoch
		// milliseconds as text, and each new row starts unsent with status "0".
		Object[] args = new Object[] { String.valueOf(action),
				String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" };
		try {
			db.execSQL(sql.toString(), args);
			return true;
		} catch (SQLException se) {

		}
		return false;
	}
	
	public boolean deleteOperateLog(String id) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// SQLite column names ignore case, so _id matches _ID; an id with no row deletes
			// nothing and still returns true.
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
		} catch (SQLException se) {
			se.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// A null or empty cover drops the COVER filter in showPhoto, so then any row of this
			// type counts as a match and nothing is inserted; a null result from a failed query
			// counts as no match.
			ArrayList<String> result = showPhoto(type, cover);
			if (result == null || result.size() < 1) {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				db.execSQL(sql.toString(), new Object[] { String.valueOf(cover), String.valueOf(type) });
			}
			// True both after an insert and when the pair was already stored.
			return true;
		} catch (SQLException se) {

		}
		return false;
	}
	
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Oldest unsent entries first, at most 30 per call; no rows give an empty list, a query
		// error gives null.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					// _ID is read as a string, the form deleteOperateLog takes.
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);

				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null) c.close();
		}
		return data;
	}

	public ArrayList<String> showPhoto(int type, String cover) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// With a null or empty cover, every cover of the type is listed, newest first.
		if (StringUtil.isNotNull(cover)) {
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
					data.add(c.getString(c.getColumnIndex("COVER")));

				} while (c.moveToNext());
			}
		} catch (SQLException se) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// type must be the text form savePhoto stored, e.g. "3" for type 3.
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
		} catch (SQLException se) {
			se.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
		} catch (SQLException se) {
			se.printStackTrace();
			return false;
		}
		return true;
	}
}
