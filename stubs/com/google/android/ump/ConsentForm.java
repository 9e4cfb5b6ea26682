package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's ConsentForm: this device has no ad service, so no
 * form is ever loaded (UserMessagingPlatform.loadConsentForm fails).
 */
public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
