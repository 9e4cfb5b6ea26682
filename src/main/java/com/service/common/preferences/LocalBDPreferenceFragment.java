/*
 * Inflates the local BD preference XML and then attaches a LocalBDPreference built on this
 * fragment to handle those entries.
 */
package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.com_preferences_localbd);
		setPreferenceBase(new LocalBDPreference(this));
	}
}
