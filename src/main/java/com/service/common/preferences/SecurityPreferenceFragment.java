/*
 * Fragment that loads the security preference XML first, because SecurityPreference looks those
 * preferences up as it is constructed.
 */
package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class SecurityPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.com_preferences_security);
        setPreferenceBase(new SecurityPreference(this));
    }
}
