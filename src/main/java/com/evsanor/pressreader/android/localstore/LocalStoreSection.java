/*
 * A store section that has a title, sets up its list, reports loading and releases resources.
 */
package com.evsanor.pressreader.android.localstore;

public interface LocalStoreSection {
	String getTitle();
	void configureListLayout();
	boolean isLoading();
	void release();
}
