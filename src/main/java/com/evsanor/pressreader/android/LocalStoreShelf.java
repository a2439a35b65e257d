/*
 * Passes library events on to the LocalStore it was built with. A refresh request rebuilds the
 * store's views whatever its flag, a content change redraws only the view the flipper shows now,
 * and data changes are ignored.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.view.ListLayout;

/**
 * Shelf hooked to the store while it is resumed. Library changes refresh the visible section.
 */
final class LocalStoreShelf extends MyLibraryBase {

	final LocalStore store;
	
    LocalStoreShelf(LocalStore localstore, Activity activity) {
        super(activity);
        store = localstore;
    }

    /**
     * The flag is not read, so every call refreshes all of the store's views.
     */
    @Override
    public final void refreshItems(boolean flag) {

            store.refreshViews();
        
    }

    @Override
    public final void onContentChanged() {
        // On the hub, every list adapter is told to redraw. A detailed list only lays out its list
        // again.
        if (store.getViewFlipper().getCurrentView() instanceof LocalStoreMain) {
            LocalStoreMain localstoremain = (LocalStoreMain) store.getViewFlipper().getCurrentView();
            for (int i = 0; i < localstoremain.sectionContainer.getChildCount(); i++) {
                if (localstoremain.sectionContainer.getChildAt(i) instanceof ListLayout) {
                    ListAdapter adapter = ((ListLayout) localstoremain.sectionContainer.getChildAt(i)).getAdapter();
                    // Only a BaseAdapter offers notifyDataSetChanged, so other adapters are left
                    // as they are.
                    if (adapter != null && adapter instanceof BaseAdapter) {
                        ((BaseAdapter) adapter).notifyDataSetChanged();
                    }
                }
            }

        } else if (store.getViewFlipper().getCurrentView() instanceof LocalStoreDetailedList) {
            ((LocalStoreDetailedList) store.getViewFlipper().getCurrentView()).configureListLayout();
        }
    }

    /**
     * Left empty, so data change events have no effect on the store.
     */
    @Override
    public final void onDataChanged() {
    }
   
}
