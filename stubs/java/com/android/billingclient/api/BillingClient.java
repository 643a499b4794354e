/*
 * Shares the success flag, listed SKU details and bought purchases across all clients through
 * static fields, so setTestAnswers changes every client at once and clears what was bought.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library (no store here). It answers unpaid: no purchases, no SKU
 * details, and a purchase flow ends as cancelled. Only a test's own call to setTestAnswers makes
 * the store sell or list prices.
 */
public class BillingClient {
    private static boolean purchasesSucceed;
    private static List<SkuDetails> skuDetails = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: whether a purchase flow succeeds, and the SKU details the store lists. */
    public static void setTestAnswers(boolean succeed, List<SkuDetails> details) {
        purchasesSucceed = succeed;
        skuDetails = new ArrayList<>(details);
        ownedPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread, whereas the Play library connects asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!purchasesSucceed) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.USER_CANCELED;
        }
        Purchase purchase = new Purchase(params.getSku(), System.currentTimeMillis());
        ownedPurchases.add(purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        listener.onPurchasesUpdated(BillingResponse.OK, bought);
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : skuDetails) {
            if (params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String SUBS = "subs";
    }
}
