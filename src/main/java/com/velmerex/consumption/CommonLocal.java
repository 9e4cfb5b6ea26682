/*
 * Connects app screens to the ad library and keeps the banner's AdView for lifecycle calls. Each
 * banner request passes a listener that stores the loaded AdView. onDestroy, onResume and onPause
 * then forward to that view when it exists. The static helpers pass straight through to Ads and
 * MyApplication.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.service.ads.Ads;
import com.service.billing.MyBillingClient;
import com.service.common.ActivityBaseList;

public class CommonLocal {

	/**
	 * Stays null until a banner reports it has loaded, and each later load replaces it; the
	 * lifecycle methods do nothing while it is null.
	 */
	private AdView adView = null;

	public void AddBannerCheck(ActivityBaseList activity, FrameLayout linearAd) {
		// The banner margin comes from the list activity and depends on whether the two-pane
		// drawer layout is in use.
		Ads.AddBannerCheck(activity, linearAd, activity.getMarginList(activity.getResources().getBoolean(R.bool.com_useDrawerTwoPanes)), getOnAdViewLoadedListener());
	}

	public void AddBanner(Activity activity, MyBillingClient billingClient, float positionXPercentage, FrameLayout linearAd) {
		Ads.AddBanner(activity, billingClient, linearAd, positionXPercentage, getOnAdViewLoadedListener());
	}

	private Ads.OnAdViewLoadedListener getOnAdViewLoadedListener() {
		return new Ads.OnAdViewLoadedListener() {
			@Override
			public void onAdViewLoadedListener(AdView adView) {
				// Assigns the outer instance's field, not the callback parameter of the same name.
				CommonLocal.this.adView = adView;
			}
		};
	}

	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
	}

	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
	}

	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public static void addPreferenceEuUserConsent(final Activity activity, PreferenceCategory preferenceCategory, PreferenceScreen preferenceScreen) {
		com.service.ads.Ads.addPreferenceEuUserConsent(activity, preferenceCategory, preferenceScreen);
	}

	public static void RecommendApp(final Context context) {
		com.service.common.MyApplication.RecommendAppBase(context);
	}

	public static void showInterstitial(Activity activity) {
		Ads.ShowInterstitialCheckSubscription(activity);
	}

	public static void CheckLogin(ConsumptionListActivity activity) {
	}

}
