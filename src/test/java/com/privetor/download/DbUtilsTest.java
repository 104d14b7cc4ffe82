/*
 * Checks that DbUtils.query turns every tb_filedowninfo row of one download path into a
 * DownloadInfo, in the order the rows were inserted, and skips rows of any other path. An unknown
 * path yields an empty list.
 */
package com.privetor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Test
    public void queryGivesEveryRowOfThePathAndNoneOfAnother() {
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Rows are written with the raw column names, so this also ties each column to its
        // DownloadInfo getter.
        db.insert("tb_filedowninfo", null, row("https://a/app.apk", 1, 0, 499, 120));
        db.insert("tb_filedowninfo", null, row("https://a/app.apk", 2, 500, 1199, 40));
        db.insert("tb_filedowninfo", null, row("https://b/other.apk", 1, 0, 99, 99));
        // This handle is closed before querying; DbUtils.query is given only the context.
        db.close();

        List<DownloadInfo> infos = DbUtils.query("https://a/app.apk", RuntimeEnvironment.getApplication());
        assertEquals(2, infos.size());
        DownloadInfo second = infos.get(1);
        assertEquals("https://a/app.apk", second.getDownLoadUrl());
        assertEquals(2, second.getThreadId());
        // 700 is the block that row() stored: 1199 - 500 + 1.
        assertEquals(700, second.getBlock());
        assertEquals(500, second.getStartPos());
        assertEquals(1199, second.getEndPos());
        assertEquals(40, second.getDownPos());
        assertEquals(1, infos.get(0).getThreadId());
        // No row matches this path, so the result is an empty list rather than null.
        assertTrue(DbUtils.query("https://c/none.apk", RuntimeEnvironment.getApplication()).isEmpty());
    }

    private static ContentValues row(String path, int threadId, long startPos, long endPos, long downLength) {
        ContentValues values = new ContentValues();
        values.put("downpath", path);
        values.put("threadid", threadId);
        // Offsets are inclusive at both ends, so the block length is endPos - startPos + 1.
        values.put("block", endPos - startPos + 1);
        values.put("startpos", startPos);
        values.put("endpos", endPos);
        values.put("downlength", downLength);
        return values;
    }
}
