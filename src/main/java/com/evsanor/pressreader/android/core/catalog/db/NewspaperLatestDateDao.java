/*
 * Keeps one row per publication with its latest issue date, versions and preview size, grouped by
 * service. replaceLatestDates deletes the service's rows and inserts the new list inside one
 * transaction. If an insert fails, the exception is logged and the transaction ends unmarked, so
 * the delete is rolled back too.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.List;

public final class NewspaperLatestDateDao extends BaseDao {

    public static final String[] createIndexSql = {
            "CREATE INDEX newspapers_latest_date_idx_by_cid ON newspapers_latest_date(cid);",
    };

    public static void replaceLatestDates(List<Publication> items, long serviceId) {
        // An empty list returns early and leaves the existing rows in place instead of clearing
        // them.
        if (items.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        try {
            db.beginTransaction();
            deleteLatestDates(db, serviceId);
            DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspapers_latest_date");
            try {
                int serviceIdColumn = insertHelper.getColumnIndex("service_id");
                int cid = insertHelper.getColumnIndex("CID");
                int issueDate = insertHelper.getColumnIndex("issue_date");
                int layoutVersion = insertHelper.getColumnIndex("layout_version");
                int expungeVersion = insertHelper.getColumnIndex("expunge_version");
                int issueVersion = insertHelper.getColumnIndex("issue_version");
                int width = insertHelper.getColumnIndex("width");
                int height = insertHelper.getColumnIndex("height");
                for (Publication item : items) {
                    insertHelper.prepareForInsert();
                    insertHelper.bind(serviceIdColumn, item.getItemId());
                    insertHelper.bind(cid, item.catalogId);
                    // getLatestIssueDate picks the newest of the item and its children; if that
                    // date is null, the call throws, the whole batch is abandoned and the old rows
                    // come back.
                    insertHelper.bind(issueDate, item.getLatestIssueDate().getTime());
                    insertHelper.bind(layoutVersion, item.layoutVersion);
                    insertHelper.bind(expungeVersion, item.expungeVersion);
                    insertHelper.bind(issueVersion, item.issueVersion);
                    insertHelper.bind(width, item.previewWidth);
                    insertHelper.bind(height, item.previewHeight);
                    insertHelper.execute();
                }
            } finally {
                insertHelper.close();
            }
            // Reached only after every row has been inserted; without it, endTransaction rolls
            // back the delete as well.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Errors are logged and swallowed, so a failed delete does not stop the inserts that follow in
     * replaceLatestDates.
     */
    public static void deleteLatestDates(SQLiteDatabase db, long serviceId) {
        try {
            db.delete("newspapers_latest_date", "service_id=?", new String[]{String.valueOf(serviceId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
