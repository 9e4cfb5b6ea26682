package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/**
 * For tests only: a store in which the one-month subscription is bought. A test that needs the
 * paid path names this shadow (with instrumentedPackages "com.android.billingclient.api").
 */
@Implements(BillingClient.class)
public class PaidStore {
	@Implementation
	protected void queryPurchasesAsync(QueryPurchasesParams params, BillingClient.PurchasesResponseListener listener) {
		listener.onQueryPurchasesResponse(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
				Collections.singletonList(new Purchase("1_month")));
	}
}
