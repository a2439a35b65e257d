/*
 * Shows a list of PromoBundle entries through an ArrayAdapter, one promo_code_bundle_item row per
 * bundle with its title, total price, discount and adjusted price.
 */
package com.evsanor.pressreader.android.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

import java.util.ArrayList;

public final class PromoBundleAdapter extends ArrayAdapter {
	private ArrayList<PromoBundle> bundles;
	
	private LayoutInflater mInflater;
	
	/**
	 * Uses the application context, so rows take the application theme rather than an activity's;
	 * the same list backs both the superclass and getView.
	 */
	public PromoBundleAdapter(ArrayList<PromoBundle> bundles) {
        super(PressReaderApplication.instance.getApplicationContext(), R.layout.promo_code_bundle_item, bundles);
        this.bundles = bundles;
        mInflater = LayoutInflater.from(PressReaderApplication.instance.getApplicationContext());
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is passed in and inflates only when there is none.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.promo_code_bundle_item, parent, false);
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.bundle_title);
		TextView price = (TextView) convertView.findViewById(R.id.bundle_total_price);
		TextView discount = (TextView) convertView.findViewById(R.id.bundle_discount);
		TextView adjustedPrice = (TextView) convertView.findViewById(R.id.bundle_adjusted_price);
		
		// The four text views are looked up again on every call and filled straight from the
		// bundle's fields.
		PromoBundle bundle = (PromoBundle) bundles.get(position);
		if (bundle != null) {
			title.setText(bundle.title);
			price.setText(bundle.totalPrice);
			discount.setText(bundle.discount);
			adjustedPrice.setText(bundle.adjustedPrice);
		}
		
		return convertView;
	}
}
