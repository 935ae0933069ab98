// Stand-in for the Google Play Billing library: what a purchase flow buys. a() sets the item,
// b() its type, which the stand-in's store does not tell apart.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder a(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder b(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
