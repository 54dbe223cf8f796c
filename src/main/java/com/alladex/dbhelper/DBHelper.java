/*
 * Stores time-slot records in one SQLite table named water, one row per slot: start and end hour
 * and minute, seven weekday flags, a delete state and an on/off state. getInstance creates one
 * shared helper, and SQLiteOpenHelper builds the table on first open. The read and write methods
 * all go through that static instance rather than this, so getInstance must run before any of
 * them. Reads turn rows into CellModel arrays. Writes take ContentValues built by the caller,
 * whose keys must match the column names.
 */
package com.alladex.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alladex.unit.CellModel;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "userdatabase"; //db名字
    private static final int VERSION = 1; //db版本號
    /**
     * Set once by getInstance and never reset; the count, fetch, modify, insert and delete methods
     * all read the database through it.
     */
    private static DBHelper instance = null;
    /**
     * No column is declared as a key, so rows can only be addressed by SQLite's implicit rowid,
     * which is what modifyWaterByIndex matches on.
     */
    private static final String CREATE_TABLE =  //執行建表語句，如果已有則不生效
            "create table if not exists water(shour integer,smin integer,ehour integer,emin integer," +
                    "mon integer,tue integer,wed integer,thu integer,fri integer,sat integer,sun integer," +
                    "delstate integer,onoffstate integer)";


    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    public DBHelper( Context context ) {
        this( context, DB_NAME, null, VERSION );
    }

    /**
     * Only the first call creates the helper, using the context it is given; later calls return
     * the same object and ignore their context argument.
     */
    public static DBHelper getInstance(Context context) {

        if (instance == null) {
            System.out.println("執行了 instance 創建動作！");
            instance = new DBHelper(context);
        }

        return instance;
    }


    /**
     * SQLiteOpenHelper calls this only when the database file is first created, not on every open,
     * so the table is built once per install.
     */
    @Override
    public void onCreate( SQLiteDatabase sqLiteDatabase ) {

        System.out.println("執行數據庫的 onCreate");
        sqLiteDatabase.execSQL( CREATE_TABLE ); // 執行建表語句
    }


    @Override
    public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion ) {

    }


    /**
     * Counts rows by running a full select and reading the cursor's size. If the query throws, the
     * error is printed and 0 is returned, so a failure looks the same as an empty table.
     */
    public int fetchWaterRecordCount() {
        int cnt = 0;
        SQLiteDatabase dbDB = instance.getReadableDatabase();

        try {
            Cursor cursor = dbDB.rawQuery( "select * from water", null );
            cnt = cursor.getCount();
            cursor.close();

        } catch ( Exception e ) {

            e.printStackTrace();
        }

        return cnt;
    }


    /**
     * Returns one CellModel per row in cursor order. An empty table gives a zero-length array and
     * any exception gives null, so callers must handle both results.
     */
    public CellModel[] fetchWaterAllRecord() {

        CellModel[] cellModels = null;

        SQLiteDatabase dbDB = instance.getReadableDatabase();

        try {
            Cursor cursor = dbDB.rawQuery( "select * from water", null );
            int cnt = cursor.getCount();
            // Sized from getCount before the loop, so idx stays within bounds because each
            // moveToNext yields exactly one row.
            cellModels = new CellModel[cnt];

            int idx = 0;
            while ( cursor.moveToNext() ) {

                CellModel tmp = new CellModel();

                tmp.setStartHour( cursor.getInt( cursor.getColumnIndex( "shour" ) ) );
                tmp.setStartMinute( cursor.getInt( cursor.getColumnIndex( "smin" ) ) );
                tmp.setEndHour( cursor.getInt( cursor.getColumnIndex( "ehour" ) ) );
                tmp.setEndMinute( cursor.getInt( cursor.getColumnIndex( "emin" ) ) );
                tmp.setMonday( cursor.getInt( cursor.getColumnIndex( "mon" ) ) );
                tmp.setTuesday( cursor.getInt( cursor.getColumnIndex( "tue" ) ) );
                tmp.setWednesday( cursor.getInt( cursor.getColumnIndex( "wed" ) ) );
                tmp.setThursday( cursor.getInt( cursor.getColumnIndex( "thu" ) ) );
                tmp.setFriday( cursor.getInt( cursor.getColumnIndex( "fri" ) ) );
                tmp.setSaturday( cursor.getInt( cursor.getColumnIndex( "sat" ) ) );
                tmp.setSunday( cursor.getInt( cursor.getColumnIndex( "sun" ) ) );
                tmp.setDelState( cursor.getInt( cursor.getColumnIndex( "delstate" ) ) );
                tmp.setOnOffState( cursor.getInt( cursor.getColumnIndex( "onoffstate" ) ) );

                cellModels[idx++] = tmp;
            }

            cursor.close();
            dbDB.close();


        } catch ( Exception e ) {

            e.printStackTrace();
            cellModels = null;
        }

        return cellModels;
    }

    /**
     * idx is compared with SQLite's implicit rowid, not with a position in the fetched array. If
     * no row has that rowid, nothing is updated and no error is raised. Only the columns present
     * in cv change.
     */
    public void modifyWaterByIndex( ContentValues cv, int idx ) {

        SQLiteDatabase dbDB = instance.getWritableDatabase();

        try {
            dbDB.update( "water", cv, "rowid=?", new String[]{String.valueOf( idx )} );
            dbDB.close();

        } catch ( Exception e ) {

            e.printStackTrace();
        }

    }


    /**
     * Appends one row from cv; columns left out of cv are stored as NULL because the table
     * declares no defaults.
     */
    public void insertWaterTable( ContentValues cv ) {

        SQLiteDatabase dbDB = instance.getWritableDatabase();

        try {
            dbDB.insert( "water", null, cv );
            dbDB.close();

        } catch ( Exception e ) {

            e.printStackTrace();
        }

    }


    /**
     * A null where clause deletes every row but keeps the table itself.
     */
    public void delWaterAllRecord() {

        SQLiteDatabase dbDB = instance.getWritableDatabase();

        try {
            dbDB.delete("water",null,null);
            dbDB.close();
            System.out.println("删除整个表成功");

        } catch ( Exception e ) {

            e.printStackTrace();
        }
    }

}
