package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's AcknowledgePurchaseParams: the purchase to acknowledge. The
 * stand-in store's purchases are already acknowledged, so the token is not kept.
 */
public class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
