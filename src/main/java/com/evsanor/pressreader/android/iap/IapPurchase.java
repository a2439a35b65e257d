/*
 * PurchaseInfo built from a Google Play product id and purchase token.
 */
package com.evsanor.pressreader.android.iap;

/**
 * A Google Play in-app purchase: the product id and the token from its INAPP_PURCHASE_DATA.
 */
public class IapPurchase extends PurchaseInfo {

	public IapPurchase(String productId, String purchaseToken) {
		super(productId, purchaseToken);
	}
}
