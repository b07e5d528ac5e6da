/* Stand-in for the Play Billing Library (not served here): the user owns nothing unless a test sets a purchase. */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once on the main looper. Owned purchases and history are empty; only a test fills
 * them, or delivers a new purchase through deliverPurchases.
 */
public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    public static final List<PurchaseHistoryRecord> purchaseHistory = new ArrayList<>();
    private static BillingClient lastClient;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /** Hands a new purchase to the listener of the last client built, as the store does after a buy. */
    public static void deliverPurchases(List<Purchase> purchases) {
        lastClient.listener.onPurchasesUpdated(ok(), purchases);
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    /**
     * Always reports OK on the next main-looper turn and never calls onBillingServiceDisconnected,
     * while the Play library binds to the store service and can fail or disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(ok(), new ArrayList<>(purchaseHistory));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        ackListener.onAcknowledgePurchaseResponse(ok());
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The Play library's build rejects a builder with no listener or without
         * enablePendingPurchases; this one checks neither.
         */
        public BillingClient build() {
            lastClient = new BillingClient(listener);
            return lastClient;
        }
    }
}
