/*
 * Keeps two local SQLite tables: photo covers tagged by a numeric type, and operation log entries
 * with a send status. The constructor creates both tables before any other call can use them.
 * savePhoto first queries showPhoto to skip duplicates, and photos are removed by type or by cover
 * and type. Log rows are added by saveOperationLog, read in batches by showOperateLog and removed
 * one at a time by deleteOperateLog. A caught SQLException becomes a false or null return, or a
 * log line in createTable.
 */
package com.dalvonix.abstracthzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.abstracthzwallpapers.DalvonixApp;
import com.dalvonix.abstracthzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		this.dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		createTable();
	}

	/**
	 * Both statements use IF NOT EXISTS, so running this on every construction leaves existing
	 * data untouched. Each statement has its own try, so if the first table fails the error is
	 * logged and the second is still attempted.
	 */
	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// DALVONIX_PHOTO
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,"
				+ "COVER  VARCHAR, Type VARCHAR" + ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		// DALVONIX_OPERATION_LOG
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR"
				+ ");";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * Inserts one entry with TIMESTAMP set to the current epoch milliseconds as text and
	 * SEND_STATUS set to "0". It returns false only when execSQL throws SQLException.
	 */
	public boolean saveOperationLog(String action, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)")
				.append(" values (?,?,?,?)");
		try {
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url, "0" });
			return true;
		} catch (SQLException ex) {
			return false;
		}
	}

	/**
	 * Returns true even when no row has that _ID, because the count from delete is not checked.
	 */
	public boolean deleteOperateLog(String id) {
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?",
					new String[] { id });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			// 如果出错，则返回false
			return false;
		}
	}

	/**
	 * Reports true without inserting when showPhoto already finds a match, and when
	 * StringUtil.isNotNull rejects cover that match is on type alone. If showPhoto returns null
	 * after an error, the insert still runs. Type is stored as decimal text, so 3 is stored as
	 * "3", and that is the form deleteAll and deletePhoto must pass.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ArrayList<String> result = showPhoto(type, cover);
			if (result != null && result.size() >= 1) {
				return true;
			}
			StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
			sql.append("(COVER,Type)")
					.append(" values (?,?)");
			AWLog.i("insert sql :" + sql.toString());
			db.execSQL(sql.toString(), new Object[] { cover,
					String.valueOf(type) });

		} catch (SQLException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns at most 30 rows, oldest _ID first, whose SEND_STATUS equals DalvonixApp.NO_SEND. It
	 * returns an empty list when none match and null on SQLException. The status column is not
	 * copied into the returned objects.
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(DalvonixApp.NO_SEND).append("' ");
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
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Returns the COVER values for the type, newest _ID first, narrowed to one cover when
	 * StringUtil.isNotNull accepts it. It returns null on SQLException.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), cover };
		} else {
			args = new String[] { String.valueOf(type) };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());

		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;

		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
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
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			// 如果出错，则返回false
			return false;
		}
	}

	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {
					cover, type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			// 如果出错，则返回false
			return false;
		}
	}
}
