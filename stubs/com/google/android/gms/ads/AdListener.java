package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the events of a banner AdView. Both do nothing
 * unless overridden.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
