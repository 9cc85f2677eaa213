/*
 * Persists cover strings under an integer type in one SQLite table and reads them back newest
 * first. savePhoto queries through showPhoto before inserting, so a cover and type pair is stored
 * once. Type is kept as text: the ints passed to savePhoto and showPhoto and the Strings given to
 * the delete methods meet only in decimal form. An SQLException raised by a statement comes back
 * as false or null instead of propagating.
 */
package com.dalvonix.ladygagawallpapers.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Stores COVER strings per Type in table DALVONIX_PHOTO. Each method fetches its own database
 * handle from dbHelper.
 */
public class DBOperate {
    public DatabaseHelper dbHelper;

    private static final String DATABASE_NAME = "DALVONIX_DB.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Creating the table here lets every later method rely on DALVONIX_PHOTO existing.
     */
    public DBOperate(Context context) {
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        createTable();
    }

    public void createTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // IF NOT EXISTS lets this run on every construction without error; INTEGER PRIMARY KEY
        // assigns the growing _ID that showPhoto sorts on.
        String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            AWLog.i("create table or open db err" + ex.getMessage());
        }
    }

    public boolean savePhoto(String cover, int type) {
        boolean flag = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
          // A null or empty cover drops the cover filter in showPhoto, so if the type already has
          // any row, nothing is inserted and true is returned.
          ArrayList<String> l =  showPhoto(type,cover);
          if(l!=null&&l.size()>=1){
              flag = true;
          }else{
          StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
          sql.append("(COVER,Type)").append(" values (?,?)");
          AWLog.i("insert sql :"+sql.toString());
          // type goes in as its decimal string to match the VARCHAR column and the value showPhoto
          // binds.
          db.execSQL(sql.toString(), new Object[] { cover, String.valueOf(type) });
          flag = true;
          }
        }catch(SQLException ex){
          flag = false;
        }
        return flag;
    }

    /**
     * Builds the WHERE text and its argument list in step, so each ? gets its value in order;
     * yields an empty list when nothing matches and null on SQLException.
     */
    public ArrayList<String> showPhoto(int type,String cover){

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        sb.append("select * from DALVONIX_PHOTO where ");
        sb.append("Type = ? ");
        args.add(String.valueOf(type));
        if(StringUtil.isNotNull(cover)) {
          sb.append("and COVER = ? ");
          args.add(cover);
        }

        sb.append("order by _id desc");

        AWLog.i("query sql:"+sb.toString());
        ArrayList<String> data = new ArrayList<String>();

        Cursor c = null;
        try{
            c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
            if (c != null && c.moveToFirst()) {
                do {
                    data.add(c.getString(c.getColumnIndex("COVER")));
                } while (c.moveToNext());
            }
        }catch(SQLException e){
            // The finally block still closes the cursor on this early return.
            return null;
        }
        finally {
            if (c != null)
                c.close();
        }
        return data;
    }

    /**
     * type must be the decimal text savePhoto stored, e.g. "3" for type 3. True only means no
     * SQLException was thrown, not that any row was removed.
     */
    public boolean deleteAll(String type){
        boolean flag = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public boolean deletePhoto(String cover,String type){
        boolean flag = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ", new String[] {cover, type });
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }
}
