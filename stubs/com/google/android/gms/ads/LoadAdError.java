package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load. This device has no ad
 * service, so every load ends with NO_FILL.
 */
public class LoadAdError {

    /** No ad was returned. */
    private static final int NO_FILL = 3;

    private final int code;
    private final String message;

    private LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error every load ends with here. */
    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No ad service on this device");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
