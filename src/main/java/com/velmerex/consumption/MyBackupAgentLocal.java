/*
 * A backup agent that adds the app's own SharedPreferences files to the common backup helpers.
 * After a restore, it schedules the Excel notification again in the hydro flavor.
 */
package com.velmerex.consumption;

import android.app.backup.SharedPreferencesBackupHelper;

import com.service.common.MyBackupAgent;
import com.velmerex.consumption.preferences.GeneralPreference;

public class MyBackupAgentLocal extends MyBackupAgent {
    @Override
    public void onCreate() {
        super.onCreate();

        // Each string names a SharedPreferences file; two of them are built from
        // MeterListFragment.KEY_Dates with the suffixes 101 and 102.
        SharedPreferencesBackupHelper prefLocal = new SharedPreferencesBackupHelper(this, "reading", "reading".concat("_OneMeter"),
                "Meters", "Meters_group",
                MeterListFragment.KEY_Dates + "101", MeterListFragment.KEY_Dates + "102",
                "Dates_Custom101", "Dates_Custom102");

        // Adds the SharedPreferences backup helper to the backup agent
        addHelper("prefLocal", prefLocal);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();

        if (Local.IS_FLAVOR_HYDRO())
            GeneralPreference.scheduleNotificationExcel(this);
    }
}
