/*
 * Passes one store purchase from an order to its get-issues request.
 */
package com.evsanor.pressreader.android.iap;

/**
 * Holds the store purchase an order redeems: the order's get-issues request carries it to the
 * server, which checks it before it grants the issue.
 */
public class BillingManager {
	/**
	 * Fixed at construction, and may be null if the caller passes none.
	 */
	private final PurchaseInfo purchase;

	public BillingManager(PurchaseInfo purchase) {
		this.purchase = purchase;
	}

	public PurchaseInfo getPurchase() {
		return purchase;
	}
}
