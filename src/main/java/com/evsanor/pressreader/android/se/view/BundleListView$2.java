package com.evsanor.pressreader.android.se.view;

import android.view.View;

import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

/**
 * Click handler bound to one item view; it reports that view's tagged bundle, not the clicked
 * view's.
 */
final class BundleListView$2 implements View.OnClickListener {

    final BundleListView owner;
    final View itemView;


    BundleListView$2(BundleListView bundlelistview, View view) {
        owner = bundlelistview;
        itemView = view;
    }

    @Override
    public final void onClick(View view) {
        if (owner.listener != null) {
            // The tag is not null-checked, so the listener can receive null.
            owner.listener.onBundleSelected((SubscriptionProduct)itemView.getTag());
        }
    }
}
