/*
 * Holds the library items in memory: the list is filled from the database on the first accessor
 * call, in this class grows afterwards only through addItem, and every lookup scans a fresh copy
 * of it. refresh(Service) is the server path: it reads the user's latest-read issues, calls
 * get-issues for each that is missing or has no notes, then updates the existing row or inserts a
 * new one, and finally posts change notifications. The no-argument refresh and the auto-cleanup
 * put their work on the application's common queue, whereas refresh(Service) blocks the calling
 * thread on network calls.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The user's library: the my_library_items rows held as MyLibraryItem objects, their lookups and
 * filtered lists, the item being read, and the refresh from the server. Changes are published on
 * CONTENT_URI (any change of the items) and REMOTE_URI (the server refresh ended).
 */
public class LibraryProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evsanor.pressreader.android.mylibrary/items");
    public static final Uri REMOTE_URI = Uri.parse("content://com.evsanor.pressreader.android.mylibrary/remote");

    /**
     * Every library item; read once from the database on first use. Guarded by itself.
     */
    public final List<MyLibraryItem> items = Collections.synchronizedList(new ArrayList<MyLibraryItem>());
    /**
     * Not set in this class; the cleanup compares it by identity so the item being read is
     * skipped.
     */
    public MyLibraryItem currentItem;
    /**
     * Set before reading, so a failed or partial database read is not retried; rows read before an
     * error are still kept.
     */
    private boolean loaded;

    /**
     * Synchronized on the provider so two first callers cannot load the rows twice; every other
     * caller waits here until the first load ends.
     */
    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        List<MyLibraryItem> read = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MyLibraryItemDbAdapter.queryAll();
            // A null cursor leaves the library empty but still counts as loaded.
            while (cursor != null && cursor.moveToNext()) {
                read.add(readItem(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Added in one step under the list's lock, so code that locks the list sees either no rows
        // or all of them.
        synchronized (items) {
            items.addAll(read);
        }
    }

    /**
     * The inverse of MyLibraryItemDbAdapter.toContentValues: each column goes back to the member
     * that is stored in it.
     */
    private static MyLibraryItem readItem(Cursor c) {
        MyLibraryItem item = new MyLibraryItem();
        // The row id is taken from column 0 by position, unlike the other members, which are
        // looked up by column name.
        item.libraryId = c.getLong(0);
        item.issueId = text(c, "issue_id");
        item.title = text(c, "title");
        item.articleCount = number(c, "pages_count");
        item.isTrial = flag(c, "enable_smart");
        item.productId = text(c, "parent_name");
        item.region = text(c, "country");
        item.language = text(c, "language");
        // A download that was running when the app stopped is not running any more.
        item.statusFlags.set(number(c, "state") & ~MyLibraryItem.FLAG_DOWNLOADING);
        String notes = text(c, "license_urls");
        if (!TextUtils.isEmpty(notes)) {
            // Notes are stored newline-separated; an empty or null column gives no notes, which
            // makes refresh ask get-issues about the issue again.
            for (String note : notes.split("\n")) {
                item.notes.add(note);
            }
        }
        // Clamped to at least 1, so a missing, null or 0 page reads as page 1 while 7 stays 7.
        item.currentPage = Math.max(1, number(c, "current_page_number"));
        item.sourceName = text(c, "certificate");
        item.readOnly = flag(c, "advice");
        item.preview = flag(c, "is_right_to_left");
        item.mediaId = c.isNull(c.getColumnIndex("message_id")) ? 0 : c.getLong(c.getColumnIndex("message_id"));
        item.addedDate = date(c, "download_date");
        item.publicationDate = date(c, "expiration_date");
        item.syncPending = flag(c, "prevent_cleanup");
        item.serviceName = text(c, "service_name");
        item.purchaseCount = number(c, "sound_disabled");
        item.trialPageCount = number(c, "layout_version");
        // A missing or null column gives -1 here, so it stays distinct from a stored 0.
        item.layoutType = number(c, "language_support", -1);
        item.finished = flag(c, "is_opened");
        item.hidden = flag(c, "is_smartflow_disabled");
        item.freeAccess = flag(c, "is_bookmarks_restricted");
        item.expired = flag(c, "is_page_printing_disabled");
        item.newRelease = flag(c, "is_article_printing_disabled");
        item.special = flag(c, "is_comments_disabled");
        item.subscriberRead = flag(c, "is_article_email_sharing_disabled");
        item.offline = flag(c, "is_diggit_disabled");
        item.archived = flag(c, "is_delicious_disabled");
        item.subscriberSave = flag(c, "is_facebook_disabled");
        item.subscriberShare = flag(c, "is_twitter_disabled");
        item.shared = flag(c, "is_livejournal_disabled");
        item.printed = flag(c, "is_wordpress_disabled");
        item.subscriberPrint = flag(c, "is_evernote_disabled");
        item.subscriberEdit = flag(c, "is_instapaper_disabled");
        item.cloudAccess = flag(c, "is_onenote_disabled");
        item.pinned = flag(c, "is_translation_disabled");
        item.favorite = flag(c, "is_copy_article_disabled");
        item.starred = flag(c, "is_vote_disabled");
        item.pageDisplayMode = number(c, "enc_type", 2);
        item.bookmarked = flag(c, "is_tracked");
        item.selectedYear = text(c, "parent_cid");
        item.folderName = text(c, "supplement_name");
        item.issueType = number(c, "background_color", -1);
        item.sortIndex = number(c, "width");
        item.sortKey = number(c, "height");
        item.updatedTime = c.isNull(c.getColumnIndex("message_date")) ? 0 : c.getLong(c.getColumnIndex("message_date"));
        String extraInfo = text(c, "expunge_version");
        // Never null after loading; a null column becomes an empty string.
        item.extraInfo = extraInfo == null ? "" : extraInfo;
        item.readTime = c.isNull(c.getColumnIndex("sent_time")) ? 0 : c.getLong(c.getColumnIndex("sent_time"));
        int type = number(c, "mylibrary_type", -1);
        Publication.PublicationType[] types = Publication.PublicationType.values();
        // The stored number is an ordinal of PublicationType; -1 (missing or null column) or any
        // value at or beyond values().length gives null instead of an exception.
        item.catalogEntry = type >= 0 && type < types.length ? types[type] : null;
        item.subtitle = text(c, "schedule");
        String baseDir = text(c, "base_dir");
        item.customDir = baseDir != null ? new File(baseDir) : null;
        item.firstReadDate = item.issueId != null ? MyLibraryStatsDbAdapter.getLastOpenTime(item.issueId) : null;
        return item;
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // getColumnIndex returns -1 for an unknown column, so an absent column and SQL NULL both
        // give null.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static int number(Cursor c, String column) {
        return number(c, column, 0);
    }

    private static int number(Cursor c, String column, int fallback) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? fallback : c.getInt(index);
    }

    private static boolean flag(Cursor c, String column) {
        return number(c, column) != 0;
    }

    private static Date date(Cursor c, String column) {
        String value = text(c, column);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A new formatter per call since SimpleDateFormat is not thread-safe; text that does
            // not parse as year-month-day gives null.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A copy of the item list, so callers may sort it or iterate while items change.
     */
    public final List<MyLibraryItem> getItems() {
        ensureLoaded();
        synchronized (items) {
            // Copied under the list's lock so a concurrent add cannot change it part-way through
            // the copy.
            return new ArrayList<>(items);
        }
    }

    public final int getItemCount() {
        ensureLoaded();
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * The user's own issues, downloaded or on their way; purchase-advice items are left out.
     */
    public final List<MyLibraryItem> getDownloadedItems() {
        List<MyLibraryItem> result = new ArrayList<>();
        for (MyLibraryItem item : getItems()) {
            if (!item.isReadOnly()) {
                result.add(item);
            }
        }
        return result;
    }

    public final int getDownloadedCount() {
        return getDownloadedItems().size();
    }

    /**
     * Issues the service advises to buy (stored with the "advice" column set): only their cover is
     * fetched, and opening one goes through the order screen.
     */
    public final List<MyLibraryItem> getPurchaseAdviceItems() {
        List<MyLibraryItem> result = new ArrayList<>();
        for (MyLibraryItem item : getItems()) {
            if (item.isReadOnly()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * By issue id.
     */
    public final MyLibraryItem getItem(String issueId) {
        if (issueId == null) {
            return null;
        }
        for (MyLibraryItem item : getItems()) {
            // Linear scan over a copy; with duplicate issue ids the first in list order wins, and
            // items with a null id never match.
            if (issueId.equals(item.getIssueId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * By library (row) id.
     */
    public final MyLibraryItem getItemById(long libraryId) {
        for (MyLibraryItem item : getItems()) {
            if (item.getLibraryId() == libraryId) {
                return item;
            }
        }
        return null;
    }

    /**
     * By catalog id and issue date (the day only).
     */
    public final MyLibraryItem findIssue(String cid, Date date) {
        if (cid == null || date == null) {
            return null;
        }
        // The date is reduced to its yyyyMMdd text and compared with each item's getDateString(),
        // so the time of day is ignored.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
        for (MyLibraryItem item : getItems()) {
            if (cid.equals(item.getYear()) && day.equals(item.getDateString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The latest catalog issue of filter's publication (selectedCid, services) as a locked item
     * that is not in the library, or null when the catalog has no date for it.
     */
    public static MyLibraryItem findByFilter(NewspaperFilter filter) {
        List<Publication> found = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
        for (Publication publication : found) {
            Date date = publication.getLatestIssueDate();
            // Publications with no latest date or another catalog id are skipped; the first one
            // left becomes the result.
            if (date == null || !TextUtils.equals(filter.selectedCid, publication.catalogId)) {
                continue;
            }
            MyLibraryItem item = new MyLibraryItem();
            // The id is the catalog id followed by the eight-digit day, e.g. "abc" becomes "abc"
            // plus its yyyyMMdd digits.
            item.issueId = publication.catalogId + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
            item.title = publication.title;
            item.catalogEntry = publication.type;
            item.isTrial = publication.smartEnabled;
            Service service = publication.getServices().isEmpty() ? null : publication.getServices().get(0);
            item.serviceName = service != null ? service.name : null;
            // The item gets no row id and is not added to the list or the database here.
            item.locked = true;
            return item;
        }
        return null;
    }

    /**
     * Writes the item's state after a download step changed it; observers are told when notify is
     * set and the item is downloaded.
     */
    public static void forceSyncItemState(MyLibraryItem item, boolean notify) {
        if (item == null || item.getLibraryId() <= 0) {
            return;
        }
        // The downloading bit is cleared before storing, which matches what readItem does on load.
        MyLibraryItemDbAdapter.updateState(item.getLibraryId(), item.getStatusFlags() & ~MyLibraryItem.FLAG_DOWNLOADING);
        if (notify && item.isDownloaded()) {
            PressReaderApplication.instance.getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }

    /**
     * Adds a new item to the database and the list; returns false when the row cannot be written.
     */
    private boolean addItem(MyLibraryItem item) {
        ensureLoaded();
        item.selectCacheDirectory();
        long id = MyLibraryItemDbAdapter.insertItem(item);
        // A negative id is taken as a failed insert; the item then stays out of the list and gets
        // no row id.
        if (id < 0) {
            return false;
        }
        item.libraryId = id;
        synchronized (items) {
            items.add(item);
        }
        return true;
    }

    /**
     * Refreshes the library from every service in the background.
     */
    public final void refresh() {
        // Each call submits its own task, so repeated calls queue repeated refreshes; inside it
        // the services are refreshed one after another.
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("LibraryProvider refresh") {
            @Override
            public void run() {
                for (Service service : PressReaderApplication.instance.getSessionManager().getServices(false, false)) {
                    refresh(service);
                }
            }
        });
    }

    /**
     * The hourly auto-delivery: a refresh from every service, then the auto-cleanup.
     */
    public final void sync() {
        refresh();
        // Both calls only submit tasks, so whether the cleanup runs after the refresh has ended
        // depends on how the common queue runs its tasks.
        onAutoCleanupChanged();
    }

    /**
     * Brings the service's issues of the user into the library, on the calling thread. Each issue
     * from user/getlatestreadissues that is missing or has no activation URL is asked for with
     * get-issues; an available one (result 0) gives the issue id and the activation URL that the
     * downloader reads from notes. New items are then downloaded by the download service.
     */
    public final void refresh(Service service) {
        ensureLoaded();
        // Offline, it returns before any request and sends no notification, not even on
        // REMOTE_URI; the list is still loaded first.
        if (service == null || !NetworkUtils.isConnected()) {
            return;
        }
        boolean changed = false;
        // A blocking request; a null or non-array answer skips straight to the notifications.
        JsonElement latest = new JsonWebRequest("user/getlatestreadissues").executeSync(service);
        if (latest != null && latest.isJsonArray()) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            JsonArray rows = latest.getAsJsonArray();
            for (int i = 0; i < rows.size(); i++) {
                try {
                    JsonObject row = rows.get(i).getAsJsonObject();
                    String cid = row.getAsJsonPrimitive("cid").getAsString();
                    // Dashes are removed first, so both the yyyy-MM-dd and yyyyMMdd forms of d
                    // parse with the one pattern.
                    Date date = dayFormat.parse(row.getAsJsonPrimitive("d").getAsString().replace("-", ""));
                    MyLibraryItem existing = findIssue(cid, date);
                    // An item with notes already has an activation URL from an earlier refresh and
                    // is skipped.
                    if (existing == null || existing.notes.isEmpty()) {
                        changed |= addIssue(service, cid, date, existing);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (changed) {
            PressReaderApplication.instance.getContentResolver().notifyChange(CONTENT_URI, null);
        }
        // Sent after every connected run, changed or not, so listeners can tell the refresh has
        // ended.
        PressReaderApplication.instance.getContentResolver().notifyChange(REMOTE_URI, null);
    }

    private boolean addIssue(Service service, String cid, Date date, MyLibraryItem existing) throws Exception {
        GetIssuesResponse response = WebServiceApi.getIssues(cid, date, false, service, null);
        HashMap<String, String> properties = readProperties(response);
        String activationUrl = properties.get("activation-url");
        // Only a result of exactly "0" with a non-empty activation URL counts; otherwise nothing
        // is changed.
        if (!"0".equals(properties.get("result")) || TextUtils.isEmpty(activationUrl)) {
            return false;
        }
        // Reusing the existing object keeps its row id, so updateItem writes to the same row.
        MyLibraryItem item = existing != null ? existing : new MyLibraryItem();
        String issueId = properties.get("issue-id");
        if (!TextUtils.isEmpty(issueId)) {
            item.issueId = issueId;
        }
        // The notes are replaced, not added to, so they hold just this activation URL.
        item.notes.clear();
        item.notes.add(activationUrl);
        item.serviceName = service.name;
        Publication publication = PressReaderApplication.instance.getCatalogRepository().getNewspaper(service.rowId, cid);
        String title = properties.get("issue-title");
        // The title falls back from the response to the catalog title to the cid itself; e.g. with
        // no issue-title and no catalog entry the title is the cid.
        item.title = !TextUtils.isEmpty(title) ? title : publication != null ? publication.title : cid;
        // Existing items keep their loaded isTrial, region, language and type; only new items get
        // the fields below.
        if (existing != null) {
            return MyLibraryItemDbAdapter.updateItem(item);
        }
        // isTrial is true when the publication is not in the catalog; otherwise it copies
        // smartEnabled.
        item.isTrial = publication == null || publication.smartEnabled;
        // country and language are required columns.
        item.region = publication != null && publication.countryIsoCode != null ? publication.countryIsoCode : "";
        item.language = publication != null && publication.languageIsoCode != null ? publication.languageIsoCode : "";
        if (publication != null) {
            item.catalogEntry = publication.type;
        }
        return addItem(item);
    }

    /**
     * The answer's attributes are public only through its Parcelable form.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, String> readProperties(GetIssuesResponse response) {
        HashMap<String, String> properties = new HashMap<>();
        // The parcel is recycled in finally so it goes back to the pool even when writing or
        // reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            response.writeToParcel(parcel, 0);
            // Writing leaves the position at the end; rewinding to 0 is needed before reading
            // back.
            parcel.setDataPosition(0);
            // This reads correctly only if writeToParcel writes this map first.
            parcel.readMap(properties, HashMap.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
        return properties;
    }

    /**
     * Applies the auto-cleanup setting: downloaded issues added more than that many days ago are
     * deleted, except the one being read and those marked to be kept. -1 means never.
     */
    public final void onAutoCleanupChanged() {
        final int days = PressReaderApplication.instance.getSettings().getAutoCleanup();
        if (days < 0) {
            return;
        }
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("LibraryProvider cleanup") {
            @Override
            public void run() {
                // E.g. with days 30, limit is now minus 30 days: an item added 31 days ago is
                // before it and is deleted, one added 29 days ago stays; with 0, everything added
                // before now qualifies.
                Calendar limit = Calendar.getInstance();
                limit.add(Calendar.DATE, -days);
                // Iterates a copy, so changes to the list during deleteIssue do not disturb the
                // loop.
                for (MyLibraryItem item : getItems()) {
                    // Items with no added date are never deleted.
                    if (item != currentItem && !item.isSyncPending() && !item.isReadOnly() && item.getAddedDate() != null
                            && item.getAddedDate().before(limit.getTime())) {
                        item.deleteIssue();
                    }
                }
            }
        });
    }
}
