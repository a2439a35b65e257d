/*
 * Library tests put rows straight into the database and the in-memory library, then drive the
 * library screen, auto-cleanup, the home-screen widget and clear-all-data. They check both the
 * screen and what the database holds. The fresh step undoes state that static parts carry from
 * test to test. A StubServer is started only by tests that open the library screen, and stop tears
 * it down when one exists. The helpers search view trees by text or type, list what the current
 * library page shows and idle the main looper.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryLayout;
import com.evsanor.pressreader.android.mylibrary.MyLibraryView;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Set only by startLibrary, so it stays null in tests that never open the library screen.
     */
    private StubServer server;

    /**
     * The app's static parts outlive one test's application: the database helper stays open, and
     * NetworkUtils registers its receiver once per process while each application's onTerminate
     * unregisters it. Each test starts with an empty library and the receiver on its own application.
     */
    @Before
    public void fresh() throws Exception {
        // The table and the in-memory list are emptied together, so the two agree from the first
        // row a test adds.
        DatabaseHelper.getDatabase().delete("my_library_items", null, null);
        PressReaderApplication.instance.getMyLibrary().items.clear();
        Field receiver = NetworkUtils.class.getDeclaredField("connectivityReceiver");
        receiver.setAccessible(true);
        RuntimeEnvironment.getApplication().registerReceiver((BroadcastReceiver) receiver.get(null),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** A library row as the library provider adds it: written through the DB adapter, then listed. */
    private static MyLibraryItem add(final String cid, final String name, final int daysAgo, final int flags) {
        // Double-brace initializer: the instance block of an anonymous subclass fills the fields
        // and then inserts the item, so libraryId holds what insertItem returns.
        MyLibraryItem item = new MyLibraryItem() {{
            // The issue id is the cid followed by a fixed suffix; the widget test rebuilds the
            // same string to match it.
            issueId = cid + "20260101";
            title = name;
            region = "se";
            language = "sv";
            serviceName = "";
            // readTime drops as daysAgo grows: 2 days ago gives 998 and 1 day ago gives 999, so
            // the more recently added item reads as the more recent one.
            readTime = 1000 - daysAgo;
            // The L makes the product long; in int arithmetic 25 days (2160000000 ms) would
            // already overflow.
            addedDate = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
            statusFlags.set(flags);
            libraryId = MyLibraryItemDbAdapter.insertItem(this);
        }};
        PressReaderApplication.instance.getMyLibrary().items.add(item);
        return item;
    }

    /**
     * Counts every row in the library table; the cursor is closed even if getCount throws.
     */
    private static int rows() {
        Cursor c = MyLibraryItemDbAdapter.queryAll();
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Unlike AccountJobsTest's idle, a zero or negative time never runs the looper.
     */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A new server is started and selected before the screen is built; the intent must name
     * MyLibrary or the cast fails. The screen then gets 1.5 s of looper time.
     */
    private MyLibrary startLibrary(Intent intent) throws Exception {
        server = StubServer.start();
        HttpRequestHelper.selectServer(server.xmlUrl());
        MyLibrary a = (MyLibrary) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle(1500);
        return a;
    }

    /**
     * Each adapter item is a row of cards, so the titles are listed in row order, then card order.
     */
    private static List<String> shown(MyLibrary a) {
        List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
        MyLibraryAdapter adapter = ((MyLibraryLayout) a.viewFlipper.getCurrentView()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            for (LibraryGroupItem card : ((MyLibraryAdapter.GroupedItems.Row) adapter.getItem(i)).cards) items.add(card.item);
        return titles(items);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * returns null if none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Collects MyLibraryView instances without looking inside them, so nothing within a card is
     * collected.
     */
    private static void cards(View v, List<View> out) {
        if (v instanceof MyLibraryView) out.add(v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cards(((ViewGroup) v).getChildAt(i), out);
    }

    /** Job 7: the library lists issues most recently read first, the filter panel narrows them, edit mode deletes. */
    @Test
    public void libraryListsFiltersAndDeletes() throws Exception {
        add("1001", "Alpha Daily", 2, 0);
        add("1002", "Beta Weekly", 1, 0);
        MyLibrary a = startLibrary(PressReaderApplication.instance.getSharedState().myLibraryIntent());
        // Beta Weekly, added one day ago with the higher readTime, comes first.
        assertEquals(java.util.Arrays.asList("Beta Weekly", "Alpha Daily"), shown(a));
        // on a phone the filter panel shows its rows, and both cards show whole, clear of it
        Rect panel = new Rect(), seen = new Rect();
        assertTrue(a.viewFlipper.getCurrentView().findViewById(R.id.filterPanel).getGlobalVisibleRect(panel));
        List<View> cards = new ArrayList<View>();
        cards(a.viewFlipper.getCurrentView().findViewById(R.id.ls), cards);
        assertEquals(2, cards.size());
        for (View card : cards) {
            // A card counts as whole when its visible rect is exactly its own width and height.
            assertTrue(card.getGlobalVisibleRect(seen) && seen.width() == card.getWidth() && seen.height() == card.getHeight());
            assertFalse(Rect.intersects(seen, panel));
        }

        View folder = find(a.getWindow().getDecorView(), "Alpha Daily");
        while (!folder.hasOnClickListeners()) folder = (View) folder.getParent();
        folder.performClick();
        idle(1000);
        // Opening the group narrows the list to its one issue; Back returns to the full list.
        assertEquals(java.util.Arrays.asList("Alpha Daily"), shown(a));
        a.onBackPressed();
        idle(500);

        MyLibraryAdapter adapter = ((MyLibraryLayout) a.viewFlipper.getCurrentView()).getAdapter();
        a.setEditMode(true);
        adapter.selectAll(true);
        adapter.confirmDeleteSelected();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertTrue(PressReaderApplication.instance.getMyLibrary().getItems().isEmpty());
        assertEquals(0, rows());
        assertEquals(0, shown(a).size());
    }

    /** Job 7: auto-cleanup deletes issues added before the chosen number of days, except those marked to keep. */
    @Test
    public void autoCleanupDeletesOldIssues() throws Exception {
        PressReaderApplication.instance.getSettings().setAutoCleanup(-1);
        add("1001", "Old", 10, MyLibraryItem.FLAG_DOWNLOADED);
        MyLibraryItem kept = add("1002", "Old kept", 10, MyLibraryItem.FLAG_DOWNLOADED);
        // as edit mode's "keep" marks it
        kept.setSyncPending(true);
        MyLibraryItemDbAdapter.updatePreventCleanup(java.util.Collections.singletonList(kept));
        add("1003", "Recent", 1, MyLibraryItem.FLAG_DOWNLOADED);
        // Cleanup is set to 7 only after all three rows exist, so a cleanup this change starts
        // sees every row.
        PressReaderApplication.instance.getSettings().setAutoCleanup(7);
        // Polls up to 100 rounds of at least 100 ms, about 10 seconds, until two rows remain; the
        // assertion below reports what is left if the time runs out.
        for (int i = 0; i < 100 && rows() > 2; i++) idle(100);
        assertEquals(java.util.Arrays.asList("Old kept", "Recent"), titles(PressReaderApplication.instance.getMyLibrary().getItems()));
        // What the next start reads back from the database.
        List<MyLibraryItem> read = new LibraryProvider().getItems();
        assertEquals(java.util.Arrays.asList("Old kept", "Recent"), titles(read));
        // The kept item reads back still marked, while the recent one is downloaded and unmarked.
        assertTrue(read.get(0).isSyncPending() && read.get(1).isDownloaded() && !read.get(1).isSyncPending());
    }

    private static List<String> titles(List<MyLibraryItem> items) {
        List<String> out = new ArrayList<String>();
        for (MyLibraryItem item : items) out.add(item.getTitle());
        return out;
    }

    /** Job 8 (and the open of job 7): the widget shows the library's last issue, steps to the next, and a tap opens it in the library. */
    @Test
    public void widgetShowsAndOpensIssue() throws Exception {
        int downloaded = MyLibraryItem.FLAG_DOWNLOADED | MyLibraryItem.FLAG_THUMBFILES_UNPACKED;
        add("1001", "Alpha Daily", 2, downloaded);
        add("1002", "Beta Weekly", 1, downloaded);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update for a new widget id; getViewFor returns the
        // views it built.
        int id = widgets.createWidget(MyLibraryWidgetProvider.class, R.layout.mylibrary_widget);
        View view = widgets.getViewFor(id);
        // The widget starts on the issue with the higher readTime.
        assertEquals("Beta Weekly", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        view.findViewById(R.id.widget_next).performClick();
        idle(300);
        // The views are fetched again because Next made the provider build new ones.
        view = widgets.getViewFor(id);
        assertEquals("Alpha Daily", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());

        view.findViewById(R.id.widget_item).performClick();
        idle(300);
        // The widget's tap starts an activity on the application, which is read back from its
        // shadow.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("1001" + "20260101", open.getStringExtra("issue_id"));
        // The issue's files are not on this device: the library offers to download them again.
        startLibrary(open);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.error_missing_or_corrupted_files)));
    }

    /** Job 6 in the library: on Wi-Fi a tap on an issue whose download stopped (as after a restart) downloads it again. */
    @Test
    public void tapOnStoppedIssueResumesDownloadOnWifi() throws Exception {
        AppHost.onWifi();
        MyLibraryItem item = add("1001", "Alpha Daily", 2, 0);
        MyLibrary a = startLibrary(PressReaderApplication.instance.getSharedState().myLibraryIntent());
        List<View> cards = new ArrayList<View>();
        cards(a.viewFlipper.getCurrentView().findViewById(R.id.ls), cards);
        View card = cards.get(0);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        idle(500);
        // On Wi-Fi the tap starts the download without marking the issue to keep offline.
        assertTrue(item.isDownloading());
        assertFalse(item.isKeptOffline());
    }

    /** Job 30: clearing all data wipes the resource settings and rebuilds each service's catalog from the server. */
    @Test
    public void clearAllDataRebuildsCatalog() throws Exception {
        // A full app start fills the catalog from the server, so there is something to count
        // before the clear.
        AppHost host = new AppHost();
        try {
            host.startToFirstScreen(com.evsanor.pressreader.android.se.Main.class, 30000);
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("resource_url_downloader_settings", 0);
            // commit writes at once, so the key exists before clearAllData runs.
            prefs.edit().putString("stale", "x").commit();
            List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(false, false);
            int before = NewspaperDao.countNewspapers(services);
            assertTrue(before > 0);
            PressReaderApplication.instance.clearAllData();
            assertFalse(prefs.contains("stale"));
            // The catalog is already empty when clearAllData returns; the refill comes later
            // through the looper.
            assertEquals(0, NewspaperDao.countNewspapers(services));
            // Polls up to 200 rounds of at least 100 ms, about 20 seconds, until the rebuilt
            // catalog is back to its old count.
            for (int i = 0; i < 200 && NewspaperDao.countNewspapers(services) < before; i++) idle(100);
            assertEquals(before, NewspaperDao.countNewspapers(services));
        } finally {
            host.stop();
        }
    }
}
