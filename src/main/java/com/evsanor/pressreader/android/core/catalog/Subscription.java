/*
 * Holds a store subscription's product, transaction and receipt data. The status string must match
 * a SubscriptionStatus name exactly, or the constructor throws.
 */
package com.evsanor.pressreader.android.core.catalog;

public final class Subscription {
    public String productId;
    public String transactionId;
    public String receiptToken;
    public String productName;
    private SubscriptionStatus status;

    public Subscription(String productId, String status) {
        this.productId = productId;
        this.status = SubscriptionStatus.valueOf(status);
    }

    public final void setTransaction(String transactionId, String receiptToken) {
        this.transactionId = transactionId;
        this.receiptToken = receiptToken;
    }

    enum SubscriptionStatus {
        Unknown, Active, Canceled, PaymentDeclined, Finished
    }
}
