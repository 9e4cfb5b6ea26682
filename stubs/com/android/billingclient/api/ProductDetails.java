package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails: what the store tells about a product. The stand-in
 * store makes each one from the id that was asked for: the title is the id with spaces, with no
 * description and no price (no subscription offers).
 */
public class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return productId.replace('_', ' ');
    }

    public String getDescription() {
        return "";
    }

    /** Null for one-time products, and here, where the store has no prices. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    public interface SubscriptionOfferDetails {
        String getOfferToken();

        PricingPhases getPricingPhases();
    }

    public interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    public interface PricingPhase {
        /** ISO 8601 period, e.g. "P1M". */
        String getBillingPeriod();

        String getFormattedPrice();
    }
}
