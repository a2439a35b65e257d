/*
 * Library activity for this build: it records a my-library view on create and hides the extra menu
 * item and search. It also hides the profile item for free apps, and builds a MyLibraryLayout
 * whose mode comes from the launching intent.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;
import android.view.Menu;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

public class MyLibrary extends com.evsanor.pressreader.android.MyLibrary {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsTracker.getInstance().trackView("name", "my library");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
	
		// extraMenuItem must have been set by super.onCreateOptionsMenu; the item is hidden and
		// the field cleared.
		extraMenuItem.setVisible(false);
		extraMenuItem = null;
		
		menu.findItem(R.id.menu_search).setVisible(false);
		
		menu.findItem(R.id.menu_profile).setVisible(
                !((AppConfig) PressReaderApplication.instance.
                        getAppConfig()).isFreeApp);

		return result;
	}
	
	@Override
	protected final com.evsanor.pressreader.android.mylibrary.MyLibraryLayout createLayout(String backButton, String title) {
		// A missing mode extra gives null, which MyLibraryLayout treats like Downloaded when
		// choosing items and title.
		NewspaperFilter.FilterType filter = (NewspaperFilter.FilterType) getIntent().getSerializableExtra("mode");
        
		return new MyLibraryLayout(this, null, libraryListener, backButton, title, filter);
	}
}
