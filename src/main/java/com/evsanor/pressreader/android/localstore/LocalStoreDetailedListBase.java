/*
 * Abstract base for a local-store list page. The constructor lets the subclass build its views,
 * then wires the issue list (R.id.ls), a sliding filter panel and a shared LayoutMetrics;
 * configureListLayout picks a horizontal list on tablets outside List mode and a plain list
 * otherwise. A layout pass with a new size updates the metrics, then on a later main-thread
 * message resizes the panel, reloads the list and either hides the panel or scrolls back.
 * View-mode menu entries push the chosen mode into every list page of the activity's ViewFlipper,
 * and on tablets setupActionBar turns that flipper into a tappable breadcrumb trail.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.HListViewEx;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.ThemedPopup;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalStoreDetailedListBase
        extends LinearLayout {
    
    /**
     * Padding of the carousel shadow drawable; applyViewMode uses its left and right sides to
     * widen the Newsstand overlap and its right side as the hit-test inset.
     */
    protected final Rect shadowRect;

    /**
     * Background load filled in by subclasses; detaching always cancels it through cancelLoadTask.
     */
    protected AsyncTask<Void, Void, Object> loadTask;
    protected NewspapersBaseAdapter.ViewMode viewMode;
    protected final ImageLoaderManager imageCache = new ImageLoaderManager();
    /**
     * Size-dependent metrics shared with filterPanel; onLayout refreshes them on every new
     * non-zero size, and configureListLayout reads the gutter.
     */
    protected final LayoutMetrics layoutState = new LayoutMetrics();

    protected boolean detached;

    protected final ListLayout listLayout;

    /**
     * Gutter minus the list shadow's left padding, clamped at zero.
     */
    protected int listOffset;

    protected SlideOutController filterPanel;

    public LocalStoreDetailedListBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initViews runs before the findViewById calls below, so it must make R.id.ls,
        // R.id.filterPanel and R.id.filterPanelExpand available or those lookups return null.
        initViews();

        viewMode = getDefaultViewMode();

        // Must be set before configureListLayout, whose applyViewMode call reads shadowRect.
        shadowRect = NewspaperItemView.getDrawablePadding(getResources().getDrawable(R.drawable.carousel_shadow));
        listLayout = (ListLayout) findViewById(R.id.ls);
        // Built before configureListLayout so the scroll listener installed there has a panel to
        // move.
        filterPanel = new SlideOutController(
                (ListLayout) findViewById(R.id.filterPanel),
                findViewById(R.id.filterPanelExpand),
                layoutState,
                listLayout
        );
        filterPanel.listLayout.setDividerHeight(0);
        configureListLayout();
    }

    /**
     * On a tablet outside List mode the list becomes the horizontal layout (type 1), otherwise
     * type 0. When the result is a LocalStoreHorizontalListView, its absolute horizontal scroll is
     * forwarded to filterPanel.setOffset so the panel follows the list.
     */
    private void configureListLayout() {
        Rect lvShadowRect = NewspaperItemView.getDrawablePadding(getResources().getDrawable(R.drawable.issue_shadow));
        if (DisplayUtils.isTablet() && !viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            listLayout.setType(
                    1,
                    R.layout.local_store_detailed_horizontal_view
            );
        }
        else {
            listLayout.setType(0);
        }
        if (listLayout.getCurrentList() instanceof LocalStoreHorizontalListView) {
            ((LocalStoreHorizontalListView)listLayout.getCurrentList()).setListener(new HListViewEx.HorizontalScrollListener() {
                @Override
                public void onAbsScrollChanged() {
                    if (filterPanel != null) {
                        filterPanel.setOffset(((LocalStoreHorizontalListView) listLayout.getCurrentList())
                                .getAbsScrollX()
                        );
                    }
                }
            });
        }
        // Runs after setType so it tunes the list that was just created.
        applyViewMode();
        if (DisplayUtils.isTablet()) {
            // Example: a 20 px gutter and 8 px shadow padding give listOffset 12; a 5 px gutter
            // gives max(0, -3) = 0.
            listOffset = Math.max(0, layoutState.gutter - lvShadowRect.left);
            // Top padding is 22 dp minus the shadow's top padding, so the shadow is absorbed by
            // that spacing; at density 2 with a 6 px shadow top this is 44 - 6 = 38 px.
            listLayout.setPadding(listLayout.getPaddingLeft(),
                    (int) (22 * DisplayUtils.density - lvShadowRect.top),
                    listLayout.getPaddingRight(),
                    listLayout.getPaddingBottom());
        }
        else {
            listOffset = Math.max(0, layoutState.gutter - lvShadowRect.left);
        }
        listLayout.setDividerHeight(0);
    }

    public abstract NewspapersBaseAdapter.ViewMode getDefaultViewMode();

    public abstract void initViews();

    public abstract ViewFlipper getActivityViewFlipper();

    public abstract SearchView getSearchLayout();

    public abstract void setupContent();

    public abstract void refreshList(boolean keepPosition, boolean forceReload);

    /**
     * When focus lies in a search view outside this view's subtree, the first down or up touch
     * only hides the soft keyboard and moves focus here; returning true consumes that event so no
     * child receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    boolean searchFocused = false;
                    SearchView searchLayout = getSearchLayout();
                    if (searchLayout != null) {
                        searchFocused = searchLayout.isFocused();
                        if (!searchFocused) {
                            // The focus may sit on the inner query field rather than on the
                            // SearchView itself, so that child is checked too.
                            View srcText = searchLayout.findViewById(R.id.search_src_text);
                            searchFocused = (srcText != null && srcText.isFocused());
                        }
                    }
                    if (searchFocused) {
                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchLayout.getWindowToken(), 0);
                        requestFocus();
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only a changed layout with positive width and height counts, so zero-sized passes
        // neither refresh metrics nor reload.
        boolean newSize = (changed && (r - l) > 0 && (b - t) > 0);
        if (newSize) {
            // Applied before super.onLayout so layoutState already holds the new size when the
            // children are laid out.
            layoutState.applySize(r - l, b - t);
        }
        super.onLayout(changed, l, t, r, b);
        if (newSize) {
            // initMainHandler is called before mainHandler is read; the follow-up runs as a later
            // message, outside this layout pass, because it changes layout params, requests layout
            // and reloads the list.
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Captured before refreshList, so the choice below reflects the panel state at
                    // the moment of the resize.
                    boolean hadVisibleFilterPanel = filterPanel.enabled;
                    SlideOutController panel = filterPanel;
                    if (DisplayUtils.isTablet()) {
                        // Resize the filter panel to the new page width
                        int panelWidth = panel.provider.getMenuItemWidth();
                        if (panelWidth != panel.listLayout.getLayoutParams().width) {
                            panel.listLayout.getLayoutParams().width = panelWidth;
                            ((LinearLayout.LayoutParams) panel.listLayout.getCurrentList().getLayoutParams()).width = panel.listLayout.getLayoutParams().width;
                            // A negative left margin puts the panel left of its parent;
                            // setOffset(-2 × width), e.g. -600 for a 300 px panel, keeps it past
                            // the left edge at the new width.
                            if (((RelativeLayout.LayoutParams) panel.listLayout.getLayoutParams()).leftMargin < 0) {
                                panel.setOffset(panelWidth * -2);
                            }
                            panel.listLayout.requestLayout();
                        }
                    }
                    // Full reload without keeping position; then an enabled panel is hidden,
                    // otherwise the list goes back through scrollToTop.
                    refreshList(false, true);
                    if (hadVisibleFilterPanel) {
                        filterPanel.hide();
                    }
                    else {
                        scrollToTop();
                    }
                }
            });
        }
    }

    /**
     * Only a horizontal list is tuned. Newsstand turns on grid mode with a negative divider so
     * neighbours overlap by the page gap plus both shadow sides, e.g. |pageGap| 4 and 6 px shadow
     * sides give -16 px; other modes use no divider.
     */
    protected final void applyViewMode() {
        View v = listLayout.getCurrentList();
        if (v instanceof LocalStoreHorizontalListView) {
            LocalStoreHorizontalListView lv = (LocalStoreHorizontalListView) v;
            int horizontalInset = viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand)
                    ? -(Math.abs(NewspapersBaseAdapter.pageGap) + shadowRect.left + shadowRect.right)
                    : 0;
            lv.setViewMode(
                    viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand),
                    horizontalInset,
                    Math.abs(shadowRect.right)
            );
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The adapter must be a NewspapersBaseAdapter or null, or the cast throws; it is detached
        // from the list before its bitmap cache is trimmed.
        NewspapersBaseAdapter adapter = (NewspapersBaseAdapter) listLayout.getAdapter();
        if (adapter != null) {
            listLayout.setAdapter(null);
            adapter.trimBitmapCache();
        }
        detached = true;
        if (listLayout != null) {
            listLayout.reset();
        }
        cancelLoadTask();
        if (imageCache != null) {
            imageCache.shutdown();
        }
        super.onDetachedFromWindow();
    }

    /**
     * cancel(true) may interrupt a running task; the reference is cleared even when none existed,
     * so repeated calls do nothing more.
     */
    protected final void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    /**
     * Tablet-only. In List mode it only hides the panel. Otherwise it jumps to position 0 only
     * when the adapter has items, the horizontal list is showing and the first visible position is
     * at most maxAnimatedItem: first visible 1 jumps back, first visible 3 stays put.
     */
    protected final void scrollToTop() {
        if (!DisplayUtils.isTablet()) {
            return;
        }
        if (viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            filterPanel.hide();
            return;
        }
        int maxAnimatedItem = 1;
        Adapter a = listLayout.getAdapter();
        boolean goUp = a != null && a.getCount() > 0
                && listLayout.getCurrentList() instanceof LocalStoreHorizontalListView
                && listLayout.getFirstVisiblePosition() <= maxAnimatedItem;
        if (goUp) {
            filterPanel.hide();
            listLayout.setPosition(0);
        }
    }

    /**
     * Appends an entry titled with R.string.view, then one radio entry per offered mode, each
     * checked when it matches viewMode; tapping one dismisses the given popup, then applies that
     * mode to the whole flipper stack.
     */
    protected final void addViewMenuItems(List<MenuListItem> items, ThemedPopup anchor) {
        items.add(new MenuListItem(1,
                0,
                getContext().getString(R.string.view),
                null,
                null));
        if (DisplayUtils.isTablet()) {
            items.add(new MenuListItem(R.drawable.am_view_list,
                    getContext().getString(R.string.list),
                    null,
                    NewspapersBaseAdapter.ViewMode.List.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.List);
                        }
                    }));
            items.add(new MenuListItem(R.drawable.am_view_smallgrid,
                    getContext().getString(R.string.small_grid),
                    null,
                    NewspapersBaseAdapter.ViewMode.GridSmall.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.GridSmall);
                        }
                    }));
            items.add(new MenuListItem(R.drawable.am_view_grid,
                    getContext().getString(R.string.grid),
                    null,
                    NewspapersBaseAdapter.ViewMode.Grid.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.Grid);
                        }
                    }));
            items.add(new MenuListItem(R.drawable.am_view_newsstand,
                    getContext().getString(R.string.newsstand),
                    null,
                    NewspapersBaseAdapter.ViewMode.Newsstand.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.Newsstand);
                        }
                    }));
        }
        else {
            // Phones offer two modes, and the Grid label maps to GridHorizontal here.
            items.add(new MenuListItem(R.drawable.am_view_list,
                    getContext().getString(R.string.list),
                    null,
                    NewspapersBaseAdapter.ViewMode.List.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.List);
                        }
                    }));
            items.add(new MenuListItem(R.drawable.am_view_grid,
                    getContext().getString(R.string.grid),
                    null,
                    NewspapersBaseAdapter.ViewMode.GridHorizontal.equals(viewMode),
                    new MenuListItem.ItemClickListener() {
                        @Override
                        public void onItemClick(MenuListItem item, int position) {
                            anchor.dismiss();
                            applyViewModeToStack(NewspapersBaseAdapter.ViewMode.GridHorizontal);
                        }
                    }));
        }
    }

    /**
     * Only these two view types have titles; any other flipper child throws, so every breadcrumb
     * child and the current phone view must be one of them.
     */
    private static String getViewTitle(View v) {
        String title;
        if (v instanceof LocalStoreDetailedListBase) {
            title = ((LocalStoreDetailedListBase) v).getTitle();
        }
        else if (v instanceof LocalStoreSection) {
            title = ((LocalStoreSection)v).getTitle();
        }
        else {
            throw new RuntimeException("Not implemented");
        }
        return title;
    }

    public abstract String getTitle();

    private ThemedPopup viewMenu;

    /**
     * An open menu is dismissed first so only one popup is tracked; populateViewMenu receives the
     * new popup so its entries can dismiss it.
     */
    public final void showViewMenu(View anchor) {
        if (viewMenu != null) {
            viewMenu.dismiss();
            viewMenu = null;
        }
        viewMenu = ThemedPopup.create(getContext());
        ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
        populateViewMenu(items, viewMenu);
        viewMenu.setAdapter(new MenuListItem.RadioMenuAdapter(getContext(), items));
        viewMenu.setAnchorView(anchor);
        viewMenu.show();
    }

    public abstract void populateViewMenu(List<MenuListItem> items, ThemedPopup popup);

    protected final void dismissViewMenu(){
        if (viewMenu != null) {
            viewMenu.dismiss();
            viewMenu = null;
        }
    }

    public void setupActionBar() {
        // The context must be an AuthBaseActivity or this cast throws.
        ActionBar actionBar = ((AuthBaseActivity) getContext()).getDelegate().getSupportActionBar();
        actionBar.getDisplayOptions();
        if (DisplayUtils.isTablet()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LinearLayout.LayoutParams layoutParams;
            final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            actionBar.setCustomView(scrollView);

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(HORIZONTAL);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);
            scrollView.addView(layout);

            final ViewFlipper viewFlipper = getActivityViewFlipper();
            int drawableId = R.drawable.abc_item_background_holo_dark;
            TypedValue value = new TypedValue();
            // Uses the theme's borderless selectable background when the attribute resolves, else
            // the fixed holo drawable.
            if (getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, value, true)) {
                drawableId = value.resourceId;
            }

            for (int i = 0, count = viewFlipper.getChildCount(); i < count; i++) {
                // A separator precedes every entry but the first, so three children read A » B »
                // C.
                if (i > 0) {
                    TextView separator = new TextView(getContext());
                    separator.setText(" » ");
                    separator.setTextColor(getResources().getColor(R.color.grey_dark));
                    layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    separator.setLayoutParams(layoutParams);
                    separator.setGravity(Gravity.CENTER);
                    layout.addView(separator);
                }
                TextView item = new TextView(getContext());
                layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                item.setLayoutParams(layoutParams);
                item.setBackgroundResource(drawableId);
                item.setGravity(Gravity.CENTER);
                item.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                // The last child's title is white and the earlier ones grey.
                item.setTextColor(getResources().getColor((i == count - 1) ? R.color.white : R.color.grey_dark));
                item.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding),
                        0,
                        getResources().getDimensionPixelOffset(R.dimen.default_padding),
                        0);
                item.setTypeface(item.getTypeface(), Typeface.NORMAL);
                item.setText(getViewTitle(viewFlipper.getChildAt(i)));
                // The child index is stored as a boxed tag and unboxed on click to select that
                // flipper child.
                item.setTag(i);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFlipperItem((int) v.getTag());
                    }
                });
                layout.addView(item);

                // Posted once per entry; each scrolls to the right end after 100 ms so the last
                // title is in view, and any exception from the scroll is ignored.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        }
        else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(getViewTitle(getActivityViewFlipper().getCurrentView()));
        }
    }

    public abstract void selectFlipperItem(int position);

    /**
     * Walks the flipper children from last to first, skipping other view types and pages already
     * in the target mode. A move into or out of List needs configureListLayout on tablets, since
     * List uses list type 0 and the others type 1; Grid to Newsstand, say, only reruns
     * applyViewMode. Each changed page then reloads and scrolls back.
     */
    private void applyViewModeToStack(NewspapersBaseAdapter.ViewMode targetViewMode) {
        for (int i = getActivityViewFlipper().getChildCount() - 1; i >= 0; i--) {
            View v = getActivityViewFlipper().getChildAt(i);
            if (v instanceof LocalStoreDetailedListBase) {
                LocalStoreDetailedListBase list = ((LocalStoreDetailedListBase) v);
                if (list.viewMode.equals(targetViewMode)) {
                    continue;
                }
                boolean reloadHorizontalView = list.viewMode.equals(NewspapersBaseAdapter.ViewMode.List)
                        || targetViewMode.equals(NewspapersBaseAdapter.ViewMode.List);
                // Set before configureListLayout, which reads the field to pick the list type.
                list.viewMode = targetViewMode;
                list.onViewModeChanged(targetViewMode);
                if (DisplayUtils.isTablet() && reloadHorizontalView) {
                    list.configureListLayout();
                }
                list.applyViewMode();
                list.refreshList(false, true);
                list.scrollToTop();
            }
        }
    }

    public abstract void onViewModeChanged(NewspapersBaseAdapter.ViewMode viewMode);
}
