package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails: what the store tells about a product. The stand-in
 * store has no products, so none is ever made here.
 */
public interface ProductDetails {

    String getProductId();

    String getTitle();

    String getDescription();

    /** Null for one-time products. */
    List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    interface SubscriptionOfferDetails {
        String getOfferToken();

        PricingPhases getPricingPhases();
    }

    interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    interface PricingPhase {
        /** ISO 8601 period, e.g. "P1M". */
        String getBillingPeriod();

        String getFormattedPrice();
    }
}
