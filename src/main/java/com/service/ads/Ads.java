/*
 * Shows banner and interstitial ads, each behind a consent check and, in the entry points ending
 * in Check or CheckSubscription, behind a new billing client's subscription setup as well. Every
 * ad path runs the same asynchronous chain: checkConsentInfo reports whether ads must be
 * non-personalized, then MobileAds.initialize runs, then a load uses an AdRequest built from that
 * flag. A billing client passed in selects the alternative-billing consent mode and lets a
 * privacy-options error open a dialog listing subscription products, where a tap starts a
 * purchase. Load failures and exceptions thrown while showing are logged and passed on as debug
 * messages.
 */
package com.service.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.service.base.Message;
import com.service.billing.MyBillingClient;
import com.service.common.Misc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Ads {

    /**
     * Tag passed to every Log call in this class.
     */
    public static final String TAG = "***METERSREADER***";
    /**
     * ISO 8601 duration the billing library reports for a one-year billing period; both the sort
     * order and the period label test for it.
     */
    private static final String P1Y = "P1Y";

    /**
     * Returns a constant true, so every AdsEnabled guard below lets execution continue; it is the
     * single switch in front of each public ad entry point.
     */
    private static boolean AdsEnabled() {
        return true;
    }

    /**
     * Adds an adaptive banner to viewBottom only after the consent check, SDK initialization and a
     * successful load have all called back. The listener gets the AdView straight after
     * construction, before its size, unit id and ad listener are set. A null viewBottom returns
     * before any consent work starts.
     */
    public static void AddBanner(final Activity activity, final MyBillingClient myBilling, final FrameLayout viewBottom, final float margin, final OnAdViewLoadedListener onAdViewLoadedListener) {
        if (!AdsEnabled())
            return;
        if (viewBottom == null)
            return;
        Log.i(TAG, "AddBanner: checkConsentInfo");
        // A non-null myBilling puts the consent check into its alternative-billing mode.
        checkConsentInfo(activity, myBilling != null, new OnConsentInfoCheckedListener() {
            @Override
            public void onConsentInfoChecked(final boolean nonPersonalizedAds, boolean isErrorPrivacyOptionsRequired) {
                // With a null myBilling, showSubscriptions returns at once, so banners added
                // through AddBannerCheck never open the dialog; the load below goes ahead either
                // way.
                if (isErrorPrivacyOptionsRequired)
                    showSubscriptions(activity, myBilling);
                Log.i(TAG, "AddBanner: MobileAds.initialize");
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        final AdView adView = new AdView(activity);
                        onAdViewLoadedListener.onAdViewLoadedListener(adView);
                        // Size and unit id must be set before loadAd; the size comes from the
                        // current screen width minus the margins.
                        adView.setAdSize(getAdSize(activity, margin));
                        adView.setAdUnitId(activity.getString(R.string.adsUnitIdBanners));
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                super.onAdFailedToLoad(adError);
                                Log.i(TAG, "adView.setAdListener: onAdFailedToLoad");
                                Ads.onAdFailedToLoad(activity, adError);
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Log.i(TAG, "adView.setAdListener: onAdLoaded");
                                // onAdLoaded can fire again when the banner refreshes; the parent
                                // check stops a second addView, which would throw because the view
                                // already has a parent.
                                if (adView.getParent() == null) {
                                    viewBottom.addView(adView);
                                    viewBottom.setVisibility(View.VISIBLE);
                                    // A disabled container still becomes visible but hides the ad
                                    // inside it, so callers can suppress the banner by disabling
                                    // viewBottom.
                                    if (!viewBottom.isEnabled())
                                        adView.setVisibility(View.GONE);
                                    // Raises the container above its siblings so overlapping views
                                    // do not cover the ad.
                                    viewBottom.bringToFront();
                                }
                            }
                        });
                        Log.i(TAG, "onInitializationComplete: adView.loadAd");
                        adView.loadAd(getAdRequest(nonPersonalizedAds));
                    }
                });
            }
        });
    }

    /**
     * Turns the usable screen width into dp for an adaptive banner; margin is in pixels and is
     * subtracted from each side. Example: 1080 px at density 2.75 with margin 0 gives 44 px per
     * side, 992 px left, and an int width of 360 dp.
     */
    private static AdSize getAdSize(Activity activity, float margin) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Without a given margin, default to 16dp on each side.
        if (margin == 0)
            margin = 16 * density;
        adWidthPixels -= (margin * 2);

        // Dividing by density converts pixels to dp, and the int cast drops the fraction (360.7
        // becomes 360).
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Defers the banner to the onBillingSetupAdsReady callback of a new billing client, then adds
     * it with a null billing client, so consent runs in standard mode and no subscription dialog
     * can appear.
     */
    public static void AddBannerCheck(final Activity activity, final FrameLayout viewBottom, final float margin, final OnAdViewLoadedListener onAdViewLoadedListener) {
        if (!AdsEnabled())
            return;
        if (viewBottom == null)
            return;
        MyBillingClient myBilling = new MyBillingClient(activity, true);
        myBilling.initializeSUBS(new MyBillingClient.OnBillingSetupAdsReady() {
            @Override
            public void onBillingSetupAdsReady() {
                AddBanner(activity, null, viewBottom, margin, onAdViewLoadedListener);
            }
        });
    }

    /**
     * Examines only the first child: an AdView is destroyed before removal to release it. The
     * container becomes INVISIBLE rather than GONE, so it keeps its layout space; layout1 must not
     * be null.
     */
    public static void CloseBanner(FrameLayout layout1) {
        View v = layout1.getChildAt(0);
        if (v != null) {
            if (v instanceof AdView)
                ((AdView) v).destroy();
            layout1.removeView(v);
        }
        layout1.setVisibility(View.INVISIBLE);
    }

    /**
     * Same billing deferral as AddBannerCheck, followed by a load that shows the interstitial at
     * once.
     */
    public static void ShowInterstitialCheckSubscription(final Activity activity) {
        if (!AdsEnabled())
            return;
        MyBillingClient myBilling = new MyBillingClient(activity, true);
        myBilling.initializeSUBS(new MyBillingClient.OnBillingSetupAdsReady() {
            @Override
            public void onBillingSetupAdsReady() {
                ShowInterstitial(activity);
            }
        });
    }

    /**
     * Loads and shows an interstitial straight away; consent runs in standard mode and a
     * privacy-options error is ignored on this path. A failure inside show goes to handleException
     * instead of escaping from the SDK callback.
     */
    public static void ShowInterstitial(final Activity activity) {
        if (!AdsEnabled())
            return;
        checkConsentInfo(activity, false, new OnConsentInfoCheckedListener() {
            @Override
            public void onConsentInfoChecked(final boolean nonPersonalizedAds, boolean isErrorPrivacyOptionsRequired) {
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        InterstitialAdLoad(activity, nonPersonalizedAds, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                try {
                                    interstitialAd.show(activity);
                                } catch (Exception e) {
                                    handleException(activity, e);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                Ads.onAdFailedToLoad(activity, loadAdError);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows an ad loaded earlier, such as one handed to OnReadyToLoadInterstitialListener; a null
     * ad or a finished activity makes this a no-op.
     */
    public static void ShowInterstitial(Activity activity, InterstitialAd mInterstitialAd) {
        if (!AdsEnabled())
            return;
        if (mInterstitialAd != null && isActivityEnabled(activity))
            try {
                mInterstitialAd.show(activity);
            } catch (Exception e) {
                handleException(activity, e);
            }
    }

    /**
     * Preloads after billing setup: the loaded interstitial goes to the listener instead of being
     * shown, and no subscription dialog is possible because the billing client passed on is null.
     */
    public static void LoadInterstitialCheckSubscription(final Activity activity, final OnReadyToLoadInterstitialListener onReadyToLoadInterstitialListener) {
        if (!AdsEnabled())
            return;
        MyBillingClient myBilling = new MyBillingClient(activity, true);
        myBilling.initializeSUBS(new MyBillingClient.OnBillingSetupAdsReady() {
            @Override
            public void onBillingSetupAdsReady() {
                LoadInterstitial(activity, null, onReadyToLoadInterstitialListener);
            }
        });
    }

    /**
     * Shared loader for the preload paths; unlike ShowInterstitial, it opens the subscription
     * dialog on a privacy-options error when myBilling is non-null.
     */
    private static void LoadInterstitial(final Activity activity, final MyBillingClient myBilling, final OnReadyToLoadInterstitialListener onReadyToLoadInterstitialListener) {
        if (!AdsEnabled())
            return;
        checkConsentInfo(activity, myBilling != null, new OnConsentInfoCheckedListener() {
            @Override
            public void onConsentInfoChecked(final boolean nonPersonalizedAds, boolean isErrorPrivacyOptionsRequired) {
                if (isErrorPrivacyOptionsRequired)
                    showSubscriptions(activity, myBilling);
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        InterstitialAdLoad(activity, nonPersonalizedAds, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                onReadyToLoadInterstitialListener.onReadyToLoadInterstitial(interstitialAd);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                Ads.onAdFailedToLoad(activity, loadAdError);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Loads only when checkPurchases reports result false; a true result or a null myBilling means
     * no ad is loaded and the listener is never called.
     */
    public static void LoadInterstitialCheckSubscription(final Activity activity, final MyBillingClient myBilling, final OnReadyToLoadInterstitialListener onReadyToLoadInterstitialListener) {
        if (!AdsEnabled())
            return;
        if (myBilling != null)
            myBilling.checkPurchases(new MyBillingClient.OnBillingCheckPurchases() {
                @Override
                public void onBillingCheckPurchases(boolean result, List<String> purchasesList) {
                    if (!result)
                        LoadInterstitial(activity, myBilling, onReadyToLoadInterstitialListener);
                }
            });
    }

    /**
     * Loads with the interstitial unit id from resources and a consent-dependent request; the
     * callback receives either the ad or the load error.
     */
    private static void InterstitialAdLoad(Activity activity, boolean nonPersonalizedAds, final InterstitialAdLoadCallback interstitialAdLoadCallback) {
        Build.MODEL.equals("Mi 9 Lite");

        InterstitialAd.load(activity, activity.getString(R.string.adsUnitIdInterstitial), getAdRequest(nonPersonalizedAds), interstitialAdLoadCallback);
    }

    /**
     * Queries four subscription product ids and lists them in a dialog that only its Cancel button
     * or a row tap closes; tapping a row starts the purchase flow for that product. Returns early
     * without a billing client, or without a network connection, in which case the check may show
     * a message because showMessage is true.
     */
    public static void showSubscriptions(final Activity activity, final MyBillingClient myBilling) {
        if (myBilling == null)
            return;
        if (!Ads.IsNetworkConnected(activity, true))
            return;
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("1_month");
        skuList.add("3_months");
        skuList.add("6_months");
        skuList.add("12_months");
        myBilling.queryProductDetailsAsync(skuList, new MyBillingClient.OnBillingQueryFinishedListener() {
            @Override
            public void onBillingQueryFinished(final MyBillingClient myBilling, final List<ProductDetails> productDetailsList) {
                // The callback's myBilling shadows the outer one; null returns without building
                // the dialog.
                if (myBilling == null)
                    return;

                // Inflates row_subscriptions with txtTitle as the default text field, then
                // overwrites title, description and price for each row.
                final ArrayAdapter adapterProductDetails = new ArrayAdapter<ProductDetails>(activity, R.layout.row_subscriptions, R.id.txtTitle, productDetailsList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView txtTitle = view.findViewById(R.id.txtTitle);
                        TextView txtDescription = view.findViewById(R.id.txtDescription);
                        TextView txtPrice = view.findViewById(R.id.txtPrice);

                        // Reads from productDetailsList rather than the adapter; the ArrayAdapter
                        // wraps this same list, so its sort reorders it too and positions stay
                        // aligned.
                        ProductDetails productDetails = productDetailsList.get(position);
                        String title = productDetails.getTitle();
                        // Drop the app name suffix in parentheses
                        int pos = title.indexOf("(");
                        // pos > 0 leaves a title that starts with the parenthesis unchanged; pos -
                        // 1 also drops the character just before it, such as the separating space.
                        // Example: "Remove ads 1 month (App)" becomes "Remove ads 1 month".
                        if (pos > 0) {
                            title = title.substring(0, pos - 1);
                        }
                        txtTitle.setText(title);
                        txtDescription.setText(productDetails.getDescription());
                        String formattedPeriod = "";
                        ProductDetails.PricingPhase pricingPhase = getPricingPhase(productDetails);
                        if (pricingPhase != null) {
                            String price = activity.getString(R.string.ads_price);
                            formattedPeriod = getPeriod(activity, pricingPhase.getBillingPeriod());
                            // Produces the price label followed by the formatted price, a slash
                            // and the period text, such as "1.99 / 1 month"; for a period
                            // getPeriod does not know, the text after the slash is empty.
                            price = price + " " + pricingPhase.getFormattedPrice() + " / " + formattedPeriod;
                            txtPrice.setText(price);
                        } else {
                            txtPrice.setText("");
                        }
                        return view;
                    }
                };
                // Sorts by billing period with ComparatorProductDetails before the dialog is
                // built, so row indexes match the sorted order.
                adapterProductDetails.sort(new ComparatorProductDetails());
                adapterProductDetails.notifyDataSetChanged();
                // A finished activity gets no dialog; runOnUiThread puts the dialog on the main
                // thread, where views must be created and shown.
                if (isActivityEnabled(activity))
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                        .setIcon(R.drawable.ic_cash_remove_grey_24px)
                                        .setTitle(R.string.ads_remove)
                                        .setAdapter(adapterProductDetails, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which indexes the sorted list, which is the same
                                                // order as the rows shown.
                                                ProductDetails productDetails = productDetailsList.get(which);
                                                myBilling.launchPurchaseFlow(productDetails.getProductId());
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setCancelable(false)
                                        .create();
                                // Gives the list a one-pixel gray divider between rows.
                                ListView listView = alertDialog.getListView();
                                listView.setDivider(new ColorDrawable(activity.getResources().getColor(android.R.color.darker_gray)));
                                listView.setDividerHeight(1);
                                alertDialog.show();
                            } catch (Exception e) {
                                // Any exception from building or showing the dialog goes to
                                // handleException instead of propagating out of the Runnable.
                                handleException(activity, e);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Orders by the billing-period string of each product's first pricing phase, ascending. Trace
     * for compare(a, b) with a on P1M and b on P3M: b is neither missing nor P1Y, nor is a, so
     * "P1M".compareTo("P3M") is negative and a comes first. A second argument that is P1Y or has
     * no phase returns -1, and a first argument like that returns 1, which moves yearly and
     * phase-less products after the rest.
     */
    public static class ComparatorProductDetails implements Comparator<ProductDetails> {
        @Override
        public int compare(ProductDetails productDetails2, ProductDetails productDetails1) {
            ProductDetails.PricingPhase pricingPhase1 = getPricingPhase(productDetails1);
            if (pricingPhase1 == null)
                return -1;
            if (pricingPhase1.getBillingPeriod().equals(P1Y))
                return -1;
            ProductDetails.PricingPhase pricingPhase2 = getPricingPhase(productDetails2);
            if (pricingPhase2 == null)
                return 1;
            if (pricingPhase2.getBillingPeriod().equals(P1Y))
                return 1;
            return pricingPhase2.getBillingPeriod().compareTo(pricingPhase1.getBillingPeriod());
        }
    }

    /**
     * Maps the four periods used by the listed products to localized text; months use the plurals
     * resource, with the count passed as both quantity and format argument, and any other period
     * gives an empty string.
     */
    private static String getPeriod(Activity activity, String period) {
        if (period.equals("P1M"))
            return activity.getResources().getQuantityString(R.plurals.plurals_month, 1, 1);
        if (period.equals("P3M"))
            return activity.getResources().getQuantityString(R.plurals.plurals_month, 3, 3);
        if (period.equals("P6M"))
            return activity.getResources().getQuantityString(R.plurals.plurals_month, 6, 6);
        if (period.equals(P1Y))
            return activity.getString(R.string.ads_year);
        return "";
    }

    /**
     * Takes the first subscription offer and its first pricing phase; returns null when there are
     * no subscription offers or the phase list is empty.
     */
    private static ProductDetails.PricingPhase getPricingPhase(ProductDetails productDetails) {
        if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0) {
            ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
            if (offerDetails != null && offerDetails.getPricingPhases().getPricingPhaseList().size() > 0) {
                ProductDetails.PricingPhase pricingPhase;
                pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                return pricingPhase;
            }
        }
        return null;
    }

    /**
     * True while Misc reports the activity as not finished; it guards every dialog and every show
     * of a loaded ad.
     */
    private static boolean isActivityEnabled(Activity activity) {
        return !Misc.isActivityFinished(activity);
    }

    /**
     * Logs the exception through Message, then shows its message through the billing client's
     * debug channel.
     */
    public static void handleException(Context context, Exception e) {
        Message.LogError(e);
        MyBillingClient.showMessageDebug(context, e.getMessage());
    }

    /**
     * Logs the numeric code; code 3 gets a fixed text, and every other code shows the error's own
     * message.
     */
    private static void onAdFailedToLoad(Context context, LoadAdError loadAdError) {
        // Gets an error code that identifies the error that occurred.
        int errorCode = loadAdError.getCode();
        Log.e(TAG, "onAdFailedToLoad: " + errorCode);
        switch (errorCode) {
            case 3:
                MyBillingClient.showMessageDebug(context, "No ad was returned due to lack of ad inventory");
                break;
            default:
                MyBillingClient.showMessageDebug(context, loadAdError.getMessage());
        }

    }

    /**
     * Delegates to Misc; showMessage lets the check tell the user there is no connection.
     */
    public static boolean IsNetworkConnected(Context mContext, boolean showMessage) {
        return Misc.IsNetworkConnected(mContext, showMessage);
    }

    /**
     * Receives a loaded interstitial so the caller can show it later through
     * ShowInterstitial(activity, ad).
     */
    public interface OnReadyToLoadInterstitialListener {
        void onReadyToLoadInterstitial(InterstitialAd mInterstitialAd);
    }

    /**
     * Builds the request in ConsentUMP, where the flag decides whether it asks for
     * non-personalized ads.
     */
    private static AdRequest getAdRequest(boolean nonPersonalizedAds) {
        return ConsentUMP.getAdRequest(nonPersonalizedAds);
    }

    /**
     * First flag selects a non-personalized request; the second reports that the consent check hit
     * a privacy-options error.
     */
    protected interface OnConsentInfoCheckedListener {
        void onConsentInfoChecked(boolean nonPersonalizedAds, boolean isErrorPrivacyOptionsRequired);
    }

    public interface OnAdViewLoadedListener {
        void onAdViewLoadedListener(AdView adView);
    }

    /**
     * Runs the consent flow in standard mode and ignores its result; no ads are loaded.
     */
    public static void checkConsentInfo(Activity activity) {
        checkConsentInfo(activity, false, new OnConsentInfoCheckedListener() {
            @Override
            public void onConsentInfoChecked(boolean nonPersonalizedAds, boolean isErrorPrivacyOptionsRequired) {

            }
        });
    }

    /**
     * alternativeBilling is true on the paths that receive a billing client.
     */
    private static void checkConsentInfo(Activity activity, boolean alternativeBilling, final OnConsentInfoCheckedListener onConsentInfoCheckedListener) {
        ConsentUMP.checkConsentInfo(activity, alternativeBilling, onConsentInfoCheckedListener);
    }

    /**
     * Delegates to ConsentUMP to add the consent entry to the given preference category and
     * screen.
     */
    public static void addPreferenceEuUserConsent(final Activity activity, PreferenceCategory preferenceCategory, PreferenceScreen preferenceScreen) {
        ConsentUMP.addPreferenceEuUserConsent(activity, preferenceCategory, preferenceScreen);
    }

}
