/*
 * Inflates the About preference XML, then attaches an AboutPreference, which needs those entries
 * already present to wire them up.
 */
package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class AboutPreferenceFragment extends PreferenceFragmentBase {
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.com_preferences_about);
		setPreferenceBase(new AboutPreference(this));
    }
}
