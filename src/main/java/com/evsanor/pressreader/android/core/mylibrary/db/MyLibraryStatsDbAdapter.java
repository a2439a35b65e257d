/*
 * Records in the my_library_stats table when each issue was opened and whether that record has
 * been reported, with queryReported and queryUnreported splitting rows by that flag.
 * insertStatistics adds a row only when getLastOpenTime finds none for the issue. markReported
 * flips an issue's rows to reported, and deleteReportedStatistics removes only rows already
 * marked. Open times are stored as text in yyyy-MM-dd HH:mm form, which getLastOpenTime parses
 * back.
 */
package com.evsanor.pressreader.android.core.mylibrary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MyLibraryStatsDbAdapter extends BaseDao {

    /**
     * An index on issue_id, the column that every lookup, update and delete below filters on.
     */
    public static final String[] indexStatements = new String[] {
            "CREATE INDEX my_library_stats_idx_by_issue_id ON my_library_stats(issue_id);"};

    public static Cursor queryReported() {
        return query(
                "my_library_stats",
                new String[]{"issue_id", "open_time"},
                "reported=1",
                null,
                null);
    }

    public static Cursor queryUnreported() {
        return query(
                "my_library_stats",
                new String[]{"issue_id", "open_time"},
                "reported=0",
                null,
                null);
    }

    /**
     * Returns the open time of the first matching row, or null when there is no cursor or no row,
     * or the stored text doesn't parse. Exceptions are printed and swallowed, and a non-null
     * cursor is closed in every case.
     */
    public static Date getLastOpenTime(String issueId) {
        Cursor cursor = null;
        try {
            cursor = query(
                    "my_library_stats",
                    new String[]{"open_time"},
                    "issue_id=?",
                    new String[]{issueId},
                    null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            if (cursor.moveToNext()) {
                // The format has minute precision, so seconds are lost when the time is stored and
                // come back as zero.
                String strDate = cursor.getString(0);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(strDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static long insertStatistics(String issueId, Date openTime) {
        // Any failure inside getLastOpenTime also yields null, so a row that can't be read or
        // parsed doesn't prevent a second insert.
        if (getLastOpenTime(issueId) != null) {
            return -1;//there is a statistic record for this issue
        }
        ContentValues values = new ContentValues();
        values.put("issue_id", issueId);
        // Written with the same pattern that getLastOpenTime parses, so the two patterns must
        // change together.
        values.put("open_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(openTime));
        values.put("reported", 0);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return -1;
        }
        try {
            return db.insert("my_library_stats", null, values);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryStatsDbAdapter", "Inserting statistics for issue " + issueId + " into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void deleteReportedStatistics(String issueId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.delete("my_library_stats", "issue_id=? AND reported=1", new String[]{issueId});
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryStatsDbAdapter", "Deleting statistics for issue " + issueId + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets reported=1 on every row for the issue, which makes those rows eligible for
     * deleteReportedStatistics.
     */
    public static boolean markReported(String issueId) {
        ContentValues values = new ContentValues();
        values.put("reported", 1);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return false;
        }
        int rowId;
        try {
            rowId = db.update("my_library_stats", values, "issue_id=?", new String[]{issueId});
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryStatsDbAdapter", "Updating statistics for issue " + issueId + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return rowId != -1;
    }
}
