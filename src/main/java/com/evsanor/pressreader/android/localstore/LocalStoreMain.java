/*
 * Builds the store's main screen: a vertical stack of horizontal publication rows, and on layouts
 * that include one, a side filter panel. Rows are recreated after every non-empty size change.
 * onLayout records the metrics and carousel bounds, then posts updateLayouts, which rebuilds every
 * row in the configured order, starts adapter loads and sets row heights. Taps on items, panel
 * entries and "see all" become NewspaperFilter objects passed to the host activity's
 * LocalStoreMenuListener. Catalog and library callbacks reload rows in place through
 * reloadSection; its background tasks are tracked so that cancelLoads can stop them and start
 * fresh reloads. A pull-to-refresh submits RefreshAllTask, guarded by the shared refreshing flag.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.mylibrary.SortSettings;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.CarouselView;
import com.evsanor.pressreader.android.view.ListLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as a catalog listener so added publications trigger a full reload and changed publications
 * only update dates in the existing rows.
 */
public class LocalStoreMain extends LinearLayout implements CatalogManager.CatalogListener, LocalStoreSection {
    /**
     * Package-private so ManualRefreshRunnable and RefreshAllTask can show and hide the spinner
     * directly.
     */
    final SwipeRefreshLayout swipeContainer;
    /**
     * True from the moment a RefreshAllTask is submitted until its finish runnable runs. Both the
     * swipe gesture and ManualRefreshRunnable check it, so only one refresh task is queued at a
     * time.
     */
    public boolean refreshing;
    /**
     * Supplies the service list used by every filter, the unlimited flag that changes the free
     * sections, and the issue lookups behind isInCloud.
     */
    protected final ReadStateCache dataSource;
    private ListLayout featuredList;
    private ListLayout filterButtonsList;
    protected final LocalStoreMenuListener listener;
    /**
     * Phones reduce the computed item width to 90% after the base metrics are applied; for
     * example, an itemWidth of 200 becomes 180. Tablets keep the full width.
     */
    protected LayoutMetrics layoutMetrics = new LayoutMetrics() {
        @Override
        public final void applySize(int width, int height) {
            super.applySize(width, height);
            if (!DisplayUtils.isTablet()) itemWidth = (int) (itemWidth * 0.9f);
        }
    };
    private ListLayout downloadedList;
    private ListLayout favoritesList;
    private ListLayout purchaseAdviceList;
    /**
     * Computed in onLayout from the view size and the menu item width, and null until the first
     * non-empty layout. updateLayouts and the carousel adapters read it, so they depend on
     * onLayout having run first.
     */
    private Rect carouselBounds;
    /**
     * Shared by every adapter built here and shut down in onDetachedFromWindow, after the adapters
     * have been released.
     */
    protected final ImageLoaderManager imageCache = new ImageLoaderManager();
    protected View contentView;
    private final ScrollView scrollView;
    /**
     * Null when the inflated layout has no filter panel. Every method here checks for that, except
     * getLeftPanelWidth.
     */
    protected ListLayout filterPanel;
    /**
     * Holds the section rows and spacer views. getAllList scans its direct children to find the
     * rows.
     */
    public final LinearLayout sectionContainer;
    /**
     * Holds the catalog reload tasks started by reloadSection. cancelLoads is the only place they
     * are cancelled and the list is cleared.
     */
    private final List<AsyncTask<Void, Void, List<Publication>>> loadTasks = new ArrayList<>();
    /**
     * Insets of the issue shadow drawable. Item padding and row offsets subtract the left inset
     * from the gutter so the shadow does not add extra spacing.
     */
    private final Rect shadowPadding;
    private ToolTipController tipController;

    /**
     * The context must be an Activity that implements LocalStoreMenuListener. The cast below, the
     * tooltip controller and the libraryListener field initializer all rely on this.
     */
    public LocalStoreMain(Context context, ReadStateCache dataSource) {
        super(context);
        // The tooltip controller must exist before the display request at the end of the
        // constructor.
        initTooltip();
        this.dataSource = dataSource;

        Drawable shadow = getResources().getDrawable(R.drawable.issue_shadow);
        shadowPadding = LocalStoreNewspaperView.getDrawablePadding(shadow);

        listener = (LocalStoreMenuListener) context;
        boolean tablet = DisplayUtils.isTablet();
        int layoutId = tablet ? R.layout.local_store_main_tablet : R.layout.local_store_main_phone;

        // Because this view is passed as the root, the layout is attached to it and the returned
        // view is this view. Later lookups therefore search the whole inflated tree.
        contentView = LayoutInflater.from(context).inflate(layoutId, this);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeContainer.setColorScheme(R.color.green, R.color.blue, R.color.green, R.color.blue);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Ignores repeated gestures while a refresh is already queued or running.
                // RefreshAllTask clears the flag when it finishes.
                if (!refreshing) {
                    refreshing = true;
                    PressReaderApplication.instance.getCommonQueue().submit(new RefreshAllTask(LocalStoreMain.this, "Localstore manual refresh"));
                }
            }
        });

        scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);

        filterPanel = (ListLayout) contentView.findViewById(R.id.filterPanel);
        if (filterPanel != null) {
            if (tablet) {
                // On tablets the panel uses the accordion row layout for type 0, and its width
                // matches the menu item width. onLayout recomputes that width after every size
                // change.
                filterPanel.setType(0, R.layout.local_store_filter_panel_accortion_list_view);
                filterPanel.getLayoutParams().width = layoutMetrics.getMenuItemWidth();
            }
            filterPanel.setDividerHeight(0);
        }
        sectionContainer = (LinearLayout) contentView.findViewById(R.id.linked_service_container);

        // Requests the tooltip overlay with the same 7000 value that configureListLayout uses.
        // canShow prevents it from appearing while this view is hidden.
        tipController.display(7000);
    }

    public void initTooltip() {
        // The controller tracks two tip keys, one for the accordion panel and one for the featured
        // carousel. updateContent decides which keys are tracked, and bindContent shows and
        // positions one tip per tracked key.
        tipController = new ToolTipController((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore, null)) {

            @Override
            protected final void updateContent() {
                PressReaderApplication.instance.getSettings();
                // Collects the two tip keys into trackedItems through AppPreferences. The checks
                // below then drop any tip whose target has nothing to show.
                AppPreferences.addUnseenTips(trackedItems, new String[]{"localstore_accordion_tools_invisibility", "localstore_featured_tools_invisibility"});
                // The featured tip is dropped when there is no carousel row, its adapter has not
                // loaded yet, or it has no items.
                if (featuredList == null || featuredList.getAdapter() == null || featuredList.getAdapter().getCount() == 0) {
                    trackedItems.remove("localstore_featured_tools_invisibility");
                }
                // The accordion tip is dropped only when a panel exists but is empty. When the
                // layout has no filter panel, the key is left as it is.
                if (filterPanel != null && (filterPanel.getAdapter() == null || filterPanel.getAdapter().getCount() == 0)) {
                    trackedItems.remove("localstore_accordion_tools_invisibility");
                }
            }

            @Override
            public final boolean canShow() {
                // Tips appear only while this screen is visible and the controller reports no host
                // flag.
                return super.canShow() && getVisibility() == VISIBLE && !hasHostFlag();
            }

            @Override
            protected final void bindContent(View view) {
                ToolTipView menu = (ToolTipView) view.findViewById(R.id.tipsLeftPanel);

                menu.getTextView().setText(R.string.tips_accordion);
                menu.setArrowVisibility(false, true, false, false);

                ToolTipView tool = (ToolTipView) view.findViewById(R.id.tipsFeatured);
                tool.getTextView().setText(R.string.tips_featured);
                tool.setArrowVisibility(false, true, false, false);

                // Each tip's visibility follows trackedItems. A visible featured tip therefore
                // implies featuredList has a non-empty adapter, so the featuredList reads below do
                // not see null.
                tool.setVisibility(trackedItems.contains("localstore_featured_tools_invisibility") ? VISIBLE : GONE);
                menu.setVisibility(trackedItems.contains("localstore_accordion_tools_invisibility") ? VISIBLE : GONE);
                if (DisplayUtils.isTablet()) {
                    if (menu.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu.getLayoutParams();
                        lp.leftMargin = getLeftPanelWidth() / 2;
                        lp.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
                        // Worked example: with viewWidth 1200 and density 2, xCenter is 600 + 140
                        // = 740. With a menu item height of 96, row is 7, so the tip sits 672
                        // pixels below the action bar.
                        float xCenter = layoutMetrics.viewWidth / 2 + 70 * DisplayUtils.density;
                        int itemHeight = getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);
                        int row = (int) (xCenter / itemHeight);
                        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + row * itemHeight;
                    }
                    if (tool.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) tool.getParent()).getLayoutParams();
                        // Vertically, the tip points at the middle of the carousel: action bar
                        // height plus half the carousel height, minus 50dp. For a 400-pixel
                        // carousel at density 2, that is 100 pixels below the action bar.
                        lp.topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (featuredList.getLayoutParams().height / 2 - 50 * DisplayUtils.density));
                        lp.leftMargin = getLeftPanelWidth();
                        RelativeLayout.LayoutParams toolLP = (RelativeLayout.LayoutParams) tool.getLayoutParams();
                        // On screens up to the large size class in portrait, the featured tip is
                        // centred horizontally. Otherwise centring is cleared and an explicit left
                        // margin is used.
                        if (DisplayUtils.screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE && !layoutMetrics.landscape) {
                            toolLP.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                            toolLP.leftMargin = 0;
                        } else {
                            toolLP.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
                            toolLP.leftMargin = (layoutMetrics.viewHeight - getLeftPanelWidth()) / 2;
                        }
                    }
                } else {
                    // On phones the accordion tip is centred 40dp below the action bar.
                    if (menu.getVisibility() == VISIBLE) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu.getLayoutParams();
                        lp.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (int) (40 * DisplayUtils.density);
                    }
                    if (tool.getVisibility() == VISIBLE) {
                        LinearLayout.LayoutParams imageLP = (LinearLayout.LayoutParams) tool.upArrow.getLayoutParams();
                        imageLP.gravity = Gravity.CENTER_HORIZONTAL;
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) tool.getParent()).getLayoutParams();
                        // On phones the featured tip sits below the carousel: carousel height plus
                        // action bar height plus 40dp.
                        lp.topMargin = featuredList.getLayoutParams().height + getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (int) (40 * DisplayUtils.density);
                        lp.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                    }
                }
                if (tool.getVisibility() == VISIBLE) {
                    // Scrolls back to the top so the carousel the featured tip points at is on
                    // screen.
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        };
    }

    /**
     * Returns the panel's laid-out width, which is 0 before layout. It is called from the tablet
     * branches of bindContent only.
     */
    public int getLeftPanelWidth() {
        return filterPanel.getWidth();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (filterPanel != null) {
            filterPanel.setVisibility(visibility);
        }
        setAutoScroll(visibility == VISIBLE);
    }

    /**
     * Does nothing until a FEATURED section has been built. The featured row's current list must
     * be a CarouselView.
     */
    public final void setAutoScroll(boolean enable) {
        if (featuredList != null) {
            CarouselView list = (CarouselView) featuredList.getCurrentList();
            list.setAutoScrollEnabled(enable);
            list.resetAutoScroll(enable);
        }
    }

    /**
     * Only direct children that are ListLayouts are returned. The plain spacer views added after
     * the recently-read row are skipped.
     */
    private List<ListLayout> getAllList() {
        ArrayList<ListLayout> listLayouts = new ArrayList<>();
        for (int i = 0; i < sectionContainer.getChildCount(); i++) {
            if (sectionContainer.getChildAt(i) instanceof ListLayout) {
                listLayouts.add((ListLayout) sectionContainer.getChildAt(i));
            }
        }
        return listLayouts;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores layout passes that change nothing or have zero width or height, so metrics are
        // never computed from empty bounds.
        boolean layoutChanged = changed && r - l > 0 && b - t > 0;

        if (layoutChanged) {
            // Metrics are applied before the carousel bounds because the bounds use the freshly
            // computed menu item width.
            layoutMetrics.applySize(r - l, b - t);
            carouselBounds = CarouselAdapter.computeCarouselBounds(r - l, b - t, layoutMetrics.getMenuItemWidth());

            if (DisplayUtils.isTablet() && filterPanel != null) {
                // Keeps the panel and its inner list at the same width as a menu item for the new
                // size.
                filterPanel.getLayoutParams().width = layoutMetrics.getMenuItemWidth();
                filterPanel.getCurrentList().getLayoutParams().width = filterPanel.getLayoutParams().width;
            }
        }

        super.onLayout(changed, l, t, r, b);

        if (layoutChanged) {
            // Rebuilding is deferred to a later main-thread message so rows are not removed and
            // re-added during the current layout pass. The handler holder is initialised before
            // use.
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(updateLayoutsTask);
        }
    }

    /**
     * A single Runnable instance is reused for every posted rebuild.
     */
    protected Runnable updateLayoutsTask = new Runnable() {
        @Override
        public final void run() {
            updateLayouts();
        }
    };

    /**
     * Runs after each size change in a fixed order: recreate all rows and start their loads,
     * refresh the filter panel, then set row heights.
     */
    protected final void updateLayouts() {
        rebuildSections();
        refreshAdapters();

        // Update all list item size
        for (ListLayout currentListLayout : getAllList()) {
            // Ordinary rows get height = toolbar height + cell width + shadow top + shadow bottom;
            // for example, 48 + 200 + 4 + 8 = 260. The carousel is sized separately below, and the
            // filter-button row keeps its own height.
            if (currentListLayout != null && currentListLayout != featuredList && currentListLayout != filterButtonsList) {
                Drawable shadow = getContext().getResources().getDrawable(R.drawable.issue_shadow);
                Rect shadowPadding = LocalStoreNewspaperView.getDrawablePadding(shadow);
                final int height = currentListLayout.getToolbarHeight() + layoutMetrics.getCellWidth() + shadowPadding.top + shadowPadding.bottom;
                currentListLayout.setHeight(height);
                currentListLayout.setToolbarTitleMarginLeft(layoutMetrics.gutter);
            }
        }
        if (featuredList != null) {
            Drawable shadow = getContext().getResources().getDrawable(R.drawable.carousel_shadow);
            Rect shadowPadding = LocalStoreNewspaperView.getDrawablePadding(shadow);
            // The carousel height comes from carouselBounds, which onLayout has set before posting
            // this task, plus the carousel shadow's vertical insets.
            final int height = carouselBounds.height() + shadowPadding.top + shadowPadding.bottom;
            featuredList.setHeight(height);
        }
    }

    /**
     * Recreates every row from scratch in the configured order. Each case inflates a new row, adds
     * it and starts its load. Only downloadedList is reset first; the other section fields are
     * reassigned only when their section appears in the order.
     */
    protected final void rebuildSections() {
        downloadedList = null;

        sectionContainer.removeAllViews();
        // Fresh rows start without an adapter, so loadSection normally takes its full-load path
        // for them.
        for (final LocalStoreSectionType section : LocalStoreSectionType.parseSections(getMainSections())) {
            switch (section) {
                case FEATURED:
                    featuredList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_carousel, null);
                    sectionContainer.addView(featuredList);
                    NewspaperFilter carouselFilter = new NewspaperFilter(NewspaperFilter.FilterType.Featured);
                    carouselFilter.sortOrder = NewspaperFilter.SortOrder.FeaturedOrder;
                    // The featured carousel uses featured ordering and gets no "see all" button.
                    loadSection(featuredList, carouselFilter, false, new LocalStoreAdapter.ViewOptions());
                    break;
                case RECENTLY:
                    ListLayout recentlySection = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    recentlySection.setTitle(R.string.recently_read);
                    sectionContainer.addView(recentlySection);
                    loadSection(recentlySection, new NewspaperFilter(NewspaperFilter.FilterType.Recently), true, new LocalStoreAdapter.ViewOptions());
                    // A 22dp spacer follows the recently-read row. It is a plain View, so
                    // getAllList ignores it.
                    sectionContainer.addView(new View(getContext(), null), ViewGroup.LayoutParams.MATCH_PARENT, (int) (22 * DisplayUtils.density));
                    break;
                case FAVORITES:
                    favoritesList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    favoritesList.setTitle(R.string.my_publications);
                    sectionContainer.addView(favoritesList);
                    loadSection(favoritesList, new NewspaperFilter(NewspaperFilter.FilterType.Favorites), true, new LocalStoreAdapter.ViewOptions());
                    break;
                case ALL_PUBLICATIONS:
                    ListLayout allSection = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    allSection.setTitle(R.string.publications);
                    sectionContainer.addView(allSection);
                    final NewspaperFilter allFilter = new NewspaperFilter(NewspaperFilter.FilterType.All);
                    allFilter.selectionEnabled = false;
                    loadSection(allSection, allFilter, true, new LocalStoreAdapter.ViewOptions());
                    break;
                case DOWNLOADED:
                    downloadedList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    downloadedList.setTitle(R.string.downloaded);
                    sectionContainer.addView(downloadedList);
                    NewspaperFilter downloadedFilter = new NewspaperFilter(NewspaperFilter.FilterType.Downloaded);
                    loadSection(downloadedList, downloadedFilter, true, new LocalStoreAdapter.ViewOptions());
                    break;
                case PURCHASE_ADVICE:
                    purchaseAdviceList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    purchaseAdviceList.setTitle(R.string.purchase_advice);
                    sectionContainer.addView(purchaseAdviceList);
                    NewspaperFilter purchaseAdviceCarouselFilter = new NewspaperFilter(NewspaperFilter.FilterType.PurchaseAdvices);
                    loadSection(purchaseAdviceList, purchaseAdviceCarouselFilter, true, new LocalStoreAdapter.ViewOptions());
                    break;
                case FREE_NEWSPAPERS:
                    addFreeSection(Publication.PublicationType.Newspaper);
                    break;
                case FREE_MAGAZINES:
                    addFreeSection(Publication.PublicationType.Magazine);
                    break;
                case FILTER_BUTTONS:
                    filterButtonsList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                    filterButtonsList.setSelector(android.R.color.transparent);
                    filterButtonsList.setTitle(null);
                    sectionContainer.addView(filterButtonsList);
                    // The filter-button row bypasses loadSection and gets no filter tag.
                    // reloadSection recognises it by identity instead.
                    setupListLayout(filterButtonsList);
                    break;
                case LINKED_SERVICE:
                    // Copies the service list so removing the default service leaves dataSource's
                    // list untouched. Rows are added only when more than one service exists. For
                    // example, default, A and B produce two date-sorted rows labelled A and B,
                    // while a single service produces none.
                    Collection<Service> services = new ArrayList<>(dataSource.getServices());
                    if(services.size() > 1){
                        services.remove(ServiceRegistry.getDefault());
                        for(Service service : services) {
                            final ListLayout linkedServiceSection = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
                            linkedServiceSection.setTitle(service.name);
                            final NewspaperFilter serviceFilter = new NewspaperFilter(NewspaperFilter.FilterType.LinkedServiceWithDates);
                            serviceFilter.sortOrder = NewspaperFilter.SortOrder.Date;
                            serviceFilter.setService(service);
                            serviceFilter.label = service.name;
                            sectionContainer.addView(linkedServiceSection);
                            loadSection(linkedServiceSection, serviceFilter, true, new LocalStoreAdapter.ViewOptions());
                        }
                    }
            }
        }

        sectionContainer.requestLayout();
    }

    /**
     * The section order comes from the app configuration. parseSections turns it into the section
     * types handled above.
     */
    public String[] getMainSections() {
        return PressReaderApplication.instance.getAppConfig().catalogHubSectionsOrder;
    }

    /**
     * The item click handler assumes the adapter's items are MenuItem2. It writes item.count into
     * the item's own filter before cloning, so the clone passed to the listener carries that page
     * size.
     */
    private void setupListLayout(final ListLayout listLayout) {
        // Checked before any listener is attached, so an existing adapter is only notified, not
        // replaced.
        boolean needToCreateAdapter = listLayout.getAdapter() == null;

        listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    final LocalStoreMenuAdapter.MenuItem2 item = (LocalStoreMenuAdapter.MenuItem2) parent.getAdapter().getItem(position);
                    item.itemFilter.pageSize = item.count;
                    listener.onFilterChanged((NewspaperFilter) item.itemFilter.clone());
                }
            }
        });

        if (needToCreateAdapter) {
            listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {
                @Override
                public final ListAdapter loadAdapter() {
                    return new FilterButtonAdapter(getContext(), imageCache, dataSource, new NewspaperFilter(), layoutMetrics) {
                    };
                }
            });
        } else {
            ((FilterButtonAdapter) listLayout.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * With an unlimited subscription, the section shows all publications of the type sorted by
     * rating under a "top" title. Otherwise it shows free ones under a "top free" title. The label
     * set here travels with the filter when the user opens the section.
     */
    private void addFreeSection(Publication.PublicationType newspaperType) {
        ListLayout freeSection = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
        NewspaperFilter topNewspapersFilter = new NewspaperFilter(NewspaperFilter.FilterType.Free, newspaperType);
        if (dataSource.unlimited) {
            topNewspapersFilter.filterType = NewspaperFilter.FilterType.All;
            topNewspapersFilter.sortOrder = NewspaperFilter.SortOrder.Rate;
            int titleId = newspaperType.equals(Publication.PublicationType.Magazine) ? R.string.top_magazines : R.string.top_newspapers;
            freeSection.setTitle(getContext().getString(titleId));

            int titleFilter = newspaperType.equals(Publication.PublicationType.Magazine) ? R.string.magazines : R.string.newspapers;
            topNewspapersFilter.label = getContext().getString(titleFilter);
        } else {
            int titleId = newspaperType.equals(Publication.PublicationType.Magazine) ? R.string.top_free_magazines : R.string.top_free_newspapers;
            freeSection.setTitle(getContext().getString(titleId));

            int titleFilter = newspaperType.equals(Publication.PublicationType.Magazine) ? R.string.free_magazines : R.string.free_newspapers;
            topNewspapersFilter.label = getContext().getString(titleFilter);
        }
        sectionContainer.addView(freeSection);
        loadSection(freeSection, topNewspapersFilter, true, new LocalStoreAdapter.ViewOptions());
    }

    /**
     * Does nothing when there is no filter panel. The first call builds the panel adapter through
     * loadAdapterAsync; later calls only notify the existing adapter, which is assumed to be a
     * LocalStoreMenuAdapter.
     */
    private void refreshAdapters() {
        if (filterPanel == null) return;

        ListAdapter adapter = filterPanel.getAdapter();

        if (adapter == null) {
            final NewspaperFilter filter = new NewspaperFilter();
            filterPanel.loadAdapterAsync(new ListLayout.AdapterLoader() {
                @Override
                public final ListAdapter loadAdapter() {
                    return createAdapter(filter);
                }
            });
        } else {
            ((LocalStoreMenuAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * The panel adapter reads the service list from dataSource each time it asks, so a service
     * change needs no new adapter.
     */
    protected final ListAdapter createAdapter(NewspaperFilter filter) {
        DisplayUtils.isTablet();
        LocalStoreListAdapter adapter = new LocalStoreListAdapter(getContext(), imageCache, filter, layoutMetrics) {
            @Override
            protected final List<Service> getServices() {
                return dataSource.getServices();
            }
        };

        adapter.setOnMenuItemClickListener(new LocalStoreMenuAdapter.OnMenuItemClickListener() {
            @Override
            public final void onItemClick(LocalStoreMenuAdapter.MenuItem2 item) {
                if (listener != null) {
                    // The item's filter is cloned before the page size and panel flag are set, so
                    // the menu item's own filter stays unchanged. allowDisplayFilterPanel is true
                    // for every item type except 0.
                    NewspaperFilter filter = (NewspaperFilter) item.itemFilter.clone();
                    filter.pageSize = item.count;
                    filter.allowDisplayFilterPanel = item.type != 0;
                    listener.onFilterChanged(filter);
                }
            }
        });

        return adapter;
    }

    @Override
    public final void configureListLayout() {
        if (!layoutMetrics.sized) return;

        refreshAdapters();
        cancelLoads();
        tipController.display(7000);
    }

    @Override
    protected void onDetachedFromWindow() {
        libraryListener.release();
        tipController.cancelScheduled();

        for (ListLayout listLayout : getAllList()) {
            if (listLayout != null) {
                if (listLayout.getAdapter() instanceof LocalStoreAdapter) {
                    LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
                    adapter.trimBitmapCache();
                } else if (listLayout.getAdapter() instanceof LocalStoreMenuAdapter) {
                    LocalStoreMenuAdapter adapter = (LocalStoreMenuAdapter) listLayout.getAdapter();
                    adapter.cancelLoading();
                }
                listLayout.setAdapter(null);
                listLayout.reset();
            }
        }

        if (filterPanel != null) {
            final LocalStoreMenuAdapter adapter = (LocalStoreMenuAdapter) filterPanel.getAdapter();
            if (adapter != null) {
                adapter.cancelLoading();
            }
            filterPanel.reset();
        }

        imageCache.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * Requires a positive cell width, meaning metrics have been applied; until then nothing loads.
     * A row that already has an adapter is reloaded in place instead.
     */
    private void loadSection(final ListLayout listLayout, final NewspaperFilter filter, boolean showSeeAll, final LocalStoreAdapter.ViewOptions options) {
        if (listLayout == null || layoutMetrics.getCellWidth() <= 0) return;
        if (listLayout.getAdapter() != null) {
            reloadSection(listLayout);
            return;
        }

        // Every section filter gets selection enabled, the newspaper columns and hidden badges.
        // All sections except the featured carousel group their data.
        filter.selectionEnabled = true;
        filter.columns = NewspaperDao.newspaperColumns;

        options.showBadges = false;

        if (!filter.filterType.equals(NewspaperFilter.FilterType.Featured)) {
            filter.groupData = true;
        }
        // Linked-service filters keep the single service set on them; all other filters search
        // every service from dataSource.
        if (filter.filterType != NewspaperFilter.FilterType.LinkedService && filter.filterType != NewspaperFilter.FilterType.LinkedServiceWithDates) {
            filter.services = dataSource.getServices();
        }

        // Raises the grid column count to the filter's maxCount, capped at 10. For example, a
        // maxCount of 14 with 3 columns gives 10. A maxCount of 0 or -1 leaves the count
        // unchanged.
        if (filter.maxCount > 0 && filter.maxCount > options.gridColumns) {
            options.gridColumns = Math.min(10, filter.maxCount);
        }

        // The tag keeps the filter so click handlers and reloadSection can recover it. Click
        // handlers clone it before changing anything.
        listLayout.setTag(filter);
        listLayout.setHideWhenEmpty(true);
        listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {
            @Override
            public final ListAdapter loadAdapter() {
                // Downloaded and purchase-advice rows are fed from the library provider rather
                // than the catalog. They return here, before the catalog query and the item click
                // setup below.
                if (filter.filterType == NewspaperFilter.FilterType.Downloaded || filter.filterType == NewspaperFilter.FilterType.PurchaseAdvices) {
                    MyLibraryAdapter libraryAdapter = new MyLibraryAdapter(getContext(), layoutMetrics, new SortSettings(SortSettings.SortType.OrderDate), libraryListener, NewspapersBaseAdapter.ViewMode.GridHorizontal) {
                        @Override
                        public final int getItemPadding() {
                            // Phones in horizontal grid mode use no item padding. Otherwise
                            // padding is the gutter minus the shadow's left inset, floored at 0; a
                            // gutter of 16 with an inset of 6 gives 10, and a gutter of 4 gives 0.
                            if (!DisplayUtils.isTablet() && viewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal)) return 0;
                            return Math.max(0, settings.gutter - shadowPadding.left);
                        }

                        @Override
                        public final List<MyLibraryItem> getLibraryItems() {
                            LibraryProvider myLibrary = PressReaderApplication.instance.getMyLibrary();
                            return filter.filterType == NewspaperFilter.FilterType.Downloaded ? myLibrary.getDownloadedItems() : myLibrary.getPurchaseAdviceItems();
                        }

                        @Override
                        public final MyLibraryItem findNewspaperByFilter() {
                            return null;
                        }
                    };

                    if (!DisplayUtils.isTablet()) {
                        // On phones the whole row is offset by the gutter minus the shadow inset,
                        // instead of padding each item.
                        libraryAdapter.onOffsetChanged(Math.max(0, layoutMetrics.gutter - shadowPadding.left));
                    }
                    return libraryAdapter;
                }

                List<Publication> publications;
                // A filter with no services skips the catalog query and yields an empty row, which
                // setHideWhenEmpty asks the row to hide.
                if (filter.services.isEmpty()) {
                    publications = new ArrayList<>();
                } else {
                    PressReaderApplication app = PressReaderApplication.instance;
                    publications = queryCatalog(app, filter);
                }

                NewspapersBaseAdapter adapter;
                // List type 3 selects a CarouselAdapter, which uses carouselBounds and dataSource.
                // Every other type gets a single-column horizontal LocalStoreAdapter.
                if (listLayout.getListType() == 3) {
                    adapter = new CarouselAdapter(getContext(), carouselBounds, layoutMetrics, imageCache, filter, publications, options, dataSource) {
                        @Override
                        protected final void updateMyLibraryItem(LibraryGroupItem holder, Publication publication) {
                            CarouselView carouselList = (CarouselView) listLayout.getCurrentList();
                            // Auto-scroll is paused while a library item binds. It resumes, with a
                            // 10000 delay, only when that item is kept offline or downloaded;
                            // otherwise it stays off.
                            carouselList.setAutoScrollEnabled(false);
                            super.updateMyLibraryItem(holder, publication);
                            if (holder.item != null && (holder.item.isKeptOffline() || holder.item.isDownloaded())) {
                                carouselList.setAutoScrollEnabled(true);
                                carouselList.scheduleAutoScroll(10000);
                            }
                        }

                        @Override
                        protected final boolean isInCloud(Publication publication) {
                            // An issue counts as in the cloud when dataSource reports the
                            // publication's latest issue date as issued.
                            return dataSource.isIssued(publication.catalogId, publication.getLatestIssueDate());
                        }
                    };
                } else {
                    adapter = new LocalStoreAdapter(getContext(), layoutMetrics, imageCache, filter, publications, options, NewspapersBaseAdapter.ViewMode.GridHorizontal, dataSource) {
                        @Override
                        public final boolean isSelectionEnabled() {
                            return true;
                        }

                        @Override
                        public final int getItemPadding() {
                            if (!DisplayUtils.isTablet() && viewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal)) return 0;
                            return Math.max(0, settings.gutter - shadowPadding.left);
                        }

                        @Override
                        protected final boolean isInCloud(Publication publication) {
                            return dataSource.isIssued(publication.catalogId, publication.getLatestIssueDate());
                        }

                        @Override
                        public final int getColumnCount() {
                            return 1;
                        }
                    };
                }
                // The phone row offset applies to non-carousel rows only; carousels take their
                // geometry from carouselBounds.
                if (listLayout.getListType() != 3) {
                    if (!DisplayUtils.isTablet()) {
                        adapter.onOffsetChanged(Math.max(0, layoutMetrics.gutter - shadowPadding.left));
                    }
                }

                // Favorites and All rows show "see all" only when they hold more than 4
                // publications: 5 shows it, 4 hides it. The change is posted to the row so it runs
                // on the main thread.
                if (filter.filterType == NewspaperFilter.FilterType.Favorites || filter.filterType == NewspaperFilter.FilterType.All) {
                    final List<Publication> finalPublications = publications;
                    listLayout.post(new Runnable() {
                        @Override
                        public final void run() {
                            listLayout.setSeeAllVisibility(finalPublications.size() > 4 ? VISIBLE : GONE);
                        }
                    });
                }

                ((LocalStoreAdapter) adapter).itemClickListener = new LocalStoreAdapter.OnItemClickListener() {
                    @Override
                    public final void onItemClick(Publication publication) {
                        if (listener != null) {
                            NewspaperFilter f = (NewspaperFilter) ((NewspaperFilter) listLayout.getTag()).clone();
                            f.maxCount = -1;
                            f.selected = publication;
                            listener.onFilterChanged(f);
                        }
                    }
                };

                return adapter;
            }
        });

        // Carousel rows also take taps through the AdapterView. Each item there is a group, and
        // its first publication is selected, so groups must not be empty.
        if (listLayout.getListType() == 3) {
            listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    LocalStoreAdapter.ItemData.ItemGroup item = (LocalStoreAdapter.ItemData.ItemGroup) adapterView.getAdapter().getItem(i);
                    if (listener != null) {
                        NewspaperFilter f = (NewspaperFilter) ((NewspaperFilter) listLayout.getTag()).clone();
                        f.maxCount = -1;
                        f.selected = item.items.get(0);
                        listener.onFilterChanged(f);
                    }
                }
            });
        }

        if (showSeeAll) {
            listLayout.setOnSeeAllClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Dated linked-service rows open as an undated LinkedService filter in a
                    // clone. Every other row passes its own filter object, the same instance
                    // stored in the tag.
                    if (filter.filterType == NewspaperFilter.FilterType.LinkedServiceWithDates) {
                        NewspaperFilter seeAllFilter = (NewspaperFilter) filter.clone();
                        seeAllFilter.filterType = NewspaperFilter.FilterType.LinkedService;
                        listener.onFilterChanged(seeAllFilter);
                    } else if (filter.filterType == NewspaperFilter.FilterType.Downloaded || filter.filterType == NewspaperFilter.FilterType.PurchaseAdvices) {
                        listener.onFilterChanged(filter);
                    } else {
                        listener.onFilterChanged(filter);
                    }
                }
            });
        }
    }

    /**
     * Early exits run in a fixed order: a row without an adapter is skipped, the filter-button row
     * is only refreshed, an untagged row is skipped, and library rows reload their items in place.
     * Only catalog rows reach the background query.
     */
    private void reloadSection(final ListLayout listLayout) {
        if (listLayout == null || listLayout.getAdapter() == null) return;

        if(listLayout == filterButtonsList){
            setupListLayout(filterButtonsList);
            return;
        }

        if (listLayout.getTag() == null) return;

        final NewspaperFilter filter = NewspaperFilter.class.cast(listLayout.getTag());

        if (filter.filterType == NewspaperFilter.FilterType.Downloaded || filter.filterType == NewspaperFilter.FilterType.PurchaseAdvices) {
            MyLibraryAdapter adapter = (MyLibraryAdapter) listLayout.getAdapter();
            adapter.reloadItems();
            return;
        }

        // Services are re-read on every reload so catalog rows pick up services added since the
        // first load.
        if(filter.filterType != NewspaperFilter.FilterType.LinkedService && filter.filterType != NewspaperFilter.FilterType.LinkedServiceWithDates) {
            filter.services = dataSource.getServices();
        }

        final AsyncTask<Void, Void, List<Publication>> task = new AsyncTask<Void, Void, List<Publication>>() {
            @Override
            protected final List<Publication> doInBackground(Void... params) {
                PressReaderApplication app = PressReaderApplication.instance;
                if (filter.filterType == NewspaperFilter.FilterType.Downloaded || filter.filterType == NewspaperFilter.FilterType.PurchaseAdvices) {
                    app.getCatalogRepository();

                    List<MyLibraryItem> items = filter.filterType == NewspaperFilter.FilterType.Downloaded ? app.getMyLibrary().getDownloadedItems() : app.getMyLibrary().getPurchaseAdviceItems();
                    return NewspaperDao.fromLibraryItems(items);
                } else {
                    return queryCatalog(app, filter);
                }
            }

            @Override
            protected final void onPostExecute(List<Publication> publications) {
                // Results are dropped when the task was cancelled by cancelLoads or the activity
                // is finishing.
                Activity activity = (Activity) getContext();
                if (isCancelled() || activity == null || activity.isFinishing()) {
                    return;
                }

                // The adapter is read again at delivery time because onDetachedFromWindow may have
                // removed it while the query ran.
                LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
                if (adapter != null) {
                    // A carousel adapter gets the current bounds, which may have changed through a
                    // layout pass since it was created.
                    if (adapter instanceof CarouselAdapter) {
                        ((CarouselAdapter) adapter).bounds = carouselBounds;
                    }

                    // The item count before the update decides below whether the adapter is
                    // reattached or notified.
                    int currentCount = adapter.getCount();
                    adapter.setItems(publications, -1, filter.sortOrder);

                    // If the row has items but is hidden or not at its initial height, it is
                    // shown, reattached and relaid out. Otherwise a change to or from zero items
                    // reattaches the adapter. For example, a visible row at its initial height
                    // going from 0 to 5 items takes the second branch, while a hidden row takes
                    // the first.
                    if (!adapter.isEmpty() && (listLayout.getVisibility() != VISIBLE || listLayout.getLayoutParams().height != listLayout.getInitHeight())) {
                        listLayout.setVisibility(VISIBLE);
                        listLayout.setAdapter(adapter);
                        listLayout.requestLayout();
                    } else if (currentCount != adapter.getCount() && (adapter.getCount() == 0 || currentCount == 0)) {
                        listLayout.setAdapter(adapter);
                    } else if (listLayout.getListType() == 3 && currentCount != adapter.getCount()) {
                        listLayout.setAdapter(adapter);
                    }

                    // Notification happens only when the count changed; an update with the same
                    // count sends none here.
                    if (currentCount != adapter.getCount()) {
                        adapter.notifyDataSetChanged();
                    }

                    if (listLayout.getListType() == 3) {
                        // After a carousel reload, the tooltip is requested again with the shorter
                        // 1000 value.
                        tipController.display(1000);
                    }
                }
            }
        };
        // Tasks stay in the list, finished or not, until cancelLoads clears it. The thread-pool
        // executor lets several rows reload in parallel.
        loadTasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both first loads and reloads of catalog rows get their publications through this method.
     */
    public List<Publication> queryCatalog(PressReaderApplication app, NewspaperFilter filter) {
        return app.getCatalogRepository().queryFiltered(filter);
    }

    /**
     * Cancels every tracked reload (interrupting running ones), forgets them, then immediately
     * starts a fresh reload of every row.
     */
    private void cancelLoads() {
        for (AsyncTask<Void, Void, List<Publication>> task : loadTasks) {
            task.cancel(true);
        }
        loadTasks.clear();

        for (ListLayout listLayout : getAllList()) {
            reloadSection(listLayout);
        }
    }

    @Override
    public void onItemsUpdated(CatalogManager sender, boolean added, List<Publication> publications) {
        if (added) {
            cancelLoads();
            refreshAdapters();
        } else {
            HashMap<String, Publication> publicationMap = new HashMap<>(publications.size());
            for (Publication publication : publications) {
                publicationMap.put(publication.catalogId, publication);
            }

            for (ListLayout currentListLayout : getAllList()) {
                if (currentListLayout != null) {
                    if (currentListLayout.getAdapter() instanceof LocalStoreAdapter) {
                        ((LocalStoreAdapter) currentListLayout.getAdapter()).updateDates(publicationMap);
                    }
                }
            }
        }
    }

    @Override
    public final void onCatalogUpdated(CatalogManager sender) {
    }

    protected ViewFlipper getActivityViewFlipper() {
        // The host activity must be a LocalStore.
        return ((LocalStore) getContext()).getViewFlipper();
    }

    @Override
    public final boolean isLoading() {
        return true;
    }

    public FilterSnapshot getState() {
        return null;
    }

    /**
     * On tablets the action bar shows a scrollable breadcrumb, one entry per view-flipper child,
     * separated by "»". The last entry is white and the others grey, and each is tagged with its
     * index. Every flipper child must be a LocalStoreMain. Phones show a plain title instead.
     */
    public void setupActionBar() {
        ActionBar sab = ((AuthBaseActivity) getContext()).getDelegate().getSupportActionBar();
        sab.getDisplayOptions();
        if (DisplayUtils.isTablet()) {
            sab.setDisplayShowTitleEnabled(false);
            sab.setDisplayShowCustomEnabled(true);
            final HorizontalScrollView scroller = new HorizontalScrollView(getContext());
            sab.setCustomView(scroller);
            LinearLayout parent = new LinearLayout(getContext());
            parent.setOrientation(LinearLayout.HORIZONTAL);
            parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            scroller.addView(parent);

            ViewFlipper viewFlipper = getActivityViewFlipper();
            for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                if (i > 0) {
                    TextView separator = new TextView(getContext());
                    separator.setText(" » ");
                    separator.setTextColor(getResources().getColor(R.color.grey_dark));
                    separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    separator.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    parent.addView(separator);
                }
                TextView navItem = new TextView(getContext());
                navItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                navItem.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
                navItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                navItem.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                navItem.setTextColor(i == viewFlipper.getChildCount() - 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.grey_dark));
                navItem.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
                navItem.setText(((LocalStoreMain) viewFlipper.getChildAt(i)).getTitle());
                navItem.setTag(i);
                parent.addView(navItem);
                // A scroll to the right end is posted 100 after each entry is added, so the newest
                // entry ends up visible. Exceptions from the scroll are ignored.
                postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            scroller.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
            }
        } else {
            sab.setDisplayShowTitleEnabled(true);
            sab.setDisplayShowCustomEnabled(false);
            sab.setTitle(getTitle());
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.publications);
    }

    @Override
    public final void release() {
        setAutoScroll(false);
    }

    /**
     * As an instance field initializer, this runs after super(context) and before the constructor
     * body, so getContext() already returns the host Activity.
     */
    private MyLibraryBase libraryListener = new MyLibraryBase((Activity) getContext()) {
        @Override
        public final void refreshItems(boolean needToClearCache) {
            // A cache-clear request only evicts the downloaded row's images. Otherwise both
            // library rows reload, and all sections are rebuilt if a row's visibility no longer
            // matches whether the library has items of that kind. For example, a GONE downloaded
            // row with cached newspapers present triggers a rebuild.
            boolean needRebuild = false;
            if (downloadedList != null) {
                MyLibraryAdapter adapter = (MyLibraryAdapter) downloadedList.getAdapter();
                if (adapter != null) {
                    if (needToClearCache) {
                        adapter.evictImageCache();
                    } else {
                        adapter.reloadItems();
                        needRebuild = (MyLibraryAdapter.hasCachedNewspapers() ? VISIBLE : GONE) != downloadedList.getVisibility();
                    }
                }
            }

            if (purchaseAdviceList != null && !needToClearCache) {
                MyLibraryAdapter adapter = (MyLibraryAdapter) purchaseAdviceList.getAdapter();
                adapter.reloadItems();
                // The |= keeps a rebuild already required by the downloaded row.
                needRebuild |= (MyLibraryAdapter.hasServiceItems() ? VISIBLE : GONE) != purchaseAdviceList.getVisibility();
            }

            if (needRebuild) {
                rebuildSections();
            }
        }

        @Override
        public final void onDataChanged() {
            // Data changes reload only the downloaded row's items.
            if (downloadedList != null) {
                MyLibraryAdapter adapter = (MyLibraryAdapter) downloadedList.getAdapter();
                if (adapter != null) {
                    adapter.reloadItems();
                }
            }
        }

        @Override
        public final void onContentChanged() {
            // Content changes redraw the downloaded row without reloading its items.
            if (downloadedList != null) {
                MyLibraryAdapter adapter = (MyLibraryAdapter) downloadedList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
