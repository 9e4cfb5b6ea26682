/*
 * Manages the navigation drawer's remove-ads item and supplies default login and authorization
 * hooks for subclasses. The item starts hidden; the billing callbacks show or hide it and then
 * refresh the drawer through runOnUiThread, so they can be called from any thread. The default
 * hooks report no user email, always authorize, and ignore login data.
 */
package com.velmerex.consumption;

import android.content.Intent;
import android.os.Bundle;

import com.service.common.NavigationDrawerFragment;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.security.ActionBarActivitySecurity;

public abstract class ConsumptionListActivityBaseCommon extends ActionBarActivitySecurity
{
    protected static final int ID_REMOVE_ADS = -13;

    /**
     * Created hidden by loadItemRemoveAds; the two billing callbacks fail if that has not run
     * first.
     */
    protected NavigationDrawerAdapter.NavDrawerItem itemRemoveAds;
    protected NavigationDrawerFragment mNavigationDrawerFragment;

    protected void loadItemRemoveAds(String title, int icon)
    {
        itemRemoveAds = new NavigationDrawerAdapter.NavDrawerItem(ID_REMOVE_ADS, title, icon);
        itemRemoveAds.setVisible(false);
    }

    protected void onBillingPurchasedCompleteBase()
    {
        itemRemoveAds.setVisible(false);
        notifyDataSetChanged();
    }

    protected void onBillingSetupAdsReadyBase()
    {
        itemRemoveAds.setVisible(true);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With no drawer fragment set, only the item's flag changes and nothing is
                // redrawn.
                if (mNavigationDrawerFragment != null)
                    mNavigationDrawerFragment.notifyDataSetChanged();
            }
        });
    }

    protected String GetEmailUser()
    {
        // Defaults for subclasses: no email, every meter and user authorized, and no-op login
        // handling.
        return null;
    }

    protected boolean HasAuthorizedMeters()
    {
        return true;
    }

    protected boolean IsAuthorizedUser()
    {
        return true;
    }

    protected void ReadIntentLogin(Intent data)
    {
    }

    public void StartSignIn()
    {
    }

    protected void ReadDataLogin(Bundle bundle)
    {
    }
}
