/*
 * Receives the store menu's section choice, filter changes and refresh requests.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

public interface LocalStoreMenuListener {
	void onSectionSelected(int section);
	void onFilterChanged(NewspaperFilter filter);
	void onRefresh();
}
