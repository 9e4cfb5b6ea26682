/*
 * Preference fragment that holds a PreferenceBase helper and forwards its destroy,
 * activity-result, permission and saved-state callbacks to it, each skipped while no helper is
 * set.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class PreferenceFragmentBase extends PreferenceFragment {
	/**
	 * Set through setPreferenceBase; closed in onDestroy before the superclass runs.
	 */
	private PreferenceBase mPreference;
	
	@Override
	public void onDestroy() {
		if (mPreference != null) {
			mPreference.close();
		}
		super.onDestroy();
	}

	/**
	 * Also hands the helper to a MainPreferencesBaseHeader host so that activity can reach it.
	 */
	public void setPreferenceBase(PreferenceBase preference) {
		mPreference = preference;
		if (getActivity() instanceof MainPreferencesBaseHeader) {
			((MainPreferencesBaseHeader)getActivity()).mPreference = mPreference;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPreference != null) {
			mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Not framework callbacks: subclasses or hosts must call these to pass bundles to the helper.
	 */
	public void onSaveInstanceStateBase(Bundle outState) {
		if (mPreference != null) {
			mPreference.onSaveInstanceState(outState);
		}
	}
	
	protected void onRestoreInstanceStateBase(Bundle savedInstanceState) {
		if (mPreference != null) {
			mPreference.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null) {
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
