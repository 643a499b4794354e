/*
 * Builder-set product type and id; only the id is read back.
 */
package com.android.billingclient.api;

/** Stand-in for the Play billing library's BillingFlowParams (no store here): type and product. */
public class BillingFlowParams {
    private String skuType;
    private String sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
