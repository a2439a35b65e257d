/*
 * Pairs the title view with a NewspaperDownloadProgress indicator and, as a LibraryItemHost, turns
 * the state of the held library item into an indicator state in refresh. setData sets the title,
 * the empty-state flag and the item, then refreshes. setMyLibraryGroupItem only stores the item,
 * so the indicator keeps its old state until refresh is called.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.localstore.LibraryItemHost;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem;

public class OrderImageTitleLayout extends RelativeLayout implements LibraryItemHost {
	private OrderImageTitle thumbnailTitle;
	private NewspaperDownloadProgress downloadProgress;

	private LibraryGroupItem libraryItem;
	/**
	 * Chooses the indicator state when no item is held: Cloud if true, Stopped if false.
	 */
	private boolean showCloudWhenEmpty;

	public OrderImageTitleLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater orderImageTitleLayoutInflater = LayoutInflater.from(context);
		orderImageTitleLayoutInflater.inflate(R.layout.order_title_layout, this);

		thumbnailTitle = (OrderImageTitle)findViewById(R.id.thumbnailTitle);
		downloadProgress =  (NewspaperDownloadProgress)findViewById(R.id.downloadProgress);
	}

	public void setData(final LibraryGroupItem item, final String title, final boolean showCloudWhenEmpty) {
		thumbnailTitle.setTitle(title);
		this.showCloudWhenEmpty = showCloudWhenEmpty;
		this.libraryItem = item;
		refresh();
	}

	public void setMyLibraryGroupItem(final LibraryGroupItem item) {
		this.libraryItem = item;
	}

	public NewspaperDownloadProgress getDownloadProgress() {
		return downloadProgress;
	}

	@Override
	public LibraryGroupItem getMyLibraryGroupItem() {
		return libraryItem;
	}

	@Override
	public final void refresh() {
		if (libraryItem != null && libraryItem.item != null) {
			if (libraryItem.item.isDownloaded()) {
				downloadProgress.setState(NewspaperDownloadProgress.State.Ready, 0);
			}else if(libraryItem.item.isReadOnly()) {
				downloadProgress.setState(NewspaperDownloadProgress.State.Stopped, 0);
			}
			else if (libraryItem.item.isKeptOffline()) {
				downloadProgress.setState(NewspaperDownloadProgress.State.Cloud, 0);
			} else {
				downloadProgress.setState(NewspaperDownloadProgress.State.Downloading, libraryItem.item.loadedPageCount.get());
			}
		} else {
			downloadProgress.setState(
					(showCloudWhenEmpty ? NewspaperDownloadProgress.State.Cloud : NewspaperDownloadProgress.State.Stopped),0); 
		}
	}
}
