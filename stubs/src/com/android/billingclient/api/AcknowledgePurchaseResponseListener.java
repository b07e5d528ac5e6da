/* Stand-in for the Play Billing Library (not served here): the user owns nothing unless a test sets a purchase. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
