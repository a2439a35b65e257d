/*
 * Keeps purchases, each parsed from a JSON string by Purchase, in a map keyed by product id.
 */
package com.evsanor.pressreader.android.iap;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseRegistry {

	public HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	public void addPurchase(String purchase) throws JSONException {
		Purchase p = new Purchase(purchase);
		// A later purchase with the same productId replaces the earlier entry, and one without a
		// productId is stored under the empty-string key.
		purchases.put(p.productId, p);
	}


	public static final class Purchase {
		public String productId;
		private String packageName;
		private String orderId;
		private String developerPayload;
		private int purchaseTime;
		private int purchaseState;
		
		public String purchaseToken;

		public Purchase(String json) throws JSONException {
			JSONObject result = new JSONObject(json);
			packageName = result.optString("packageName");
			orderId = result.optString("orderId");
			productId = result.optString("productId");
			developerPayload = result.optString("developerPayload");
			// optInt gives 0 when the key is missing or not numeric, so a 0 here can't be told
			// apart from an absent value.
			purchaseTime = result.optInt("purchaseTime");
			purchaseState = result.optInt("purchaseState");
			purchaseToken = result.optString("purchaseToken");
		}

	}

}
