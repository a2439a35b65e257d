/*
 * Shows the user's downloaded library as a detailed list of items next to a filter panel, and adds
 * a tooltip layer, an overflow menu and an action-bar filter picker on top. The constructor sets
 * up the list styling, a default order-date sort and the tooltip, then calls setupContent, which
 * loads the filter adapter asynchronously. refreshList reloads an existing MyLibraryAdapter in
 * place, or builds one asynchronously through createAdapter. That adapter's notifyDataSetChanged
 * calls setupContent again, which keeps the filter list in step with the items. Several methods
 * cast the context to Activity, MyLibrary or AuthBaseActivity, so the host must be a MyLibrary
 * activity.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.localstore.LibraryItemHost;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.settings.SettingsFragment2.CleanupOptions;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.MenuListItem;
import com.evsanor.pressreader.android.view.ThemedPopup;

import java.util.List;

public class MyLibraryLayout extends LocalStoreDetailedListBase {
	/**
	 * Callbacks for filter selection, item open and action, and emptiness; onEmptyChanged fires
	 * only after an asynchronous adapter load finishes.
	 */
	public static interface MyLibraryListener {
		void onItemSelected(LibraryFilterAdapter.FilterItem filter);
		void onItemOpened(LibraryGroupItem group);
		void onItemAction(LibraryGroupItem group, LibraryItemHost anchor);
		void onEmptyChanged(boolean empty);
	}
	
	/**
	 * listener and mylibraryListener hold the same constructor argument, so MyLibraryBase is a
	 * subtype of MyLibraryListener; one is used as the event sink, the other as the adapter host.
	 */
	protected final MyLibraryListener listener;
	/**
	 * Shared sort and filter settings, passed to both the filter adapter and the item adapter; an
	 * empty label changes which tips are offered.
	 */
	protected SortSettings filter;
	protected String title;
	protected final MyLibraryBase mylibraryListener;
	protected ToolTipController tooltip;

	/**
	 * Casts the context to Activity when building the tooltip, so it must be an Activity.
	 */
	public MyLibraryLayout(Context context, AttributeSet attrs, MyLibraryBase mylibraryListener, String title, String mylibraryFilter) {
		super(context, attrs);
		this.title = title;		
		this.listener = mylibraryListener;
		this.mylibraryListener = mylibraryListener;		
		
		listLayout.setEmptyHint(getContext().getString(R.string.my_library_noitems));		
		ListView list = (ListView)filterPanel.listLayout.getCurrentList();
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.menu_item_splitter)));
		list.setDividerHeight(DisplayUtils.dpToPx(1));
		
		// New instances start sorted by order date, and the caller's filter string goes into the
		// label.
		filter = new SortSettings(SortSettings.SortType.OrderDate);
		filter.label = mylibraryFilter;
		
		tooltip = new ToolTipController((Activity)getContext(), 
				LayoutInflater.from(getContext()).inflate(R.layout.tooltip_mylibrary, null)) {
			
			@Override
			protected void updateContent() {
				// Picks candidate tip keys from the label: two general tips when it is empty,
				// otherwise only the purchase-advice tip.
				String[] tips;
				if (TextUtils.isEmpty(filter.label)) {
					tips = new String[] {
						"mylibrary_view_modes_invisibility",
						"mylibrary_left_panel_invisibility" };
				} else {
					tips = new String[] { "mylibrary_detailed_purchase_advice_invisibility" };					
				}
				PressReaderApplication.instance.getSettings();
				AppPreferences.addUnseenTips(trackedItems, tips);
				
				// With no adapter or no items, every tip is dropped, whatever the other checks
				// below would decide.
				MyLibraryAdapter adapter = getAdapter();
				if (adapter == null || adapter.getCount() == 0) {
					// do not display anything on empty my library list
					trackedItems.clear();
				}
				
				if (adapter == null || !adapter.isFirstItemFlagged()) {
					trackedItems.remove("mylibrary_detailed_purchase_advice_invisibility");
				}
				
				// The left-panel tip survives only when online and some filter entry's catalog
				// latest issue date is after its publication date. For example, latest issue day
				// 10 and publication day 8 set skip and return early, keeping the tip. Offline, no
				// newer issue, or no filter adapter all reach the removal below.
				LibraryFilterAdapter filterAdapter = (LibraryFilterAdapter)filterPanel.listLayout.getAdapter();
				if (filterAdapter != null) {
					boolean skip = false;
					if (NetworkUtils.isConnected()) {
						// skip is reassigned on every pass, so the break is needed to keep a true
						// result.
						for (LibraryFilterAdapter.FilterItem redundant : filterAdapter.items) {
							skip = redundant.catalogItem != null &&
									redundant.catalogItem.getLatestIssueDate() != null &&
									redundant.publication != null &&
									redundant.publication.getDate() != null &&
									redundant.catalogItem.getLatestIssueDate().after(redundant.publication.getDate());			
							if (skip)
								break;
						}
					}
					if (skip) {
						return;
					}
				}
				
				trackedItems.remove("mylibrary_left_panel_invisibility");
			}
			
			@Override
			protected void bindContent(View content) {
				// Each tip view is visible only if updateContent left its key in trackedItems.
				ToolTipView down1 = (ToolTipView)content.findViewById(R.id.tipsLeftPanel);
				ToolTipView up = (ToolTipView)content.findViewById(R.id.tipsViewModes);
				ToolTipView down2 = (ToolTipView)content.findViewById(R.id.tipsAdvice);
				
				down1.setArrowVisibility(false, true, false, false);
				down1.getTextView().setText(R.string.tips_my_library_left_panel);
				down1.setVisibility(trackedItems.contains("mylibrary_left_panel_invisibility") ? 
						VISIBLE : GONE);
				
				up.getTextView().setText(R.string.tips_view_modes);
				up.setVisibility(trackedItems.contains("mylibrary_view_modes_invisibility") ?
						VISIBLE : GONE);	
				
				down2.getTextView().setText(R.string.tips_my_library_purchase_advice);
				down2.setVisibility(trackedItems.contains("mylibrary_detailed_purchase_advice_invisibility") ?
						VISIBLE : GONE);
				
				// Action bar height minus 5 density-scaled pixels; at density 2 with a 112px bar
				// that gives 102.
				int topMargin = (int)(getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - DisplayUtils.density * 5);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)up.getLayoutParams();
				lp.topMargin = topMargin;
				
				if (DisplayUtils.isTablet()) {
					// On tablets the left-panel tip starts at half the filter panel width, and its
					// centre-horizontal rule is cleared so the margin takes effect.
					lp = (RelativeLayout.LayoutParams)down1.getLayoutParams();
					lp.leftMargin = filterPanel.listLayout.getWidth() / 2;
					lp.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
					
					// align the tip to a whole menu row below the action bar
					float y = 70 * DisplayUtils.density + layoutState.viewHeight / 2;
					float cell = (float)getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);
					float margin = (int)(y / cell) * cell;
					lp.topMargin = (int)(getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + margin);
				}
				
				// lp may now point at the left-panel tip, so the view-modes tip's params are
				// fetched again before setting its margin.
				lp = (RelativeLayout.LayoutParams)up.getLayoutParams();
				lp.topMargin = topMargin;
				up.setArrowVisibility(false, true, false, false);
				
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)up.upArrow.getLayoutParams();
				linearParams.gravity = Gravity.RIGHT;
				if (DisplayUtils.isTablet()) {
					up.getTextView().setMaxWidth((int)(160 * DisplayUtils.density));
				}
			}
			
			@Override
			public boolean canShow() {
				// Adds two more conditions to the base check: this layout must be visible and have
				// no host flag.
				return super.canShow() && getVisibility() == VISIBLE && !hasHostFlag();
			}
		};
		// Tries to show the tips at once; configureListLayout schedules another attempt after 7000
		// ms.
		tooltip.display(0L);
		
		setupContent();		
	}
	
	public SortSettings getFilter() {
		return filter;
	}
	
	@Override
	public void initViews() {
		LayoutInflater.from(getContext()).inflate(
				DisplayUtils.isTablet() ? 
						R.layout.local_store_detailed_tablet :
							R.layout.mylibrary_detailed_phone,
				this);
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public SearchView getSearchLayout() {
		MyLibrary activity = (MyLibrary) getContext();
		return activity.searchView;
	}
	
	public MyLibraryAdapter getAdapter() {
		return (MyLibraryAdapter)listLayout.getAdapter();
	}
	
	/**
	 * Refreshes the existing adapter's views, which also re-runs setupContent through the
	 * overridden notify, then schedules the tooltip.
	 */
	public final void configureListLayout() {
		MyLibraryAdapter adapter = getAdapter();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		tooltip.display(7000L);
	}
	
	@Override
	public final void refreshList(boolean fromServer, boolean refreshViewMode) {
		// Does nothing once detached or while the activity is finishing, so late async callbacks
		// cannot touch a dead view.
		Activity activity = (Activity) getContext();
		if (detached || listLayout == null || activity == null || activity.isFinishing()) {
			return;
		}
		
		final MyLibraryAdapter adapter = getAdapter();
		// An existing adapter is updated in place with the current view mode and reloaded, and no
		// new adapter is built.
		if (null != adapter) {
			adapter.setViewMode(viewMode);
			adapter.reloadItems();
			return;
		}

		// Any open action mode is finished before the adapter is replaced.
		if (mylibraryListener.actionMode != null) {
			mylibraryListener.actionMode.finish();
		}
		listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {

			@Override
			public ListAdapter loadAdapter() {				
				return createAdapter();
			}
			
			@Override
			public void onFinished() {
				// Reports emptiness from the freshly loaded adapter, then lets the filter panel
				// show or hide itself.
				if (listener != null) {
					listener.onEmptyChanged(listLayout.getAdapter().isEmpty());
				}
				filterPanel.updateVisibility();
			}
			
		});
	}
	
	public MyLibraryAdapter createAdapter() {
		return new MyLibraryAdapter((Activity)getContext(), layoutState, filter, mylibraryListener, viewMode) {

			@Override
			public int getTotalWidth() {
				// Uses the adapter's settings view height minus the list's top and bottom padding.
				return settings.viewHeight - (listLayout.getPaddingTop() + listLayout.getPaddingBottom());
			}
			
			@Override
			public int getItemPadding() {
				return listOffset;
			}
			
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				setupContent();
			}
			
			@Override
			public void onEditModeChanged(boolean editMode) {				
				((MyLibrary)MyLibraryLayout.this.getContext()).setEditMode(editMode);
			}
		};
	}
	
	@Override
	public void selectFlipperItem(int page) {				
		ViewFlipper flipper = getActivityViewFlipper();		
		if (flipper.getChildCount() > 1) {
			((MyLibrary)getContext()).onBackPressed();
		}
	}
	
	public void showTooltip() {
		tooltip.display(0);
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Cancels a delayed tooltip display so it cannot fire after the view leaves the window.
		tooltip.cancelScheduled();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void populateViewMenu(List<MenuListItem> menuList, final ThemedPopup menuPopup) {
		// The edit entry appears only on phones; the view-mode entries, settings and cleanup
		// entries follow on all devices.
		if (!DisplayUtils.isTablet()) {
			MenuListItem editItem = new MenuListItem(0, R.drawable.i_edit_dark,
					getContext().getString(R.string.edit),
					null, new MenuListItem.ItemClickListener() {
						
						@Override
						public void onItemClick(MenuListItem menuItem, int position) {
							menuPopup.dismiss();
							((MyLibrary) getContext()).setEditMode(true);
						}
					});
			editItem.layoutRes = R.layout.menu_list_item_light;
			menuList.add(editItem);				
		}
		
		addViewMenuItems(menuList, menuPopup);
		
		menuList.add(new MenuListItem(1, 0, getContext().getString(R.string.main_settings), null, null));
		
		MenuListItem cleanupItem = new MenuListItem(R.drawable.am_removeissues, 
				getContext().getString(R.string.pref_cleanup), null, false, 
				new MenuListItem.ItemClickListener() {
					
					@Override
					public void onItemClick(MenuListItem menuItem, int position) {							
						menuPopup.dismiss();
	
						PressReaderApplication.instance.getWidgetHelper();
						android.support.v7.app.AlertDialog.Builder dlgAutoClean = UiHelper.createDialogBuilder(getContext());
						dlgAutoClean.setTitle(R.string.pref_cleanup);
						final CleanupOptions options = new CleanupOptions();
						// The initially checked row comes from the stored auto-cleanup days mapped
						// through CleanupOptions.indexOfDays.
						dlgAutoClean.setSingleChoiceItems(options.labels,
								options.indexOfDays(PressReaderApplication.instance.getSettings().getAutoCleanup()), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {							
										dialog.dismiss();
										// the first option means "never clean up"
										int displayDays = which == 0 ? -1 : options.dayOptions[which - 1];					
										AppPreferences prefs = PressReaderApplication.instance.getSettings();
										prefs.setAutoCleanup(displayDays);							
									}
								});
						dlgAutoClean.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dlgAutoClean.show();
					}
				});
			int value = PressReaderApplication.instance.getSettings().getAutoCleanup();
			// The subtitle shows the never text for -1, otherwise the keep-back-issues text
			// formatted with the day count.
			int text = -1 == value ? 
					R.string.cleanup_never : R.string.keep_back_issues;
			cleanupItem.subtitle = -1 == value ? 
					getContext().getString(text) : getContext().getString(text, value);
			cleanupItem.layoutRes = R.layout.menu_list_item_light;
			menuList.add(cleanupItem);			
	}
	
	@Override
	public ViewFlipper getActivityViewFlipper() {
		MyLibrary activity = (MyLibrary)getContext();
		return activity.viewFlipper;	
	}
	
	/**
	 * Only closes the view menu; no data is reloaded here.
	 */
	public void reload() {
		dismissViewMenu();
	}
	
	@Override
	public void setupActionBar() {
		// On phones with at least two filter entries, the title becomes a tappable label that
		// opens the filter list in a dialog instead of the base action bar.
		if (!DisplayUtils.isTablet() &&
				filterPanel.listLayout.getAdapter() != null && filterPanel.listLayout.getAdapter().getCount() >= 2) {
			android.support.v7.app.ActionBar ab = ((AuthBaseActivity) getContext()).getDelegate()
	                .getSupportActionBar();				
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			
			ab.setCustomView(R.layout.newsfeed_title);
			TextView t = (TextView)ab.getCustomView().findViewById(R.id.title);
			t.setText(R.string.downloaded);
			ab.getCustomView().findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ListLayout l = new ListLayout(getContext(), null);
					l.setDividerHeight(0);
					final Dialog dialog = new Dialog(getContext());
					dialog.setTitle(R.string.downloaded);
					LibraryFilterAdapter adapter = (LibraryFilterAdapter)filterPanel.listLayout.getAdapter();
					// The panel's own adapter instance backs the dialog list, and its listener is
					// replaced by one that closes the dialog before forwarding the selection.
					adapter.setListener(new LibraryFilterAdapter.FilterListener() {
						
						@Override
						public void onFilterSelected(LibraryFilterAdapter.FilterItem filter) {
							dialog.dismiss();
							listener.onItemSelected(filter);
						}
					});
					l.setAdapter(adapter);
					dialog.setContentView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					dialog.show();
				}
			});
			return;
		}
		
		super.setupActionBar();
	}
	
	@Override
	public NewspapersBaseAdapter.ViewMode getDefaultViewMode() {
		// Reads the persisted mode, defaulting to Grid on tablets and GridHorizontal on phones.
		return PressReaderApplication.instance.getSettings().getEnumPreference("mylibrary_view_mode", 
				DisplayUtils.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal);
	}
	
	@Override
	public void setupContent() {
		// The first call builds the filter adapter asynchronously and then updates panel
		// visibility and the action bar; later calls only notify the existing adapter.
		LibraryFilterAdapter adapter = (LibraryFilterAdapter)filterPanel.listLayout.getAdapter();
		if (adapter == null) {
			filterPanel.listLayout.loadAdapterAsync(new ListLayout.AdapterLoader() {
				
				@Override
				public void onFinished() {
					super.onFinished();
					filterPanel.updateVisibility();
					setupActionBar();
				}
				
				@Override
				public ListAdapter loadAdapter() {
					LibraryFilterAdapter adapter = new LibraryFilterAdapter(getContext(), filter) {
						@Override
						protected void notifyChanged() {
							super.notifyChanged();
							filterPanel.updateVisibility();
						}
					};
					adapter.setListener(new LibraryFilterAdapter.FilterListener() {
						
						@Override
						public void onFilterSelected(LibraryFilterAdapter.FilterItem filter) {
							listener.onItemSelected(filter);
						}
					});
					return adapter;
				}
			});				
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onViewModeChanged(NewspapersBaseAdapter.ViewMode viewMode) {
		// Stores the mode under the same key getDefaultViewMode reads, so it is restored the next
		// time the screen is built.
		PressReaderApplication.instance.getSettings().setEnumPreference(viewMode, "mylibrary_view_mode");
	}
}
