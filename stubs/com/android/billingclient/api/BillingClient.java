package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient: this device has no Play Store, so the stand-in store
 * answers unpaid. The connection sets up OK, a product query answers with the products that it
 * names (made from their ids, without prices), there are no purchases, and a billing flow buys
 * nothing (BILLING_UNAVAILABLE through the PurchasesUpdatedListener). Callbacks run on the main
 * thread.
 */
public class BillingClient {

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, so the client is never bound to the Play Store service the
        // way Play Billing's client is.
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported here, whereas Play Billing can answer
        // FEATURE_NOT_SUPPORTED, for example for subscriptions.
        return ok();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> products = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
            products.add(new ProductDetails(product.productId));
        handler.post(() -> listener.onProductDetailsResponse(ok(), products));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        // Any token, even one never bought, is consumed with OK here; Play Billing answers with an
        // error for a purchase the user does not own.
        handler.post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device");
        if (purchasesUpdatedListener != null)
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even with no listener set or pending purchases left off, where Play
         * Billing's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }
}
