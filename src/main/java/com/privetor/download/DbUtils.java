/*
 * Reads the per-thread rows saved for one download address from the tb_filedowninfo table. It
 * turns each row into a DownloadInfo holding its block, start, end and downloaded positions and
 * its thread id.
 */
package com.privetor.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    /**
     * Opens a fresh helper and database on every call and closes the cursor and database once the
     * rows are copied. A null cursor yields null; an address with no rows yields an empty list.
     */
    public static List<DownloadInfo> query(String downPath , Context context){
        SQLiteDatabase db = new DBOpenHelper(context).getReadableDatabase();//只读
        Cursor cursor = db.query("tb_filedowninfo" , null , "downpath=?" , new String[]{downPath} , null , null , null );
        if (cursor==null){
            return null;
        }
        List<DownloadInfo> list = new ArrayList<>();
        while (cursor.moveToNext()){
            DownloadInfo downloadInfo = new DownloadInfo();
            // The address column is not read back; the where clause already limits rows to
            // downPath, so the argument is reused.
            downloadInfo.setDownLoadUrl(downPath);
            downloadInfo.setBlock(cursor.getLong(cursor.getColumnIndex("block")));
            // The downlength column is stored through setDownPos, not a length setter.
            downloadInfo.setDownPos(cursor.getLong(cursor.getColumnIndex("downlength")));
            downloadInfo.setEndPos(cursor.getLong(cursor.getColumnIndex("endpos")));
            downloadInfo.setStartPos(cursor.getLong(cursor.getColumnIndex("startpos")));
            downloadInfo.setThreadId(cursor.getInt(cursor.getColumnIndex("threadid")));
            list.add(downloadInfo);
        }
        cursor.close();
        db.close();
        return list;
    }
}
