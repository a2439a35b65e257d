/*
 * Shows one filtered view of the publication catalog as a list or grid, together with a filter
 * panel, as a page inside the LocalStore activity's view flipper. The FilterSnapshot passed in is
 * shared state: sort and search setters change its filter in place, and syncServices copies
 * services into it from the ReadStateCache when the snapshot is selected. refreshList either
 * builds a new adapter in the background from a catalog query on a clone of that filter, or
 * re-sorts the items the current adapter already holds. Catalog updates either patch dates in
 * place or query again, and every publication click is passed to the activity listener as a cloned
 * filter with a selected item.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.ThemedPopup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalStoreDetailedList extends LocalStoreDetailedListBase implements CatalogManager.CatalogListener, LocalStoreSection {
	/**
	 * Gives the service list used when the snapshot is selected, and answers isInCloud for each
	 * publication shown.
	 */
	private final ReadStateCache serviceSource;
	/**
	 * Its filter is changed in place by this view; its name holds the catalog id of an item to
	 * scroll to, which the next refreshList reads once and then clears.
	 */
	private final FilterSnapshot state;
	private ToolTipController tooltip;
    /**
     * Taken from the context by a cast, so the hosting activity must implement
     * LocalStoreMenuListener or construction throws a ClassCastException.
     */
    private final LocalStoreMenuListener listener;

	public LocalStoreDetailedList(Context context, ReadStateCache ps, FilterSnapshot state) {
		super(context, null);
		this.serviceSource = ps;
		this.state = state;
		// Changes the caller's snapshot as well, since the same object is kept; the list's click
		// handler relies on grouped rows.
		state.filter.groupData = true;
        this.listener = (LocalStoreMenuListener) context;

		listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With grouped data each row is an ItemGroup, and only its first publication
					// becomes the selection.
					LocalStoreAdapter.ItemData.ItemGroup clickedItem = (LocalStoreAdapter.ItemData.ItemGroup)parent.getAdapter().getItem(position);
					// Cloned so that selecting an item sends a new filter without changing this
					// section's own filter.
					NewspaperFilter newFilter = (NewspaperFilter) LocalStoreDetailedList.this.state.filter.clone();
					newFilter.selected = clickedItem.items.get(0);
					listener.onFilterChanged(newFilter);
			}
		});

		listLayout.setEmptyHint(this.getContext().getString(R.string.local_store_nothing_found));
		listLayout.setFastScrollEnabled(true);

		// On tablets, row type 0 of the filter panel uses the accordion layout.
		if (DisplayUtils.isTablet())
			filterPanel.listLayout.setType(0, R.layout.local_store_filter_panel_accortion_list_view);

		// Builds the filter panel adapter now, before the tooltip controller is created.
		setupContent();

		final LayoutInflater inflater = LayoutInflater.from(getContext());
		tooltip = new ToolTipController ((Activity) getContext(),
		    inflater.inflate(R.layout.tooltip_localstore_details, null))
		{
			@Override
			protected void updateContent() {

				PressReaderApplication.instance.getSettings();
				// Adds the details tip key to trackedItems as unseen, so the controller has this
				// tip to show.
				AppPreferences.addUnseenTips(	trackedItems,
												new String[] {"localstore_tools_details_invisibility"});
			}

			@Override
			protected void bindContent(View contentView) {
				// position breadcrumbs tip

				int actionBarHeight = (int) (LocalStoreDetailedList.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - DisplayUtils.density * 5.0F);
				ToolTipView breadCrumb = (ToolTipView) contentView.findViewById(R.id.tipsBreadcrumbs);
				ToolTipView viewModes = (ToolTipView) contentView.findViewById(R.id.tipsViewModes);

				breadCrumb.getTextView().setText(R.string.tips_breadcrumbs);
				viewModes.getTextView().setText(R.string.tips_view_modes);

				RelativeLayout.LayoutParams breadcrumbsParams = (RelativeLayout.LayoutParams) breadCrumb.getLayoutParams();
				breadcrumbsParams.topMargin = actionBarHeight;
				// The breadcrumbs tip applies only to tablets and is removed from the layout on
				// phones.
				breadCrumb.setVisibility(DisplayUtils.isTablet() ? View.VISIBLE : View.GONE);
				breadCrumb.setArrowVisibility(false, true, false, false);

				// position view mode tip
				RelativeLayout.LayoutParams viewModeParams = (RelativeLayout.LayoutParams) viewModes.getLayoutParams();
				viewModeParams.topMargin = actionBarHeight;
				viewModes.setArrowVisibility(false, true, false, false);
				LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams)
						viewModes.upArrow.getLayoutParams();

				// Moves the view-mode tip's arrow to the right edge of its bubble.
				arrowParams.gravity = Gravity.RIGHT;

				if (DisplayUtils.isTablet())
					viewModes.getTextView().setMaxWidth((int) (DisplayUtils.density * 160.0F));
			}

			@Override
			public boolean canShow() {

			    // No tip appears while the user is searching, that is while the search field has
			    // focus or holds a query.
			    SearchView searchView = LocalStoreDetailedList.this.getSearchLayout();

			    if (searchView != null && (searchView.isFocused() ||
			                    !TextUtils.isEmpty(searchView.getQuery())))
				    return false;

			    return super.canShow() &&
			            LocalStoreDetailedList.this.getVisibility() == View.VISIBLE &&
			            !hasHostFlag();
			}
		};

		// Asks the controller to show the tip with no delay; canShow still decides whether it
		// appears.
		tooltip.display(0L);
	}

	@Override
	public SearchView getSearchLayout() {
		// Only works when the context is a LocalStore activity.
		return ((LocalStore) getContext()).searchView;
	}

	@Override
	public void onDetachedFromWindow() {
		// Cancels the pending tooltip and the panel's loading before the base class detaches, so
		// neither acts on a view that is no longer shown.
		tooltip.cancelScheduled();

		LocalStoreMenuAdapter adapter= (LocalStoreMenuAdapter)filterPanel.listLayout.getAdapter();
		if(adapter != null)
			adapter.cancelLoading();

		filterPanel.listLayout.reset();
		super.onDetachedFromWindow();
	}

	@Override
	public void selectFlipperItem(int index) {
		// Passes a section change up to the activity; with no listener it does nothing.
		if (listener != null)
			listener.onSectionSelected(index);
	}

	@Override
	public NewspapersBaseAdapter.ViewMode getDefaultViewMode() {
		// Tablets default to Grid and phones to GridHorizontal, unless a mode was saved under the
		// key that onViewModeChanged writes.
		NewspapersBaseAdapter.ViewMode defaultMode = DisplayUtils.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
		return PressReaderApplication.instance.getSettings().getEnumPreference("local_store_view_mode", defaultMode);
	}

	@Override
	public void initViews() {
		// Inflates the tablet or phone layout directly into this view.
		LayoutInflater.from(getContext()).inflate(
				DisplayUtils.isTablet() ?
				 R.layout.local_store_detailed_tablet :
				 R.layout.local_store_detailed_phone, this);

	}

	@Override
	public void onViewModeChanged(NewspapersBaseAdapter.ViewMode mode) {
		PressReaderApplication.instance.getSettings().setEnumPreference(
				mode, "local_store_view_mode");
	}

	/**
	 * Saves the sort order as a setting, then applies it to every LocalStoreDetailedList in the
	 * flipper, including this one, so all open sections stay in the same order.
	 */
	final void setSortTypeAll(NewspaperFilter.SortOrder sortType) {

		PressReaderApplication.instance.getSettings().setLocalStoreSort(sortType);

		for(int i = getActivityViewFlipper().getChildCount() - 1;  i >= 0; i--) {
			View child = getActivityViewFlipper().getChildAt(i);
			if (child instanceof LocalStoreDetailedList)
				((LocalStoreDetailedList) child).setSortType(sortType);
		}

	}

	private void setSortType(NewspaperFilter.SortOrder sortType) {
		// Does nothing when the order is unchanged, which avoids a reload and a jump back to the
		// top.
		if (state.filter.sortOrder.equals(sortType))
			return;
		state.filter.sortOrder = sortType;
		refreshList(true, false);
		scrollToTop();
	}

	/**
	 * Treats the title as the search pattern: it reloads from the top, then pushes the same text
	 * into the panel adapter as its query.
	 */
	public void setSearchText(String pattern) {
		state.filter.title = pattern;
		refreshList(true, false);
		setupContent();
	}

	@Override
	public void configureListLayout() {
		// First refreshes without a forced reload and keeps the position. refreshList still
		// reloads if there is no adapter or it is empty. Then it queries again in the background.
		refreshList(false, true);

		// Cloned on the UI thread so that later changes to state.filter cannot reach the query
		// running in the background.
		final NewspaperFilter filter = (NewspaperFilter) state.filter.clone();
		filter.selectionEnabled = true;

		// Any earlier load task is cancelled, so only the newest result reaches onPostExecute.
		cancelLoadTask();
		loadTask = new AsyncTask<Void, Void, Object>() {

			@Override
			protected void onPostExecute(Object result) {
				// Drops the result if the task was cancelled or the activity is finishing, before
				// any view is touched.
				if (isCancelled()) {
					return;
				}
				Activity activity = (Activity) getContext();
				if (activity.isFinishing()) {
					return;
				}
				LoadResult loadResult = (LoadResult) result;

				LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
				if (adapter != null)
					showResults(loadResult.items, true, filter);
				setupContent();
			}

			@Override
			protected Object doInBackground(Void... params) {
				filter.selectionEnabled = true;
				LoadResult loadResult = new LoadResult();
				loadResult.filter = (NewspaperFilter) filter.clone();
				loadResult.filter.loadSupplements = true;

				loadResult.loadParams = new LocalStoreAdapter.ViewOptions();
				// Grid width is 20 columns on tablets and 10 on phones.
				loadResult.loadParams.gridColumns = DisplayUtils.isTablet() ? 20 : 10;
				loadResult.filter.selectionEnabled = true;
				// Badges show only for an untitled custom filter; any search text turns off both
				// badges and supplement loading.
				loadResult.loadParams.showBadges = loadResult.filter.isUntitledCustom();
				if (!TextUtils.isEmpty(loadResult.filter.title)) {
					loadResult.filter.loadSupplements = false;
					loadResult.loadParams.showBadges = false;
				}

				loadResult.filter.columns = NewspaperDao.newspaperColumns;
				loadResult.items = PressReaderApplication.instance.getCatalogRepository().queryFiltered(loadResult.filter);
				if (!TextUtils.isEmpty(loadResult.filter.title)) {
					// The selection is cleared only after the query has run, so a search result
					// carries no selected item onward.
					loadResult.filter.selected = null;
				}

				return loadResult;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns a copy of the snapshot whose name is the catalog id of the first publication in the
	 * first visible row, so a later refreshList can scroll back to it; name stays null if there is
	 * no adapter, the list is empty, or that row has no items.
	 */
	public FilterSnapshot getState() {
		FilterSnapshot st = (FilterSnapshot) state.clone();
		st.name = null;
		LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
		if (adapter != null) {
			int index = listLayout.getFirstVisiblePosition();
			if (adapter.getCount() > 0 && index >= 0 && index >= 0 && index < adapter.getCount()) {
				if (adapter.getCount() > 0) {
					LocalStoreAdapter.ItemData.ItemGroup item = (LocalStoreAdapter.ItemData.ItemGroup) adapter.getItem(index);
					if (!item.items.isEmpty()) {
						st.name = item.items.get(0).catalogId;
					}
				}
			}
		}
		return st;
	}

	@Override
	public boolean isLoading() {
	    // Brings the services up to date first, then compares each one with the instance the
	    // registry holds for its rowId. A stale one is swapped in at the same index for the
	    // registry entry with the same name, and the panel adapter is cleared so setupContent
	    // rebuilds it. Returns false as soon as a name is no longer registered; otherwise true.
	    syncServices();
		for (int serviceIndex = 0; serviceIndex < state.filter.services.size(); serviceIndex++) {
			Service service = state.filter.services.get(serviceIndex);
			if (service != ServiceRegistry.getById(Long.valueOf(service.rowId))) {
			    Service updatedService = ServiceRegistry.getByName(service.name);
			    if(updatedService != null) {
                    state.filter.services.remove(serviceIndex);
                    state.filter.services.add(serviceIndex, updatedService);
                    filterPanel.listLayout.setAdapter(null);
                } else return false;
			}
		}

		return true;
	}

	@Override
	public String getTitle() {
		return state.filter.label;
	}

	@Override
	public void release() {
		// Releasing only closes the view menu.
		dismissViewMenu();
	}

	private void syncServices() {
		// Only a selected snapshot takes its services from the ReadStateCache; the list object is
		// replaced, not copied into.
		if (state.selected) {
			state.filter.services = serviceSource.getServices();
		}
	}

	/**
	 * Carries the query filter, view options and publications from the background load to the code
	 * that uses them.
	 */
	private static final class LoadResult {
		NewspaperFilter filter;
		LocalStoreAdapter.ViewOptions loadParams;
		List<Publication> items;
	}

	@Override
	public void refreshList(boolean reload, boolean preservePosition) {

		Activity activity = (Activity) getContext();

		// Refreshing is skipped when the view is detached, has no list, or the activity is going
		// away.
		if (detached || listLayout == null || activity == null || activity.isFinishing()) {
			return;
		}
		syncServices();
		applyViewMode();
		// The pending scroll target is used once: it is read here and cleared, so later refreshes
		// do not jump again.
		final String selectedItemId = state.name;
		state.name = null;

        // A reload is forced when there is no adapter or it is empty, because re-sorting needs
        // items to work on.
        reload = reload || listLayout.getAdapter() == null || listLayout.getAdapter().getCount() == 0;
		final NewspaperFilter filter = (NewspaperFilter) state.filter.clone();
		filter.selectionEnabled = true;

		if (reload) {
			cancelLoadTask();

			// Kept so that its bitmap cache can be trimmed once the new adapter is in place.
			final LocalStoreAdapter previousAdapter = (LocalStoreAdapter) listLayout.getAdapter();
			listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {
				LoadResult result;
				private Runnable updateMenuRunnable = new Runnable() {

					@Override
					public void run() {
						LocalStoreMenuAdapter mAdapter = (LocalStoreMenuAdapter)filterPanel.listLayout.getAdapter();
						// The filter menu is enabled only when the header is shown and the query
						// returned more than one publication; one result leaves it disabled.
						if(mAdapter != null)
							mAdapter.setFilterEnabled(showsHeader() && result.items.size() > 1);
					}
				};
				@Override
				public ListAdapter loadAdapter() {
					filter.selectionEnabled = true;
					LoadResult loadResult = new LoadResult();
					loadResult.filter = (NewspaperFilter) filter.clone();
					loadResult.filter.loadSupplements = true;

					loadResult.loadParams = new LocalStoreAdapter.ViewOptions();
					loadResult.loadParams.gridColumns = DisplayUtils.isTablet() ? 20 : 10;
					loadResult.filter.selectionEnabled = true;
					loadResult.loadParams.showBadges = loadResult.filter.isUntitledCustom();
					if (!TextUtils.isEmpty(loadResult.filter.title)) {
						loadResult.filter.loadSupplements = false;
						loadResult.loadParams.showBadges = false;
					}

					loadResult.filter.columns = NewspaperDao.newspaperColumns;
					loadResult.items = PressReaderApplication.instance.getCatalogRepository().queryFiltered(loadResult.filter);
					if (!TextUtils.isEmpty(loadResult.filter.title)) {
						loadResult.filter.selected = null;
					}

					// Stored before the runnable is posted, because the runnable and the click
					// listener both read it.
					this.result = loadResult;
					// Posting runs the menu update on the UI thread through the panel's view.
					filterPanel.listLayout.post(updateMenuRunnable);

					LocalStoreAdapter adapter = new LocalStoreAdapter(
							getContext(), layoutState, imageCache,
							loadResult.filter, loadResult.items,
							loadResult.loadParams, viewMode, serviceSource) {

						@Override
						protected boolean isInCloud(Publication publication) {
							// A publication counts as in the cloud when the ReadStateCache reports
							// its catalog id as issued for its latest issue date.
							return LocalStoreDetailedList.this.serviceSource.isIssued(publication.catalogId, publication.getLatestIssueDate());
						}

						@Override
						public int getTotalWidth() {
							// Content width is the view width less 22dp; at density 3 a 1080px
							// view gives 1014px.
							return (int) (settings.viewWidth - DisplayUtils.density * 22.0F);
						}

						@Override
						public int getItemPadding() {
							// Newsstand mode uses the gutter less the shadow's left inset; other
							// modes use the list offset.
							if (viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand))
								return settings.gutter - LocalStoreDetailedList.this.shadowRect.left;
							else
								return LocalStoreDetailedList.this.listOffset;
						}

						@Override
						public boolean useExtraPadding() {
							return true;
						}
					};

					adapter.setViewMode(viewMode);
					adapter.itemClickListener = new LocalStoreAdapter.OnItemClickListener() {

						@Override
						public void onItemClick(Publication paper) {
							// Builds the click filter from the query's own filter, so a search
							// click carries no earlier selection.
							NewspaperFilter newFilter = (NewspaperFilter) result.filter.clone();
							newFilter.selected = paper;
							listener.onFilterChanged(newFilter);
						}
					};
					return adapter;
				}
				@Override
				public void onFinished() {
					if (previousAdapter != null) {
						// The old adapter's bitmaps are trimmed only after the new one has been
						// installed.
						previousAdapter.trimBitmapCache();
					}
					LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
					if (!TextUtils.isEmpty(selectedItemId) && adapter != null) {
						int index = adapter.indexOfItem(selectedItemId);
						// Only positions above 0 move the list, since a fresh adapter already
						// starts at the top.
						if (index > 0) {
							listLayout.setPosition(index);
						}
					}
					filterPanel.updateVisibility();
				}

			});
		} else {
			// Reuses the current items and only re-sorts them; the reload test above ensures an
			// adapter with items exists here.
			showResults(((LocalStoreAdapter) listLayout.getAdapter()).getItems(), preservePosition, filter);
		}
	}

	/**
	 * Hook that subclasses can override; when it returns false the filter menu is never enabled.
	 */
	protected boolean showsHeader() {
		return true;
	}

	private void showResults(List<Publication> items, boolean preservePosition, NewspaperFilter filter) {
		LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
		adapter.setViewMode(viewMode);
		// setItems returns where the previous first visible row now sits, or a negative value; if
		// it returns 5 and row 5 is already first, nothing moves.
		int restorePosition = adapter.setItems(items, listLayout.getFirstVisiblePosition(), filter.sortOrder);
		if (preservePosition && restorePosition >= 0) {
		    if(listLayout.getFirstVisiblePosition() != restorePosition) {
                listLayout.setPosition(restorePosition);
            }
		} else {
			// Without a kept position, or when none is returned, the list goes back to the top.
			listLayout.setPosition(0);
		}
		filterPanel.updateVisibility();
	}

	@Override
	public void populateViewMenu(List<MenuListItem> menuItems, final ThemedPopup popup) {
		// Header row that opens the sorting group of the popup.
		menuItems.add(new MenuListItem(1, 0, getContext().getString(R.string.sorting), null, null));

		menuItems.add(new MenuListItem(R.drawable.am_sorting_alphabet,
		                PressReaderApplication.instance.getString(R.string.sort_alphabet), null,
			            state.filter.sortOrder.equals(NewspaperFilter.SortOrder.Title),
			            new MenuListItem.ItemClickListener() {
				        @Override
				        public void onItemClick(MenuListItem menuItem, int position) {
				    	    // Closes the popup before the sort, which may reload every section.
				    	    popup.dismiss();
				            setSortTypeAll(NewspaperFilter.SortOrder.Title);
                        }
			    }));

		menuItems.add(new MenuListItem(R.drawable.am_sorting_popular,
				getContext().getString(R.string.most_popular), null,
				state.filter.sortOrder.equals(NewspaperFilter.SortOrder.Rate),
				new MenuListItem.ItemClickListener() {
					@Override
					public void onItemClick(MenuListItem menuItem, int position) {
						popup.dismiss();
						setSortTypeAll(NewspaperFilter.SortOrder.Rate);
					}
				}));

		menuItems.add(new MenuListItem(R.drawable.am_sorting_recent,
				getContext().getString(R.string.most_current), null,
				state.filter.sortOrder.equals(NewspaperFilter.SortOrder.Date),
				new MenuListItem.ItemClickListener() {
					@Override
					public void onItemClick(MenuListItem menuItem, int position) {
						popup.dismiss();
						setSortTypeAll(NewspaperFilter.SortOrder.Date);
					}
				}));

		// View-mode entries from the base class come after the sort entries.
		addViewMenuItems(menuItems, popup);
	}

	@Override
	public ViewFlipper getActivityViewFlipper() {
		return ((LocalStore) getContext()).getViewFlipper();
	}


	@Override
	public void onCatalogUpdated(final CatalogManager catalog) {
	}

	/**
	 * Rebuilds the panel first. An empty or missing adapter gets a full reload. An unchanged
	 * filter only updates dates from the results, keyed by catalog id so a later duplicate wins,
	 * and skips this for Recently filters. A changed filter is queried again in the background.
	 */
	@Override
	public void onItemsUpdated(final CatalogManager catalog, boolean filterChanged, List<Publication> results) {
		setupContent();
		LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			refreshList(true, false);
			return;
		}
		final NewspaperFilter filter = (NewspaperFilter) state.filter.clone();
		if (!filterChanged) {
		    if (!NewspaperFilter.FilterType.Recently.equals(filter.filterType)) {
				Map<String, Publication> datesMap = new HashMap<String, Publication>(results.size());
				for (Publication p : results) {
					datesMap.put(p.catalogId, p);
				}
				adapter.updateDates(datesMap);
			}
	    } else {
		    new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPostExecute(Object result) {
				LoadResult loadResult = (LoadResult) result;
				Activity activity = (Activity) getContext();
				if (isCancelled() || activity.isFinishing()) {
					return;
				}
				LocalStoreAdapter adapter = (LocalStoreAdapter) listLayout.getAdapter();
				if (adapter != null)
					adapter.setItems(loadResult.items, listLayout.getFirstVisiblePosition(), state.filter.sortOrder);
			}

			@Override
			protected Object doInBackground(Void... params) {
				filter.selectionEnabled = true;
				LoadResult loadResult = new LoadResult();
				loadResult.filter = (NewspaperFilter) filter.clone();
				loadResult.filter.loadSupplements = true;

				loadResult.loadParams = new LocalStoreAdapter.ViewOptions();
				loadResult.loadParams.gridColumns = DisplayUtils.isTablet() ? 20 : 10;
				loadResult.filter.selectionEnabled = true;
				loadResult.loadParams.showBadges = loadResult.filter.isUntitledCustom();
				if (!TextUtils.isEmpty(loadResult.filter.title)) {
					loadResult.filter.loadSupplements = false;
					loadResult.loadParams.showBadges = false;
				}

				loadResult.filter.columns = NewspaperDao.newspaperColumns;
				loadResult.items = PressReaderApplication.instance.getCatalogRepository().queryFiltered(loadResult.filter);
				if (!TextUtils.isEmpty(loadResult.filter.title)) {
					loadResult.filter.selected = null;
				}

				return loadResult;
			}
		    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	    }

	@Override
	public void setupContent() {

	    // Creates the panel adapter in the background the first time; later calls only update its
	    // query and redraw it.
	    syncServices();
	    LocalStoreListAdapter adapter = (LocalStoreListAdapter) filterPanel.listLayout.getAdapter();
		if(adapter == null){
			filterPanel.listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {

				@Override
				public ListAdapter loadAdapter() {
					// Built on state.filter itself rather than a clone, so it sees later changes
					// to the filter.
					LocalStoreListAdapter adapter = new LocalStoreListAdapter(getContext(), imageCache, state.filter, layoutState) {
						@Override
						protected void applyGroups() {
							super.applyGroups();
							filterPanel.updateVisibility();
						}

						@Override
						protected List<Service> getServices() {
							return filter.services;
						}
					};
					adapter.setOnMenuItemClickListener(new LocalStoreMenuAdapter.OnMenuItemClickListener() {
						@Override
						public void onItemClick(LocalStoreMenuAdapter.MenuItem2 item) {
							if (listener != null) {
								NewspaperFilter clickedFilter = (NewspaperFilter) item.itemFilter.clone();
								// The page size of the new filter comes from the count shown on
								// the menu item.
								clickedFilter.pageSize = item.count;
								listener.onFilterChanged(clickedFilter);
							}
						}
					});
					return adapter;
				}

				@Override
				public void onFinished() {
					// The base handling runs first, then the panel visibility is updated for the
					// newly loaded adapter.
					super.onFinished();
					filterPanel.updateVisibility();
				}
			});
		}
		else{
            adapter.setQuery(state.filter.title);
            adapter.notifyDataSetChanged();
		}
	}

	public ListAdapter getAdapter() {
		// Returns the main publication list's adapter, not the filter panel's.
		return listLayout.getAdapter();
	}

}
