/*
 * Creates download.db with one table, tb_filedowninfo, holding one row per download thread: its
 * path, thread id, block size, start and end offsets and bytes downloaded.
 */
package com.privetor.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
        // Version 1; the schema stays fixed unless this number is raised.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_filedowninfo (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "downpath VARCHAR(100), threadid INTEGER, block INTEGER, startpos INTEGER, endpos INTEGER, "
                + "downlength INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
