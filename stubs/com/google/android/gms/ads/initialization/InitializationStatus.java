package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus: this device has no ad service and no ad
 * adapters, so the status carries nothing.
 */
public class InitializationStatus {
}
