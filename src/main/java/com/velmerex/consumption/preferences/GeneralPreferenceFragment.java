/*
 * Hosts the general settings in a fragment: it inflates preferences_general first, then creates
 * GeneralPreference, whose lookups need those inflated preferences.
 */
package com.velmerex.consumption.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.velmerex.consumption.R;

public class GeneralPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);
        setPreferenceBase(new GeneralPreference(this));
    }
}
