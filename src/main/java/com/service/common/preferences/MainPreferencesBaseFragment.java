/*
 * Builds the main settings list in code instead of from XML: an empty root screen is filled by
 * PreferenceBase.buildPreferenceScreen, given the activity and the MainPreferencesBase class.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceScreen;

public class MainPreferencesBaseFragment extends PreferenceFragmentBase {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
		setPreferenceScreen(PreferenceBase.buildPreferenceScreen(root, activity, MainPreferencesBase.class));
	}
}
