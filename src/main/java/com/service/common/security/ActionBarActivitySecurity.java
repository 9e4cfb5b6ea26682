/*
 * An AppCompat activity base class that puts a PIN lock in front of the activities built on it. On
 * every resume, and before any menu item is handled, it runs
 * AuthenticationActivity.ValidateSecurity, which may launch the PIN screen with request code
 * RESULT_SECURITY. onActivityResult passes the answer to the static onActivityResultSecurity,
 * which other activities can also call. A cancel closes the protected activity, and a data-reset
 * result relaunches it. The class also has small helpers for reading returned extras, computing
 * layout margins from dimension resources and managing loaders.
 */
package com.service.common.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.Misc;
import com.service.common.R;

public class ActionBarActivitySecurity extends AppCompatActivity {

    @Override
    public void onResume() {
        super.onResume();
        ValidateSecurity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean validSecurity = ValidateSecurity();
        // ValidateSecurity returns false only when it has just launched the PIN screen with a
        // timeout limit of 10 or more. In that case this returns true, so the menu item counts as
        // consumed and its normal handling is skipped.
        return !validSecurity || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);


        onActivityResultSecurity(this, requestCode, resultCode, intent);

    }

    /**
     * The return value tells the caller whether the result belonged to the PIN screen. Any result
     * with request code RESULT_SECURITY returns true, whatever its resultCode, and every other
     * request code returns false untouched.
     */
    public static boolean onActivityResultSecurity(Activity activity, int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode)
        {
            case AuthenticationActivity.RESULT_SECURITY:

                switch(resultCode)
                {
                    case Activity.RESULT_OK:

                        if (intent != null)
                        {
                            Bundle extras = intent.getExtras();

                            if (extras != null) {
                                boolean isReset = extras.getBoolean(AuthenticationActivity.KEY_DataReset, false);
                                if (isReset)
                                {
                                    // Data was wiped: restart the current activity from scratch
                                    Intent intentReset = activity.getIntent();

                                    // The activity's own launching intent is reused, so the
                                    // relaunched instance gets the same extras it started with.
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    activity.startActivity(intentReset);


                                }
                            }
                        }

                        break;
                    case Activity.RESULT_CANCELED:

                        // Cancelling the PIN screen also closes the protected activity, and
                        // RESULT_CANCELED is passed on to whatever started it.
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();

                        break;
                }

                return true;
        }

        return false;
    }


    /**
     * This never returns null: a null intent and an intent without extras both give an empty
     * Bundle. Because of that, getReturnExtraId reads 0 when "_id" is absent instead of failing.
     */
    public Bundle getReturnExtras(Intent intent) {

        Bundle ret;

        if (intent != null) {
            ret = intent.getExtras();
        } else {
            ret = null;
        }

        if (ret == null)
            ret = new Bundle();

        return ret;

    }

    public long getReturnExtraId(Intent intent) {

        Bundle ret = getReturnExtras(intent);

        return ret.getLong("_id");
    }

    public float getMarginList() {
        return this.getResources().getDimension(R.dimen.com_list_margins);
    }

    public float getMarginCard() {
        return getMarginCard(false);
    }

    /**
     * The margin is the detail margin plus the card margin, plus half the navigation drawer width
     * when includeDrawer is set. For example, 16 + 8 with a 240 drawer gives 24 + 120 = 144.
     */
    public float getMarginCard(boolean includeDrawer) {

        float marginCard = this.getResources().getDimension(R.dimen.com_detail_margins) + this.getResources().getDimension(R.dimen.com_list_margins_card);

        if (includeDrawer)
            marginCard +=  this.getResources().getDimension(R.dimen.com_navigation_drawer_width)/2;

        return marginCard;
    }

    public boolean ValidateSecurity(){
        return AuthenticationActivity.ValidateSecurity(this);
    }

    protected <D> void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback)
    {
        Misc.restartLoader(this, id, args, callback);
    }

    protected <D> void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback)
    {
        LoaderManager loaderManager = this.getSupportLoaderManager();
        // initLoader returns the existing loader when one with this id is already running.
        Loader<D> loader = loaderManager.initLoader(id, args, callback);

        // forceLoad makes the loader reload even when it already holds data.
        loader.forceLoad();
    }

    protected void destroyLoader(int id)
    {
        LoaderManager loaderManager = this.getSupportLoaderManager();
        loaderManager.destroyLoader(id);

    }

}
