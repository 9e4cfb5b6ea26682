package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest: this device has no ad service, so a request carries
 * no targeting; it is only built and passed to the loaders.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
