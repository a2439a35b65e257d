/*
 * Holds one promo-code bundle's display fields and classifies its type string into one of three
 * constants.
 */
package com.evsanor.pressreader.android.registration;

import java.util.ArrayList;

public final class PromoBundle {
	public String bundleId;
	public String title;
	public String totalPrice;
	String discount;
	public String adjustedPrice;
	public String description;
	// bundle, subscription or product
	private int type;
	public static final int T_PROD = 0;
	public static final int T_SUB = 1;
	public static final int T_BUNDLE = 2;
	
	private ArrayList<String> items;
	
	public PromoBundle(String id, String t, String tt, String tp, String d, String ap, String desc) {
		bundleId = id;
		title = t;
		totalPrice = tp;
		discount = d;
		adjustedPrice = ap;
		description = desc;
		
		// Matching is exact and case-sensitive, so any other value becomes T_PROD; a null tt
		// throws NullPointerException.
		if (tt.equals("Bundle")) {
			type = T_BUNDLE;
		} else if (tt.equals("Subscription")) {
			type = T_SUB;
		} else {
			type = T_PROD;
		}
		items = new ArrayList<String>();
	}
}
