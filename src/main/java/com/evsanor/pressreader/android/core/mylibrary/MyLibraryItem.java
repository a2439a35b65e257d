/*
 * Models one library issue: identity read from issueId, access rights, reading progress and the
 * on-disk download state. Download progress lives as bits in statusFlags, changed through
 * changeStatusFlags and judged by updateStatusFlags against masks fixed at class load by PDF
 * support. The validity checks open the part files under getLocalDir, and cleanupInvalidFiles uses
 * them to delete broken parts and clear their bits before re-evaluating. State changes are written
 * through MyLibraryItemDbAdapter, some on the common task queue, while the loaded Issue in
 * articleList is filled by IssueLoader and dropped by selectAsCurrent.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.FileSnapshot;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceClient;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.database.ExpungeTable;
import com.evsanor.pressreader.android.core.database.PageTable;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;
import com.evsanor.pressreader.android.core.xmlmodel.IssueEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class MyLibraryItem implements Cloneable {
    /**
     * Bits of statusFlags, one per download part or state, combined and tested with the masks
     * below.
     */
    public static final int FLAG_DOWNLOADED = 1;
    public static final int FLAG_DOWNLOADING = 2;
    public static final int FLAG_THUMBFILES_UNPACKED = 4;
    public static final int FLAG_LAYOUT_UNPACKED = 8;
    public static final int FLAG_ZOOM_DOWNLOADED = 32;
    public static final int FLAG_PAGES_UNPACKED = 16;
    public static final int FLAG_PDF_DOWNLOADED = 128;
    /**
     * When set, requestDownload returns without calling the downloader, and keepOffline cancels
     * any running download.
     */
    public static final int FLAG_KEEP_OFFLINE = 256;

    /**
     * isAvailable needs every bit of this mask; set once in the static block.
     */
    private static int readyMask;
    /**
     * An item with every bit of this mask set is marked downloaded by updateStatusFlags, trial or
     * not.
     */
    protected static int completeMask;
    /**
     * Tested by isPartial; also enough for updateStatusFlags to mark a non-trial item downloaded.
     */
    private static int partialMask;
    protected long libraryId;
    protected String issueId;
    protected Date publicationDate;
    public String subtitle;
    protected String title;
    protected long mediaId;
    public Publication.PublicationType catalogEntry;
    /**
     * Set by IssueLoader to the page count of the loaded Issue, so it stays 0 until an Issue has
     * been loaded.
     */
    protected int articleCount;
    /**
     * Null until IssueLoader fills it; selectAsCurrent nulls the previous current item's copy, and
     * loadPagesMetadata and UnzipMissingTask do nothing while it is null.
     */
    public Issue articleList;
    protected boolean isTrial;
    protected String productId;
    protected String region;
    protected String language;
    protected boolean freeAccess;
    protected boolean preview;
    protected boolean expired;
    protected boolean newRelease;
    protected boolean special;
    public boolean bookmarked;

    public boolean isNew;
    protected boolean subscriberPrint;
    protected boolean subscriberEdit;
    protected boolean subscriberRead;
    protected boolean subscriberSave;
    protected boolean subscriberShare;
    public boolean locked;
    public boolean highlighted;

    protected boolean pinned;
    protected boolean favorite;
    protected boolean starred;
    protected boolean readOnly;
    protected boolean hidden;
    protected boolean offline;
    protected boolean archived;
    protected boolean shared;
    protected boolean printed;
    protected boolean finished;
    protected Date addedDate;
    protected boolean syncPending;
    protected String serviceName;
    protected int purchaseCount;
    protected int trialPageCount;
    protected boolean cloudAccess;
    protected int layoutType = -1;
    protected int issueType = -1;
    protected String folderName;
    protected String selectedYear;
    protected Date firstReadDate;
    /**
     * Starts at 1; setCurrentPage stores changes and records reading statistics only for pages
     * above 1.
     */
    protected int currentPage = 1;
    protected String sourceName;
    protected final List<String> notes = new ArrayList<>();
    protected long updatedTime;
    protected long readTime;
    /**
     * Filled on first use from issueId by getDate and getYear.
     */
    private Date dateCache;
    private String yearCache;
    protected String extraInfo = "";
    public int sortKey;
    public String coverUrl;
    protected File customDir;
    public int sortIndex;
    public IssueEntry itemExtra;
    public int pageDisplayMode = 2;
    /**
     * Largest page count reported so far; updateLoadedPages only raises it unless forced, and
     * cleanupInvalidFiles sets it back to 0.
     */
    public final AtomicInteger loadedPageCount = new AtomicInteger();
    /**
     * Within this class the bits change only through changeStatusFlags, so updates from different
     * threads do not overwrite each other.
     */
    protected AtomicInteger statusFlags = new AtomicInteger();
    /**
     * Zip check results keyed by lower-cased absolute path; Hashtable's synchronized methods let
     * threads share it.
     */
    private final Hashtable<String, FileSnapshot> fileCheckCache = new Hashtable<>();
    /**
     * Optional listener; updateLoadedPages calls onPageLoaded only when it is set.
     */
    public ItemListener callback;

    public MyLibraryItem() {
    }

    // bit masks of the parts that must be present for each download state
    static {
        // Chosen once when the class loads, so later changes in PDF support do not alter the
        // masks.
        if (PressReaderApplication.isPdfSupported()) {
            MyLibraryItem.readyMask = 212;
            MyLibraryItem.completeMask = 668;
            MyLibraryItem.partialMask = 148;

        } else {
            MyLibraryItem.readyMask = 84;
            MyLibraryItem.completeMask = 572;
            MyLibraryItem.partialMask = 52;
        }
    }

    /**
     * Requires Id and Title members; Gson's get returns null for a missing member, so getAsString
     * would then throw.
     */
    public MyLibraryItem(JsonObject json) {
        this.issueId = json.get("Id").getAsString();
        this.title = json.get("Title").getAsString();
    }

    public MyLibraryItem(JSONObject json) {
        // Fields come from the nested Issue object; optJSONObject returns null when it is absent
        // and the next line would then throw, while a missing Id or Title becomes an empty string
        // and a missing mid becomes 0.
        json = json.optJSONObject("Issue");
        this.issueId = json.optString("Id");
        this.mediaId = json.optLong("mid");
        this.title = json.optString("Title");
    }

    public final long getLibraryId() {
        return this.libraryId;
    }

    public final String getIssueId() {
        return issueId;
    }

    public final void setIssueId(final String issueId) {
        this.issueId = issueId;
    }

    public final String getYear() {
        // The year is the first four characters of issueId, cached after the first call; it stays
        // null while issueId is null or empty.
        if (yearCache == null && !TextUtils.isEmpty(issueId)) {
            yearCache = issueId.substring(0, 4);
        }
        return yearCache;
    }

    public final Date getDate() {
        // A null result (an id that does not parse) is not cached, so the next call parses again.
        if (dateCache == null) {
            dateCache = parseDate(issueId);
        }
        return dateCache;
    }

    public final Date getPublicationDate() {
        return publicationDate;
    }

    public final String getDateString() {
        return extractDatePart(issueId);
    }

    /**
     * Characters 4 through 11 of issueId, eight in all, which parseDate reads as yyyyMMdd; an id
     * shorter than twelve characters makes substring throw.
     */
    private static String extractDatePart(String issueId) {
        if (!TextUtils.isEmpty(issueId)) {
            return issueId.substring(4, 12);
        }
        return null;
    }

    public static Date parseDate(String issueId) {
        // Returns null for an empty id or text the formatter rejects; a new SimpleDateFormat per
        // call avoids sharing one, since the class is not thread-safe, and its default leniency
        // rolls out-of-range fields over instead of failing.
        String datePart = extractDatePart(issueId);
        if (!TextUtils.isEmpty(datePart)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                return sdf.parse(datePart);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final String formatDate(String format) {
        // Requires issueId to yield a date, because SimpleDateFormat.format cannot take null.
        return new SimpleDateFormat(format).format(getDate());
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final boolean isPreview() {
        return preview;
    }

    public final int getArticleCount() {
        return articleCount;
    }

    public final boolean isTrial() {
        return isTrial;
    }

    public final String getProductId() {
        return productId;
    }

    public final String getRegion() {
        return region;
    }

    public final String getLanguage() {
        return language;
    }

    public final boolean isFreeAccess() {
        return freeAccess;
    }

    public final boolean isExpired() {
        return expired;
    }

    public final boolean isNewRelease() {
        return newRelease;
    }

    public final boolean isSpecial() {
        return special;
    }

    public final boolean canRead() {
        // Allowed when the item grants the subscriber read rights or the app config enables
        // reading app-wide; canSave, canShare, canPrint and canEdit follow the same pattern.
        return subscriberRead || PressReaderApplication.instance.getAppConfig().isReadEnabled();
    }

    public final boolean isOffline() {
        return offline;
    }

    public final boolean isArchived() {
        return archived;
    }

    public final boolean canSave() {
        return subscriberSave || PressReaderApplication.instance.getAppConfig().isSaveEnabled();
    }

    public final boolean canShare() {
        return subscriberShare || PressReaderApplication.instance.getAppConfig().isShareEnabled();
    }

    public final boolean isShared() {
        return shared;
    }

    public final boolean isPrinted() {
        return printed;
    }

    public final boolean canPrint() {
        return subscriberPrint || PressReaderApplication.instance.getAppConfig().isPrintEnabled();
    }

    public final boolean canEdit() {
        return subscriberEdit || PressReaderApplication.instance.getAppConfig().isEditEnabled();
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final boolean isStarred() {
        return starred;
    }

    public final int getStatusFlags() {
        return statusFlags.get();
    }

    /**
     * Sets the bits of set and clears those of clear in one atomic step, so parts finishing together
     * on different threads keep each other's bits.
     */
    final void changeStatusFlags(int set, int clear) {
        // Retries until no other thread changed the flags between read and swap; clear is applied
        // after set, so a bit in both ends up cleared. Example: flags 6, set 1, clear 2 gives (6 |
        // 1) & ~2 = 5.
        int flags;
        do {
            flags = statusFlags.get();
        } while (!statusFlags.compareAndSet(flags, (flags | set) & ~clear));
    }

    public final boolean hasLayoutData() {
        // With PDF support this is true whatever the flags; otherwise it needs the zoom bit, and
        // hasValidZooms checks the zoom file only when this holds.
        return PressReaderApplication.isPdfSupported() || (statusFlags.get() & FLAG_ZOOM_DOWNLOADED) != 0;
    }

    public final boolean isAvailable() {
        // A read-only item is never available; otherwise it needs FLAG_DOWNLOADED or every bit of
        // readyMask.
        return !readOnly && (isDownloaded() || ((statusFlags.get() & readyMask) == readyMask));
    }

    public final boolean isReadyToOpen() {
        // Adds the layout bit to the isAvailable test.
        return isAvailable() && hasLayoutFlag();
    }

    public final boolean isPartial() {
        return ((statusFlags.get() & partialMask) == partialMask);
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    public final void setCurrentPage(final int page) {
        // The field changes at once; the database write runs later on the common queue, and the
        // statistics row is added only for a page above 1 while firstReadDate is null when the
        // task runs.
        currentPage = page;

        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("MyLibraryItem setCurrentPageNumber") {
            @Override
            public final void run() {
                MyLibraryItemDbAdapter.updateCurrentPage(libraryId, page);
                if (page > 1 && firstReadDate == null) {
                    MyLibraryStatsDbAdapter.insertStatistics(issueId, new Date());
                }
            }
        });
    }

    public final String getSourceName() {
        return sourceName;
    }

    public final String getNotesText() {
        // Joins the notes with newlines and no trailing newline; an empty list gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String note : notes) {
            if (first) {
                first = false;
            } else {
                sb.append('\n');
            }
            sb.append(note);
        }
        return sb.toString();
    }

    public final File getAdvertisementBag() {
        // Each of these path getters calls getLocalDir(true), so it creates the issue directory as
        // a side effect; the named entry itself is not created.
        return new File(getLocalDir(true), "advertisement_bag");
    }

    public final File getAdvertisementAdviceBag() {
        return new File(getLocalDir(true), "advertisement_advice_bag");
    }

    public final File getAdvertisementUnreadBag() {
        return new File(getLocalDir(true), "advertisement_unread_bag");
    }

    public final File getAdvertisementNewstandBag() {
        return new File(getLocalDir(true), "advertisement_newstand_bag");
    }

    public final File getAdvertisementNewstandAdviceBag() {
        return new File(getLocalDir(true), "advertisement_newstand_advice_bag");
    }

    public final File getAdvertisementNewstandUnreadBag() {
        return new File(getLocalDir(true), "advertisement_newstand_unread_bag");
    }

    public final File getThumbnailDir() {
        // Despite the directory-style names, thumbnail, pages, layout and zooms are read as single
        // files: the validity checks decode the first as a bitmap and open the others as zip
        // archives.
        return new File(getLocalDir(true), "thumbnail");
    }

    public File getLayoutDir() {
        return new File(getLocalDir(true), "layout");
    }

    public File getPagesDir() {
        return new File(getLocalDir(true), "pages");
    }

    public final File getZoomsDir() {
        return new File(getLocalDir(true), "zooms");
    }

    public final File getIndexDir() {
        return new File(getLocalDir(true), "index");
    }

    public File getPdfDir() {
        return new File(getLocalDir(true), "pdf");
    }

    public final long getStorageSize() {
        // Sums File.length of the direct entries only, without descending into subfolders; a
        // missing or empty directory gives 0, which formatStorageSize shows as an empty string.
        // getLocalDir(true) creates the directory if needed.
        final File dir = getLocalDir(true);
        long size = 0;
        if (dir != null) {
            final File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (final File file : files) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    public final String formatStorageSize() {
        final long size = getStorageSize();
        return size == 0 ? "" : FileUtils.formatFileSize(size);
    }

    /**
     * Prefers destination/<issueId> when it holds at least one non-empty regular file; otherwise
     * uses destination/issues/<issueId>, created only when canCreate is true. Example: an existing
     * but empty destination/<issueId> is ignored and the issues path is returned.
     */
    public final File resolveIssueDir(final File destination, final boolean canCreate) {
        File localDir;
        localDir = new File(destination, issueId);

        if (localDir.exists()) {
            final File[] files = localDir.listFiles();
            if (files != null && files.length > 0) {
                for (final File file : files) {
                    if (file.isFile() && file.length() > 0) {
                        return localDir;
                    }
                }
            }
        }

        // File(parent, child) treats the absolute child as relative to destination, giving
        // destination/issues/<issueId>.
        localDir = new File(destination, "/issues/" + issueId);

        if (canCreate) {
            localDir.mkdirs();
        }

        return localDir;
    }

    public final File getLocalDir(final boolean canCreate) {
        // A customDir set by selectCacheDirectory or setCustomDir replaces the storage lookup
        // entirely.
        if (customDir != null) {
            if (canCreate) {
                customDir.mkdirs();
            }
            return customDir;
        }
        return resolveIssueDir(DataStorageHelper.getStorageDir(canCreate), canCreate);
    }

    public final boolean isDownloaded() {
        // A read-only item reports false even when the downloaded bit is set.
        return !readOnly && (statusFlags.get() & FLAG_DOWNLOADED) != 0;
    }

    public final boolean hasThumbnailFlag() {
        return (statusFlags.get() & FLAG_THUMBFILES_UNPACKED) != 0;
    }

    public final boolean hasPagesFlag() {
        return (statusFlags.get() & FLAG_PAGES_UNPACKED) != 0;
    }

    public final boolean hasLayoutFlag() {
        return (statusFlags.get() & FLAG_LAYOUT_UNPACKED) != 0;
    }

    public final boolean hasPdfFlag() {
        return (statusFlags.get() & FLAG_PDF_DOWNLOADED) != 0;
    }

    public final boolean isDownloading() {
        return (statusFlags.get() & FLAG_DOWNLOADING) != 0;
    }

    public final boolean isKeptOffline() {
        return (statusFlags.get() & FLAG_KEEP_OFFLINE) != 0;
    }

    public final void requestDownload(final boolean resume) {
        // A kept-offline item returns here without calling the downloader.
        if ((statusFlags.get() & FLAG_KEEP_OFFLINE) != 0) {
            return;
        }

        // Without resume, an item already marked both downloaded and downloading is not requested
        // again; resume true skips this check.
        if ((statusFlags.get() & FLAG_DOWNLOADED) != 0 && (statusFlags.get() & FLAG_DOWNLOADING) != 0 && !resume) {
            return;
        }

        // The bit is set before the downloader call, so isDownloading is already true and
        // cancelDownload will send its stop message.
        changeStatusFlags(FLAG_DOWNLOADING, 0);

        PressReaderApplication.instance.downloader.requestDownload(libraryId);
    }

    public final void removeLayout() {
        if (isDownloading()) {
            cancelDownload();
        }

        // Removes the layout file, clears its bit together with FLAG_DOWNLOADED, then asks for a
        // resumed download to fetch it again unless the item is kept offline.
        getLayoutDir().delete();

        changeStatusFlags(0, FLAG_LAYOUT_UNPACKED | FLAG_DOWNLOADED);

        if (!isKeptOffline()) {
            requestDownload(true);
        }
    }

    /**
     * Returns early when the item is not downloading.
     */
    public final void cancelDownload() {
        if ((statusFlags.get() & FLAG_DOWNLOADING) == 0) {
            return;
        }

        final DownloadServiceClient downloader = PressReaderApplication.instance.downloader;
        // With no messenger no message is sent; the bit is cleared and stored in either case, also
        // when send fails.
        if (downloader.serviceMessenger != null) {
            try {
                // message 4 asks the download service to stop this item
                downloader.serviceMessenger.send(Message.obtain(null, 4, (int) libraryId, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        changeStatusFlags(0, FLAG_DOWNLOADING);
        MyLibraryItemDbAdapter.updateState(libraryId, statusFlags.get());
    }

    public final void keepOffline() {
        // The state is stored before cancelDownload, which stores it again after clearing the
        // downloading bit.
        changeStatusFlags(FLAG_KEEP_OFFLINE, 0);
        MyLibraryItemDbAdapter.updateState(libraryId, statusFlags.get());

        cancelDownload();
    }

    public final void unkeepOffline() {
        // Clearing the bit first lets the following requestDownload pass its kept-offline check.
        changeStatusFlags(0, FLAG_KEEP_OFFLINE);
        MyLibraryItemDbAdapter.updateState(libraryId, statusFlags.get());

        requestDownload(true);
    }

    public final boolean isRemovable(boolean keptOfflineCheck) {
        // Removable only when neither downloaded nor partial; with keptOfflineCheck a kept-offline
        // item is also excluded.
        return !isDownloaded() && !isPartial() && (!keptOfflineCheck || !isKeptOffline());
    }

    public final boolean canDiscard() {
        // Discardable only when downloaded, not finished or read-only, and not kept offline.
        return isDownloaded() && !isFinished() && !readOnly && !isKeptOffline();
    }

    protected final boolean isZipValid(final File localFile) {
        // Keyed by the lower-cased path, so paths differing only in case share one cache entry.
        final String key = localFile.getAbsolutePath().toLowerCase();
        if (!localFile.exists() || localFile.length() == 0) {
            fileCheckCache.remove(key);
            return false;
        }

        FileSnapshot snapshot = fileCheckCache.get(key);
        // A cache hit needs the same length, modification time and path as at the last successful
        // open; any change forces a new open.
        if (snapshot != null && localFile.exists() && localFile.length() > 0 && localFile.isFile()
                && localFile.length() == snapshot.length && localFile.lastModified() == snapshot.lastModified
                && localFile.getAbsolutePath().equalsIgnoreCase(snapshot.path)) {
            return true;
        }

        fileCheckCache.remove(key);

        try {
            // Opening a ZipFile reads the archive's central directory, so a truncated or non-zip
            // file throws here, though entry contents are not read. Only successes are cached, so
            // a failing file is reopened on each call.
            new ZipFile(localFile).close();
            fileCheckCache.put(key, new FileSnapshot(localFile));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();

            return false;
        }
    }

    private boolean hasValidThumbnail() {
        if (!hasThumbnailFlag()) {
            // An unset flag means the part is not expected, so it counts as valid; pages and
            // layout follow the same rule.
            return true;
        }

        // getLocalDir(false) keeps the null test from creating the directory, although
        // getThumbnailDir below calls getLocalDir(true).
        if (getLocalDir(false) == null) {
            return false;
        }

        final File thumbFile = getThumbnailDir();
        final BitmapFactory.Options bfo = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of each dimension, enough to show the image decodes
        // while using less memory.
        bfo.inSampleSize = 4;

        return thumbFile.exists() && BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), bfo) != null;
    }

    private boolean hasValidPages() {
        if (!hasPagesFlag()) {
            return true;
        }

        if (getLocalDir(false) == null) {
            return false;
        }

        final File file = getPagesDir();
        return file.exists() && isZipValid(file);
    }

    public final boolean hasValidLayout() {
        // don't check file if the corresponding flag is unset
        if (!hasLayoutFlag()) {
            return true;
        }

        if (getLocalDir(false) == null) {
            return false;
        }

        final File file = getLayoutDir();

        return file.exists() && isZipValid(file);
    }

    private boolean hasValidZooms() {
        // Without PDF support the zoom bit decides whether the file is checked; with PDF support
        // hasLayoutData is true, so the zoom file is checked whenever this runs.
        if (!hasLayoutData()) {
            return true;
        }

        if (getLocalDir(false) == null) {
            return false;
        }

        final File file = getZoomsDir();

        return file.exists() && isZipValid(file);
    }

    public final boolean hasValidPdf() {
        // Unlike the other checks, an unset flag counts as invalid, so with PDF support
        // cleanupInvalidFiles deletes the pdf entry and clears FLAG_DOWNLOADED for any item
        // lacking FLAG_PDF_DOWNLOADED before updateStatusFlags re-evaluates it. Only existence is
        // tested, not content.
        if (!hasPdfFlag()) {
            return false;
        }

        if (getLocalDir(false) == null) {
            return false;
        }

        final File file = getPdfDir();

        return file.exists();
    }

    public final boolean isComplete() {
        // The ternary covers only the first operand: with the PDF bit and PDF support the pdf
        // entry must exist, otherwise the zoom check applies; then the directory, thumbnail, pages
        // and layout checks must all pass.
        return (hasPdfFlag() && PressReaderApplication.isPdfSupported() ? hasValidPdf() : hasValidZooms()) && getLocalDir(false) != null && hasValidThumbnail() && hasValidPages() && hasValidLayout();
    }

    /**
     * Updates the loaded page count and notifies the callback
     */
    protected final void updateLoadedPages(final int current, boolean force) {
        // Unless forced the count only rises, so smaller late reports are dropped; example: at 5,
        // a report of 3 is ignored unless force is true. The callback receives the stored value.
        if (current > loadedPageCount.get() || force) {
            loadedPageCount.set(current);
            if (callback != null) {
                callback.onPageLoaded(loadedPageCount.get());
            }
        }
        // The first call after the item counts as downloaded stamps addedDate and stores it; later
        // calls find it set.
        if (isDownloaded() && addedDate == null) {
            addedDate = new Date();
            MyLibraryItemDbAdapter.updateDownloadDate(this);
        }
    }

    /**
     * Sets FLAG_DOWNLOADED when the required parts are present and stores the state
     */
    protected final void updateStatusFlags() {
        // FLAG_DOWNLOADED is set by any of three cases: every completeMask bit; every partialMask
        // bit on a non-trial item; or the thumbnail bit on a read-only item. This method only adds
        // the bit, never removes it.
        if ((statusFlags.get() & MyLibraryItem.completeMask) == MyLibraryItem.completeMask ||
                ((statusFlags.get() & MyLibraryItem.partialMask) == MyLibraryItem.partialMask && !isTrial)
                || ((statusFlags.get() & FLAG_THUMBFILES_UNPACKED) == FLAG_THUMBFILES_UNPACKED && readOnly)) {
            changeStatusFlags(FLAG_DOWNLOADED, 0);
        }

        // perform library update when complete item downloaded
        if (isDownloaded() && !readOnly && !locked) {
            // Runs on each call while the item counts as downloaded and is neither read-only nor
            // locked, not only on the change.
            PressReaderApplication.instance.onLibraryItemChanged(this);
        }

        // The stored state omits the downloading bit, so state read back from the database carries
        // none.
        MyLibraryItemDbAdapter.updateState(libraryId, statusFlags.get() & ~FLAG_DOWNLOADING);
    }

    /**
     * Removes files that fail validation and clears their flags
     */
    public final void cleanupInvalidFiles() {
        // Each failing part loses its file and its bit together with FLAG_DOWNLOADED.
        if (!hasValidThumbnail()) {
            final File file = getThumbnailDir();
            if (file.exists()) {
                file.delete();
            }

            changeStatusFlags(0, FLAG_THUMBFILES_UNPACKED | FLAG_DOWNLOADED);
        }

        if (!hasValidPages()) {
            final File file = getPagesDir();
            if (file.exists()) {
                file.delete();
            }

            changeStatusFlags(0, FLAG_PAGES_UNPACKED | FLAG_DOWNLOADED);
        }

        if (!hasValidLayout()) {
            final File file = getLayoutDir();
            if (file.exists()) {
                file.delete();
            }

            changeStatusFlags(0, FLAG_LAYOUT_UNPACKED | FLAG_DOWNLOADED);
        }

        // Only one of zooms or pdf is checked, chosen by PDF support.
        if (!PressReaderApplication.isPdfSupported()) {
            if (!hasValidZooms()) {
                final File file = getZoomsDir();
                if (file.exists()) {
                    file.delete();
                }

                changeStatusFlags(0, FLAG_ZOOM_DOWNLOADED | FLAG_DOWNLOADED);
            }
        } else {
            if (!hasValidPdf()) {
                final File file = getPdfDir();
                if (file.exists()) {
                    file.delete();
                }

                changeStatusFlags(0, FLAG_PDF_DOWNLOADED | FLAG_DOWNLOADED);
            }
        }

        // Re-evaluates after the clearing, so an item whose remaining bits still meet a mask
        // regains FLAG_DOWNLOADED, and the result is stored.
        updateStatusFlags();

        // Resets the count without notifying the callback.
        loadedPageCount.set(0);
    }

    public final void deleteIssue() {
        // Stops an active download before the item leaves the library.
        if ((statusFlags.get() & FLAG_DOWNLOADING) != 0) {
            cancelDownload();
        }

        // The in-memory list, content observers and database row change at once on the calling
        // thread; page and expunge rows, statistics, search index and files are handled later on
        // the common queue.
        if (PressReaderApplication.instance.getMyLibrary().currentItem == this) {
            PressReaderApplication.instance.getMyLibrary().currentItem = null;
        }

        PressReaderApplication.instance.getMyLibrary().items.remove(this);
        PressReaderApplication.instance.getContentResolver().notifyChange(LibraryProvider.CONTENT_URI, null);
        MyLibraryItemDbAdapter.deleteItem(this);

        final MyLibraryItem item = this;
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("MyLibraryItem delete") {
            @Override
            public final void run() {
                PageTable.deletePages(item);
                ExpungeTable.deleteExpunges(item);

                MyLibraryStatsDbAdapter.deleteReportedStatistics(issueId);

                PressReaderApplication.instance.getSearchDatabase().indexIssue(item);

                // deleteLocalDir uses getLocalDir(false) so no directory is created only to be
                // deleted, while getCacheDir may create the cache folder before it is removed.
                deleteLocalDir();

                FileUtils.deleteRecursively(getCacheDir());
            }
        });
    }

    protected final void deleteLocalDir() {
        final File dir = getLocalDir(false);
        if (dir != null && dir.exists()) {
            FileUtils.deleteRecursively(dir);
        }
    }

    public final void selectAsCurrent() {
        if (PressReaderApplication.instance.getMyLibrary().currentItem == this) {
            return;
        }

        if (PressReaderApplication.instance.getMyLibrary().currentItem != null) {
            // The previous current item no longer holds its loaded Issue; IssueLoader loads it
            // again if that item is later loaded.
            PressReaderApplication.instance.getMyLibrary().currentItem.articleList = null;
        }

        PressReaderApplication.instance.getMyLibrary().currentItem = this;
    }

    public final void loadPages(List<Integer> pageNumbers) {
        // Unboxes into an int array for loadPagesMetadata and discards its boolean result; a null
        // element would throw while unboxing.
        int[] results = new int[pageNumbers.size()];
        for (int i = 0; i < pageNumbers.size(); i++) {
            results[i] = pageNumbers.get(i);
        }
        loadPagesMetadata(results);
    }

    public final boolean loadPagesMetadata(int... pageNumbers) {
        // Needs a connection and a loaded Issue, otherwise returns false without a request.
        // Example: pages 3 and 4 give &issue=<issueId>&pagenumbers=3,4; no pages give
        // &pagenumbers= with nothing after it.
        if (NetworkUtils.isConnected() && articleList != null) {
            StringBuilder param = new StringBuilder();
            param.append("&issue=").append(issueId).append("&pagenumbers=");
            if (pageNumbers.length > 0) {
                for (int i = 0; i < pageNumbers.length; i++) {
                    if (i > 0) {
                        param.append(",");
                    }
                    param.append(pageNumbers[i]);
                }
            }

            try {
                JsonWebRequest request = new JsonWebRequest("pagesmetadata");
                request.extraParams = param.toString();
                JsonElement pages = request.executeSync(ServiceRegistry.getOrDefault(serviceName));
                if (pages != null && pages.isJsonArray()) {
                    JsonArray pagesArray = pages.getAsJsonArray();

                    for (int i = 0; i < pagesArray.size(); i++) {
                        JsonArray regions = pagesArray.get(i).getAsJsonObject().getAsJsonArray("Articles");

                        for (int j = 0; j < regions.size(); j++) {
                            // Checked for each region because articleList can be cleared
                            // meanwhile, for example by selectAsCurrent on another item; the
                            // method then stops with false.
                            if (articleList == null) {
                                return false;
                            }
                            JsonObject regionObj = regions.get(j).getAsJsonObject();
                            String regionId = regionObj.getAsJsonPrimitive("RegionId").getAsString();

                            // Regions whose RegionId matches no article are skipped.
                            Article region = articleList.findArticle(regionId);

                            if (region != null) {
                                // Copies the response fields as the names stand: ArticleId to
                                // articleKey, Comments to pageSpan, LikeIt to lastPage, HateIt to
                                // columnIndex, with firstPage reset to 0.
                                region.articleKey = regionObj.getAsJsonPrimitive("ArticleId").getAsString();

                                region.pageSpan = regionObj.getAsJsonPrimitive("Comments").getAsInt();

                                int likes = regionObj.getAsJsonPrimitive("LikeIt").getAsInt();
                                int dislikes = regionObj.getAsJsonPrimitive("HateIt").getAsInt();
                                region.firstPage = 0;
                                region.lastPage = likes;
                                region.columnIndex = dislikes;

                                // A JSON null BookmarkId leaves summaryText unchanged.
                                if (!regionObj.get("BookmarkId").isJsonNull()) {
                                    region.summaryText = regionObj.getAsJsonPrimitive("BookmarkId").getAsString();
                                }
                            }
                        }
                    }
                    // True once an array arrives, even if no article matched; any exception, such
                    // as a missing field, ends in false.
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: characters "07" at indexes 18 and 19 give 7; an id shorter than 20 characters or
     * non-digits there make parsing throw.
     */
    public final int getEditionNumber() {
        // Edition number is the 19th and 20th digit of the issue id
        return Integer.parseInt(issueId.substring(18, 20));
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public final Long getMediaId() {
        return mediaId;
    }

    public final Date getAddedDate() {
        return addedDate;
    }

    public final boolean isSyncPending() {
        return syncPending;
    }

    public final void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final boolean isFinished() {
        // Also true once firstReadDate is set, even while finished is false; canDiscard excludes
        // such items.
        return finished || firstReadDate != null;
    }

    public final void markFinished() {
        // Repeat calls return early, so the database write and change notification happen only on
        // the change from false to true.
        if (true == finished) {
            return;
        }

        finished = true;
        MyLibraryItemDbAdapter.updateItem(this);
        PressReaderApplication.instance.getContentResolver().notifyChange(LibraryProvider.CONTENT_URI, null);
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final int getPurchaseCount() {
        return purchaseCount;
    }

    public final int getTrialPageCount() {
        return trialPageCount;
    }

    public final int getLayoutType() {
        return layoutType;
    }

    public final int getIssueType() {
        return issueType;
    }

    public final boolean canReadWithoutPurchase() {
        // The local isTrial shadows the field; it holds only for a logged-out user with trial
        // enabled and an item flagged trial that has trial pages and no purchases. On top of that
        // one of these must hold: free access allowed in settings, an available session for a
        // service without a custom URL, or layoutType equal to 1.
        final boolean isTrial = !PressReaderApplication.instance.getAppConfig().isLoggedIn() && PressReaderApplication.instance.getAppConfig().isTrialEnabled()
                && isTrial() && getTrialPageCount() > 0 && getPurchaseCount() == 0;

        final Service service = ServiceRegistry.getOrDefault(serviceName);

        return isTrial && (PressReaderApplication.instance.getSettings().isFreeAccessAllowed()
                || (PressReaderApplication.instance.getSessionManager().isAvailable(service) && !service.hasCustomUrl())
                || layoutType == 1);
    }

    public final String getSelectedYear() {
        return selectedYear;
    }

    public final String getFolderName() {
        return folderName;
    }

    public final boolean isCurrentYear() {
        // Requires a non-empty issueId, since getYear returns null otherwise and equals would
        // throw.
        return getYear().equals(selectedYear);
    }

    public final void setSelectedYear(String year) {
        selectedYear = year;
    }

    public final void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public final long getUpdatedTime() {
        return updatedTime;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final long getReadTime() {
        return readTime;
    }

    public final boolean canAccessAll() {
        return cloudAccess || PressReaderApplication.instance.getAppConfig().isAccessAllowed();
    }

    public final void setCustomDir(File customDir) {
        this.customDir = customDir;
    }

    public final File getCustomDir() {
        return customDir;
    }

    public final File getCacheDir() {
        // With a custom dir the cache sits inside it and is created on each call; otherwise
        // DataStorageHelper supplies the issue/<issueId> cache folder.
        if (customDir != null) {
            final File dir = new File(customDir, "cache");
            dir.mkdirs();
            return dir;
        }
        return DataStorageHelper.getCacheSubdir("issue/" + issueId);
    }

    public final File getSubDir(final String name) {
        final File file = new File(getCacheDir(), name);
        file.mkdirs();
        return file;
    }

    public final File getThumbnail(final boolean quality, final int startPage, final int width, final int height) {
        return buildThumbnailFile("thumbnail", quality, startPage, width, height);
    }

    public final File getThumbnailToc(final boolean quality, final int startPage) {
        return buildThumbnailFile("thumbnail_toc", quality, startPage, 0, 0);
    }

    private File buildThumbnailFile(final String tag, final boolean quality, final int startPage, final int width, final int height) {
        // The name encodes every parameter so each variant gets its own cached file. Example:
        // quality true, startPage 3, 200 by 300 gives .<issueId>_hq_pt_3_w200_h300.jpg in the
        // thumbnail folder; the leading dot hides it on Unix-like file systems, and the TOC
        // variant uses 0 by 0.
        final StringBuilder sb = new StringBuilder(".");
        sb.append(issueId);
        if (quality) {
            sb.append("_hq");
        }
        sb.append("_pt_").append(startPage).append("_w").append(width).append("_h").append(height).append(".jpg");
        return new File(getSubDir(tag), sb.toString());
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", title, issueId);
    }

    /**
     * onPageLoaded receives the count after updateLoadedPages stores it; onChanged is not called
     * from this class.
     */
    public interface ItemListener {
        void onPageLoaded(int loadedPageCount);

        void onChanged();
    }

    public final void selectCacheDirectory() {
        // Resetting first means any failed check below leaves getLocalDir on default storage. The
        // selected folder is used only with at least 100 MiB (104,857,600 bytes) free and a
        // readable, writable issue folder, which resolveIssueDir creates there.
        customDir = null;
        final File basePath = PressReaderApplication.instance.getSettings().selectedDir;
        if (basePath != null) {
            basePath.mkdirs();
            if (DataStorageHelper.getAvailableBytes(basePath) >= 100 * 1024 * 1024) {
                final File issueDir = resolveIssueDir(basePath, true);
                if (issueDir.exists() && issueDir.canRead() && issueDir.canWrite()) {
                    customDir = issueDir;
                }
            }
        }
    }

    public List<Page> createPages(Issue issue) {
        // Left overridable, unlike most methods here, and delegates to Page.loadPages.
        return Page.loadPages(issue);
    }
}
