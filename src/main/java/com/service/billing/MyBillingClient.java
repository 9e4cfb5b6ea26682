/*
 * Wraps the Play Billing client for one product type, INAPP or SUBS, chosen by the initialize
 * method called; every query and purchase step reuses that type. initialize builds the client,
 * connects, and reports setup to each listener interface the given listener implements, in some
 * cases after checking owned purchases. Purchases from onPurchasesUpdated or from the start-up
 * query go through confirmPendingPurchases. It consumes in-app items, acknowledges subscriptions
 * and reports success to an OnBillingPurchasedComplete listener on the UI thread. After
 * endConnection sets disposed, setup and product-detail callbacks return early. User feedback
 * appears as toasts in the activity.
 */
package com.service.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class MyBillingClient implements PurchasesUpdatedListener {

	private final Activity activity;// toasts are shown in this context
	private BillingClient billingClient;
	private String productType;
	private OnBillingSetupListener onBillingListener = null;

	private final int resCanceled;
	/**
	 * When true, endConnection runs right after the setup result has been delivered, which also
	 * sets disposed.
	 */
	private final boolean closeAfterOneConnection;
	/**
	 * Set only by endConnection. Setup and product-detail callbacks check it; the purchase-query
	 * callbacks in checkPurchases and confirmPendingPurchases do not.
	 */
	private boolean disposed = false;

	public MyBillingClient(Activity activity) {
		this(activity, false);
	}

	public MyBillingClient(Activity activity, boolean closeAfterOneConnection) {
		this.activity = activity;
		this.resCanceled = R.string.bil_Canceled;
		this.closeAfterOneConnection = closeAfterOneConnection;
	}

	/**
	 * initializeINAPP or initializeSUBS must be called before any other instance method, since
	 * billingClient and productType stay null until then.
	 */
	public void initializeINAPP(OnBillingSetupListener listener) {
		productType = BillingClient.ProductType.INAPP;
		initialize(listener);
	}

	public void initializeSUBS(OnBillingSetupListener listener) {
		productType = BillingClient.ProductType.SUBS;
		initialize(listener);
	}

	/**
	 * Each call builds a new client and replaces the stored listener. Setup results arrive later
	 * through the state listener below.
	 */
	private void initialize(final OnBillingSetupListener onBillingListener) {
		this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		this.onBillingListener = onBillingListener;
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (disposed) {
					return;
				}
				boolean success;
				boolean showUserSorry = false;
				// OK counts as success. The four listed codes set showUserSorry, so an ads
				// listener still gets its callback. Any other code fails quietly, its debug
				// message going to showMessageDebug.
				switch (billingResult.getResponseCode()) {
					case BillingClient.BillingResponseCode.OK:
						success = true;
						break;
					case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
					case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
					case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					case BillingClient.BillingResponseCode.ERROR:
						success = false;
						showUserSorry = true;
						break;
					default:
						success = false;
						showMessageDebug(billingResult.getDebugMessage());
				}

				// A listener may implement several callback interfaces, and each one it implements
				// is notified in the order below. For example, an
				// OnBillingSubscriptionCompleteListener takes the ads path and later gets purchase
				// completion.
				if (MyBillingClient.this.onBillingListener != null) {
					if (MyBillingClient.this.onBillingListener instanceof OnBillingSetupFinished) {
						((OnBillingSetupFinished) MyBillingClient.this.onBillingListener).onBillingSetupFinished(MyBillingClient.this, success);
					}
					// Ads are signalled ready when setup succeeded and no purchase is PURCHASED,
					// or when setup failed with a showUserSorry code. For other failures this
					// callback is not called.
					if (MyBillingClient.this.onBillingListener instanceof OnBillingSetupAdsReady) {
						if (success) {
							checkPurchases((authorized, products) -> {
								if (!authorized) {
									((OnBillingSetupAdsReady) MyBillingClient.this.onBillingListener).onBillingSetupAdsReady();
								}
							});
						} else if (showUserSorry) {
							((OnBillingSetupAdsReady) MyBillingClient.this.onBillingListener).onBillingSetupAdsReady();
						}
					}
					// Gets null after a failed setup. After success it gets the ids of purchased
					// or pending products, as collected by checkPurchases.
					if (MyBillingClient.this.onBillingListener instanceof OnBillingSetupReadProducts) {
						if (success) {
							checkPurchases((authorized, products) -> ((OnBillingSetupReadProducts) MyBillingClient.this.onBillingListener).onBillingSetupReadProducts(products));
						} else {
							((OnBillingSetupReadProducts) MyBillingClient.this.onBillingListener).onBillingSetupReadProducts(null);
						}
					}
				}
				// Runs after the listener callbacks have been dispatched. The checkPurchases
				// queries started above finish asynchronously.
				if (closeAfterOneConnection) {
					endConnection();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
		// Queries owned purchases of productType right after startConnection and passes them to
		// confirmPendingPurchases.
		confirmPendingPurchases();
	}

	public void endConnection() {
		disposed = true;
		billingClient.endConnection();
	}

	public boolean isReady() {
		return billingClient.isReady();
	}

	public boolean isSubscriptionSupported() {
		BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// OK with a purchase list goes to confirmation. OK with no client or no list, and any
		// other error, toasts the debug message. A user cancel toasts the bil_Canceled text.
		switch (billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.OK:
				if (billingClient == null) {
					showMessage(billingResult.getDebugMessage());
				} else if (purchases == null) {
					showMessage(billingResult.getDebugMessage());
				} else {
					confirmPendingPurchases(purchases);
				}
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				showMessageCanceled();
				break;
			default:
				// Handle any other error codes.
				showMessage(billingResult.getDebugMessage());
		}
	}

	/**
	 * Looks up details for one product id, builds the flow params and opens the Play purchase
	 * screen. The outcome returns through onPurchasesUpdated. A non-OK result toasts its debug
	 * message or a fixed fallback, and an empty details list or an exception thrown while starting
	 * the query shows the canceled text.
	 */
	public void launchPurchaseFlow(String productId) {

		try {
			billingClient.queryProductDetailsAsync(getQueryProductDetailsParams(productId), (billingResult, productDetailsList) -> {
				if (disposed) {
					return;
				}
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					showMessage(activity, billingResult.getDebugMessage(), "Billing Unavailable!");
				} else if (productDetailsList.size() > 0) {
					List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
					for (ProductDetails productDetails : productDetailsList) {
						if (productDetails.getSubscriptionOfferDetails() != null) {
							// For One-time products, setOfferToken method shouldn't be called. For subscriptions, setOfferToken method must be called and not be null.
							for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
								// Each offer of a subscription becomes its own entry, so a
								// subscription with two offers adds two entries to the flow
								// params.
								productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerDetails.getOfferToken()).build());
							}
						} else {
							productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
						}
					}
					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
					billingClient.launchBillingFlow(activity, billingFlowParams);
				} else {
					showMessageCanceled();
				}
			});
		} catch (Exception e) {
			showMessageCanceled();
		}
	}

	/**
	 * The listener is called only on OK; other results just toast the debug message.
	 */
	public void queryProductDetailsAsync(ArrayList<String> productIds, final OnBillingQueryFinishedListener listener) {
		billingClient.queryProductDetailsAsync(getQueryProductDetailsParams(productIds), (billingResult, productDetailsList) -> {
			if (disposed) {
				return;
			}
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				listener.onBillingQueryFinished(this, productDetailsList);
			} else {
				showMessage(billingResult.getDebugMessage());
			}
		});
	}

	private QueryProductDetailsParams getQueryProductDetailsParams(String productId) {
		ArrayList<QueryProductDetailsParams.Product> productsList = new ArrayList<>();
		productsList.add(getProductParams(productId));
		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
		params.setProductList(productsList);
		return params.build();
	}

	private QueryProductDetailsParams getQueryProductDetailsParams(ArrayList<String> productIds) {
		ArrayList<QueryProductDetailsParams.Product> productsList = new ArrayList<>();
		for (String productId : productIds) {
			productsList.add(getProductParams(productId));
		}
		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
		params.setProductList(productsList);
		return params.build();
	}

	/**
	 * The type comes from the initialize call, so one instance cannot query both in-app and
	 * subscription products.
	 */
	private QueryProductDetailsParams.Product getProductParams(String productId) {
		return QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build();
	}

	private void confirmPendingPurchases() {
		billingClient.queryPurchasesAsync(getQueryPurchasesParams(), (billingResult, purchases) -> confirmPendingPurchases(purchases));
	}

	private QueryPurchasesParams getQueryPurchasesParams() {
		return QueryPurchasesParams.newBuilder().setProductType(productType).build();
	}

	/**
	 * Only PURCHASED items are handled; PENDING ones wait for a later update. In-app items are
	 * consumed, which lets them be bought again, and the callback gets the token returned by the
	 * consume call. Subscriptions are acknowledged only when not yet acknowledged, so ones
	 * acknowledged earlier do not fire the callback again.
	 */
	private void confirmPendingPurchases(List<Purchase> purchases) {
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (productType.equals(BillingClient.ProductType.INAPP)) {
						// Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
						ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
						billingClient.consumeAsync(consumeParams, (consumeBillingResult, outToken) -> {
							if (consumeBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								callOnBillingPurchasedComplete(outToken);
							} else {
								// Handle error responses.
								showMessage(consumeBillingResult.getDebugMessage());
							}
						});
					} else {
						// Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
						if (!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							// The token is captured here because the acknowledge listener receives
							// only a BillingResult.
							String token = purchase.getPurchaseToken();
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseBillingResult -> {
								if (acknowledgePurchaseBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									callOnBillingPurchasedComplete(token);
								} else {
									// Handle error responses.
									showMessageDebug(acknowledgePurchaseBillingResult.getDebugMessage());
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Dropped when the listener lacks OnBillingPurchasedComplete or the activity is finishing or
	 * destroyed. It is posted with runOnUiThread so the listener can touch views.
	 */
	private void callOnBillingPurchasedComplete(String token) {
		if (onBillingListener != null && onBillingListener instanceof OnBillingPurchasedComplete && isActivityEnabled(activity)) {
			activity.runOnUiThread(() -> ((OnBillingPurchasedComplete) onBillingListener).onBillingPurchasedComplete(token));
		}
	}

	/**
	 * isAuthorized is true if at least one purchase is PURCHASED, and currentSkus gathers the
	 * product ids of PURCHASED and PENDING purchases. Example: purchased "a" plus pending "b"
	 * gives (true, [a, b]). The response code is not checked before the list is read.
	 */
	public void checkPurchases(OnBillingCheckPurchases onBillingCheckPurchases) {
		billingClient.queryPurchasesAsync(getQueryPurchasesParams(), (billingResult, purchases) -> {
			boolean isAuthorized = false;
			ArrayList<String> currentSkus = new ArrayList<>();// purchased or pending
			for (Purchase purchase : purchases) {
				switch (purchase.getPurchaseState()) {
					case Purchase.PurchaseState.PURCHASED:
						currentSkus.addAll(purchase.getProducts());
						isAuthorized = true;
						break;
					case Purchase.PurchaseState.PENDING:
						currentSkus.addAll(purchase.getProducts());
						break;
					case Purchase.PurchaseState.UNSPECIFIED_STATE:
						break;
				}
			}
			onBillingCheckPurchases.onBillingCheckPurchases(isAuthorized, currentSkus);
		});
	}

	/**
	 * Marker type accepted by initialize. The real callbacks come from the sub-interfaces below
	 * and are found with instanceof checks.
	 */
	public interface OnBillingSetupListener {
	}

	public interface OnBillingSetupFinished extends OnBillingSetupListener {
		void onBillingSetupFinished(MyBillingClient billingClient, boolean success);
	}

	public interface OnBillingSetupReadProducts extends OnBillingSetupListener {
		void onBillingSetupReadProducts(List<String> products);
	}

	public interface OnBillingSetupAdsReady extends OnBillingSetupListener {
		void onBillingSetupAdsReady();
	}

	/**
	 * Combines the setup result callback with purchase completion, fitting the in-app flow.
	 */
	public interface OnBillingINAPPCompleteListener extends OnBillingSetupFinished, OnBillingPurchasedComplete {
	}

	/**
	 * Combines the ads-ready signal with purchase completion, fitting the subscription flow.
	 */
	public interface OnBillingSubscriptionCompleteListener extends OnBillingSetupAdsReady, OnBillingPurchasedComplete {
	}

	public interface OnBillingPurchasedComplete {
		void onBillingPurchasedComplete(String token);
	}

	public interface OnBillingQueryFinishedListener {
		void onBillingQueryFinished(MyBillingClient billingClient, List<ProductDetails> productDetailsList);
	}

	public interface OnBillingCheckPurchases {
		void onBillingCheckPurchases(boolean isAuthorized, List<String> currentSkus);
	}

	private void showMessageCanceled() {
		showMessage(activity.getString(resCanceled));
	}

	private void showMessage(String message) {
		showMessage(activity, message);
	}

	public static void showMessage(Context context, String message) {
		if (message != null && message.length() > 0) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows defaultMessage when message is null or empty.
	 */
	public static void showMessage(Context context, String message, String defaultMessage) {
		if (message != null && message.length() > 0) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, defaultMessage, Toast.LENGTH_SHORT).show();
		}
	}

	private void showMessageDebug(String message) {
		showMessageDebug(activity, message);
	}

	public static void showMessageDebug(Context context, String message) {
	}

	private static boolean isActivityEnabled(Activity activity) {
		return !(activity.isFinishing() || activity.isDestroyed());
	}

}
