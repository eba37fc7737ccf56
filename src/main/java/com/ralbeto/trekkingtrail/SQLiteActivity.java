/*
 * Defines the single table the logger writes fixes into and manages it through SQLiteOpenHelper.
 * The table is created when the database file is first opened, and a version change in either
 * direction drops and recreates it, discarding all logged points.
 */
package com.ralbeto.trekkingtrail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SQLiteActivity extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "GPSLogDB.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "GPSLogDB";
    private static final String _ID = BaseColumns._ID;
    private static final String GPSLog_LATITUDE = "GPSLogLati";
    private static final String GPSLog_LONGITUDE = "GPSLogLong";
    private static final String GPSLog_ALTITUDE = "GPSLogAlti";

    /**
     * _ID is INTEGER PRIMARY KEY, an alias of the rowid, so SQLite assigns it on each insert.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY," +
            GPSLog_LATITUDE + " REAL," +
            GPSLog_LONGITUDE + " REAL," +
            GPSLog_ALTITUDE + " REAL)";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

    SQLiteActivity(Context context) {
        // SQLiteOpenHelperのコンストラクタ
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブルを作成
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // アップデート時の処理
        if(db != null){
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
    }

    /**
     * The default SQLiteOpenHelper downgrade throws; routing to onUpgrade wipes and recreates the
     * table instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ダウングレード時の処理
        onUpgrade( db, oldVersion, newVersion );
    }
}
