/*
 * Builds and runs a side navigation drawer: it inflates a layout holding a DrawerLayout, a
 * ListView menu with a profile header, and a content frame where the host puts its screen.
 * rebuildMenu fills a fresh adapter with items chosen from app config, connectivity and session
 * services. refresh rebuilds only when the services change or there is no menu yet, then runs an
 * AsyncTask. That task first updates the profile header on the UI thread, then loads favorite
 * publications in the background, then splices them under the publications item. Connectivity and
 * service callbacks, plus a content observer on the library provider, keep the menu current until
 * onDetachedFromWindow unregisters them.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Account;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the session manager and NetworkUtils in its constructor, so each instance stays
 * a listener until it is detached from the window.
 */
public class DrawerLayoutEx extends LinearLayout implements NetworkUtils.ConnectivityListener, ServiceMonitor.ServiceListener {
    /**
     * Calls refresh at once so the menu and profile header exist; a drawer built through the
     * constructor alone has no adapter, and getAdapter returns null until rebuildMenu runs.
     */
    public static DrawerLayoutEx create(Context context) {
        DrawerLayoutEx drawer = new DrawerLayoutEx(context, null);
        drawer.refresh();
        return drawer;
    }

    /**
     * Forwards to the inner DrawerLayout so the toggle receives its open and close events.
     */
    public void setDrawerListener(ActionBarDrawerToggle listener) {
        drawerLayout.setDrawerListener(listener);
    }

    /**
     * Registered in the constructor on LibraryProvider.CONTENT_URI and unregistered on detach; it
     * rewrites the downloaded item's subtitle from the library count.
     */
    private final ContentObserver downloadCountObserver;
    public final DrawerLayout drawerLayout;
    private final View drawerContainer;
    private final ViewGroup secondaryMenuContainer;
    protected final ListView drawerList;

    private final ViewGroup contentFrame;
    /**
     * The view currently placed in contentFrame, kept so setContentLayout can remove it before
     * adding a replacement.
     */
    private View contentView;
    /**
     * Favorite publication items from the last finished refresh, in query order; null when the
     * background step was skipped or found nothing. They sit in the adapter only while
     * publicationsExpanded is true.
     */
    List<MenuListItem> favoriteItems;
    /**
     * Newspaper count from the last refresh, or null when the background step was skipped; shown
     * as the publications subtitle only when there are no favorite items.
     */
    Integer favoritesCount;
    /**
     * Recreated by addPublicationsItem on every rebuild; favorite items are inserted directly
     * after it.
     */
    MenuListItem publicationsItem;
    /**
     * Set by createProfileView, which runs only while the list has no header view; refresh writes
     * the header's title, account and photo through it.
     */
    ProfileViewHolder profileHolder;
    private MenuListItem downloadedItem;

    /**
     * Position 0 of the list is the profile header, so this scrolls back to it; any Throwable is
     * printed and not rethrown.
     */
    public final void scrollToTop() {
        try {
            drawerList.smoothScrollToPosition(0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the three views of the profile header once by id so refresh can rewrite them
     * without searching again.
     */
    private final class ProfileViewHolder {
        private ImageView photo;
        TextView titleView;
        private TextView accountView;

        public ProfileViewHolder(View convertView) {
            this.photo = (ImageView) convertView.findViewById(R.id.image);
            this.titleView = (TextView) convertView.findViewById(R.id.title);
            this.accountView = (TextView) convertView.findViewById(R.id.account);
        }

        public final void setTitle(String newTitle) {
            this.titleView.setText(newTitle);
        }

        public final void setAccount(String newName) {
            this.accountView.setText(newName);
            // A null or empty name hides the account line entirely, so setAccount(null) collapses
            // it.
            this.accountView.setVisibility(TextUtils.isEmpty(newName) ? View.GONE : View.VISIBLE);
        }

        public final void setPhoto(Bitmap newPhoto) {
            // A null bitmap falls back to the user_photo drawable, so the header never shows an
            // empty image.
            if (newPhoto != null) {
                this.photo.setImageBitmap(newPhoto);
                return;
            }
            this.photo.setImageDrawable(DrawerLayoutEx.this.getResources().getDrawable(R.drawable.user_photo));
        }
    }

    /**
     * Set by rebuildMenu to whether the home feed item was added; the tooltip drops its tip when
     * this is false.
     */
    private boolean homeFeedEnabled;

    public ToolTipController leftMenuTooltip;

    /**
     * Once a header view exists, ListView wraps the adapter in a HeaderViewListAdapter, so the
     * MenuAdapter set by rebuildMenu is unwrapped here. Returns null before the first setAdapter.
     */
    final MenuListItem.MenuAdapter getAdapter() {
        return drawerList.getAdapter() != null ? (MenuListItem.MenuAdapter) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter() : null;
    }

    public ViewGroup getSecondaryMenuContainer() {
        return secondaryMenuContainer;
    }

    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as parent, so the findViewById calls below locate the layout's
        // children.
        LayoutInflater.from(context).inflate(R.layout.drawer_layout, this);

        // The context is cast to Activity, so this view must be created from an Activity.
        this.leftMenuTooltip = new ToolTipController((Activity) this.getContext(),
                LayoutInflater.from(getContext()).inflate(R.layout.tooltip_left_menu, (ViewGroup) null)) {
            @Override
            protected final void updateContent() {
                // Passes the home-feed tip key to AppPreferences.addUnseenTips, then removes it
                // again when the menu has no home feed item, so the tip is tracked only while that
                // item exists.
                PressReaderApplication.instance.getSettings();
                AppPreferences.addUnseenTips(trackedItems, new String[] { "left_menu_home_feed_invisibility" });
                if (!homeFeedEnabled) {
                    trackedItems.remove("left_menu_home_feed_invisibility");
                }
            }

            @Override
            protected final void bindContent(View layout) {
                ToolTipView tipsLeftMenu = (ToolTipView) layout.findViewById(R.id.tipsTopStories);
                tipsLeftMenu.getTextView().setText(R.string.tips_left_menu);
                // The tip is shown only when its key survived updateContent.
                tipsLeftMenu.setVisibility(trackedItems.contains("left_menu_home_feed_invisibility") ? View.VISIBLE
                        : View.GONE);
                tipsLeftMenu.setArrowVisibility(true, false, false, false);
                RelativeLayout.LayoutParams tipsParams = (RelativeLayout.LayoutParams) tipsLeftMenu.getLayoutParams();
                // Places the tip below the action bar plus 100 dp, and near the drawer list's
                // right edge. Example at density 2 with a 112 px bar and a 600 px list width: top
                // is 112 + 200 = 312 px and left is 600 - 10 = 590 px.
                tipsParams.topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + DisplayUtils.density * 100f);
                tipsParams.leftMargin = (int) (drawerList.getLayoutParams().width - 5f * DisplayUtils.density);
            }
        };

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerContainer = findViewById(R.id.drawer_container);
        this.secondaryMenuContainer = (ViewGroup) findViewById(R.id.drawer_secondary);
        this.drawerList = (ListView) findViewById(R.id.drawer_list);
        this.contentFrame = (ViewGroup) findViewById(R.id.content_frame);

        // The end-side drawer stays closed and cannot be opened by a swipe gesture.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        // The Handler is bound to the constructing thread's looper, so onChange runs there.
        this.downloadCountObserver = new ContentObserver(new Handler()) {
            @Override
            public final void onChange(boolean selfChange) {
                String downloadedCount = null;
                int numOfDownloaded = PressReaderApplication.instance.getMyLibrary().getDownloadedCount();
                // A count of zero leaves the subtitle null; 3 downloads give "3".
                if (numOfDownloaded > 0) {
                    downloadedCount = String.format("%d", numOfDownloaded);
                }

                // downloadedItem is null until rebuildMenu has run once.
                if (downloadedItem != null) {
                    downloadedItem.subtitle = downloadedCount;
                }

                // Redraws the list so the new subtitle appears.
                getAdapter().notifyDataSetChanged();
            }
        };
        // With notifyForDescendants false, only changes reported on exactly this URI reach the
        // observer.
        getContext().getContentResolver().registerContentObserver(LibraryProvider.CONTENT_URI, false,
                downloadCountObserver);
        // Both registrations are undone in onDetachedFromWindow.
        PressReaderApplication.instance.getSessionManager().addListener(this);
        NetworkUtils.addListener(this);
    }

    /**
     * Toggled by the publications action listener; being a field, it keeps its state across menu
     * rebuilds.
     */
    boolean publicationsExpanded;
    /**
     * Set when refresh starts and cleared at the end of onPostExecute, so at most one refresh task
     * is outstanding at a time.
     */
    volatile boolean loading;
    /**
     * ServiceRegistry.sumIds of the services seen at the last rebuild; it starts at 0.
     */
    private long lastServicesHash;
    private AsyncTask<Void, Void, Void> refreshTask;

    /**
     * Rebuilds the menu only when needed, then starts a task that refreshes the profile header and
     * the favorites. It runs on the UI thread, because rebuildMenu and the header updates touch
     * views.
     */
    public final void refresh() {
        // A call made while a task is outstanding is dropped, not queued.
        if (loading) return;
        loading = true;

        final List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(true, true);
        long hash = ServiceRegistry.sumIds(services);

        // Compares id sums. Services with ids 3 and 5 give 8; if id 4 is added, the sum becomes 12
        // and differs from the stored 8, so the menu is rebuilt. An empty or missing adapter also
        // forces a rebuild, which guarantees the adapter and profileHolder exist before the task
        // runs.
        if (hash != lastServicesHash || getAdapter() == null || getAdapter().getCount() == 0) {
            rebuildMenu();
            lastServicesHash = hash;
        }

        setConnectivityIconVisibility();

        // Kept so onDetachedFromWindow can cancel it. THREAD_POOL_EXECUTOR runs it alongside other
        // AsyncTasks, not behind them on the default serial executor.
        refreshTask = new AsyncTask<Void, Void, Void>() {
            // count and items are written in doInBackground and read in onPostExecute.
            private Integer count;
            private List<MenuListItem> items;

            @Override
            protected final void onPreExecute() {
                // True only when connected and the session manager reports no available service.
                boolean noServices = NetworkUtils.isConnected()
                        && !PressReaderApplication.instance.getSessionManager().hasAvailableService();

                if (!isCancelled()) {
                    Service defaultService = ServiceRegistry.getDefault();
                    // The title starts enabled only when a default service exists and noServices
                    // holds; choosing a service in the loop below disables it.
                    boolean allowRequests = (defaultService != null && noServices);

                    String serviceName = null;
                    String serviceCode = null;

                    if (defaultService != null && !TextUtils.isEmpty(defaultService.displayName)) {
                        serviceName = defaultService.displayName;
                        serviceCode = defaultService.shortName;
                    }

                    // Takes the first first-type service that has a display name and stops.
                    // First-type services without a name are still taken, but the loop continues.
                    // With A unnamed and B named, B wins; with A and C both unnamed, C, the last,
                    // is kept.
                    if (defaultService == null || !defaultService.isFirstType()) {
                        for (Service srv : ServiceRegistry.getAll()) {
                            if (srv.isFirstType()) {
                                if (!TextUtils.isEmpty(srv.displayName)) {
                                    serviceName = srv.displayName;
                                    serviceCode = srv.shortName;
                                    defaultService = srv;
                                    allowRequests = false;
                                    break;
                                }
                                defaultService = srv;
                                allowRequests = false;
                            }
                        }
                    }

                    // A first-type service with no display name gets its profile fetched on the
                    // common queue instead of being shown at once.
                    if (defaultService != null && TextUtils.isEmpty(serviceName) && noServices && defaultService.isFirstType()) {
                        final Service profileService = defaultService;
                        PressReaderApplication.instance.getCommonQueue().submit(
                                new TaskExecutor.Task("DrawerLayout - getUserSocialProfile") {
                                    @Override
                                    public void run() {
                                        // The profile call runs on the queue's thread; its result
                                        // is posted to the main handler because the header views
                                        // may only be changed on the UI thread.
                                        final Account account = WebServiceApi.getUserProfile(profileService, false);
                                        MainHandlerHolder.initMainHandler();
                                        MainHandlerHolder.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Activity context = (Activity) DrawerLayoutEx.this.getContext();
                                                // Skips the update if the host activity is finishing
                                                // by the time the result arrives.
                                                if (context == null || context.isFinishing()) {
                                                    return;
                                                }

                                                // With an account, the header shows the service's
                                                // display name, shortName and logo. Otherwise it
                                                // resets to the default name, but only when the
                                                // title differs, which avoids rewriting the same
                                                // text.
                                                if (account != null) {
                                                    profileHolder.setTitle(profileService.getDisplayName());
                                                    profileHolder.setAccount(profileService.shortName);
                                                    profileHolder.setPhoto(profileService.logo);

                                                } else if (!getDefaultAccountName().equals(
                                                        profileHolder.titleView.getText())) {
                                                    profileHolder.setTitle(getDefaultAccountName());
                                                    profileHolder.setAccount(null);
                                                    profileHolder.setPhoto((Bitmap) null);
                                                }
                                            }
                                        });
                                    }
                                });

                    } else {
                        // The photo is reset first so the no-name path shows the placeholder; a
                        // named service then sets its logo, and a null logo also falls back to the
                        // placeholder.
                        DrawerLayoutEx.this.profileHolder.setPhoto((Bitmap) null);
                        if (TextUtils.isEmpty(serviceName)) {
                            DrawerLayoutEx.this.profileHolder.setTitle(getDefaultAccountName());
                            DrawerLayoutEx.this.profileHolder.setAccount(null);

                        } else {
                            DrawerLayoutEx.this.profileHolder.setTitle(serviceName);
                            DrawerLayoutEx.this.profileHolder.setAccount(serviceCode);
                            if (defaultService != null) {
                                DrawerLayoutEx.this.profileHolder.setPhoto(defaultService.logo);
                            }
                        }
                    }
                    DrawerLayoutEx.this.profileHolder.titleView.setEnabled(allowRequests);
                    // The adapter exists here because refresh rebuilt the menu before starting the
                    // task.
                    getAdapter().notifyDataSetChanged();
                }

                super.onPreExecute();
            }

            @Override
            protected final void onPostExecute(Void result) {
                if (!isCancelled()) {
                    // Removes the previous favorites so they do not stay in the list. After a
                    // rebuild they are no longer in the adapter, and the removal changes nothing.
                    if (favoriteItems != null && !favoriteItems.isEmpty()) {
                        MenuListItem.MenuAdapter staleAdapter = getAdapter();
                        for (MenuListItem item : favoriteItems) {
                            staleAdapter.items.remove(item);
                        }
                    }

                    // A null result replaces and so drops the previous favorites.
                    favoriteItems = items;
                    favoritesCount = count;
                    MenuListItem.MenuAdapter adapter = getAdapter();
                    // Clears the subtitle and removes the favorites, then reinserts them right
                    // after publicationsItem when expanded. Otherwise, for a non-custom brand, it
                    // shows the count. Example: with the publications item at index 1 and two
                    // favorites expanded, they land at 2 and 3. With no favorites and a count of
                    // 40, the subtitle becomes "40".
                    publicationsItem.subtitle = "";
                    if (favoriteItems != null && !favoriteItems.isEmpty()) {
                        for (MenuListItem item : favoriteItems) adapter.items.remove(item);
                    }

                    if (favoriteItems != null && !favoriteItems.isEmpty() && publicationsExpanded) {
                        int pos = adapter.items.indexOf(publicationsItem) + 1;
                        for (MenuListItem item : favoriteItems) ((List<MenuListItem>)adapter.items).add(pos++, item);
                        
                    } else if (!PressReaderApplication.instance.getAppConfig().isCustomBrand() && favoritesCount != null && favoritesCount > 0) {
                        publicationsItem.subtitle = Integer.toString(favoritesCount);
                    }

                    // Any favorites at all blank the subtitle again, so the count appears only
                    // when there are none.
                    if (favoriteItems != null && !favoriteItems.isEmpty()) {
                        publicationsItem.subtitle = "";
                    }
                    adapter.notifyDataSetChanged();
                }

                // Cleared outside the isCancelled check, so a delivered result always reopens
                // refresh.
                loading = false;
            }

            @Override
            protected final Void doInBackground(Void... params) {
                // With no services or no connection, count and items stay null and onPostExecute
                // clears the favorites.
                if (!services.isEmpty() && NetworkUtils.isConnected()) {
                    if (!isCancelled()) {
                        PressReaderApplication.instance.getCatalogRepository();
                        count = NewspaperDao.countNewspapers(services);
                        // Favorites are sorted by Rate, and items are built in query order, so the
                        // menu keeps that order.
                        NewspaperFilter favoritesFilter = new NewspaperFilter(NewspaperFilter.FilterType.Favorites, null);
                        favoritesFilter.services = services;
                        favoritesFilter.sortOrder = NewspaperFilter.SortOrder.Rate;
                        for (Publication model : PressReaderApplication.instance.getCatalogRepository().queryFiltered(favoritesFilter)) {
                            // Created lazily, so an empty query leaves items null; onPostExecute
                            // treats null and empty alike.
                            if (items == null) {
                                items = new ArrayList<>();
                            }

                            MenuListItem item = new MenuListItem(0, model.title);
                            // This layout id marks the item as a favorite; the adapter's getView
                            // checks it when drawing the shadows.
                            item.layoutRes = R.layout.menu_list_item_favorite;
                            // The Publication is kept on the item so the click handler can read
                            // its catalogId.
                            item.tag = model;
                            item.setClickListener(new MenuListItem.ItemClickListener() {
                                @Override
                                public final void onItemClick(MenuListItem sender, int position) {
                                    DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().newOrderIntentForCid(((Publication) sender.tag).catalogId));
                                }
                            });
                            items.add(item);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onDetachedFromWindow() {
        NetworkUtils.removeListener(this);
        PressReaderApplication.instance.getSessionManager().removeListener(this);
        if (refreshTask != null) {
            refreshTask.cancel(false);
        }
        refreshTask = null;
        getContext().getContentResolver().unregisterContentObserver(downloadCountObserver);
        super.onDetachedFromWindow();
    }

    public void setContentLayout(int layoutResId) {
        // Inflating with a null parent means the layout root's own layout_ attributes are not
        // applied.
        setContentLayout(LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    public void setContentLayout(View layout) {
        if (contentView != null) {
            this.contentFrame.removeView(contentView);
        }
        contentView = layout;
        // Index 0 places the content beneath any other children of contentFrame.
        this.contentFrame.addView(layout, 0);
    }

    /**
     * Also sets profileHolder, so it must run before refresh updates the header; rebuildMenu calls
     * it only when the list has no header yet.
     */
    protected final View createProfileView() {
        View profileView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_profile, null);
        profileView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                DrawerLayoutEx.this.openProfile();
            }
        });
        profileHolder = new ProfileViewHolder(profileView);
        return profileView;
    }

    public void openProfile() {
        launchIntent(PressReaderApplication.instance.getSharedState().accountIntent());
    }

    /**
     * Builds a new adapter and item list from scratch, so earlier items and inserted favorites are
     * discarded. The order is: home feed, publications, downloaded, bookmarks and monitors,
     * account, settings, about and blog, help, exit, install.
     */
    public void rebuildMenu() {
        boolean connected = NetworkUtils.isConnected();
        // Requires a connection and at least one service from getServices(false, false).
        boolean hasServices = connected && PressReaderApplication.instance.getSessionManager().getServices(false, false).size() > 0;

        // Also requires that no service is available and that the registry default exists and is
        // valid; it becomes the enabled flag of the home feed, bookmarks, monitors and help items.
        boolean noServices = hasServices && !PressReaderApplication.instance.getSessionManager().hasAvailableService()
                && ServiceRegistry.getDefault() != null && ServiceRegistry.getDefault().valid;

        MenuListItem.MenuAdapter adapter = new MenuListItem.MenuAdapter(PressReaderApplication.instance, null,
                R.style.Theme_Pressreader) {
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                // Draws shadows at the edges of each run of favorites. For [publications, favA,
                // favB, downloaded], favA shows only its top shadow and favB only its bottom one;
                // positions here index items, not the header-wrapped list.
                MenuListItem item = items.get(position);
                View v = super.getView(position, convertView, parent);
                if (item.layoutRes == R.layout.menu_list_item_favorite) {
                    boolean isFirstInList = (position == 0) || (position > 0 && items.get(position - 1).layoutRes != R.layout.menu_list_item_favorite);
                    boolean isLastInList = (position == items.size() - 1) || (position < items.size() + 1 && items.get(position + 1).layoutRes != R.layout.menu_list_item_favorite);
                    v.findViewById(R.id.shadowTop).setVisibility(isFirstInList ? View.VISIBLE : View.INVISIBLE);
                    v.findViewById(R.id.shadowBottom).setVisibility(isLastInList ? View.VISIBLE : View.INVISIBLE);
                }
                return v;
            }
        };
        adapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);

        List<MenuListItem> items = new ArrayList<>();

        // The header view stays on the ListView across setAdapter calls, so it and profileHolder
        // are created only once.
        if (this.drawerList.getHeaderViewsCount() == 0) {
            this.drawerList.addHeaderView(createProfileView());
        }
        
        boolean newsFeedVisible = false;

        // Home feed
        if (PressReaderApplication.instance.getAppConfig().newsfeedEnabled) {
            newsFeedVisible = true;
            MenuListItem homefeedItem = new MenuListItem(0, R.drawable.lm_home, getContext().getString(R.string.newsfeed), null,
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public final void onItemClick(MenuListItem sender, int position) {
                            PressReaderApplication.instance.getSharedState();
                            DrawerLayoutEx.this.launchIntent(IntentFactory.newsfeedIntent(ArticleHtmlController.ViewMode.TopNews));
                        }
                    });
            homefeedItem.enabled = noServices;
            items.add(homefeedItem);
        }

        // Read by the tooltip's updateContent to decide whether its tip is tracked.
        homeFeedEnabled = newsFeedVisible;

        // Enabled by hasServices, so the publications entry needs a connection and at least one
        // service.
        addPublicationsItem(items, hasServices);

        String downloadedSubtitle = null;

        // Same count-to-subtitle rule as the download observer: zero gives no subtitle.
        int numOfDownloaded = PressReaderApplication.instance.getMyLibrary().getDownloadedCount();
        if (numOfDownloaded > 0) {
            downloadedSubtitle = String.format("%d", numOfDownloaded);
        }

        this.downloadedItem = new MenuListItem(0, R.drawable.i_downloaded, this.getContext().getString(R.string.downloaded),
                downloadedSubtitle, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sender, int position) {
                        DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().myLibraryIntent());
                    }
                });
        items.add(this.downloadedItem);

        // Bookmarks & Monitors
        if (PressReaderApplication.instance.getAppConfig().isBookmarksEnabled() || PressReaderApplication.instance.getAppConfig().monitorsEnabled) {
            // Each group after the first starts with a MenuListItem built as (1, 0, null, null,
            // null).
            items.add(new MenuListItem(1, 0, null, null, null));

            if (PressReaderApplication.instance.getAppConfig().isBookmarksEnabled()) {
                MenuListItem bookmarksItem = new MenuListItem(0, R.drawable.lm_mybookmarks, getContext().getString(R.string.bookmarks), null,
                        new MenuListItem.ItemClickListener() {
                            @Override
                            public final void onItemClick(MenuListItem sender, int position) {
                                PressReaderApplication.instance.getSharedState();
                                DrawerLayoutEx.this.launchIntent(IntentFactory.newsfeedIntent(ArticleHtmlController.ViewMode.Bookmarks));
                            }
                        });
                bookmarksItem.enabled = noServices;
                items.add(bookmarksItem);
            }
            
            if (PressReaderApplication.instance.getAppConfig().monitorsEnabled) {
                MenuListItem monitorsItem = new MenuListItem(0, R.drawable.lm_mytopics, getContext().getString(R.string.monitors), null, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sender, int position) {
                        PressReaderApplication.instance.getSharedState();
                        DrawerLayoutEx.this.launchIntent(IntentFactory
                                .newsfeedIntent(ArticleHtmlController.ViewMode.Monitors));
                    }
                });
                monitorsItem.enabled = noServices;
                items.add(monitorsItem);
            }
        }

        // Account
        items.add(new MenuListItem(1, 0, null, null, null));

        if (PressReaderApplication.instance.getAppConfig().hasAccount()) {
            MenuListItem accountItem = new MenuListItem(0, R.drawable.lm_myaccounts, getContext().getString(R.string.my_account), null,
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public final void onItemClick(MenuListItem sender, int position) {
                            DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().accountIntent());
                        }
                    });
            // Enabled when connected or when the registry has any enabled service.
            accountItem.enabled = NetworkUtils.isConnected() || !ServiceRegistry.getEnabled().isEmpty();
            items.add(accountItem);
        }

        // Settings
        addSettingsItem(items);

        // About Us & Blog
        if (!PressReaderApplication.instance.getAppConfig().isEmbeddedMode()
                && (PressReaderApplication.instance.getSharedState().aboutIntent() != null || PressReaderApplication.instance.getSharedState().blogIntent() != null)) {
            items.add(new MenuListItem(1, 0, null, null, null));

            // isOffline and isOfflineForBlog are computed the same way: connected and no available
            // service.
            boolean isOffline = NetworkUtils.isConnected() && !PressReaderApplication.instance.getSessionManager().hasAvailableService();
            
            if (PressReaderApplication.instance.getSharedState().aboutIntent() != null) {
                MenuListItem item = new MenuListItem(0, R.drawable.lm_aboutus, getContext().getString(R.string.about_us), null, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sender, int position) {
                        DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().aboutIntent());
                    }
                });
                item.enabled = isOffline;
                items.add(item);
            }

            boolean isOfflineForBlog = NetworkUtils.isConnected() && !PressReaderApplication.instance.getSessionManager().hasAvailableService();
         
            if (PressReaderApplication.instance.getSharedState().blogIntent() != null) {
                MenuListItem item = new MenuListItem(0, R.drawable.lm_blog, getContext().getString(R.string.blog), null, new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sender, int position) {
                        DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().blogIntent());
                    }
                });
                item.enabled = isOfflineForBlog;
                items.add(item);
            }
        }

        items.add(new MenuListItem(1, 0, null, null, null));

        if (PressReaderApplication.instance.getAppConfig().helpEnabled) {
            MenuListItem helpItem = new MenuListItem(0, R.drawable.lm_help, getContext().getString(R.string.help_center), null, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem sender, int position) {
                    DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().webViewerIntent(OnlineResource.helpCenter.getUrl()));
                }
            });
            // Enabled only when noServices holds and the help center URL is non-empty.
            helpItem.enabled = !noServices || TextUtils.isEmpty(OnlineResource.helpCenter.getUrl()) ? false : true;
            items.add(helpItem);
        }

        adapter.setItems(items);

        // The exit entry appears only when the sdk_exit_button boolean resource is true. Its click
        // goes through LocalBroadcastManager, so only receivers registered with it in this process
        // get the action.
        if (getResources().getBoolean(R.bool.sdk_exit_button)) {
            items.add(new MenuListItem(1, 0, null, null, null));
            items.add(new MenuListItem(0, R.drawable.abc_ic_ab_back_material, getContext().getString(R.string.sdk_exit_button_text),
                    null, new MenuListItem.ItemClickListener() {
                        @Override
                        public final void onItemClick(MenuListItem sender, int position) {
                            LocalBroadcastManager.getInstance(DrawerLayoutEx.this.getContext()).sendBroadcast(new Intent("PR.SDK_EXIT_APP"));
                        }
                    }));
        }

        // Shown only without an account and when the install suggestion is not disabled. Its click
        // starts a VIEW intent directly rather than through launchIntent, so the drawer stays open
        // and the current activity is not finished.
        if (!PressReaderApplication.instance.getAppConfig().hasAccount() && !PressReaderApplication.instance.getAppConfig().disableSuggestInstall) {
            MenuListItem fullItem = new MenuListItem(0, R.drawable.launchicon, getContext().getString(R.string.install_fullversion), null,
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public final void onItemClick(MenuListItem sender, int position) {
                            Intent intent = new Intent("android.intent.action.VIEW")
                                    .setData(Uri.parse(getContext().getString(R.string.install_fullversion_link)));
                            getContext().startActivity(intent);
                        }
                    });
            fullItem.enabled = hasServices;

            items.add(new MenuListItem(1, 0, null, null, null));
            items.add(fullItem);
        }
        // Set after the header was added, so ListView wraps the adapter and getAdapter must unwrap
        // it.
        this.drawerList.setAdapter(adapter);
    }

    /**
     * Creates the publications entry, whose action icon shows state: 0 with no favorites, the up
     * arrow when expanded, and the plain arrow when collapsed.
     */
    protected final void addPublicationsItem(List<MenuListItem> items, boolean needToEnablePublications) {
        this.publicationsItem = new MenuListItem(0, R.drawable.i_publications, getContext().getString(R.string.local_store_title),
                "", new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem sender, int position) {
                        DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().localStoreIntent());
                    }
                }) {
            
            @Override
            public final int getActionIcon() {
               return favoriteItems != null && !favoriteItems.isEmpty() ? (publicationsExpanded ?
                        R.drawable.lm_publications_arrow_up : R.drawable.lm_publications_arrow) : 0;
            }
        };

        // Toggles the favorite publications shown under the publications item
        this.publicationsItem.setActionListener(new MenuListItem.ItemClickListener() {
            // Flips the expanded state, then re-lays out the group with the same steps
            // onPostExecute uses, without reloading the favorites.
            @Override
            public final void onItemClick(MenuListItem sender, int position) {
                publicationsExpanded = !publicationsExpanded;
                MenuListItem.MenuAdapter adapter = DrawerLayoutEx.this.getAdapter();
                publicationsItem.subtitle = "";
                if (favoriteItems != null && !favoriteItems.isEmpty()) {
                    for (MenuListItem item : favoriteItems) adapter.items.remove(item);
                }

                if (favoriteItems != null && !favoriteItems.isEmpty() && publicationsExpanded) {
                    int pos = adapter.items.indexOf(publicationsItem) + 1;
                    for (MenuListItem item : favoriteItems) ((List<MenuListItem>)adapter.items).add(pos++, item);
                    
                } else if (!PressReaderApplication.instance.getAppConfig().isCustomBrand() && favoritesCount != null && favoritesCount > 0) {
                    publicationsItem.subtitle = Integer.toString(favoritesCount);
                }

                if (favoriteItems != null && !favoriteItems.isEmpty()) {
                    publicationsItem.subtitle = "";
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Enabled by the caller's flag; rebuildMenu passes hasServices.
        this.publicationsItem.enabled = needToEnablePublications;
        items.add(publicationsItem);
    }

    protected final void addSettingsItem(List<MenuListItem> items) {
        items.add(new MenuListItem(0, R.drawable.lm_settings, getContext().getString(R.string.main_settings), null, new MenuListItem.ItemClickListener() {
            @Override
            public final void onItemClick(MenuListItem sender, int position) {
                DrawerLayoutEx.this.launchIntent(PressReaderApplication.instance.getSharedState().settingsIntent());
            }
        }));
    }

    /**
     * Closes the drawer first. If the intent targets the current activity's own class and that
     * activity implements Callback, it calls execute instead of starting a duplicate. The intent
     * must carry an explicit component, because getComponent is dereferenced.
     */
    protected final void launchIntent(Intent intent) {
        drawerLayout.closeDrawer(drawerContainer);
        if (getContext().getClass().getCanonicalName().equals(intent.getComponent().getClassName()) && getContext() instanceof Callback) {
            ((Callback) getContext()).execute();

        } else {
            getContext().startActivity(intent);
            // After starting the new screen, the current activity finishes itself only if its
            // class carries RetainedAnnotation.
            if (getContext().getClass().isAnnotationPresent(RetainedAnnotation.class)) {
                ((Activity) getContext()).finish();
            }
        }
    }

    public void setPaddingTop(int value) {
        // Left, right and bottom padding are reset to 0; only the top value is kept.
        drawerContainer.setPadding(0, value, 0, 0);
    }

    @Override
    public final void onServicesChanged() {
        // refresh touches views, so it is posted to the main looper through MainHandlerHolder,
        // which is initialised first.
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                DrawerLayoutEx.this.refresh();
            }
        });
    }

    /**
     * Optional extra listener, called on the main thread after each connectivity refresh.
     */
    private NetworkUtils.ConnectivityListener networkListener;

    public void setNetworkConnectionListener(NetworkUtils.ConnectivityListener listener) {
        this.networkListener = listener;
    }

    @Override
    public final void onConnectivityChanged(final boolean isConnected) {
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                DrawerLayoutEx.this.refresh();
                if (networkListener != null) networkListener.onConnectivityChanged(isConnected);
            }
        });
    }

    private MenuItem connectivityItem;

    public void setConnectivityIcon(MenuItem item) {
        // Applies visibility at once; each later refresh updates it again.
        this.connectivityItem = item;
        setConnectivityIconVisibility();
    }

    public void setConnectivityIconVisibility() {
        if (this.connectivityItem != null && !PressReaderApplication.instance.getAppConfig().isEmbeddedMode()) {
            // Visible when offline, or when no service is available and the registry default is
            // missing or invalid. It is left unchanged in embedded mode or before an item is set.
            this.connectivityItem.setVisible(!NetworkUtils.isConnected()
                    || (!PressReaderApplication.instance.getSessionManager().hasAvailableService()
                    && (ServiceRegistry.getDefault() == null || !ServiceRegistry.getDefault().valid)));
        }
    }

    protected String getDefaultAccountName() {
        // For a custom brand, the fixed product word in pressreader_account is replaced by the
        // configured brandName; otherwise the string is returned as is.
        return PressReaderApplication.instance.getAppConfig().isCustomBrand()?
            getResources().getString(R.string.pressreader_account).replace("PressReader", PressReaderApplication.instance.getAppConfig().brandName) :
            getResources().getString(R.string.pressreader_account);
    }
}
