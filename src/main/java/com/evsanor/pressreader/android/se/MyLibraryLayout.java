/*
 * Library layout that chooses between downloaded and purchase-advice items by the mode passed at
 * construction, and shows a matching action-bar title. The adapter it creates sizes items from the
 * list's height and padding, and forwards edit-mode changes to the hosting MyLibrary activity. It
 * also reruns setupContent whenever its data changes.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.R;

import java.util.List;

public class MyLibraryLayout extends com.evsanor.pressreader.android.mylibrary.MyLibraryLayout {

	/**
	 * Mode from the launching intent; it may be null.
	 */
	private NewspaperFilter.FilterType filter2;
	
	public MyLibraryLayout(Context context, AttributeSet attrs,
			MyLibraryBase mylibraryListener, String backButton, String title, NewspaperFilter.FilterType filter) {
		
		super(context, attrs, mylibraryListener, backButton, title);
		
		this.filter2 = filter;
	}

	@Override
	public final void setupActionBar() {
		ActionBar actionBar = ((AuthBaseActivity)getContext()).getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            
            // Only PurchaseAdvices selects the purchase-advice title; null and every other value
            // show the downloaded title.
            final int title = this.filter2 == NewspaperFilter.FilterType.PurchaseAdvices ? 
            		R.string.purchase_advice : R.string.downloaded;

            TextView titleView = new TextView(getContext());
            titleView.setLayoutParams(new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            titleView.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            
            titleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0,
                    getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
            titleView.setText(title);
            
            // The text view itself is the custom view, with no wrapping layout.
            actionBar.setCustomView(titleView);
        }
	}
	
	@Override
	public final MyLibraryAdapter createAdapter() {
		// The adapter receives the base class's filter field, while item selection below uses
		// filter2.
		return new MyLibraryAdapter((Activity)getContext(), layoutState, filter, mylibraryListener, viewMode) {
			@Override
			public final int getTotalWidth() {
				// The list height minus its top and bottom padding; for example 300 with 10 and 10
				// padding gives 280.
				return settings.viewHeight - (MyLibraryLayout.this.listLayout.getPaddingTop() + MyLibraryLayout.this.listLayout.getPaddingBottom());
			}
			
			@Override
			public final int getItemPadding() {
				return listOffset;
			}
			
			@Override
			public final void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				// Content is rebuilt after each data change, so callers only need to notify the
				// adapter.
				MyLibraryLayout.this.setupContent();
			}

			// Requires the layout's context to be a MyLibrary activity, or the cast throws.
			@Override
			public final void onEditModeChanged(boolean editMode) {
				((com.evsanor.pressreader.android.MyLibrary) MyLibraryLayout.this.getContext()).setEditMode(editMode);
			}
			
			@Override
			public final List<MyLibraryItem> getLibraryItems() {
				LibraryProvider library = PressReaderApplication.
		                instance.getMyLibrary();
		        
				// null and Downloaded return downloaded items; any other mode returns
				// purchase-advice items.
				if (filter2 == null) {
					return library.getDownloadedItems();
				} else if (filter2 == NewspaperFilter.FilterType.Downloaded) {
					return library.getDownloadedItems();
				} else {
					return library.getPurchaseAdviceItems();
				}
			}
			
			@Override
			public final MyLibraryItem findNewspaperByFilter() {
				// Returns null on every call.
				return null;
			}
		};
	}
}
