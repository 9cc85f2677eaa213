/*
 * Keeps favourite cover strings in one SQLite table, DALVONIX_PHOTO, grouped by a numeric type
 * stored as text. The constructor opens the database through DatabaseHelper and creates the table
 * at once, so the other methods can assume it exists. savePhoto calls showPhoto first so that a
 * cover is stored at most once per type. showPhoto returns the covers newest first. The two delete
 * methods remove rows by type, or by cover and type. Every method catches SQLException and reports
 * failure as false or null instead of throwing.
 */
package com.dalvonix.twilightwallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * @ClassName:DBOperate
 * @Description:数据库操作类
 */
public class DBOperate {

    private final static String DATABASE_NAME = "DALVONIX_DB.db"; // 数据库名称
    private final static int DATABASE_VERSION = 1; // 数据库版本
    public DatabaseHelper dbHelper; // 数据库帮助类

    /**
     * @Description:使用上下文环境创建数据库操作类实例，供外部使用
     * @param context
     *            :上下文环境
     */
    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        // Creating the table here means every later query finds it; IF NOT EXISTS makes building a
        // second instance harmless.
        createTable();
    }

    /**
     * 创建表
     */
    public void createTable() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An INTEGER PRIMARY KEY is filled in automatically, so the insert leaves _ID out, and
		// showPhoto orders by it to put the newest rows first.
		String ct = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		try {
			db.execSQL(ct);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage() );
		}	
    }

    /**
     * @Description:保存收藏图片封面
     * @param cover
     * @param type
     * @return
     */
    public boolean savePhoto(String cover, int type) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	boolean ok = false;
		try {
			// Looks for a row with the same type and cover. An empty or null cover drops the COVER
			// filter, so then any row of that type counts as a match and nothing is inserted.
			ArrayList<String> data = showPhoto(type, cover);
			// A null result means the lookup failed, and then an insert is still tried.
			if(data != null && data.size() >= 1){
				ok = true;
			}else {
				StringBuffer sb = new StringBuffer(
						"insert into DALVONIX_PHOTO");
				sb.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sb.toString());
				// The type is bound as text, so type 2 is stored as "2", which is the form
				// showPhoto and both delete methods compare against.
				db.execSQL(sb.toString(), new Object[]{cover, String.valueOf(type)});
				ok = true;
			}
		} catch (SQLException ex) {
			ok = false;
		}
		return ok;
    }

    public ArrayList<String> showPhoto(int type, String keyword) {
        // 查询数据库返回cursor
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		StringBuffer sb = new StringBuffer();
		ArrayList<String> args = new ArrayList<String>();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		args.add(String.valueOf(type));
		// Without a keyword the query returns every cover of the type.
		if (StringUtil.isNotNull(keyword)) {
			sb.append("and COVER = ? ");
			args.add(keyword);
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:" + sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		try {
			c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
			// An empty result leaves data as an empty list; null is returned only when the query
			// throws.
			if (c != null && c.moveToFirst()) {
				do {
					String cover = c
							.getString(c.getColumnIndex("COVER"));
					data.add(cover);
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
    
    /**
     * 删除所有
     */
    public boolean deleteAll(String type){
    	boolean ok = false;
    	try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		// type must be the decimal text savePhoto wrote, such as "2". The delete count is
    		// ignored, so true is returned even when no row matched.
    		db.delete("DALVONIX_PHOTO", " Type = ? ", new String[]{type});
    		ok = true;
    	}catch (SQLException ex) {
    		ex.printStackTrace();
			ok = false;
		}
        return ok;
    }
    
    public boolean deletePhoto(String id, String type) {
        boolean ok = false;
        try {
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		// id is compared with the COVER column, not with _ID.
    		db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[]{id, type});
    		ok = true;
    	}catch (SQLException ex) {
    		ex.printStackTrace();
			ok = false;
		}
        return ok;
    }
}
