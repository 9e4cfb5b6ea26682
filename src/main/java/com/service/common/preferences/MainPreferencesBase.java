/*
 * Settings activity that shows one preference fragment, chosen from the launching intent's action,
 * and keeps a reference to it so activity results, permission results and saved state can be
 * forwarded to it. On recreation it tries to reuse the fragment the system restored before
 * creating a new one. Request code 96 is handled here: when the result asks for a restart, the
 * activity passes the result to its caller and relaunches itself with the same intent.
 */
package com.service.common.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.security.ActionBarActivitySecurity;

import java.util.List;

public class MainPreferencesBase extends ActionBarActivitySecurity {
	public PreferenceFragmentBase mPreference;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Misc.xUpdateLanguage(this);
		setTitle(R.string.com_menu_settings_2);
		// After recreation, reuse the preference fragment restored by the fragment manager
		if(savedInstanceState!=null && Build.VERSION.SDK_INT >= 26) {
			// getFragments exists on the framework FragmentManager only from API 26; on older
			// versions a new fragment is always created and replaces the restored one.
			List<Fragment> mFragments = getFragmentManager().getFragments();
			if(mFragments!=null) for(Fragment mFragment: mFragments) {
				if(mFragment instanceof PreferenceFragmentBase) {
					mPreference = (PreferenceFragmentBase) mFragment;
					break;
				}
			}
		}
		if(mPreference==null) {
			mPreference = getFragment(getIntent().getAction());
			getFragmentManager().beginTransaction().replace(android.R.id.content, mPreference).commit();
		}
	}
	/**
	 * A null action gives the main list, the five built-in keys map to their fragments, and any
	 * other key is resolved by the application.
	 */
	private PreferenceFragmentBase getFragment(String key) {
		if(key==null) return new MainPreferencesBaseFragment();
		if(key.equals("PREFS_LANGUAGES")) return new LanguagePreferenceFragment();
		if(key.equals("PREFS_ONLINEBD")) return new OnlineBDPreferenceFragment();
		if(key.equals("PREFS_LOCALBD")) return new LocalBDPreferenceFragment();
		if(key.equals("PREFS_SECURITY")) return new SecurityPreferenceFragment();
		if(key.equals("PREFS_ABOUT")) return new AboutPreferenceFragment();
		MyApplication app = (MyApplication) getApplicationContext();
		return app.getPreferenceFragment(key);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 96) {
			if(data!=null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
				// setResult runs before finish so the caller still receives the result; the same
				// intent, including its action, is then started to reopen the same screen.
				Intent i = getIntent();
				setResult(resultCode, data);
				finish();
				startActivity(i);
			}
		} else if(mPreference!=null) mPreference.onActivityResult(requestCode, resultCode, data);
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mPreference!=null) mPreference.onSaveInstanceStateBase(outState);
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(mPreference!=null) mPreference.onRestoreInstanceStateBase(savedInstanceState);
	}
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(mPreference!=null) mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
