package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient: Google Play services isn't on this device, so
 * the sign-in screen is the platform's chooser of the device's Google accounts, with the options'
 * account preselected.
 */
public class GoogleSignInClient {

    /** The Android account type of Google accounts. */
    private static final String ACCOUNT_TYPE = "com.google";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Account selected = TextUtils.isEmpty(options.accountName) ? null : new Account(options.accountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[]{ACCOUNT_TYPE}, null, null, null, null);
    }

    /**
     * Forgets the remembered account; the returned Task is already complete.
     */
    public Task<Void> signOut() {
        GoogleSignIn.forgetAccount(context);
        return Tasks.forResult(null);
    }
}
