/*
 * Local-store activity for this build: it plugs in HubPage as the main view and a headerless
 * detailed list, and hides the search and downloaded menu entries. At start it opens the
 * downloaded library if any newspaper rows exist.
 */
package com.evsanor.pressreader.android.se;

import android.view.Menu;
import android.view.View;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.localstore.FilterSnapshot;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.R;

import java.util.List;

public class LocalStore extends com.evsanor.pressreader.android.LocalStore {
	
	@Override
	public final com.evsanor.pressreader.android.localstore.LocalStoreDetailedList createDetailedList(FilterSnapshot snapshot) {
		return new LocalStoreDetailedList(this, sourceStore, snapshot);
	}
	
	@Override
	protected final void openDownloadedIfAny() {
		PressReaderApplication.instance.getCatalogRepository();
		// Any stored newspaper row, counted with the All filter, is enough to open the library
		// filtered to Downloaded.
		if (NewspaperDao.countNewspaperRows(new NewspaperFilter(NewspaperFilter.FilterType.All)) > 0) {
			startActivity(PressReaderApplication.instance.getSharedState().
					filteredLibraryIntent(NewspaperFilter.FilterType.Downloaded));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// downloadedItem must have been set by super.onCreateOptionsMenu; the item is hidden and
		// the field cleared.
		downloadedItem.setVisible(false);
		downloadedItem = null;
		
		menu.findItem(R.id.menu_search).setVisible(false);

		// The profile item is shown only when the app is not free.
		menu.findItem(R.id.menu_profile).setVisible(!((AppConfig) PressReaderApplication.instance.
                getAppConfig()).isFreeApp);

		return result;
	}
	
	@Override
	public final int getMenuResource() {
		return R.menu.local_store;
	}
	
	@Override
	public final LocalStoreMain  createMainView() {
		return new HubPage(this, sourceStore);
	}
	
	@Override
	public final void updateMenuItems() {
		View view = viewFlipper.getCurrentView();
		// Only a LocalStoreMain page rebuilds the action bar; other pages keep theirs.
		if (view instanceof LocalStoreMain) {
			((LocalStoreMain) view).setupActionBar();
		}
	}

	@Override
	public final boolean isSingleCatalog(List<Publication> catalog) {
		return false;
	}
	
	@Override
	public final boolean isSearchEnabled() {
		return false;
	}
}
