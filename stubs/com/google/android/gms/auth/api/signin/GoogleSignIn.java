package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn: Google Play services isn't on this device, so
 * signing in is the choice of one of the device's Google accounts in the platform's account
 * chooser (see GoogleSignInClient.getSignInIntent). The chosen account is remembered in a
 * SharedPreferences entry until GoogleSignInClient.signOut.
 */
public class GoogleSignIn {

    private static final String PREFS_NAME = "google_sign_in";
    private static final String KEY_ACCOUNT_NAME = "accountName";
    /**
     * Kept from the calls that have a Context, because getSignedInAccountFromIntent has none to
     * remember the account with.
     */
    private static Context appContext;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        String accountName = getPreferences(context).getString(KEY_ACCOUNT_NAME, null);
        return accountName == null ? null : new GoogleSignInAccount(accountName);
    }

    /**
     * Reads the account the chooser returned. Fails when no account was chosen.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(accountName))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account was chosen")));
        if (appContext != null)
            getPreferences(appContext).edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
        return Tasks.forResult(new GoogleSignInAccount(accountName));
    }

    static void forgetAccount(Context context) {
        getPreferences(context).edit().remove(KEY_ACCOUNT_NAME).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
