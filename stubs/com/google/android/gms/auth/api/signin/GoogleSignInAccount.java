package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: the device's Google account chosen in the
 * account chooser. Its name is its e-mail.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
