/*
 * Opens the local store activity against a StubServer and checks which publication titles it
 * lists: on the hub, in the detailed list after a filter change and an alphabetical sort, and in
 * search results. open registers the default download service, creates the catalog for it and
 * builds the store; top then polls the main looper until the adapter of the view the store's
 * flipper shows lists the wanted titles, or 20 s pass. Each test asserts on what top returns, so a
 * timeout shows up as a list mismatch.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.localstore.LocalStoreAdapter;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.ThemedPopup;

import server.StubServer;

/** Store jobs: 2 hub, 3 detailed list with its sort menu, 4 search; against the server replacement's titles. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /** stubs/server/titles.properties, alphabetical. */
    static final List<String> TITLES = Arrays.asList("Business Daily", "Home and Garden", "Morning Courier", "Nature Monthly");
    private StubServer server;
    /**
     * Set by open and read by top, so every test calls open before top.
     */
    private LocalStore store;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Registers the device with the server replacement, as a reset of activation does, and opens the store. */
    private void open() throws Exception {
        server = StubServer.start();
        HttpRequestHelper.selectServer(server.xmlUrl());
        // The catalog is created for the registered service before the store activity is built.
        CatalogManager.getOrCreate(PressReaderApplication.instance.getDownloadManager().registerDefault());
        Intent intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
        // The class named by the intent is checked by asSubclass, which throws ClassCastException
        // if it is not a LocalStore.
        store = (LocalStore) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(LocalStore.class), intent).setup().get();
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> out = new ArrayList<String>();
        // Any other adapter, and null, gives an empty list.
        if (adapter instanceof LocalStoreAdapter) for (Publication p : ((LocalStoreAdapter) adapter).getItems()) out.add(p.title);
        return out;
    }

    /** Idles the main looper until the top view's adapter lists the titles wanted (in that order, or in any order), 20 s at most; returns the last list seen. */
    private List<String> top(List<String> want, boolean ordered) throws InterruptedException {
        // seen starts as the same empty list as t, so the loop runs at least once unless want is
        // itself empty, in which case an empty list comes back at once.
        List<String> t = new ArrayList<String>(), seen = t;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !want.equals(seen); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Object v = store.getViewFlipper().getCurrentView();
            // On the hub the first section's adapter is read, on the detailed list its own
            // adapter; any other view yields an empty list.
            t = titles(v instanceof LocalStoreMain ? ((ListLayout) ((LocalStoreMain) v).sectionContainer.getChildAt(0)).getAdapter()
                    : v instanceof LocalStoreDetailedList ? ((LocalStoreDetailedList) v).getAdapter() : null);
            seen = new ArrayList<String>(t);
            // Unordered mode sorts the copy, so it can match only a want list that is already
            // alphabetical, as TITLES is.
            if (!ordered) seen.sort(null);
        }
        return seen;
    }

    @Test
    public void hubShowsTheCatalogTitles() throws Exception {
        open();
        assertEquals(TITLES, top(TITLES, false));
    }

    @Test
    public void detailedListSortsByTheViewMenu() throws Exception {
        open();
        top(TITLES, false);
        // Filtering to all titles is expected to switch the flipper to the detailed list, which
        // the cast below relies on.
        store.onFilterChanged(new NewspaperFilter(NewspaperFilter.FilterType.All));
        top(TITLES, false);
        LocalStoreDetailedList list = (LocalStoreDetailedList) store.getViewFlipper().getCurrentView();
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        list.populateViewMenu(items, ThemedPopup.create(store));
        MenuListItem.RadioMenuAdapter menu = new MenuListItem.RadioMenuAdapter(store, items);
        // The alphabetical item is found by its sort_alphabet title and clicked through the row
        // view the radio adapter builds, as the open menu would.
        for (int i = 0; i < items.size(); i++)
            if (store.getString(com.evsanor.pressreader.android.R.string.sort_alphabet).equals(items.get(i).getTitle()))
                menu.getView(i, null, list).performClick();
        // The click must store Title as the sort order, and the list must then come out in TITLES
        // order without any sorting by top.
        assertEquals(NewspaperFilter.SortOrder.Title, PressReaderApplication.instance.getSettings().getLocalStoreSort());
        assertEquals(TITLES, top(TITLES, true));
    }

    @Test
    public void searchListsTheMatchingTitle() throws Exception {
        open();
        top(TITLES, false);
        // Submitting the lowercase query must leave only the one matching title, shown in the
        // detailed list.
        store.searchView.setQuery("nature", true);
        assertEquals(Arrays.asList("Nature Monthly"), top(Arrays.asList("Nature Monthly"), true));
        assertTrue(store.getViewFlipper().getCurrentView() instanceof LocalStoreDetailedList);
    }
}
