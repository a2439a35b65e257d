/*
 * Owns the app's single SQLite database. It defines the schema, creates it fresh in onCreate,
 * steps an older file forward in onUpgrade and hands out one cached writable handle. Static entry
 * points reach that handle through the singleton set up by ensureInstance and use it to empty
 * tables (clearAllTables) or remove rows whose service is gone (deleteOrphanedRows). Table and
 * index creation are kept apart: onCreate and case 57 of onUpgrade both call runCreateStatements,
 * which collects the index statements held by the table classes. onUpgrade is a fall-through chain
 * keyed on the stored version, and only versions below 21 are wiped and rebuilt through onCreate.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.db.CategoryDao;
import com.evsanor.pressreader.android.core.catalog.db.CountryDao;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperLatestDateDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToBundlesTable;
import com.evsanor.pressreader.android.core.database.ExpungeTable;
import com.evsanor.pressreader.android.core.database.PageTable;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.search.SearchDatabase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Singleton SQLiteOpenHelper for the main app database. All public entry points are static and go
 * through instance, so ensureInstance must be called before they do anything. While instance is
 * null they return null or do nothing.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once in the static initializer from the app config. PressReaderApplication.instance must
     * therefore exist before this class is first loaded.
     */
    private static final String databaseName;
    /**
     * Package-visible and not final. ensureInstance writes it only while it is null, and every
     * static entry point reads it before doing anything.
     */
    static DatabaseHelper instance;
    /**
     * Cached handle returned by openWritableDatabase. It is reopened when it is null or has been
     * closed.
     */
    private SQLiteDatabase database;
    /**
     * Serializes only the open call inside openWritableDatabase; the cached field itself is read
     * and returned without it.
     */
    private final Object lock;

    /**
     * Returns null when ensureInstance has not run yet, or when the writable database could not be
     * opened. Callers must handle both.
     */
    public static SQLiteDatabase getDatabase() {
        // The cached handle is checked on every call, so a handle closed elsewhere is reopened
        // here instead of being returned closed.
        return instance == null ? null : instance.openWritableDatabase();
    }

    /**
     * Empties every data table but keeps the schema. A failing delete is only printed, and the
     * tables after it in this list are left untouched.
     */
    public static void clearAllTables() {
        SQLiteDatabase db;
        // The handle comes from the same cache as getDatabase. Because the assignment sits inside
        // the condition, the whole block is skipped when the singleton is missing or the open
        // fails.
        if (instance != null && (db = instance.openWritableDatabase()) != null) {
            try {
                // No transaction wraps these deletes, so each table stays emptied as soon as its
                // own delete returns. Tables left out of this list, such as my_library_stats,
                // my_library_recent_orders and newspapers_latest_date, keep their rows.
                db.delete("services", null, null);
                db.delete("my_library_items", null, null);
                db.delete("pages", null, null);
                db.delete("expunges", null, null);
                db.delete("subscriptions", null, null);
                db.delete("newspapers_to_countries", null, null);
                db.delete("newspapers", null, null);
                db.delete("newspapers_to_categories", null, null);
                db.delete("newspapers_to_bundles", null, null);
                db.delete("countries", null, null);
                db.delete("categories", null, null);
                db.delete("bundles", null, null);
                db.delete("newspaper_radio", null, null);
                // The search index is synced here, between the catalog deletes and the remaining
                // tables. It therefore sees the catalog already emptied.
                PressReaderApplication.instance.getSearchDatabase().sync();
                // If the search sync throws, the catch below also skips these three deletes, so
                // reading_map_sta, newspaper_group and newspaper_supplement keep their rows.
                db.delete("reading_map_sta", null, null);
                db.delete("newspaper_group", null, null);
                db.delete("newspaper_supplement", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes rows whose owning service row no longer exists. Run it after services are deleted so
     * catalog tables do not keep stale entries for that service.
     */
    public static void deleteOrphanedRows() {
        SQLiteDatabase db;
        if (instance != null && (db = instance.openWritableDatabase()) != null) {
            try {
                // A row is kept only when its service id is still among services.id. Example: with
                // services holding ids 1 and 3, categories rows for service 2 are deleted and
                // those for 1 and 3 stay. With services empty, NOT IN over an empty set is true,
                // so every row goes.
                db.execSQL("delete from categories where service_id not in (select id from services )");
                // The link tables name their service column newspaper_service_id rather than
                // service_id.
                db.execSQL("delete from newspapers_to_countries where newspaper_service_id not in (select id from services )");
                db.execSQL("delete from newspapers_to_categories where newspaper_service_id not in (select id from services )");
                db.execSQL("delete from newspapers_to_bundles where service_id not in (select id from services )");
                db.execSQL("delete from newspaper_radio where service_id not in (select id from services )");
                db.execSQL("delete from newspapers where service_id not in (select id from services )");
                db.execSQL("delete from bundles where service_id not in (select id from services )");
                db.execSQL("delete from countries where service_id not in (select id from services )");
                db.execSQL("delete from my_library_recent_orders where service_id not in (select id from services )");
                db.execSQL("delete from newspapers_latest_date where service_id not in (select id from services )");
                // newspaper_group.service_id is nullable. Against a non-empty services set a NULL
                // compares as unknown, so such a row survives this delete.
                db.execSQL("delete from newspaper_group where service_id not in (select id from services )");
                // Only tables that hold a numeric service id are pruned. my_library_items and
                // subscriptions name their service by text, and pages and expunges hang off
                // my_library_item_id, so none of them is touched here.
                db.execSQL("delete from newspaper_supplement where service_id not in (select id from services )");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazily creates the singleton. Calling it again once instance is set is a no-op.
     */
    public static void ensureInstance() {
        if (instance == null) {
            // Constructing the helper does not open the file. SQLiteOpenHelper opens it, and runs
            // onCreate, onUpgrade or onDowngrade, only on the first getWritableDatabase call made
            // from openWritableDatabase.
            instance = new DatabaseHelper();
        }
    }

    /**
     * The context is PressReaderApplication.instance, which must already be set when
     * ensureInstance first runs. The null factory gives SQLite's default cursors.
     */
    public DatabaseHelper() {
        // Schema version 78. SQLiteOpenHelper compares it with the stored version to choose
        // between onCreate, onUpgrade and onDowngrade. Raising it requires a matching case in
        // onUpgrade that falls through to the end.
        super(PressReaderApplication.instance, databaseName, null, 78);
        this.lock = new Object();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Settings are told about the fresh database before any table exists.
        PressReaderApplication.instance.getSettings().onDatabaseCreate();
        // SQLiteOpenHelper already calls onCreate inside its own transaction. This block and the
        // one in runCreateStatements are nested in it, and the schema version is written only when
        // that outer transaction commits.
        db.beginTransaction();
        try {
            // Each CREATE here must match the final schema that onUpgrade produces. A fresh
            // install and an upgraded install are expected to end up with the same columns.
            db.execSQL("CREATE TABLE services (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,client_name TEXT not null,url TEXT not null,application_url TEXT not null,user_name TEXT not null,activation_number TEXT not null,activation_type INTEGER not null,activation_id TEXT" + ",online_view_url TEXT,logon_name TEXT,full_name TEXT,photo_url TEXT" + ");");
            db.execSQL("CREATE UNIQUE INDEX idx_by_name ON services(name);");
            // A fresh table gets all its NOT NULL checks at once. The same columns added later by
            // onUpgrade, for example in cases 32, 36 and 45, carry no such check, so fresh and
            // upgraded files accept different rows.
            db.execSQL("CREATE TABLE my_library_items (issue_id TEXT NOT NULL,title TEXT NOT NULL,pages_count INTEGER NOT NULL,enable_smart INTEGER NOT NULL,parent_name TEXT,country TEXT NOT NULL,language TEXT NOT NULL,state INTEGER NOT NULL,license_urls TEXT NOT NULL,current_page_number INTEGER NOT NULL,certificate TEXT,advice INTEGER,is_right_to_left INTEGER,message_id INTEGER NOT NULL,download_date TEXT,expiration_date TEXT,prevent_cleanup INTEGER,service_name TEXT NOT NULL,sound_disabled INTEGER,layout_version INTEGER,language_support INTEGER,is_opened INTEGER,is_smartflow_disabled INTEGER,is_bookmarks_restricted INTEGER,is_page_printing_disabled INTEGER,is_article_printing_disabled INTEGER,is_comments_disabled INTEGER,is_article_email_sharing_disabled INTEGER,is_diggit_disabled INTEGER,is_delicious_disabled INTEGER,is_facebook_disabled INTEGER,is_twitter_disabled INTEGER,is_livejournal_disabled INTEGER,is_wordpress_disabled INTEGER,is_evernote_disabled INTEGER,is_instapaper_disabled INTEGER,is_onenote_disabled INTEGER,is_translation_disabled INTEGER,is_copy_article_disabled INTEGER,is_vote_disabled INTEGER,enc_type INTEGER NOT NULL,is_tracked INTEGER,parent_cid TEXT,supplement_name TEXT,background_color TEXT,width INTEGER,height INTEGER,message_date INTEGER,expunge_version TEXT,sent_time INTEGER,mylibrary_type INTEGER,base_dir TEXT,schedule TEXT" + ");");
            // There is no key or unique constraint, so the schema accepts two rows for the same
            // item and page_number. A page points at its issue only through my_library_item_id.
            db.execSQL("CREATE TABLE pages (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,page_name TEXT NOT NULL,section_name TEXT NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,zoom_scales TEXT NOT NULL);");
            // Linked like pages, by my_library_item_id and page_number, with no key of its own.
            db.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");
            // Names its service by service_name text instead of a numeric id, which is why
            // deleteOrphanedRows leaves it alone.
            db.execSQL("CREATE TABLE subscriptions (id INTEGER PRIMARY KEY,service_name TEXT NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,country TEXT NOT NULL,language TEXT NOT NULL);");
            // The composite key (service_id, cid) lets a cid appear once per service. A second
            // plain insert with the same pair fails unless a replace or ignore conflict mode is
            // used.
            db.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER" + ",title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER" + ",language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER" + ",radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER" + ",CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid)" + ");");
            // currency and bundle_price have no default here, so fresh rows read NULL where rows
            // upgraded in case 68 read an empty string.
            db.execSQL("CREATE TABLE bundles (service_id INTEGER NOT NULL,product_id TEXT NOT NULL,product_name TEXT NOT NULL,product_type INTEGER NOT NULL,issue_date_from TEXT NOT NULL,issue_date_to TEXT NOT NULL,is_flexible INTEGER NOT NULL,is_renewable INTEGER NOT NULL,is_renewable_in_appstore INTEGER NOT NULL,is_subscription INTEGER NOT NULL,bundle_start_date TEXT,issues_limit INTEGER NOT NULL,prepaid_issues_expired_after TEXT NOT NULL,itunes_product_id TEXT" + ", currency TEXT, bundle_price TEXT, order_num INTEGER" + ", CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,product_id)" + ");");
            db.execSQL("CREATE TABLE countries (service_id INTEGER NOT NULL,iso_code TEXT NOT NULL,name TEXT NOT NULL,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,iso_code));");
            db.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");
            // The three link tables carry no key, so the schema does not stop the same
            // newspaper-to-country, category or bundle pairing from being stored twice.
            db.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");
            db.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");
            db.execSQL("CREATE TABLE newspapers_to_bundles (service_id INTEGER NOT NULL,cid TEXT NOT NULL,bundle_id TEXT NOT NULL,price INTEGER NOT NULL,apply_to_sections INTEGER NOT NULL,is_exclude INTEGER NOT NULL,issue_date TEXT,issue_weekdays TEXT NOT NULL);");
            db.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);");
            // SQLite treats column names case-insensitively, so queries may write cid for the CID
            // column here and in newspapers_latest_date.
            db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
            db.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");
            db.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
            // Has no service column, so deleteOrphanedRows never prunes it. clearAllTables empties
            // it, and case 73 of onUpgrade drops and recreates it.
            db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
            // Unlike the other catalog tables, every column here is nullable, service_id included.
            db.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");
            // parent_cid is part of the primary key but may be NULL. SQLite accepts NULL in such a
            // key and treats NULLs as distinct, so rows with no parent are never rejected as
            // duplicates.
            db.execSQL("CREATE TABLE newspaper_supplement (service_id INTEGER NOT NULL,cid TEXT NOT NULL,parent_cid TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid, parent_cid ));");
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Indexes are created after the tables, in a separate transaction, because every index
        // statement needs its table to exist already.
        runCreateStatements(db);
        // A new database means any earlier on-disk storage is scheduled for cleanup.
        DataStorageHelper.scheduleCleanupOldStorageDir();
        // The search database is derived from this data, so it is discarded when this database is
        // created from scratch.
        PressReaderApplication.instance.getSearchDatabase().open();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged under DataStorageHelper's class name rather than this class.
        AppLogger.instance.info(DataStorageHelper.class.getName(), "Updating database from version " + oldVersion + " to " + newVersion);
        // Versions below 21, or any version without a case, hit default. oldVersion stays
        // unchanged there, which sends the method into the drop-and-recreate path below.
        switch (oldVersion) {
            // Each case applies one version step, raises oldVersion and falls into the next case;
            // there is no break before case 77. Example: a file at version 30 runs cases 30
            // through 77 in order, adding is_right_to_left first and calling resolveDeviceId last.
            case 21:
                db.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);");
                oldVersion++;
            case 22:
                // Steps before case 31 have no catch. If one throws, the upgrade transaction
                // opened by SQLiteOpenHelper is not committed, so the stored version stays old and
                // the next open repeats onUpgrade from the start.
                db.execSQL("ALTER TABLE my_library_items ADD COLUMN advice INTEGER");
                oldVersion++;
            case 23:
                db.execSQL("ALTER TABLE newspapers ADD COLUMN supplement_name TEXT");
                db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_free INTEGER");
                oldVersion++;
            case 24:
                db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_favorite INTEGER");
                oldVersion++;
            case 25:
                db.execSQL("ALTER TABLE newspapers ADD COLUMN parent_cid TEXT");
                oldVersion++;
            case 26:
                db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
                oldVersion++;
            // Cases 27 and 28 change nothing in the schema; they only advance oldVersion.
            case 27:
                oldVersion++;
            case 28:
                oldVersion++;
            case 29:
                db.execSQL("ALTER TABLE services ADD COLUMN activation_id TEXT;");
                oldVersion++;
            case 30:
                db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_right_to_left INTEGER");
                oldVersion++;
            case 31:
                // From here on most steps catch SQLiteException/SQLException. A column or table
                // that already exists, for example because case 40 recreated newspapers with the
                // full schema, only prints a stack trace and does not abort the upgrade. Within
                // one try block, though, the first failing statement skips the rest of that block.
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN type INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN order_num INTEGER");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                oldVersion++;
            case 32:
                try {
                    // Added without NOT NULL because SQLite refuses ADD COLUMN NOT NULL without a
                    // non-null default. Existing rows get NULL in message_id.
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_id INTEGER");
                } catch (SQLException e2) {
                    e2.printStackTrace();
                }
                oldVersion++;
            case 33:
                try {
                    db.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                oldVersion++;
            case 34:
                // Like cases 55 and 73, this ALTER has no catch, so a download_date column that
                // already exists ends the whole upgrade with an exception.
                db.execSQL("ALTER TABLE my_library_items ADD COLUMN download_date TEXT");
                oldVersion++;
            case 35:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN prevent_cleanup INTEGER");
                } catch (SQLException e2) {
                    e2.printStackTrace();
                }
                oldVersion++;
            case 36:
                try {
                    // Rows written before this step hold NULL in service_name, even though
                    // onCreate declares the column NOT NULL.
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN service_name TEXT");
                } catch (SQLException e22) {
                    e22.printStackTrace();
                }
                oldVersion++;
            case 37:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN is_language_supported INTEGER");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN language_support INTEGER");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN layout_version INTEGER");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN sound_disabled INTEGER");
                } catch (SQLException e222) {
                    e222.printStackTrace();
                }
                oldVersion++;
            case 38:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_opened INTEGER");
                } catch (SQLException e2222) {
                    e2222.printStackTrace();
                }
                oldVersion++;
            case 39:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN expiration_date TEXT");
                } catch (SQLException e22222) {
                    e22222.printStackTrace();
                }
                oldVersion++;
            case 40:
                try {
                    // Recreates newspapers with the current full column set, so all catalog rows
                    // are lost. Every later ALTER on newspapers then fails with a duplicate column
                    // error, which the catch blocks swallow.
                    db.execSQL("DROP TABLE IF EXISTS newspapers");
                    db.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER" + ",title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER" + ",language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER" + ",radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER" + ",CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid)" + ");");
                } catch (SQLException e222222) {
                    e222222.printStackTrace();
                }
                oldVersion++;
            case 41:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_smartflow_disabled INTEGER");
                } catch (SQLiteException e22222222) {
                    e22222222.printStackTrace();
                }
                oldVersion++;
            case 42:
                try {
                    // All sixteen flags are in one try block. If one ALTER fails, for example
                    // because that column already exists, the remaining ones in this block are not
                    // attempted.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_bookmarks_restricted"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_page_printing_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_article_printing_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_comments_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_article_email_sharing_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_diggit_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_delicious_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_facebook_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_twitter_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_livejournal_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_wordpress_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_evernote_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_instapaper_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_translation_disabled"));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_copy_article_disabled"));
                    // is_onenote_disabled is not in this block; it is added separately in case 66.
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "my_library_items", "is_vote_disabled"));
                } catch (SQLException e222222222) {
                    e222222222.printStackTrace();
                }
                oldVersion++;
			// The braces only limit searchDatabase to this case. Only SQLException is caught, so
			// any other exception from destroy or submit ends onUpgrade.
			case 43: {
				try {
                    // Drops the search database and queues a background task to refill it. The
                    // refill runs later on the task queue, not inside this upgrade.
                    PressReaderApplication.instance.getSearchDatabase().destroy();
                    // The handle is fetched again after destroy, so the task gets whatever
                    // getSearchDatabase returns at that point.
                    SearchDatabase searchDatabase = PressReaderApplication.instance.getSearchDatabase();
                    PressReaderApplication.instance.getCommonQueue().submit(new com.evsanor.pressreader.android.search.IndexTask(searchDatabase, "SearchDbAdapter fillSearchInfo"));
                } catch (SQLException e2222222222) {
                    e2222222222.printStackTrace();
                }
                oldVersion++;
			}
			case 44:
                try {
                    // The table created here is dropped and recreated again in case 73, so an
                    // upgraded file ends up with an empty reading_map_sta at that step.
                    db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
                } catch (SQLException e22222222222) {
                    e22222222222.printStackTrace();
                }
                oldVersion++;
            case 45:
                try {
                    // DEFAULT 2 gives every existing my_library_items row enc_type = 2. onCreate
                    // declares the column NOT NULL with no default, so new rows must always supply
                    // it.
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN enc_type INTEGER DEFAULT 2");
                } catch (SQLiteException e222222222222) {
                    e222222222222.printStackTrace();
                }
                oldVersion++;
            case 46:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN date_latest INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN date_activated INTEGER");
                } catch (SQLiteException e2222222222222) {
                    e2222222222222.printStackTrace();
                }
                oldVersion++;
            case 47:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");
                } catch (SQLiteException e22222222222222) {
                    e22222222222222.printStackTrace();
                }
                oldVersion++;
            case 48:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
                } catch (SQLiteException e222222222222222) {
                    e222222222222222.printStackTrace();
                }
                oldVersion++;
            case 49:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
                } catch (SQLiteException e2222222222222222) {
                    e2222222222222222.printStackTrace();
                }
                oldVersion++;
            case 50:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN width INTEGER");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN height INTEGER");
                } catch (SQLiteException e22222222222222222) {
                    e22222222222222222.printStackTrace();
                }
                oldVersion++;
            // Repeats the ALTERs of cases 47 to 49. On a file that ran them, background_color
            // already exists, so the first statement fails and the rest of the block is skipped.
            // This step can only add columns while background_color is still missing.
            case 51:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
                } catch (SQLiteException e222222222222222222) {
                    e222222222222222222.printStackTrace();
                }
            // Case 51 has no increment and case 52 has no body, so entering at 51, 52 or 53 raises
            // oldVersion only once before case 54. The count matters only to the check after the
            // switch.
            case 52:
            case 53:
                try {
                    // Dropping and recreating discards all stored recent orders. This fits data
                    // that the app can rebuild.
                    db.execSQL("DROP TABLE IF EXISTS my_library_recent_orders");
                    db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
                } catch (SQLiteException e2222222222222222222) {
                    e2222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 54:
                try {
                    // categories and newspapers_to_categories are recreated together so their
                    // contents stay consistent with each other.
                    db.execSQL("DROP TABLE IF EXISTS categories");
                    db.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");
                    db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
                    db.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");
                } catch (SQLiteException e22222222222222222222) {
                    e22222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 55:
                // This ALTER is not wrapped in a try block. If it fails, the exception propagates
                // out of onUpgrade.
                db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_date INTEGER");
                oldVersion++;
            case 56:
                try {
                    // All newspaper-to-country links are discarded, and the table is rebuilt empty
                    // with the same columns as in onCreate.
                    db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
                    db.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");
                } catch (SQLiteException e222222222222222222222) {
                    e222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 57:
                // Creates all indexes known so far. Index statements that already exist or whose
                // table is missing are caught one by one inside runCreateStatements.
                runCreateStatements(db);
                oldVersion++;
            case 58:
                try {
                    // services gains columns in cases 29, 58, 61 and 62, and onCreate lists them
                    // at the end of the services definition in that same order.
                    db.execSQL("ALTER TABLE services ADD COLUMN online_view_url TEXT");
                } catch (SQLiteException e2222222222222222222222) {
                    e2222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 59:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN expunge_version TEXT");
                } catch (SQLiteException e22222222222222222222222) {
                    e22222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 60:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN expunge_version TEXT");
                    // On a table rebuilt by case 40, which already holds all four columns, the
                    // first ALTER fails and the block stops there, and the table is complete
                    // anyway.
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN layout_version INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN radio_disabled INTEGER");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN issue_version INTEGER");
                } catch (SQLiteException e222222222222222222222222) {
                    e222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 61:
                try {
                    db.execSQL("ALTER TABLE services ADD COLUMN logon_name TEXT");
                    db.execSQL("ALTER TABLE services ADD COLUMN full_name TEXT");
                } catch (SQLiteException e2222222222222222222222222) {
                    e2222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 62:
                try {
                    db.execSQL("ALTER TABLE services ADD COLUMN photo_url TEXT");
                } catch (SQLiteException e22222222222222222222222222) {
                    e22222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 63:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_featured INTEGER");
                    // Index on title_is_featured, matching the column added just above. It is in
                    // the same try block, so it is skipped if the ALTER fails.
                    db.execSQL("CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured)");
                } catch (SQLiteException e222222222222222222222222222) {
                    e222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 64:
                try {
                    db.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");
                    // Only the first expunge index statement is run here. runCreateStatements,
                    // which onCreate calls, runs the whole ExpungeTable.createIndexSql array.
                    db.execSQL(ExpungeTable.createIndexSql[0]);
                } catch (SQLiteException e2222222222222222222222222222) {
                    e2222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 65:
                try {
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN featured_order_num INTEGER");
                } catch (SQLiteException e22222222222222222222222222222) {
                    e22222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 66:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_onenote_disabled INTEGER");
                } catch (SQLiteException e222222222222222222222222222222) {
                    e222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 67:
                try {
                    // Kept in its own try block so that a failure here does not prevent
                    // newspapers_latest_date from being created below.
                    db.execSQL(MyLibraryRecentOrdersTable.INDEXES[0]);
                } catch (SQLiteException e2222222222222222222222222222222) {
                    e2222222222222222222222222222222.printStackTrace();
                }
                try {
                    // The latest-date index runs only if this CREATE succeeds, because both are in
                    // the same try block.
                    db.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");
                    db.execSQL(NewspaperLatestDateDao.createIndexSql[0]);
                } catch (SQLiteException e22222222222222222222222222222222) {
                    e22222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 68:
                try {
                    // An empty-string DEFAULT means existing bundle rows read currency and
                    // bundle_price as '' rather than NULL.
                    db.execSQL("ALTER TABLE bundles ADD COLUMN currency TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE bundles ADD COLUMN bundle_price TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE bundles ADD COLUMN order_num INTEGER");
                } catch (SQLiteException e222222222222222222222222222222222) {
                    e222222222222222222222222222222222.printStackTrace();
                }
                // Case 68 uses four separate try blocks, so each group fails on its own. For
                // example, an existing is_tracked column does not stop the regional_parent columns
                // from being added.
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_tracked INTEGER");
                } catch (SQLException e2222222222222222222222222222222222) {
                    e2222222222222222222222222222222222.printStackTrace();
                }
                try {
                    // onCreate declares these two columns without a default, so fresh rows read
                    // NULL where rows upgraded here read an empty string.
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_cid TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_name TEXT DEFAULT ''");
                } catch (SQLException e22222222222222222222222222222222222) {
                    e22222222222222222222222222222222222.printStackTrace();
                }
                try {
                    // width and height were already tried in case 50. On a file that has them,
                    // both fail as duplicates and only a stack trace is printed.
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN width INTEGER");
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN height INTEGER");
                } catch (SQLException e222222222222222222222222222222222222) {
                    e222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 69:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN sent_time INTEGER");
                } catch (SQLiteException e2222222222222222222222222222222222222) {
                    e2222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 70:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN mylibrary_type INTEGER");
                } catch (SQLiteException e22222222222222222222222222222222222222) {
                    e22222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 71:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN base_dir TEXT");
                } catch (SQLiteException e222222222222222222222222222222222222222) {
                    e222222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 72:
                try {
                    db.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");
                } catch (SQLException e2222222222222222222222222222222222222222) {
                    e2222222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 73:
                // This step has no catch block. A failure in the drop or the create propagates out
                // of onUpgrade.
                db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
                db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
                oldVersion++;
            case 74:
                try {
                    db.execSQL("ALTER TABLE my_library_items ADD COLUMN schedule TEXT");
                } catch (SQLiteException e2222222222222222222222222222222222222222) {
                    e2222222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 75:
                // Clears one cached settings value so that it is fetched again with the new
                // schema.
                PressReaderApplication.instance.getSettings().setPushId(null);
                oldVersion++;
            case 76:
                try {
                    db.execSQL("CREATE TABLE newspaper_supplement (service_id INTEGER NOT NULL,cid TEXT NOT NULL,parent_cid TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid, parent_cid ));");
                    // The indexes and the fill share one try, so a failing index statement skips
                    // the remaining indexes and populateSupplements as well.
                    for (String format : NewspaperSupplementTable.INDEXES) {
                        db.execSQL(format);
                    }
                    // The supplement table starts empty on upgrade, so it is filled from the
                    // existing newspapers rows right after the table and its indexes are created.
                    populateSupplements(db);
                } catch (SQLiteException e22222222222222222222222222222222222222222) {
                    e22222222222222222222222222222222222222222.printStackTrace();
                }
                oldVersion++;
            case 77:
                // Refreshes application info as the final step of the chain. Its break ends the
                // fall-through with oldVersion at 78.
                PressReaderApplication.instance.appInfo.resolveDeviceId();
                oldVersion++;
                break;
            default:
                break;
        }
        // Any version from 21 upward has been migrated step by step, so control returns here. Only
        // a version that went through default (not incremented, so at most 21 here) reaches the
        // destructive path below.
        if (oldVersion > 21) {
            // On return, SQLiteOpenHelper stores the new version 78 itself, so nothing here writes
            // a version number.
            return;
        }
        // Versions too old to migrate: drop everything and recreate
        Log.w(DataStorageHelper.class.getName(), "Updating database from version " + oldVersion + " to " + newVersion + " which will destroy all old data");
        // The DROP TABLE IF EXISTS statements make this safe on a database that lacks some of
        // these tables. onCreate then rebuilds the complete current schema.
        db.execSQL("DROP TABLE IF EXISTS services");
        // Tables that first appear at version 21 or later without being listed here, such as
        // my_library_stats, my_library_recent_orders, newspapers_latest_date and newspaper_group,
        // are not dropped. onCreate can therefore create them only on a file that does not already
        // hold them.
        db.execSQL("DROP TABLE IF EXISTS my_library_items");
        db.execSQL("DROP TABLE IF EXISTS pages");
        db.execSQL("DROP TABLE IF EXISTS expunges");
        db.execSQL("DROP TABLE IF EXISTS subscriptions");
        db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
        db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
        db.execSQL("DROP TABLE IF EXISTS newspapers_to_bundles");
        db.execSQL("DROP TABLE IF EXISTS countries");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS bundles");
        db.execSQL("DROP TABLE IF EXISTS newspapers");
        db.execSQL("DROP TABLE IF EXISTS newspaper_radio");
        db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
        db.execSQL("DROP TABLE IF EXISTS newspaper_supplement");
        // Through onCreate this also reruns the settings hook, the index creation, the storage
        // cleanup scheduling and the search database call, just as on a fresh install.
        onCreate(db);
    }

    // Fills newspaper_supplement from the newspapers whose parent differs from themselves
    private static void populateSupplements(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // parent_cid != cid is never true when parent_cid is NULL, so titles without a parent
            // are skipped. Example: a row with cid b, parent_cid a and service 5 yields the
            // supplement row (5, b, a), while a row whose parent_cid equals its cid yields none.
            Cursor query = db.rawQuery("SELECT cid, parent_cid, service_id FROM newspapers WHERE parent_cid != cid", null);
            if (query != null) {
                try {
                    DatabaseUtils.InsertHelper child = new DatabaseUtils.InsertHelper(db, "newspaper_supplement");
                    // Column indexes are looked up once by name, so the binding does not depend on
                    // the column order of newspaper_supplement.
                    int serviceId = child.getColumnIndex("service_id");
                    int parentCid = child.getColumnIndex("parent_cid");
                    int cid = child.getColumnIndex("cid");
                    while (query.moveToNext()) {
                        try {
                            child.prepareForInsert();
                            // Cursor columns follow the SELECT order: 0 is cid, 1 is parent_cid
                            // and 2 is service_id.
                            child.bind(cid, query.getString(0));
                            child.bind(parentCid, query.getString(1));
                            // service_id is read and bound as a long to match the INTEGER column.
                            // A NULL parent_cid cannot reach this point because the WHERE clause
                            // excludes it.
                            child.bind(serviceId, query.getLong(2));
                            child.execute();
                        } finally {
                            child.close();
                        }
                    }
                } finally {
                    query.close();
                }
            }
            // Reached only when the loop finished without an exception. Otherwise endTransaction
            // runs without it and the inserts are not committed.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gathers the index statements of every table into one list and runs them in one transaction.
     * Each statement has its own catch, so an index that already exists or fails does not stop the
     * rest.
     */
    private static void runCreateStatements(SQLiteDatabase db) {
        ArrayList<String> statements = new ArrayList<>();
        Collections.addAll(statements, com.evsanor.pressreader.android.core.catalog.db.NewspaperDao.indexStatements);
        Collections.addAll(statements, com.evsanor.pressreader.android.core.analytics.readingmap2.ReadingMapStore.CREATE_INDEX_SQL);
        Collections.addAll(statements, NewspapersToBundlesTable.INDEXES);
        Collections.addAll(statements, com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable.INDEXES);
        Collections.addAll(statements, com.evsanor.pressreader.android.core.catalog.db.NewspapersToCountriesTable.INDEXES);
        Collections.addAll(statements, PageTable.createIndexSql);
        Collections.addAll(statements, ExpungeTable.createIndexSql);
        Collections.addAll(statements, MyLibraryStatsDbAdapter.indexStatements);
        // Order matters only in that each statement's table must already exist. onCreate
        // guarantees this by calling this method after all tables are created.
        Collections.addAll(statements,  CategoryDao.createIndexSql);
        Collections.addAll(statements, CountryDao.createIndexSql);
        Collections.addAll(statements, MyLibraryRecentOrdersTable.INDEXES);
        Collections.addAll(statements, NewspaperLatestDateDao.createIndexSql);
        Collections.addAll(statements, NewspaperGroupTable.INDEXES);
        Collections.addAll(statements, NewspaperSupplementTable.INDEXES);
        // Also nested inside SQLiteOpenHelper's transaction. A failing CREATE INDEX undoes only
        // its own statement in SQLite, so the transaction stays usable and the following
        // statements still run.
        db.beginTransaction();
        try {
            for (String statement : statements) {
                try {
                    db.execSQL(statement);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because super is not called, SQLiteOpenHelper's default, which throws on a downgrade, is
        // replaced. The open goes on with the newer file's tables, and SQLiteOpenHelper then
        // stores 78 as the version, so a newer build opening the file later upgrades from 78
        // again.
        AppLogger.instance.error("DataStorageHelper", String.format("onDowngrade invoked.  OldVersion=%s newVersion=%s", new Object[]{Integer.valueOf(oldVersion), Integer.valueOf(newVersion)}), null);
    }

    static {
        // Evaluated once, when the class is first loaded. If the app config changes the name
        // later, the new name does not affect this helper.
        String name = PressReaderApplication.instance.getAppConfig().getDatabaseName();
        databaseName = name;
    }

    /**
     * Returns the cached handle when it is open. Otherwise it opens a new one under lock. It
     * returns null instead of throwing when SQLite cannot open the database, so every caller
     * null-checks the result.
     */
    private SQLiteDatabase openWritableDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            // The open check above runs outside the lock. Two threads can therefore both reach
            // this point, and each of them calls getWritableDatabase.
            synchronized (this.lock) {
                try {
                    // On the first open SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade
                    // here, so the thread that calls first carries the whole migration.
                    this.database = getWritableDatabase();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // database keeps its previous value, null or a closed handle, so the next call
                    // tries the open again.
                    return null;
                }
            }
        }
        // When the handle was already open, the synchronized block is never entered and the field
        // is returned directly.
        return this.database;
    }

}
