/*
 * Loads the import preferences XML, then attaches an ImportPreference bound to this fragment, so
 * the screen's import actions run through it.
 */
package com.velmerex.consumption.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.velmerex.consumption.R;

public class ImportPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.com_preferences_import);
		setPreferenceBase(new ImportPreference(this));
	}
}
