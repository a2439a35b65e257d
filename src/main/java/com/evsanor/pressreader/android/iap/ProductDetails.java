/*
 * Parses one store product JSON string into separate fields and keeps the raw text in json.
 */
package com.evsanor.pressreader.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {

	public String productId;
	public String type;
	public String price;
	private String priceCurrencyCode;
	private String title;
	private String description;

	private String json;

	public ProductDetails(String json) throws JSONException {
		this.json = json;
		// Malformed JSON makes the constructor throw JSONException, while each missing key gives
		// an empty string.
		JSONObject result = new JSONObject(this.json);
		productId = result.optString("productId");
		type = result.optString("type");
		price = result.optString("price");
		priceCurrencyCode = result.optString("price_currency_code");
		title = result.optString("title");
		description = result.optString("description");

	}

}
