package com.android.billingclient.api;

/** Stand-in for the Play billing library's connection listener (no store here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
