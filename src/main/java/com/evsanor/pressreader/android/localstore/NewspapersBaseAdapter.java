/*
 * Base for the newspaper lists and grids, holding the view mode, layout metrics, image loader and
 * an LRU bitmap cache. It gives subclasses helpers to size image requests, build row containers
 * and attach My Library data to item views. The slide-out offset arrives through onOffsetChanged
 * as selectedIndex and becomes left padding for the first row and for list rows. Subclasses
 * override the hooks at the end, whose defaults turn features off, and must override getTotalWidth
 * before Newsstand sizing runs.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;

import java.util.Date;

public abstract class NewspapersBaseAdapter extends BaseAdapter implements SlideOutController.OffsetListener {

	/**
	 * Density 2 gives -56 px; only its absolute value is used in Newsstand sizing.
	 */
	public static final int pageGap = -(int) (28 * DisplayUtils.density);

	public static enum ViewMode {
		List, GridHorizontal, GridSmall, Grid, Newsstand
	};

	/**
	 * Holds at most maxBitmaps entries, each counted as one, since sizeOf is not overridden.
	 */
	protected final LruCache<String, Bitmap> bitmapCache;

	protected final ImageLoaderManager graphics;
	protected ViewMode viewMode;
	protected final LayoutMetrics settings;
	public final Context context;
	private int selectedIndex;

	public NewspapersBaseAdapter(final Context context,
	        final LayoutMetrics settings,
	        final ImageLoaderManager graphics, final int maxBitmaps,
	        final ViewMode viewMode) {

		this.context = context;
		this.graphics = graphics;
		this.settings = settings;
		this.viewMode = viewMode;
		this.bitmapCache = new LruCache<String, Bitmap>(
				maxBitmaps);
	}

	@Override
	public final void onOffsetChanged(int index) {
		// Rebinds only when the offset actually changes.
		if (selectedIndex != index) {
			selectedIndex = index;
			notifyDataSetChanged();
		}
	}

	public int getTotalWidth() {
		// Throws unless a subclass overrides it; configureImageRequest calls it in Newsstand mode.
		throw new RuntimeException("Not implemented");
	}

	public final void setViewMode(final ViewMode mode) {
		this.viewMode = mode;
	}

	public void trimBitmapCache() {
		if (bitmapCache != null) {
			// A maximum size of -1 makes LruCache evict every entry.
			bitmapCache.trimToSize(-1);
		}
	}

	protected final void configureImageRequest(ImageLoaderManager.ImageRequest request,
	        NewspaperItemView itemView, ViewMode viewMode) {

		if (viewMode.equals(ViewMode.List)) {
			itemView.setShadow(0);
		}
		else if (viewMode.equals(ViewMode.GridSmall)) {
			itemView.setShadow(R.drawable.shadow2);
		}
		else if (viewMode.equals(ViewMode.Newsstand)) {
			itemView.setShadow(R.drawable.carousel_shadow);
		}
		else {
			itemView.setShadow(R.drawable.issue_shadow);
		}

		if (ViewMode.Newsstand.equals(viewMode)) {
			int width = 0;

			// Example with viewHeight 800, density 2 and three rows: 800 - 44 = 756. Adding (3 -
			// 0.4 - 1) * 56 = 89.6 gives 845, and 845 / 2.6 = 325 before snapping. Four rows apply
			// only to large screens in landscape.
			int maxWidth = (int) (settings.viewHeight
			        - 22 * DisplayUtils.density);

			float rows = DisplayUtils.screenSize > 3 && settings.landscape ? 4f
			        : 3f;

			float delta = 0.4f;

			maxWidth = (int) (maxWidth
			        + (rows - delta - 1.0f) * Math.abs(pageGap));

			width = (int) (maxWidth * 1.0f / (rows - delta));

			width = ImageLoaderManager.ImageSizes.snapToWidth(width);


			// On small screens the width is also capped at the snapped value of 70% of the view
			// width.
			if (DisplayUtils.screenSize <= 3) {

				int max = (int) (settings.viewWidth * 0.7f);

				width = Math.min(width,
				        ImageLoaderManager.ImageSizes.snapToWidth(max));

			}
			request.width = width;

			// Height divides the total width among columns, then subtracts 22 density units per
			// extra column.
			request.height = getTotalWidth() / getColumnCount();

			if (getColumnCount() > 1) {
				request.height = (int) (request.height - 22 * DisplayUtils.density * (getColumnCount() - 1));
			}

			request.scaleMode = ImageLoaderManager.ScaleMode.None;
		}
		else {
			request.scaleMode = ImageLoaderManager.ScaleMode.Width;

			if (ViewMode.GridSmall.equals(viewMode)) {
				request.height = settings.secondaryHeight;
				request.width = (int) (request.height * 0.94f);
			}
			else if (ViewMode.List.equals(viewMode)) {
				// List requests return early, so the minimums set here are not overwritten by the
				// shared code below.
				request.height = settings.minItemHeight;
				request.minWidth = (int) (settings.viewHeight
				        - selectedIndex - 5 * DisplayUtils.density);
				request.width = settings.maxItemHeight;
				request.minHeight = request.height;
				return;

			}
			else {
				request.width = settings.getCellWidth();

				request.height = settings.getItemWidth();
			}

		}

		request.minWidth = request.width;
		request.minHeight = request.height;
	}

	public int getColumnCount() {
		if (ViewMode.Newsstand.equals(viewMode)) {
			if (settings.landscape) {
				return 1;
			}
			return 2;
		}
		else if (ViewMode.Grid.equals(viewMode)) {
			return settings.columns;
		}
		else if (ViewMode.GridSmall.equals(viewMode)) {
			return settings.rowCount;
		}
		else if (ViewMode.List.equals(viewMode)) {
			return 1;
		}

		// Newsstand uses one column in landscape and two in portrait; GridHorizontal and any other
		// mode use fixedColumns.
		return settings.fixedColumns;
	}

	protected final NewspapersLinearLayout getRowLayout(final View view,
	        int i, boolean addEndPadidng) {

		NewspapersLinearLayout row;
		// A recycled row is reused only if it has this type; any other view, including null, is
		// replaced.
		if (!(view instanceof NewspapersLinearLayout)) {
			row = new NewspapersLinearLayout(context, null);
		}
		else {
			row = (NewspapersLinearLayout) view;
		}
		row.setOrientation(viewMode.equals(ViewMode.GridHorizontal) ? LinearLayout.HORIZONTAL
		        : LinearLayout.VERTICAL);

		// Only the first row is shifted by the slide-out offset.
		int left = i == 0 ? selectedIndex : 0;

		int right = 0;

		// extra start indent for the first grid row on tablets
		if (DisplayUtils.isTablet()
		        && (viewMode.equals(ViewMode.GridSmall) || viewMode
		                .equals(ViewMode.Grid))
		        && i == 0 && selectedIndex > 0) {

			left = (int) (left + 10.0f * DisplayUtils.density);
		}

		// Adds 20 density units of end padding only on tablets, when the caller asks and the
		// subclass enables it.
		if (DisplayUtils.isTablet() && addEndPadidng && useExtraPadding()) {
			right = (int) (20 * DisplayUtils.density);
		}

		int itemPadding = 0;
		if (!viewMode.equals(ViewMode.GridHorizontal)) {
			// List rows get item padding plus the offset and return before the tablet extras
			// apply.
			if (viewMode.equals(ViewMode.List)) {
				row.setPadding(getItemPadding() + selectedIndex, 0,
				        0, 0);

				return row;

			}
			else if ((i == 0) && !viewMode.equals(ViewMode.List)) {
				itemPadding = getItemPadding();
			}
		}
		else if (viewMode.equals(ViewMode.Newsstand)) {
			if (i == 0) {
				itemPadding = getItemPadding();
			}
		}
		else if (viewMode.equals(ViewMode.GridHorizontal)) {
			// Horizontal grids pad every row, while other grids pad only the first.
			itemPadding = getItemPadding();
		}

		row.setPadding(itemPadding + left, 0, right, 0);
		return row;
	}

	public static class NewspapersLinearLayout extends LinearLayout {

		public NewspapersLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		@Override
		public void onStartTemporaryDetach() {
			// On both temporary and full detach, every child's item view has its image reset.
			for (int i = 0; i < getChildCount(); i++) {
				detachItem(getChildAt(i));
			}
			super.onStartTemporaryDetach();
		}

		@Override
		protected void onDetachedFromWindow() {
			for (int i = 0; i < getChildCount(); i++) {
				detachItem(getChildAt(i));
			}
			super.onDetachedFromWindow();
		}
		
		private static void detachItem(View v) {

			// A child that is not an item view is searched for the viewItem id. If none is found,
			// the null result fails the instanceof check and is skipped.
			if (!(v instanceof NewspaperItemView)) {
				// check child
				v = v.findViewById(R.id.viewItem);
			}

			if (v instanceof NewspaperItemView) {
				((NewspaperItemView) v).resetImage();
			}
		}
	}

	protected final void bindMyLibraryItem(NewspaperItemView itemView,
	        Publication issue, Date date) {

		itemView.setInCloud(isInCloud(issue));
		MyLibraryBase myLibraryAdapter = getMyLibraryAdapter();
		if (myLibraryAdapter == null) {
			itemView.setMyLibraryGroupItem(null);
			return;
		}

		MyLibraryItem item = null;
		// Without a date there is no library lookup, and the view gets no group item.
		if (date != null) {
			item = PressReaderApplication.instance.getMyLibrary()
			        .findIssue(issue.catalogId, date);
		}
		itemView.setMyLibraryGroupItem(item != null ? new LibraryGroupItem(item)
		        : null);

		// The adapter is notified for the bound view even when its group item is null.
		myLibraryAdapter.onItemAction(itemView.getMyLibraryGroupItem(), itemView);
	}

	protected void updateMyLibraryItem(LibraryGroupItem item, Publication issue) {
		MyLibraryBase myLibraryAdapter = getMyLibraryAdapter();
		if (myLibraryAdapter == null) {
			return;
		}

		myLibraryAdapter.openCatalogIssue(item, issue);
	}

	public int getItemPadding() {
		return 0;
	}

	protected boolean isInCloud(Publication issue) {
		return false;
	}

	public boolean useExtraPadding() {
		return false;
	}

	public boolean isSelectionEnabled() {
		return false;
	}

	protected MyLibraryBase getMyLibraryAdapter() {
		return null;
	}
}
