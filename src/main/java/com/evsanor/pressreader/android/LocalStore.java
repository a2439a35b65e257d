/*
 * An Android activity that shows the local catalog as a stack of views in a ViewFlipper: a
 * LocalStoreMain view at the bottom, with a LocalStoreDetailedList pushed for each chosen filter
 * and popped by back or section selection. Filters come from three places: the search box
 * listener, the intent extras (turned into a chain of filters by a background task), and the
 * callbacks of the views themselves through onFilterChanged. Whenever the stack changes, the
 * filter snapshots of the detailed lists are saved as JSON in the default preferences, and
 * restoreState can rebuild the stack from them. onResume and onPause pair up to register and
 * release the shelf, catalog listeners, session listener and reload timer, and finish also cancels
 * the background tasks.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.FilterSnapshot;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.ManualRefreshRunnable;
import com.evsanor.pressreader.android.localstore.LocalStoreMenuListener;
import com.evsanor.pressreader.android.localstore.LocalStoreSection;
import com.evsanor.pressreader.android.localstore.ReadStateCache;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.textview.TextViewDialog;
import com.evsanor.pressreader.android.view.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalStore extends BaseDrawerActivity implements CatalogManager.CatalogListener, ServiceMonitor.ServiceListener, LocalStoreMenuListener, Callback {

    /**
     * Static, so it is shared by every instance; saveState replaces it with a fresh snapshot of
     * the current stack each time, and restoreState may replace it with the parsed preferences
     * value.
     */
    static SavedState savedState = new SavedState();
    /**
     * Handed to the main view and to every detailed list; its services seed each new filter, and
     * its shelf is set in onResume and cleared in onPause and finish.
     */
    protected final ReadStateCache sourceStore = new ReadStateCache();
    /**
     * Last query the listener acted on; a callback with the same text is ignored, so repeated
     * change and submit events for one query do nothing.
     */
    protected String searchText = "";
    public SearchView searchView;
    /**
     * Time in milliseconds when currentFilter was accepted; together they let onFilterChanged drop
     * the same filter if it arrives again within one second.
     */
    protected long filterTime;
    protected NewspaperFilter currentFilter;
    protected ViewFlipper viewFlipper;
    protected MenuItem actionsItem;
    protected LocalStoreMain mainView;
    protected MenuItem downloadedItem;
    boolean restored;
    TextView emptyHint;
    ProgressBar statusBar;
    private View emptyView;
    private Timer reloadTimer;
    /**
     * Background task that turns the intent extras into filters; only cancelled in finish.
     */
    private AsyncTask<Void, Void, Void> catalogTask;
    /**
     * Current LocalStoreLoadTask; startCatalogTask cancels the previous one before starting
     * another, so at most one is tracked.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;
    /**
     * Set once the non-reload intent extras have been consumed, so later calls to
     * handleIntentExtras do nothing.
     */
    private boolean intentHandled;
    /**
     * Starts true and is cleared once a catalog refresh has been posted for the reloadCatalog
     * extra; onRefresh sets it again.
     */
    private boolean reloadPending = true;
    private TextViewDialog catalogUpdater;
    /**
     * Turns search text into navigation: typing on the main view pushes a filtered list, typing on
     * a detailed list narrows that list in place, and clearing the box on the only search list
     * returns to the main view.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public final boolean onQueryTextChange(final String query) {
            // Skipping an unchanged query also stops onQueryTextSubmit from pushing a second list
            // for text already handled.
            if (searchText.equals(query)) {
                return true;
            }

            searchText = query;

            // A search filter is an All filter limited to the current services and matched on
            // title.
            final NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.All);
            filter.services = sourceStore.getServices();
            filter.title = query;
            // Clearing the box while exactly one detailed list sits on the main view returns to
            // the main view, but only if that list has no category, language, country or
            // publication type, meaning it came from a plain search rather than from browsing.
            if (TextUtils.isEmpty(filter.title) && viewFlipper.getChildCount() == 2 && viewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {
                final LocalStoreDetailedList v = (LocalStoreDetailedList) viewFlipper.getCurrentView();
                if (isSearchEnabled()) {
                    final NewspaperFilter current = v.getState().filter;
                    if (current.filterType.equals(NewspaperFilter.FilterType.All) && current.category == null && current.language == null
                            && current.country == null && current.publicationType == null) {
                        // execute pops back to the main view; the focus change is posted 200 ms
                        // later on the main handler so it runs after the pop has been handled.
                        execute();
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                focusTopView();
                            }
                        }, 200);
                        return true;
                    }
                }
            }

            // On the main view a non-empty query pushes a new list, while an empty one does
            // nothing; on a detailed list the text is passed down even when empty so the list can
            // drop its title filter.
            final View topSection = viewFlipper.getCurrentView();
            if (topSection == null || topSection instanceof LocalStoreMain) {
                if (!TextUtils.isEmpty(filter.title)) {
                    onFilterChanged(filter);
                }
            } else if (topSection instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList) topSection).setSearchText(filter.title);
            }

            // Keeps the box focused while the user types, because pushing a list can move focus to
            // the new view.
            if (!TextUtils.isEmpty(query)) {
                searchView.requestFocus();
            }
            return true;
        }

        // Submitting runs the same logic as a change, then hides the keyboard and drops focus so
        // the results are visible.
        @Override
        public final boolean onQueryTextSubmit(final String query) {
            final boolean result = onQueryTextChange(query);
            if (searchView != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
            }
            return result;
        }
    };

    // lets the catalog loading task change the empty view
    static void updateEmptyView(final LocalStore store, final int visibility) {
        store.setEmptyViewVisibility(visibility);
    }

    /**
     * emptyView is an overlay above the flipper; it is shown while loading and hidden in the
     * finally block of the intent task, and onFilterChanged pushes nothing while it is visible.
     */
    private void setEmptyViewVisibility(final int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate, so the first layout already uses
        // that orientation.
        if (!DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // Pan instead of resize, so opening the keyboard from the search box does not relayout the
        // flipper.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setTitle(R.string.local_store_title);

        initDrawer();

        viewFlipper = new ViewFlipper(this, null);
        final ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        emptyView = getLayoutInflater().inflate(R.layout.local_store_empty, null);
        // The empty listener makes the overlay consume touches, so the lists under it cannot be
        // tapped while it is shown.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // swallow clicks so they do not reach the views below
            }
        });
        emptyHint = (TextView) emptyView.findViewById(R.id.txtEmptyHint);
        statusBar = (ProgressBar) emptyView.findViewById(R.id.status);

        // The overlay is added after the flipper, so it is drawn above it.
        contentFrame.addView(viewFlipper);
        contentFrame.addView(emptyView);

        setEmptyViewVisibility(View.VISIBLE);

        final Bundle bundle = getIntent().getExtras();
        // An intent with extras but without restore_state set wipes the saved stack; with no
        // extras at all the saved stack is kept.
        if (bundle != null && !bundle.getBoolean("restore_state")) {
            clearState();
        }

        // The load task runs on the thread pool and uses the static updateEmptyView to change the
        // overlay from outside this instance.
        startCatalogTask();

        trackScreen();
    }

    /**
     * Called from onCreate, onResume, onServicesChanged and every catalog update, so a newer load
     * always replaces an older one.
     */
    private void startCatalogTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LocalStoreLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public LocalStoreMain createMainView() {
        return new LocalStoreMain(this, sourceStore);
    }

    /**
     * State is persisted before the stack changes; with only the main view left, back leaves the
     * activity, otherwise it pops the top list.
     */
    @Override
    public void onBackPressed() {
        clearState();

        if (viewFlipper.getChildCount() <= 1) {
            super.onBackPressed();
        } else {
            popTopView();
        }
    }

    /**
     * The hardware menu key opens the top detailed list's action menu, anchored to the actions
     * item, instead of the activity's options menu.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            final View v = viewFlipper.getCurrentView();
            if (v instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList) v).showViewMenu(findViewById(R.id.menu_actions));
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setFlipAnimation(false) shows the view below before the old top is removed, so the flipper
     * is never left showing a removed child.
     */
    private void popTopView() {
        final View v = viewFlipper.getCurrentView();
        setFlipAnimation(false);
        viewFlipper.removeView(v);
        updateMenuItems();

        if (searchView != null && viewFlipper.getChildCount() > 0) {
            // Returning to the main view clears the query and fires the listener; an empty query
            // on the main view pushes nothing.
            if (viewFlipper.getChildCount() == 1 && viewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                searchView.setQuery("", true);
            }

            // A detailed list revealed by the pop gets the current query, so it matches what the
            // search box shows.
            if (viewFlipper.getCurrentView() instanceof LocalStoreDetailedList && searchView.getQuery().toString().length() > 0) {
                ((LocalStoreDetailedList) viewFlipper.getCurrentView()).setSearchText(searchView.getQuery().toString());

            }
        }

        if (searchView != null && viewFlipper.getChildCount() == 1) {
            focusTopView();
        }

        // Every child is cast to LocalStoreSection, so anything added to the flipper must
        // implement it.
        saveState();
        ((LocalStoreSection) viewFlipper.getCurrentView()).configureListLayout();
    }

    /**
     * Returns true only if the search box or its inner text field held focus; in either case it
     * hides the keyboard and moves focus to the top-most child, the last one in the flipper.
     */
    private boolean focusTopView() {
        boolean result = false;
        if (searchView != null && viewFlipper.getChildCount() > 0) {
            if (searchView.isFocused()) {
                result = true;
            }
            if (!result) {
                final View field = searchView.findViewById(R.id.search_src_text);

                if (field != null && field.isFocused()) {
                    result = true;
                }
            }

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            viewFlipper.getChildAt(viewFlipper.getChildCount() - 1).requestFocus();
        }
        return result;
    }

    /**
     * Two paths: a reloadCatalog extra triggers a one-off manual refresh of the main view and
     * returns without setting intentHandled; otherwise the remaining extras are read once and
     * built into filters in the background.
     */
    final void handleIntentExtras() {
        if (reloadPending && !intentHandled) {
            if (getIntent().getBooleanExtra("reloadCatalog", false)) {
                // reloadPending is cleared only when a main view is at the bottom, so without one
                // a later call tries again; a view already refreshing gets no second refresh.
                if (viewFlipper.getChildCount() > 0 && viewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                    reloadPending = false;
                    final LocalStoreMain v = (LocalStoreMain) viewFlipper.getChildAt(0);
                    if (!v.refreshing) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.postDelayed(new ManualRefreshRunnable(v), 200L);
                    }
                }
                // Leaving intentHandled unset here lets onRefresh remove reloadCatalog and call
                // this again to process the other extras.
                return;
            }

            intentHandled = true;
            final String cid = getIntent().getStringExtra("issue_cid");
            final String isoCode = getIntent().getStringExtra("countrycode");
            final String language = getIntent().getStringExtra("language_iso_code");
            final String category = getIntent().getStringExtra("category");
            final String type = getIntent().getStringExtra("publication_type");
            final String title = getIntent().getStringExtra("search_text");
            final boolean restore = getIntent().getBooleanExtra("restore_state", false);
            final NewspaperFilter filter = getIntent().getExtras() != null ? (NewspaperFilter) getIntent().getExtras().getParcelable("filter") : null;
            final String[] sequence = getIntent().getStringArrayExtra("sequence");

            // mainView must already be set, because the field initializer below reads it while the
            // task is being created on the calling thread.
            catalogTask = new AsyncTask() {
                private final String[] sections = mainView.getMainSections();
                private List<NewspaperFilter> filters = new ArrayList<NewspaperFilter>();
                private List<Publication> publications;

                @Override
                protected final Object doInBackground(Object[] params) {

                    // When the current services hold exactly one newspaper, its publications are
                    // loaded so onPostExecute can open it directly if no other filter applies.
                    List<Service> services = sourceStore.getServices();
                    if (!services.isEmpty()) {
                        if (PressReaderApplication.instance.getCatalogRepository().countNewspapers(services) == 1){
                            final NewspaperFilter filter = new NewspaperFilter();
                            filter.services = sourceStore.getServices();
                            publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
                        }
                    }

                    // Any non-empty criterion builds a chain of filters, walked in the order of
                    // the sequence extra or, without one, in the default order below.
                    if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(isoCode) || !TextUtils.isEmpty(language) || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(category) || !TextUtils.isEmpty(type)) {
                        String[] ids = sequence;
                        if (ids == null || ids.length == 0) {
                            ids = new String[]{"issue_cid", "countrycode", "language_iso_code", "category", "publication_type", "search_text"};
                        }

                        // Each step clones the last accepted filter, so criteria add up. For
                        // example, with only countrycode and search_text set, the default order
                        // accepts a country filter A, skips the empty steps, and then accepts A
                        // plus the title as B, leaving [A, B].
                        for (String section : ids) {
                            NewspaperFilter newFilter;
                            // The first filter starts from the current services and the newspaper
                            // column set; later ones inherit them through the clone.
                            if (filters.isEmpty()) {
                                newFilter = new NewspaperFilter();
                                newFilter.services = sourceStore.getServices();
                                newFilter.columns = NewspaperDao.newspaperColumns;
                            } else {
                                newFilter = (NewspaperFilter) filters.get(filters.size() - 1).clone();
                            }
                            boolean result = false;
                            switch (section) {
                                case "issue_cid":
                                    newFilter.selectedCid = cid;
                                    result = !TextUtils.isEmpty(newFilter.selectedCid);
                                    break;
                                case "countrycode":
                                    if (!TextUtils.isEmpty(isoCode)) {
                                        // The code is trimmed before lookup; an unknown code
                                        // leaves country null, so the step is rejected.
                                        newFilter.country = Country.findByIso(isoCode.trim());
                                        if (newFilter.country != null) {
                                            newFilter.label = newFilter.country.name;
                                        }
                                    }
                                    result = newFilter.country != null;
                                    break;
                                case "language_iso_code":
                                    if (!TextUtils.isEmpty(language)) {
                                        newFilter.language = new Language("", language.trim());
                                        if (newFilter.language != null) {
                                            newFilter.label = newFilter.language.displayName;
                                        }
                                    }
                                    result = newFilter.language != null;
                                    break;
                                case "search_text":
                                    newFilter.title = title;
                                    result = !TextUtils.isEmpty(newFilter.title);
                                    break;
                                case "category":
                                    if (!TextUtils.isEmpty(category)) {
                                        // The category name is matched case-insensitively against
                                        // the categories of an unfiltered query, and the first
                                        // match wins.
                                        for (final Category c : PressReaderApplication.instance.getCatalogRepository().getCategories(new NewspaperFilter(), false)) {
                                            if (category.equalsIgnoreCase(c.name) || category.equalsIgnoreCase(c.name)) {
                                                newFilter.category = c;
                                                newFilter.label = newFilter.category.displayName;
                                                break;
                                            }
                                        }
                                    }
                                    result = newFilter.category != null;
                                    break;
                                case "publication_type":
                                    if (!TextUtils.isEmpty(type)) {
                                        // Only the words magazines and newspapers, in any case,
                                        // are recognised; any other value leaves result false and
                                        // the step is skipped.
                                        if (type.equalsIgnoreCase("magazines")) {
                                            newFilter.publicationType = Publication.PublicationType.Magazine;
                                            newFilter.label = PressReaderApplication.instance.getString(R.string.magazines);
                                            result = true;
                                        } else if (type.equalsIgnoreCase("newspapers")) {
                                            newFilter.publicationType = Publication.PublicationType.Newspaper;
                                            newFilter.label = PressReaderApplication.instance.getString(R.string.newspapers);
                                            result = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A step is kept only if it is valid and its filter still matches at
                            // least one publication, so the chain never leads to an empty list.
                            if (result && !PressReaderApplication.instance.getCatalogRepository().queryFiltered(newFilter).isEmpty()) {
                                filters.add(newFilter);
                            }
                        }
                    }

                    // A parcelable filter extra overrides the whole chain and is kept only if it
                    // matches something.
                    if (filter != null) {
                        filters.clear();
                        if (!PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter).isEmpty()) {
                            filters.add(filter);
                        }
                    }
                    return null;
                }

                @Override
                protected final void onPostExecute(final Object result) {
                    // A cancelled task or a closing activity must not touch the views.
                    if (isCancelled() || isFinishing()) {
                        return;
                    }
                    try {
                        if (!filters.isEmpty()) {
                            for (NewspaperFilter f : filters) {
                                // The listener is detached while the query is set, so setting it
                                // does not start a second search; it is reattached once the box is
                                // expanded and unfocused.
                                if (!TextUtils.isEmpty(f.title) && searchView != null) {
                                    searchView.setOnQueryTextListener(null);
                                    searchView.setQuery(f.title, false);
                                    searchView.setIconified(false);
                                    searchView.clearFocus();
                                    searchView.setOnQueryTextListener(queryListener);
                                }
                                TextUtils.isEmpty(f.selectedCid);
                                // Filters are handed to onFilterChanged in chain order, so each
                                // accepted step becomes the next list in the stack.
                                onFilterChanged(f);
                            }
                        } else if (isSingleCatalog(publications)) {
                            final NewspaperFilter filter = new NewspaperFilter();
                            filter.services = sourceStore.getServices();
                            filter.selected = publications.get(0);
                            onFilterChanged(filter);
                        } else if (restore) {
                            restoreState();
                        }
                    } finally {
                        saveState();
                        setEmptyViewVisibility(View.GONE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True only for a non-null list with exactly one entry.
     */
    public boolean isSingleCatalog(List<Publication> publications) {
        return publications != null && publications.size() == 1;
    }

    protected final void restoreState() {
        // An empty stored string keeps the current in-memory state; a parse failure, including
        // Gson classes missing at runtime, falls back to an empty state.
        final String json = PressReaderApplication.instance.getSettings().getDefaultPrefs().getString("localstore_state", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                savedState = new Gson().fromJson(json, LocalStore.SavedState.class);
            } catch (Exception | NoClassDefFoundError e) {
                savedState = new SavedState();
            }
        }
        // One detailed list is pushed per snapshot, in saved order, with the search box updated
        // while its listener is detached so no extra search is triggered.
        for (FilterSnapshot state : savedState.states) {
            if (!TextUtils.isEmpty(state.filter.title) && searchView != null) {
                searchView.setOnQueryTextListener(null);
                searchView.setQuery(state.filter.title, false);
                searchView.setOnQueryTextListener(queryListener);
            }
            final LocalStoreDetailedList v = createDetailedList(state);
            viewFlipper.addView(v);
            viewFlipper.showNext();
        }
        updateMenuItems();
    }

    public LocalStoreDetailedList createDetailedList(final FilterSnapshot snapshot) {
        return new LocalStoreDetailedList(this, sourceStore, snapshot);
    }

    /**
     * Only detailed lists are saved, bottom to top; the main view is always rebuilt by the
     * activity itself. apply writes asynchronously, and any failure is ignored so saving never
     * interrupts navigation.
     */
    private void saveState() {
        savedState = new SavedState();
        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            final View v = viewFlipper.getChildAt(i);
            if (v instanceof LocalStoreDetailedList) {
                savedState.states.add(((LocalStoreDetailedList) v).getState());
            }
        }

        try {
            PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().putString("localstore_state", new Gson().toJson(savedState)).apply();
        } catch (Exception | NoClassDefFoundError e) {
        }
    }

    /**
     * Forward slides left and shows the next child, so callers must add the new view first;
     * backward slides right and shows the previous child.
     */
    private void setFlipAnimation(final boolean forward) {
        if (forward) {
            viewFlipper.setInAnimation(this, R.anim.slide_left_in);
            viewFlipper.setOutAnimation(this, R.anim.slide_left_out);
            viewFlipper.showNext();
        } else {
            viewFlipper.setInAnimation(this, R.anim.slide_right_in);
            viewFlipper.setOutAnimation(this, R.anim.slide_right_out);
            viewFlipper.showPrevious();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no services registered the activity is replaced by the splash screen; its extras
        // are passed on together with this class name, so the splash can come back here.
        if (ServiceRegistry.count() == 0) {
            Intent root = PressReaderApplication.instance.getSharedState().splashIntent();
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                root.putExtras(getIntent().getExtras());
                root.putExtra("next_activity_class_name", LocalStore.class.getName());
            }
            startActivity(root);
            finish();
        }

        // The shelf is recreated on every resume because onPause sets it to null.
        sourceStore.setShelf(new LocalStoreShelf(this, this));
        updateMenuItems();
        setCatalogListening(true);

        refreshViews();

        PressReaderApplication.instance.getSessionManager().addListener(this);

        startCatalogTask();
        // Any earlier timer is cancelled first, so only one timer is ever running.
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        // A daemon timer re-registers catalog listeners every 120000 ms (two minutes), starting
        // two minutes after resume; it runs on the timer thread, not the UI thread.
        reloadTimer = new Timer("Reload Catalog", true);
        reloadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                setCatalogListening(true);
            }
        }, 120000, 120000);
        // Auto-scroll is only switched on when the main view is the only child.
        if (viewFlipper.getChildCount() == 1 && viewFlipper.getCurrentView() instanceof LocalStoreMain) {
            ((LocalStoreMain) viewFlipper.getCurrentView()).setAutoScroll(true);
        }
    }

    @Override
    protected void onStop() {
        // Releases the catalog updater dialog, if any, when the activity stops.
        if (catalogUpdater != null) {
            catalogUpdater.release();
            catalogUpdater = null;
        }
        super.onStop();
    }

    /**
     * Central navigation step: it drops duplicates, then either opens another screen or pushes a
     * new detailed list and persists the stack.
     */
    @Override
    public final void onFilterChanged(NewspaperFilter f) {
        // An empty-title filter arriving while the search box has focus is ignored; focusTopView
        // also hides the keyboard.
        if (TextUtils.isEmpty(f.title) && focusTopView()) {
            return;
        }

        // Debounce by string form: a filter accepted at 1000 ms followed by an equal one at 1800
        // ms is dropped, but one at 2100 ms is accepted; the absolute value also covers a clock
        // set backwards.
        if (currentFilter != null && currentFilter.toString().equals(f.toString()) && Math.abs(filterTime - System.currentTimeMillis()) < 1000) {
            return;
        }
        currentFilter = (NewspaperFilter) f.clone();
        filterTime = System.currentTimeMillis();

        // The filter is recorded before the overlay check, so an equal filter sent again within a
        // second is dropped as well.
        clearState();
        if (emptyView.getVisibility() == View.VISIBLE) {
            return;
        }
        // The clone keeps the caller's filter, and the saved currentFilter, untouched by the
        // changes below.
        f = (NewspaperFilter) f.clone();
        f.loadSupplements = true;

        // A selected publication without editions opens the order screen; a service name is sent
        // only when the filter has exactly one service, otherwise it is empty.
        if (f.selected != null && f.selected.editions.isEmpty()) {
            saveState();
            Service service = null;
            if (f.services.size() == 1) {
                service = f.services.get(0);
            }

            Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntent()
                    .putExtra("new_order_cid", f.selected.catalogId)
                    .putExtra("service_name", service == null ? "" : service.name)
                    .putExtra("title", f.selected.title)
                    .putExtra("favorites", f.selected.favorite);

            // For the Recently filter, a downloaded library issue for the latest date is made
            // current and opened in the reader, which replaces the order intent; otherwise the
            // order screen gets that date in yyyy-MM-dd form.
            if (NewspaperFilter.FilterType.Recently.equals(f.filterType) && f.selected != null && f.selected.latestDate != null) {
                final MyLibraryItem libItem = PressReaderApplication.instance.getMyLibrary().findIssue(f.selected.catalogId, f.selected.latestDate);
                if (libItem != null && libItem.isDownloaded()) {
                    libItem.selectAsCurrent();
                    intent = PressReaderApplication.instance.getSharedState().newspaperViewIntent();
                } else {
                    intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(f.selected.latestDate));
                }
            } else if (NewspaperFilter.FilterType.LinkedServiceWithDates.equals(f.filterType) && f.selected != null && f.selected.latestDate != null) {
                intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(f.selected.latestDate));
            }
            startActivity(intent);

            return;
        }

        // Downloaded and PurchaseAdvices filters open the library filtered by that type instead of
        // pushing a list.
        if (f.filterType == NewspaperFilter.FilterType.Downloaded || f.filterType == NewspaperFilter.FilterType.PurchaseAdvices) {
            startActivity(PressReaderApplication.instance.getSharedState().filteredLibraryIntent(f.filterType));
            return;
        }

        f.maxCount = 0;
        // The sort order comes from the user's local store setting.
        f.sortOrder = PressReaderApplication.instance.getSettings().getLocalStoreSort();

        // A blocked publication is shown as its own group, with the title used as both group and
        // label.
        if (f.selected != null && f.selected.isBlocked) {
            f.group = f.selected.title;
            f.label = f.group;
        }

        // The new list starts unselected; the view is added before the forward flip, as
        // setFlipAnimation requires.
        FilterSnapshot state = new FilterSnapshot(f);
        state.selected = false;
        final LocalStoreDetailedList v = createDetailedList(state);
        viewFlipper.addView(v);
        setFlipAnimation(true);
        updateMenuItems();

        trackScreen();
        saveState();
    }

    /**
     * Persists a snapshot of whatever stack is present at the time of the call.
     */
    final void clearState() {
        savedState = null;
        saveState();
    }

    /**
     * section is the stack index of the list to return to, where 0 is the main view. For 5
     * children and section 1, 5-1-2 = 2 removals at index 2 leave [0, 1, 4], and popTopView then
     * removes the shown child 4, leaving 1 on top.
     */
    @Override
    public final void onSectionSelected(int section) {
        if (viewFlipper.getChildCount() <= 1) {
            updateMenuItems();
            return;
        }
        if (section < viewFlipper.getChildCount() - 2) {
            final int detailedViewsCount = viewFlipper.getChildCount() - section - 2;
            for (int j = 0; j < detailedViewsCount; j++) {
                viewFlipper.removeViewAt(section + 1);
            }
        }
        popTopView();
    }

    /**
     * Allows another reload, and removes reloadCatalog once so that handleIntentExtras, run only
     * while the main view is alone, takes the normal extras path.
     */
    @Override
    public final void onRefresh() {
        reloadPending = true;
        if (getIntent().getBooleanExtra("reloadCatalog", false)) {
            getIntent().removeExtra("reloadCatalog");
            if (viewFlipper.getChildCount() == 1) {
                handleIntentExtras();
            }
        }
    }

    /**
     * Builds the screen path from the titles of the detailed lists, for example main plus lists
     * titled Canada and News gives localstore/Canada/News, and the payment manager gets
     * /pressreader/localstore/Canada/News.
     */
    private void trackScreen() {
        StringBuilder screenName = new StringBuilder("localstore");
        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            View v = viewFlipper.getChildAt(i);
            if (v instanceof LocalStoreDetailedList) {
                screenName.append("/");
                screenName.append(((LocalStoreDetailedList) v).getTitle());
            }
        }

        PressReaderApplication.instance.getAnalyticsTracker().setCurrentScreen(this, screenName.toString(), "PR_Catalog");

        PressReaderApplication.instance.getPaymentManager().trackScreen(String.format("/pressreader/%s", screenName));
    }

    /**
     * The main view shows the downloaded item and hides actions, and a detailed list does the
     * opposite; both items can be null before the options menu is created.
     */
    public void updateMenuItems() {
        final View section = viewFlipper.getCurrentView();
        if (section instanceof LocalStoreMain) {
            ((LocalStoreMain) section).setupActionBar();
            if (actionsItem != null) {
                actionsItem.setVisible(false);
            }
            if (downloadedItem != null) {
                setItemVisible(downloadedItem, true);
            }
        } else if (section instanceof LocalStoreDetailedList) {
            ((LocalStoreDetailedList) section).setupActionBar();
            if (actionsItem != null) {
                actionsItem.setVisible(true);
            }
            if (downloadedItem != null) {
                setItemVisible(downloadedItem, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(getMenuResource(), menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // A hide_search extra hides the search box for this launch.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("hide_search", false)) {
            searchView.setVisibility(View.GONE);
        }
        // On large tablets the box stays expanded and is capped at 250 dp; clearFocus stops it
        // from taking focus and opening the keyboard on start.
        if (DisplayUtils.isTablet() && DisplayUtils.screenSize > 3) {
            searchView.setIconifiedByDefault(false);
            searchView.setMaxWidth(DisplayUtils.dpToPx(250));
            searchView.clearFocus();
        }
        searchView.setQueryHint(PressReaderApplication.instance.getString(R.string.search_local_store));
        searchView.setOnQueryTextListener(queryListener);
        downloadedItem = menu.findItem(R.id.menu_downloaded);
        setItemVisible(downloadedItem, true);
        actionsItem = menu.findItem(R.id.menu_actions);
        actionsItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    public int getMenuResource() {
        return R.menu.local_store;
    }

    /**
     * Null-safe, because menu items may not exist yet.
     */
    private static void setItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * The actions item opens the top list's menu and is consumed; the downloaded item opens the
     * library and then still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_actions) {
            final View v = viewFlipper.getCurrentView();
            if (v instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList) v).showViewMenu(findViewById(R.id.menu_actions));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_downloaded) {
            openDownloadedIfAny();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The "downloaded" menu action: opens My Library.
     */
    protected void openDownloadedIfAny() {
        startActivity(PressReaderApplication.instance.getSharedState().myLibraryIntent());
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the shelf, timer, catalog and session listeners are all dropped so
        // nothing calls back into a paused activity.
        sourceStore.setShelf((MyLibraryBase) null);

        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }

        setCatalogListening(false);

        PressReaderApplication.instance.getSessionManager().removeListener(this);

        // Every child is released, and the stack is then saved so it can be restored later.
        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            ((LocalStoreSection) viewFlipper.getChildAt(i)).release();
        }

        saveState();
        super.onPause();
    }

    /**
     * Also covers finishing straight from onResume; unlike onPause, it cancels both background
     * tasks so their results are never applied.
     */
    @Override
    public void finish() {
        sourceStore.setShelf((MyLibraryBase) null);

        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }

        if (catalogTask != null) {
            catalogTask.cancel(true);
            catalogTask = null;
        }

        setCatalogListening(false);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.finish();
    }

    /**
     * Called by the load task when the set of services changed: the catalog listeners are added
     * for the new services.
     */
    final void onServicesReloaded() {
        setCatalogListening(true);
    }

    /**
     * Adds or removes this activity as listener for every registered service at the moment of the
     * call.
     */
    private void setCatalogListening(final boolean listening) {
        for (final Service service : ServiceRegistry.getAll()) {
            if (listening) {
                CatalogManager.addListener(service, this);
            } else {
                CatalogManager.removeListener(service, this);
            }
        }
    }

    @Override
    public final void onCatalogUpdated(final CatalogManager source) {

    }

    /**
     * May be called off the UI thread, so the work is posted there; the children are copied to a
     * list first so a callback that changes the flipper does not affect the loop, then a fresh
     * load starts.
     */
    @Override
    public final void onItemsUpdated(final CatalogManager source, final boolean succeded, final List<Publication> publications) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final List<CatalogManager.CatalogListener> listeners = new ArrayList<CatalogManager.CatalogListener>();
                for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                    listeners.add((CatalogManager.CatalogListener) viewFlipper.getChildAt(i));
                }
                for (final CatalogManager.CatalogListener l : listeners) {
                    l.onItemsUpdated(source, succeded, publications);
                }
                startCatalogTask();
            }
        });
    }

    /**
     * Looks only at lists above the main view: if any of them is no longer loading, the stack is
     * popped back to the main view; then each remaining view, top down, reconfigures its layout.
     */
    final void refreshViews() {
        boolean allEmpty = true;

        for (int i = 1; i < viewFlipper.getChildCount(); i++) {
            if (!((LocalStoreSection) viewFlipper.getChildAt(i)).isLoading()) {
                allEmpty = false;
                break;
            }
        }
        if (!allEmpty) {
            while (viewFlipper.getChildCount() > 1) {
                popTopView();
            }
        }

        for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
            final View v = viewFlipper.getChildAt(i);
            ((LocalStoreSection) v).configureListLayout();
        }
    }

    /**
     * Posted to the UI thread, which re-registers listeners for the new services and reloads.
     */
    @Override
    public final void onServicesChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                setCatalogListening(true);
                startCatalogTask();
            }
        });
    }

    public final ViewFlipper getViewFlipper() {
        return viewFlipper;
    }

    public void onOffline() {

    }

    /**
     * Always true here; checked by the query listener before clearing the box returns to the main
     * view.
     */
    public boolean isSearchEnabled() {
        return true;
    }

    /**
     * Pops back to the main view through onBackPressed, so each step also persists state; the loop
     * stops at one child and never leaves the activity.
     */
    @Override
    public final void execute() {
        while (viewFlipper.getChildCount() > 1) {
            onBackPressed();
        }
    }

    /**
     * JSON form of the stack: one snapshot per detailed list, bottom to top; the private
     * constructor limits creation to this class and to Gson.
     */
    static class SavedState {
        List<FilterSnapshot> states = new ArrayList<FilterSnapshot>();

        private SavedState() {
        }
    }
}
