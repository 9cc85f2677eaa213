/*
 * Wraps one SQLite database that holds photo covers grouped by an integer type, plus a queue of
 * action log rows marked as unsent. The constructor opens the database through DatabaseHelper and
 * creates both tables, so every other method can assume they exist. savePhoto adds a photo row,
 * but first asks showPhoto whether the cover/type pair is already stored. Photo rows are removed
 * per type or per pair. saveOperationLog adds log rows with status 0, showOperateLog reads them
 * thirty at a time, and deleteOperateLog removes them one by one using the _ID that each read
 * returned.
 */
package com.dalvonix.spacehzwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.spacehzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

/**
 * Keeps two tables in DALVONIX_DB.db: DALVONIX_PHOTO (covers per Type) and DALVONIX_OPERATION_LOG
 * (actions waiting to be sent).
 */
public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every method here opens its database through this helper.
	 */
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		// Runs on each construction; IF NOT EXISTS means repeat runs leave existing tables and
		// rows untouched.
		createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;

		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// A failure is only logged, so the constructor still returns, and later queries against a
		// missing table fail inside their own catch blocks.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}

		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG"
				+ "(_ID INTEGER PRIMARY KEY,"
				+ "ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";

		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}

	/**
	 * 记录操作LOG
	 * 
	 * @param action
	 * @param url
	 */
	public boolean saveOperationLog(String action, String url) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");

		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");

		boolean flag = false;

		try {
			// The timestamp is stored as milliseconds since the epoch in text form, and
			// SEND_STATUS as the text "0", which is the value showOperateLog filters on. The
			// method returns false only when the insert throws SQLException.
			db.execSQL(sql.toString(), new Object[] { action,
					String.valueOf(System.currentTimeMillis()), url,
					String.valueOf(0) });
			flag = true;
		} catch (SQLException ex) {
		}
		return flag;
	}

	/**
	 * 根据ID删除数据
	 * 
	 * @param id
	 */
	public boolean deleteOperateLog(String id) {
		boolean res = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[] { id });
			res = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Returns true both when a row is inserted and when the pair already exists, so true means the
	 * pair is present afterwards; false comes only from SQLException.
	 */
	public boolean savePhoto(String cover, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		boolean flag = false;
		try {
			// If cover is null or empty, showPhoto matches every row of this type, so the insert
			// runs only when the type has no rows at all. A null result from a failed query also
			// leads to an insert.
			ArrayList<String> res = showPhoto(type, cover);

			if (res == null || res.size() < 1) {

				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");

				sql.append("(COVER,Type)").append(" values (?,?)");

				AWLog.i("insert sql :" + sql.toString());
				// type is stored as decimal text, for example 5 becomes "5", and deleteAll and
				// deletePhoto must be given it in that same form.
				db.execSQL(sql.toString(),
						new Object[] { cover, String.valueOf(type) });
				flag = true;
			} else {
				// 重复的
				flag = true;
			}
		} catch (SQLException ex) {
		}

		return flag;
	}

	/**
	 * 查询数据
	 */
	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");

		sb.append("SEND_STATUS = '").append(0).append("' ");
		// Oldest unsent rows come first, at most 30 per call. A row drops out of this result only
		// when it is deleted, since nothing here changes SEND_STATUS.
		sb.append("order by _id limit 30");

		AWLog.i("query sql:" + sb.toString());

		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();

		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);

			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog cat = new DalvonixOperateLog();
					cat.setAction(c.getString(c.getColumnIndex("ACTION")));
					cat.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					cat.setUrl(c.getString(c.getColumnIndex("URL")));
					cat.setId(c.getString(c.getColumnIndex("_ID")));

					data.add(cat);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Null signals a query error, while an empty list means there are no unsent rows.
			data = null;
		} finally {

			if (c != null) {
				c.close();
			}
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
		// Without a cover, the query lists every cover of the type.
		if (StringUtil.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args.add(cover);
		}
		// Newest insert comes first.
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
		} catch (SQLException ex) {
			data = null;
		} finally {

			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	public boolean deleteAll(String type) {
		boolean res = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			res = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}

	public boolean deletePhoto(String cover, String type) {
		boolean res = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			res = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}
}
