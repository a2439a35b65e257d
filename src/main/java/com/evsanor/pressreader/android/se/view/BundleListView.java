/*
 * Shows the list of subscription bundles and reports the one the user taps. showBundles hides the
 * loading indicator and fills the bundle_list view. A ListView gets the adapter directly, while
 * any other container has its rows built once from the adapter. Two small listener classes pass
 * taps on to BundleSelectionListener, and the ListView one also stores the tapped position in the
 * adapter so it can draw the highlight.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.bundles.BundleListAdapter;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

import java.util.ArrayList;

/**
 * Bundles list view
 */
public class BundleListView extends LinearLayout {
	/**
	 * May stay null; both click classes check it before calling.
	 */
	BundleSelectionListener listener;
	
	/**
	 * Both constructors inflate the same layout into this view.
	 */
	public BundleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(
                R.layout.bundle_list_view, this);
	}
	
	public BundleListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(
                R.layout.bundle_list_view, this);
	}
	
	/**
	 * Fills the list with the bundles and hides the loading indicator. A list view gets a
	 * BundleListAdapter and a row-click handler; any other container gets one clickable row per
	 * bundle.
	 */
	public void showBundles(ArrayList<SubscriptionProduct> bundles) {
		findViewById(R.id.bundle_categories_loading).setVisibility(View.GONE);
		View list = findViewById(R.id.bundle_list);
		list.setVisibility(View.VISIBLE);
		BundleListAdapter adapter = new BundleListAdapter(getContext(), bundles, (byte) 0);
		if (list instanceof ListView) {
			((ListView) list).setAdapter(adapter);
			((ListView) list).setOnItemClickListener(new BundleItemClickListener(this, (ListView) list));
		} else {
			// Rows are built once, with no view to reuse. Rows without a tag are still added but
			// get no tap handler.
			ViewGroup rows = (ViewGroup) list;
			rows.removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, rows);
				if (row.getTag() != null) {
					row.setOnClickListener(new BundleRowClickListener(this, row));
				}
				rows.addView(row);
			}
		}
	}

	public void setOnBundleSelectedListener(BundleSelectionListener listener){
		this.listener = listener;
	}
	
	public interface BundleSelectionListener{
		void onBundleSelected(SubscriptionProduct bundle);
	}

	/**
	 * Reads the bundle from the tapped row's tag. Only when a listener is set and the tag is
	 * non-null does it report the bundle, store the position as selectedIndex and refresh the
	 * adapter so the rows redraw.
	 */
	static final class BundleItemClickListener implements AdapterView.OnItemClickListener {

	    final BundleListView owner;
	    final ListView listView;


	    BundleItemClickListener(BundleListView bundlelistview, ListView listview) {
	        owner = bundlelistview;
	        listView = listview;
	    }

	    @Override
	    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
	        SubscriptionProduct subscriptionproduct = (SubscriptionProduct)view.getTag();
	        if (owner.listener != null && subscriptionproduct != null) {
	            owner.listener.onBundleSelected(subscriptionproduct);
	            BundleListAdapter bundlelistadapter = (BundleListAdapter)listView.getAdapter();
	            bundlelistadapter.selectedIndex = i;
	            bundlelistadapter.notifyDataSetChanged();
	        }
	    }
	}

	/**
	 * Keeps the row it was made for and reads that row's tag when tapped; showBundles creates it
	 * only for rows whose tag is non-null.
	 */
	static final class BundleRowClickListener implements View.OnClickListener {

	    final BundleListView owner;
	    final View itemView;


	    BundleRowClickListener(BundleListView bundlelistview, View view) {
	        owner = bundlelistview;
	        itemView = view;
	    }

	    @Override
	    public final void onClick(View view) {
	        if (owner.listener != null) {
	            owner.listener.onBundleSelected((SubscriptionProduct)itemView.getTag());
	        }
	    }
	}
}
