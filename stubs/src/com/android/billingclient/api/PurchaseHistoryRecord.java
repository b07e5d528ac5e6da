/* Stand-in for the Play Billing Library (not served here): the user owns nothing unless a test sets a purchase. */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    public PurchaseHistoryRecord(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
