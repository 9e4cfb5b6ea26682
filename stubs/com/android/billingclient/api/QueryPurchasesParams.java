package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's QueryPurchasesParams: the product type whose purchases are asked
 * for. The stand-in store answers the same for every type, so the type is not kept.
 */
public class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
