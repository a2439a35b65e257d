/*
 * Stores MyLibraryItem records in the my_library_items SQLite table, addressing each row by its
 * SQLite ROWID, which the item exposes as getLibraryId(). Full inserts and updates share one
 * column mapping in toContentValues, while the other update methods each write only one or two
 * columns. Most methods fetch the database from DatabaseHelper on every call and give up with -1,
 * false or no action when it is null. Methods that catch exceptions log SQLiteException through
 * AppLogger and print any other exception instead of rethrowing it.
 */
package com.evsanor.pressreader.android.core.mylibrary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MyLibraryItemDbAdapter extends BaseDao {

    /**
     * Dates are stored as yyyy-MM-dd with Locale.US, so the text doesn't depend on the device
     * locale; the time of day is dropped.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * ROWID is requested explicitly because SQLite's * leaves out the hidden ROWID column; it is
     * the value the other methods use as the library id.
     */
    public static Cursor queryAll() {
        return query(
                "my_library_items",
                new String[]{
                        "ROWID",
                        "*"},
                null,
                null,
                null);
    }

    /**
     * Returns the new row's ROWID, or -1 when there is no database or the insert fails;
     * SQLiteDatabase.insert itself also reports failure as -1.
     */
    public static long insertItem(MyLibraryItem item) {
        ContentValues values = toContentValues(item);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return -1;
        }
        try {
            return db.insert("my_library_items", null, values);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Inserting my library item into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Maps every persisted field onto a column. Column names differ from the item's fields
     * (pages_count holds getArticleCount(), width and height hold sortIndex and sortKey), so any
     * code reading these rows must use the same pairing. Booleans become 1 or 0, except
     * enable_smart, which is put as a Boolean that SQLite also stores as 1 or 0.
     */
    private static ContentValues toContentValues(MyLibraryItem item) {
        ContentValues values = new ContentValues();
        values.put("issue_id", item.getIssueId());
        values.put("title", item.getTitle());
        values.put("pages_count", item.getArticleCount());
        values.put("enable_smart", item.isTrial());
        values.put("parent_name", item.getProductId());
        values.put("country", item.getRegion());
        values.put("language", item.getLanguage());
        values.put("state", item.getStatusFlags());
        values.put("license_urls", item.getNotesText());
        values.put("current_page_number", item.getCurrentPage());
        values.put("certificate", item.getSourceName());
        values.put("advice", item.isReadOnly() ? 1 : 0);
        values.put("is_right_to_left", item.isPreview() ? 1 : 0);
        values.put("message_id", item.getMediaId());
        // A null added date is stored as the current day.
        values.put("download_date", dateFormat.format((item.getAddedDate() == null) ? new Date() : item.getAddedDate()));
        // A null publication date is replaced by a fixed far-future Date, so this column is never
        // written as null.
        values.put("expiration_date", dateFormat.format((item.getPublicationDate() == null) ? new Date(2100, 1, 1) : item.getPublicationDate()));
        values.put("prevent_cleanup", item.isSyncPending() ? 1 : 0);
        values.put("service_name", item.getServiceName());
        values.put("sound_disabled", item.getPurchaseCount());
        values.put("layout_version", item.getTrialPageCount());
        values.put("language_support", item.getLayoutType());
        values.put("is_opened", item.isFinished() ? 1 : 0);
        values.put("is_smartflow_disabled", item.isHidden() ? 1 : 0);
        values.put("is_bookmarks_restricted", item.isFreeAccess() ? 1 : 0);
        values.put("is_page_printing_disabled", item.isExpired() ? 1 : 0);
        values.put("is_article_printing_disabled", item.isNewRelease() ? 1 : 0);
        values.put("is_comments_disabled", item.isSpecial() ? 1 : 0);
        values.put("is_article_email_sharing_disabled", item.canRead() ? 1 : 0);
        values.put("is_diggit_disabled", item.isOffline() ? 1 : 0);
        values.put("is_delicious_disabled", item.isArchived() ? 1 : 0);
        values.put("is_facebook_disabled", item.canSave() ? 1 : 0);
        values.put("is_twitter_disabled", item.canShare() ? 1 : 0);
        values.put("is_livejournal_disabled", item.isShared() ? 1 : 0);
        values.put("is_wordpress_disabled", item.isPrinted() ? 1 : 0);
        values.put("is_evernote_disabled", item.canPrint() ? 1 : 0);
        values.put("is_instapaper_disabled", item.canEdit() ? 1 : 0);
        values.put("is_onenote_disabled", item.canAccessAll() ? 1 : 0);
        values.put("is_translation_disabled", item.isPinned() ? 1 : 0);
        values.put("is_copy_article_disabled", item.isFavorite() ? 1 : 0);
        values.put("is_vote_disabled", item.isStarred() ? 1 : 0);
        values.put("enc_type", item.pageDisplayMode);
        values.put("is_tracked", item.bookmarked ? 1 : 0);
        values.put("parent_cid", item.getSelectedYear());
        values.put("supplement_name", item.getFolderName());
        values.put("background_color", item.getIssueType());
        values.put("width", item.sortIndex);
        values.put("height", item.sortKey);
        values.put("message_date", item.getUpdatedTime());
        values.put("expunge_version", item.getExtraInfo());
        values.put("sent_time", item.getReadTime());
        // The enum's ordinal is stored, so reordering the catalogEntry enum constants would change
        // the meaning of rows already saved; null is stored when there is no entry.
        values.put("mylibrary_type", item.catalogEntry == null ? null : item.catalogEntry.ordinal());
        values.put("schedule", item.subtitle);
        File customDir = item.getCustomDir();
        // Stores an absolute path, or null when the item has no custom directory.
        values.put("base_dir", customDir != null ? customDir.getAbsolutePath() : null);
        return values;
    }

    /**
     * Deletes the single row whose ROWID equals the item's library id. Errors are logged and
     * swallowed, so the caller gets no signal that the delete failed.
     */
    public static void deleteItem(MyLibraryItem item) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.delete("my_library_items", "ROWID = " + item.getLibraryId(), null);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Deleting my library item with id = " + item.getLibraryId() + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the state column of one row; false means there was no database or an
     * exception occurred.
     */
    public static boolean updateState(long libraryId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return false;
        }
        int rowId;
        try {
            rowId = db.update("my_library_items", values, "ROWID = " + libraryId, null);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Updating my library item with id = " + libraryId + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return rowId != -1;
    }

    /**
     * Follows the same pattern as updateState but writes only current_page_number.
     */
    public static boolean updateCurrentPage(long libraryId, int currentPage) {
        ContentValues values = new ContentValues();
        values.put("current_page_number", currentPage);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return false;
        }
        int rowId;
        try {
            rowId = db.update("my_library_items", values, "ROWID = " + libraryId, null);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Updating my library item with id = " + libraryId + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return rowId != -1;
    }

    /**
     * Rewrites only download_date for the item's row; nothing is returned, so failures show up
     * only in the logs.
     */
    public static void updateDownloadDate(MyLibraryItem item) {
        ContentValues values = new ContentValues();
        // As in insert, a null added date is stored as today.
        values.put("download_date", dateFormat.format((item.getAddedDate() == null) ? new Date() : item.getAddedDate()));
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.update("my_library_items", values, "ROWID = " + item.getLibraryId(), null);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Updating my library item with id = " + item.getLibraryId() + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes sortIndex and sortKey into the width and height columns. This method doesn't check
     * for a null database; the resulting exception is caught as a Throwable and reported as false.
     */
    public static boolean updateSize(MyLibraryItem item) {
        int rowId;
        ContentValues values = new ContentValues();
        values.put("width", item.sortIndex);
        values.put("height", item.sortKey);
        try {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            rowId = db.update("my_library_items", values, "ROWID = " + item.getLibraryId(), null);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return rowId != -1;
    }

    /**
     * Rewrites every mapped column of the item's row from toContentValues, so fields left null or
     * at their defaults on the item overwrite the stored values too.
     */
    public static boolean updateItem(MyLibraryItem item) {
        ContentValues values = toContentValues(item);
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return false;
        }
        int rowId;
        try {
            rowId = db.update("my_library_items", values, "ROWID = " + item.getLibraryId(), null);
        } catch (SQLiteException e) {
            AppLogger.instance.error("MyLibraryItemDbAdapter", "Updating my library item with id = " + item.getLibraryId() + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return rowId != -1;
    }

    /**
     * Writes prevent_cleanup for all items inside one transaction: every update commits together,
     * or endTransaction rolls them all back if an exception escapes the loop. An empty list
     * returns before the database is touched.
     */
    public static void updatePreventCleanup(List<MyLibraryItem> items) {
        if (items.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.beginTransaction();
        // One ContentValues is reused; each put replaces the previous item's value under the same
        // key.
        ContentValues values = new ContentValues();
        try {
            for (MyLibraryItem item : items) {
                values.put("prevent_cleanup", (item.isSyncPending() ? 1 : 0));
                DatabaseHelper.getDatabase().update("my_library_items", values, "ROWID = " + item.getLibraryId(), null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
