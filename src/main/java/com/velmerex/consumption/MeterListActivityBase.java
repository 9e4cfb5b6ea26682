/*
 * Default hooks for the meter list activity: sign-in and login handling do nothing, no user e-mail
 * is reported, and meters and the user always count as authorized.
 */
package com.velmerex.consumption;

import android.content.Intent;
import android.os.Bundle;

import com.service.common.ActivityBaseList;

public abstract class MeterListActivityBase extends ActivityBaseList {

    public void StartSignIn() {
    }

    protected void ReadIntentLogin(Intent data) {}

    protected String GetEmailUser() {
        return null;
    }

    protected boolean HasAuthorizedMeters() {
        return true;
    }
    protected boolean IsAuthorizedUser() {
        return true;
    }

    protected void ReadDataLogin(Bundle extras) {
    }
}
