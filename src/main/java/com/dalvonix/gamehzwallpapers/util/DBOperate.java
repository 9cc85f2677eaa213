/*
 * Keeps wallpaper cover/type pairs and a queue of pending action records in one SQLite database
 * opened through DatabaseHelper. The constructor creates both tables, so every later call can
 * assume they exist. savePhoto asks showPhoto first so that a cover/type pair is stored once, and
 * the delete methods remove photo rows by type or by cover and type. saveOperationLog adds rows
 * marked pending, showOperateLog reads them back oldest first, and deleteOperateLog drops a row by
 * the id that showOperateLog put into each record.
 */
package com.dalvonix.gamehzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.gamehzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Wraps the app's SQLite file: DALVONIX_PHOTO holds cover/type pairs, and DALVONIX_OPERATION_LOG
 * holds action rows that count as pending while SEND_STATUS is "0".
 */
public class DBOperate{

	/**
	 * File name and version are passed together to DatabaseHelper in the constructor.
	 */
	private static final String DATABASE_NAME = "DALVONIX_DB.db";// 数据库名字

	private static final int DATABASE_VERSION = 1;// 数据库版本

	public DatabaseHelper dbHelper;

	/**
	 * Runs createTable on every construction; the IF NOT EXISTS clauses make repeated runs leave
	 * existing rows alone.
	 */
	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		/**
		 * 创建表
		 * */
		createTable();
	}

	/**
	 * Each CREATE has its own try, so if the first statement fails the second is still attempted;
	 * failures are only logged.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		// _ID INTEGER PRIMARY KEY is SQLite's rowid alias, so inserts that leave it out get a
		// fresh id assigned.
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "DALVONIX_PHOTO"
				+ " (_ID INTEGER PRIMARY KEY," + "COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,"
				+ "TIMESTAMP VARCHAR,"
				+ "URL VARCHAR,"
				+ "SEND_STATUS VARCHAR"
				+ ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

	}

	/**
	 * Returns true only when the insert did not throw; a SQLException is swallowed and yields
	 * false.
	 */
	public boolean saveOperationLog(String action, String url) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into ")
				.append("DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (");
		sql.append("?,?,?,?");
		sql.append(")");
		try {
			// The timestamp is milliseconds stored as text, and "0" is the pending mark that
			// showOperateLog filters on.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
			flag = true;
		} catch (SQLException e) {
		}
		return flag;
	}
	/**
	 * The id is the _ID text that showOperateLog stored with setId. Returns true even when no row
	 * matched, since the delete count is ignored.
	 */
	public boolean deleteOperateLog(String id){
		boolean flag = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
					new String[] { id });
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * When cover is null or empty, showPhoto filters by type alone, so any existing row of that
	 * type counts as a match and nothing is inserted. If showPhoto returns null after a query
	 * error, the insert still runs.
	 */
	public boolean savePhoto(String cover,
			int type) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// only insert when the photo is not stored yet
			ArrayList<String> reList = showPhoto(type,cover);
			if (reList != null && reList.size() >= 1) {
				flag = true;
			}else{
				StringBuffer sql = new StringBuffer("insert into ")
				.append("DALVONIX_PHOTO");
		sql.append("(COVER,Type)").append(" values (");

		sql.append("?");

		sql.append(",?)");
		AWLog.i("insert sql :" + sql.toString());
				// Type is stored as text, e.g. 3 becomes "3", matching the quoted comparison in
				// showPhoto and the String type taken by deleteAll and deletePhoto.
				db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
				flag = true;
			}

		} catch (SQLException e) {
		}
		return flag;
	}

	/**
	 * Returns at most 30 pending rows, lowest _id first. Nothing in this class changes
	 * SEND_STATUS, so a row leaves this result only when deleteOperateLog removes it.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");
		sb.append("DALVONIX_OPERATION_LOG");
		sb.append(" where ");
		// append(0) writes the character 0 inside quotes, matching the "0" text stored by
		// saveOperationLog.
		sb.append("SEND_STATUS = ").append("'").append(0).append("' ");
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
			// null signals a query error, while an empty list means no pending rows.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * The COVER filter is added only for a non-null, non-empty cover. Rows come newest first.
	 */
	public ArrayList<String> showPhoto(int type,String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");
		sb.append("DALVONIX_PHOTO");
		sb.append(" where ");
		sb.append("Type = ").append("'").append(type).append("' ");
		String[] args = null;
		if(StringUtil.isNotNull(cover)){
			sb.append("and COVER = ? ");
			args = new String[] { cover };
		}
		sb.append("order by _id desc");

		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			// args stays null when no placeholder was added, which is what rawQuery needs for a
			// statement without parameters.
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		return data;
	}
	/**
	 * delete all
	 * @param type
	 * @return
	 */
	public boolean deleteAll(String type){
		// Removes every photo row whose Type text equals type, e.g. "3" for rows saved with
		// savePhoto(cover, 3). Returns true unless delete throws.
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
	public boolean deletePhoto(String cover,String type){
		// Both cover and type must match for a row to go. The result ignores how many rows were
		// deleted.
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
