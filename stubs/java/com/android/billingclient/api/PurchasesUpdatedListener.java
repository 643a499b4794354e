package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play billing library's purchase listener (no store here). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
