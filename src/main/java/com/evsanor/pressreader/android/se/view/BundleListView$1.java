package com.evsanor.pressreader.android.se.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsanor.pressreader.android.bundles.BundleListAdapter;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

/**
 * Row click handler for the bundle list: it notifies the listener and then marks the clicked row
 * as selected in the adapter.
 */
final class BundleListView$1 implements AdapterView.OnItemClickListener {

    final BundleListView owner;
    final ListView listView;


    BundleListView$1(BundleListView bundlelistview, ListView listview) {
        owner = bundlelistview;
        listView = listview;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        SubscriptionProduct subscriptionproduct = (SubscriptionProduct)view.getTag();
        // Rows without a SubscriptionProduct tag, and clicks with no listener, leave the adapter's
        // selection unchanged.
        if (owner.listener != null && subscriptionproduct != null) {
            owner.listener.onBundleSelected(subscriptionproduct);
            // The adapter must be a BundleListAdapter, or this cast fails.
            BundleListAdapter bundlelistadapter = (BundleListAdapter)listView.getAdapter();
            bundlelistadapter.selectedIndex = i;
            bundlelistadapter.notifyDataSetChanged();
        }
    }
}
