package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

/**
 * Bundles list view
 */
public class BundleListView extends LinearLayout {
	/**
	 * May be null; the click handlers check it before calling.
	 */
	BundleSelectionListener listener;
	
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
	
	public void setOnBundleSelectedListener(BundleSelectionListener listener){
		this.listener = listener;
	}
	
	public interface BundleSelectionListener{
		void onBundleSelected(SubscriptionProduct bundle);
	}
}
