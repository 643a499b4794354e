package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play billing library's SKU details listener (no store here). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
