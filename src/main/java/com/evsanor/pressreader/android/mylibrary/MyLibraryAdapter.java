/*
 * Turns the library's items into rows of cards for a list view. Items are filtered by the sort
 * settings' label and ordered most recent first, the newspaper found through the session's
 * services may be put in front, and the list is then split into rows no wider than the column
 * count. getView binds each card to a reused or newly inflated item view and wires click handlers
 * that open the item, or toggle its selection while the host's refreshPending flag is set.
 * Selection, sync-pending marking and deletion all walk the current rows through collectItems,
 * with database work done on background tasks. Each notifyDataSetChanged cancels the pending
 * lookup, updates the edit toolbar and empty state, and, when a filter name exists, starts a new
 * lookup that rebuilds the rows if the found newspaper changed.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.localstore.LayoutMetrics;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MyLibraryAdapter extends NewspapersBaseAdapter {

    /**
     * Holds the filtered item list and the rows built from it; rebuildItems replaces both, and
     * getCount, getItem and getView read only the rows.
     */
    protected GroupedItems groups = new GroupedItems();
    private final MyLibraryBase viewHost;
    private final MyLibraryLayout.MyLibraryListener listener;
    private final SortSettings filterSource;
    /**
     * Result of findNewspaperByFilter, possibly null; rebuildItems may put it first, and the
     * refresh task replaces it when a new lookup finds a different issue.
     */
    private MyLibraryItem currentNewspaper;

    public MyLibraryAdapter(Context context, LayoutMetrics layout, SortSettings filter, MyLibraryBase viewHost,
                            ViewMode viewMode) {
        super(context, layout, null, 10, viewMode);
        this.viewHost = viewHost;
        this.listener = viewHost;
        this.filterSource = filter;
        // Must be set before rebuildItems, which reads it to decide whether to put it in front of
        // the library items.
        currentNewspaper = findNewspaperByFilter();
        rebuildItems();
    }

    public final void evictImageCache() {
        viewHost.bitmapCache.trimToSize(-1);
    }

    @Override
    public abstract int getItemPadding();

    @Override
    public final boolean useExtraPadding() {
        return true;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }

    /**
     * Returns the label, or when it is empty the getYear value shared by all filtered items:
     * values "a","a" give "a", while "a","b" return the empty label unchanged.
     */
    private String getFilterName() {
        String filterName = filterSource.label;
        if (TextUtils.isEmpty(filterName)) {
            // use the only newspaper present in the library, if there is exactly one
            Set<String> names = new HashSet<String>();
            for (MyLibraryItem item : MyLibraryFilters.filterItems(filterSource, getLibraryItems())) {
                names.add(item.getYear());
                // A second distinct value already rules out the fallback, so the scan stops there.
                if (names.size() > 1) {
                    break;
                }
            }
            if (names.size() == 1) {
                filterName = names.iterator().next();
            }
        }
        return filterName;
    }

    /**
     * Returns null when there is no filter name or no service is available; otherwise asks
     * LibraryProvider for a match on that name. Runs on the caller's thread in the constructor and
     * on a background thread from the refresh task.
     */
    public MyLibraryItem findNewspaperByFilter() {
        String cid = getFilterName();
        if (!TextUtils.isEmpty(cid)) {
            List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(false, false);
            if (!services.isEmpty()) {
                NewspaperFilter filter = new NewspaperFilter();
                filter.selectedCid = cid;
                filter.services = services;
                return LibraryProvider.findByFilter(filter);
            }
        }
        return null;
    }

    public final boolean isFirstItemFlagged() {
        // True only when the item list exists, is non-empty and its first item is locked.
        return groups.items != null && !groups.items.isEmpty() && groups.items.get(0).locked;
    }

    private void rebuildItems() {

        List<MyLibraryItem> filtered = new ArrayList<MyLibraryItem>(MyLibraryFilters.filterItems(filterSource, getLibraryItems()));
        Collections.sort(filtered, new MyLibraryFilters.RecentFirstComparator());

        // put the current newspaper first unless the library already holds an issue at least as recent
        if (currentNewspaper != null && NetworkUtils.isConnected() && !filtered.isEmpty()) {
            boolean found = false;
            for (MyLibraryItem item : filtered) {
                if (item.getYear().equals(currentNewspaper.getYear())
                        && item.getDate() != null
                        && (currentNewspaper.getDate() == null
                        || item.getDate().equals(currentNewspaper.getDate())
                        || item.getDate().after(currentNewspaper.getDate()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                final int firstItem = 0;
                // Changes a copy of the list returned by filterItems, which can be the library's
                // own list when no label is set.
                filtered.add(firstItem, currentNewspaper);
            }
        }
        groups.items = filtered;

        // Cards are recreated below, so selection is carried over by issue id; two cards with the
        // same issue id share one selection state after a rebuild.
        final Set<String> selected = new HashSet<String>(); // preserve current selection
        for (GroupedItems.Row row : groups.rows) {
            for (LibraryGroupItem card : row.cards) {
                if (card.selected) {
                    selected.add(card.item.getIssueId());
                }
            }
        }

        groups.rows.clear();
        final int visibleCount = getColumnCount();
        for (MyLibraryItem item : groups.items) {
            GroupedItems.Row row = groups.rows.isEmpty() ? null : groups.rows.get(groups.rows.size() - 1);

            // A new row starts when there is none, the last row is locked or it is full: with a
            // column count of 3, seven items give rows of 3, 3 and 1.
            if (row == null || row.cards == null || row.locked || row.cards.size() >= visibleCount) {
                groups.rows.add(row = new GroupedItems.Row());
                row.cards = new ArrayList<LibraryGroupItem>();
            }

            LibraryGroupItem card = new LibraryGroupItem(item);
            card.selected = selected.contains(card.item.getIssueId());
            row.cards.add(card);
        }
    }

    public List<MyLibraryItem> getLibraryItems() {
        return PressReaderApplication.instance.getMyLibrary().getItems();
    }

    @Override
    public Object getItem(int i) {
        return groups.rows.get(i);
    }

    @Override
    public int getCount() {
        return groups.rows.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        List<LibraryGroupItem> cards = ((GroupedItems.Row) getItem(position)).cards;
        ViewGroup container = getRowLayout(convertView, position, position == getCount() - 1);

        // Counts child views reused or added for this row; any children beyond it are removed
        // after the loop, so a recycled row with more views than cards shrinks.
        int last = 0;
        for (int itemNum = 0; itemNum < cards.size(); itemNum++) {
            final LibraryGroupItem group = cards.get(itemNum);
            int childCount = container.getChildCount();

            MyLibraryView itemView;
            // Reuses the child at the same index when there is one; only newly inflated views get
            // the progress binding and the host's bitmap cache.
            if (last < childCount) {
                View child = container.getChildAt(last);
                itemView = (MyLibraryView) child.findViewById(R.id.viewItem);
            } else {
                View childView = LayoutInflater.from(context).inflate(R.layout.mylibrary_newspaper_item, null);
                itemView = (MyLibraryView) childView.findViewById(R.id.viewItem);
                itemView.bindProgress(childView, true);
                container.addView(childView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                itemView.setImageCache(viewHost.bitmapCache);
            }

            final ImageLoaderManager.MyLibraryRequest req = new ImageLoaderManager.MyLibraryRequest();
            req.publication = group;
            // A date range is only asked for when a label is set and the item is locked and dated.
            req.useDateRange = !TextUtils.isEmpty(filterSource.label)
                    && group.item.locked && group.item.getDate() != null;

            // Needs a following card, taken from this row or else from the first card of the next
            // row; without one the range is turned off. The cutoff is the item's date plus one
            // day, e.g. 5 March 10:00 gives 6 March 10:00.
            if (req.useDateRange) {
                LibraryGroupItem next = null;
                if (itemNum + 1 < cards.size()) {
                    next = cards.get(itemNum + 1);
                } else if (position + 1 < getCount()) {
                    GroupedItems.Row nextRow = (GroupedItems.Row) getItem(position + 1);
                    next = nextRow.cards.isEmpty() ? null : nextRow.cards.get(0);
                }

                if (next != null && group.item.getDate() != null) {
                    Calendar cutoff = Calendar.getInstance();
                    cutoff.setTime(group.item.getDate());
                    cutoff.add(Calendar.DATE, 1);
                    if (group.item.getDate().getTime() < cutoff.getTime().getTime()) {
                        req.cutoffDate = cutoff.getTime();
                    } else {
                        req.useDateRange = false;
                    }
                } else {
                    req.useDateRange = false;
                }
            }

            // On the second-to-last row the flag is set when it holds more cards than the final
            // row (3 against 1 gives true); on other rows it is set only for the final row.
            if (position == getCount() - 2) {
                itemView.setIsLastItemInRow(((GroupedItems.Row) getItem(position)).cards.size() > ((GroupedItems.Row) getItem(position + 1)).cards.size());
            } else {
                itemView.setIsLastItemInRow(position == getCount() - 1);
            }

            configureImageRequest(req, itemView, viewMode);
            itemView.bindGroupItem(req.minWidth, req.minHeight, req, viewHost, viewMode, filterSource);
            itemView.requestLayout();

            // Locked items consume the long click and do nothing. Outside edit mode the card is
            // selected and onEditModeChanged(true) is called; inside it the selection is toggled.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (group.item.locked) {
                        return true;
                    }
                    if (!viewHost.refreshPending) {
                        group.selected = true;
                        onEditModeChanged(true);
                    } else {
                        group.selected = !group.selected;
                    }
                    view.invalidate();
                    updateEditToolbar();
                    view.postInvalidate();
                    return true;
                }
            });

            // Created per bind, so the one-second click throttle restarts whenever the view is
            // bound again.
            final Holder<Long> lastClickedAt = new Holder<Long>(0l);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore repeated clicks within a second unless in edit mode
                    if (Math.abs(lastClickedAt.value - System.currentTimeMillis()) > 1000 || viewHost.refreshPending) {
                        lastClickedAt.value = System.currentTimeMillis();
                        if (viewHost.refreshPending) {
                            group.selected = !group.selected;
                            updateEditToolbar();
                        } else if (listener != null) {
                            listener.onItemOpened(group);
                        }
                        v.invalidate();
                    }
                }
            });

            ViewUtils.installScaleClickListener(itemView);

            if (listener != null) {
                listener.onItemAction(group, itemView);
            }

            last++;
        }

        while (last < container.getChildCount()) {
            container.removeViewAt(last);
        }

        return container;
    }

    /**
     * Empty hook for subclasses, called with true on a long click and with false after deletion or
     * when the toolbar finds no rows.
     */
    public void onEditModeChanged(boolean active) {
    }

    @Override
    public final void trimBitmapCache() {
        // Cancels the pending newspaper lookup too, so its result cannot trigger a reload after
        // the cache is trimmed.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = null;
        super.trimBitmapCache();
    }

    public final void reloadItems() {
        rebuildItems();
        notifyDataSetChanged();
    }

    public final void selectAll(boolean selected) {
        // Covers every unlocked card, including sync-pending ones.
        for (LibraryGroupItem card : collectItems(false, false)) {
            card.selected = selected;
        }
        notifyDataSetChanged();
    }

    /**
     * Only cards whose sync-pending flag differs are changed in memory and gathered; if none
     * differ, no dialog or task is started. The database update runs in the background, then the
     * list is refreshed.
     */
    public final void markSelectedItems(final boolean selected) {
        final List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
        for (LibraryGroupItem card : collectItems(true, false)) {
            if (selected != card.item.isSyncPending()) {
                card.item.setSyncPending(selected);
                items.add(card.item);
            }
        }

        if (items.isEmpty()) {
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getString(R.string.dlg_processing));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void[] e) {
                MyLibraryItemDbAdapter.updatePreventCleanup(items);
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                // The dialog is only dismissed while the activity is alive, but the list is
                // refreshed in either case.
                if (!((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void confirmDeleteSelected() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.dlg_confirm_delete_my_library_selected_items)
                .setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (((Activity) context).isFinishing()) {
                                    return;
                                }

                                dialog.dismiss();
                                // Selected, unlocked cards not marked sync-pending; marked items
                                // survive deletion.
                                final List<LibraryGroupItem> list = collectItems(true, true);
                                if (list.isEmpty()) {
                                    return;
                                }

                                final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                                        context.getString(R.string.dlg_processing));
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected final Void doInBackground(Void[] e) {
                                        for (LibraryGroupItem card : list) {
                                            card.item.deleteIssue();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected final void onPostExecute(Void result) {
                                        // Reload and widget refresh happen only while the activity
                                        // is still alive.
                                        if (!((Activity) context).isFinishing()) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            onEditModeChanged(false);
                                            reloadItems();
                                            MyLibraryWidgetProvider.refreshWidgets();
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                .setNegativeButton(R.string.btn_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Skips locked cards always, unselected cards when selected is true, and sync-pending cards
     * when excludePendingForDelete is true.
     */
    private List<LibraryGroupItem> collectItems(boolean selected, boolean excludePendingForDelete) {
        List<LibraryGroupItem> collected = new ArrayList<LibraryGroupItem>();
        for (GroupedItems.Row row : groups.rows) {
            for (LibraryGroupItem card : row.cards) {
                if ((selected && !card.selected)
                        || (excludePendingForDelete && card.item.isSyncPending())
                        || card.item.locked) {
                    continue;
                }
                collected.add(card);
            }
        }
        return collected;
    }

    private void updateEditToolbar() {
        // Acts only in edit mode with an action mode present; with no rows it leaves edit mode
        // instead.
        if (!viewHost.refreshPending || viewHost.actionMode == null) {
            return;
        }

        if (groups.rows.isEmpty()) {
            onEditModeChanged(false);
            return;
        }

        List<LibraryGroupItem> selected = collectItems(true, false);
        int selSize = selected.size();
        long selStorageSize = 0;
        for (LibraryGroupItem card : selected) {
            selStorageSize += card.item.getStorageSize();
        }

        // Title reads count and total size, e.g. two items of 1000 and 500 bytes give "2 / "
        // followed by the formatted 1500; no selection clears the title.
        viewHost.actionMode.setTitle(selSize > 0 ?
                String.format("%d / %s", selSize, FileUtils.formatFileSize((int) selStorageSize)) : null);

        Menu menu = viewHost.actionMenu;
        if (menu != null) {
            MenuItem deleteItem = menu.findItem(R.id.my_library_edit_toolbar_delete);
            if (deleteItem != null) {
                deleteItem.setIcon(selSize > 0 ? R.drawable.i_e_delete_red : R.drawable.i_e_delete);
                deleteItem.setEnabled(selSize > 0);
            }
        }
    }

    /**
     * At most one lookup is kept; notifyDataSetChanged and trimBitmapCache cancel it before
     * anything else.
     */
    private AsyncTask<Void, Void, MyLibraryItem> refreshTask;

    @Override
    public void notifyDataSetChanged() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = null;
        super.notifyDataSetChanged();

        updateEditToolbar();

        if (listener != null) {
            listener.onEmptyChanged(isEmpty());
        }

        // A lookup whose result differs calls reloadItems, which calls this method again and
        // starts one more lookup compared against the new value, so the cycle ends once two
        // lookups agree.
        if (!TextUtils.isEmpty(getFilterName())) {
            final MyLibraryItem previous = currentNewspaper;
            refreshTask = new AsyncTask<Void, Void, MyLibraryItem>() {
                @Override
                protected MyLibraryItem doInBackground(Void... voids) {
                    return isCancelled() || ((Activity) context).isFinishing() ? null : findNewspaperByFilter();
                }

                @Override
                protected final void onPostExecute(MyLibraryItem found) {
                    if (isCancelled() || ((Activity) context).isFinishing()) {
                        return;
                    }

                    // Issues compare by getYear joined with getDate; a null result maps to "",
                    // equal to a null previous value.
                    String foundTitle = found == null ? "" : found.getYear() + found.getDate();
                    String previousTitle = previous == null ? "" : previous.getYear() + previous.getDate();

                    if (!foundTitle.equals(previousTitle)) {
                        currentNewspaper = found;
                        reloadItems();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static boolean hasCachedNewspapers() {
        return PressReaderApplication.instance.getMyLibrary().getDownloadedItems().size() > 0;
    }

    public static boolean hasServiceItems() {
        return PressReaderApplication.instance.getMyLibrary().getPurchaseAdviceItems().size() > 0;
    }


    /**
     * Rows are plain holders: locked is never set here, and cards are filled only by rebuildItems.
     */
    public static final class GroupedItems {
        public List<MyLibraryItem> items;
        public final List<Row> rows = new ArrayList<Row>();

        public static final class Row {
            public List<LibraryGroupItem> cards;
            public boolean locked;
        }
    }
}
