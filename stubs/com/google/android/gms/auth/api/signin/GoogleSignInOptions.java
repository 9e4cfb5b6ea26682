package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Sign-In's GoogleSignInOptions: Google Play services isn't on this device and
 * the account chooser that stands in for sign-in grants no scopes, so only the account to
 * preselect is kept; the account's e-mail is always given.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    public static class Builder {
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            this.accountName = options.accountName;
        }

        public Builder requestScopes(Scope scope) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
