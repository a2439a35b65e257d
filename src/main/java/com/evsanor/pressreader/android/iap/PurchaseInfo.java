/*
 * Plain holder of the purchase fields the get-issues request sends.
 */
package com.evsanor.pressreader.android.iap;

/**
 * A store purchase as the get-issues request sends it: the product's SKU, the purchase token
 * and, where the store gives one, its user id.
 */
public class PurchaseInfo {
	public String sku;
	public String token;
	/**
	 * Not set by the constructor, so it stays null unless assigned afterwards.
	 */
	public String userId;

	public PurchaseInfo(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}
}
