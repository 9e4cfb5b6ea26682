/*
 * Adds subscription billing and banner ads to the list activity base. loadAds creates the billing
 * client; when setup reports ads ready, it adds a banner through commonLocal and shows the
 * remove-ads drawer item, and a completed purchase hides that item and closes the banner.
 * loadItemRemoveAds must run before these callbacks fire, because they toggle itemRemoveAds, and a
 * subclass must assign commonLocal before the banner is added. onDestroy ends the billing
 * connection.
 */
package com.velmerex.consumption;

import android.util.Log;
import android.widget.FrameLayout;

import com.service.ads.Ads;
import com.service.billing.MyBillingClient;
import com.service.common.NavigationDrawerFragment;

public abstract class ConsumptionListActivityBase extends ConsumptionListActivityBaseCommon
{
    protected CommonLocal commonLocal = null;
    private MyBillingClient myBilling;
    /**
     * Bottom container that holds the banner; also handed to the drawer fragment.
     */
    private FrameLayout viewBottom = null;

    protected void loadItemRemoveAds()
    {
        loadItemRemoveAds(getString(R.string.ads_remove), R.drawable.ic_cash_remove_white_24px);
    }

    protected void loadAds(final boolean useDrawerLocked, final NavigationDrawerFragment mNavigationDrawerFragment)
    {
        Log.i("***METERSREADER***", "myBilling.initializeSUBS");
        viewBottom = findViewById(R.id.viewBotton);
        // The drawer is optional; without one only the activity keeps the container.
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.viewBottom = viewBottom;
        myBilling = new MyBillingClient(this);
        myBilling.initializeSUBS(new MyBillingClient.OnBillingSubscriptionCompleteListener()
        {
            @Override
            public void onBillingSetupAdsReady()
            {
                Log.i("***METERSREADER***", "Ads.AddBanner");
                commonLocal.AddBanner(ConsumptionListActivityBase.this, myBilling, getMarginCard(useDrawerLocked), viewBottom);

                onBillingSetupAdsReadyBase();
            }

            @Override
            public void onBillingPurchasedComplete(String idProductPurchased)
            {
                onBillingPurchasedCompleteBase();

                Ads.CloseBanner(viewBottom);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Stays null if loadAds never ran, so there is no connection to end.
        if (myBilling != null)
            myBilling.endConnection();

        super.onDestroy();
    }

    protected void showSubscriptions()
    {
        Ads.showSubscriptions(this, myBilling);
    }

    protected void showInterstitial()
    {
        Ads.ShowInterstitialCheckSubscription(this);
    }
}
