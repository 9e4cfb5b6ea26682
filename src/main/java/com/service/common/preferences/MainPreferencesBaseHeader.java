/*
 * Header-based settings activity. onBuildHeaders lists the built-in sections around
 * application-supplied headers, and each built-in header names the fragment class the platform
 * opens for it. Fragment names are accepted only for PreferenceFragmentBase subclasses, and
 * security is checked on every resume and header click. addPreferences7 loads a section's XML
 * directly into this activity and keeps its PreferenceBase, so results, permissions and saved
 * state can be forwarded and close called on destroy.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.security.ActionBarActivitySecurity;
import com.service.common.security.AuthenticationActivity;

import java.util.List;

public class MainPreferencesBaseHeader extends com.service.common.preferences.AppCompatPreferenceActivity {
	public PreferenceBase mPreference;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Misc.xUpdateLanguage(this);
		setTitle(R.string.com_menu_settings_2);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
	}
	@Override public void onResume() {
		super.onResume();
		ValidateSecurity();
	}
	/**
	 * The platform calls this before instantiating a fragment named by a header or intent;
	 * Class.forName with initialize false checks the type without running static initializers, and
	 * unknown names are rejected.
	 */
	@Override public boolean isValidFragment(String fragmentName) {
		if(fragmentName==null) return false;
		try {
			return PreferenceFragmentBase.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
		} catch(ClassNotFoundException e) {
			return false;
		}
	}
	public boolean ValidateSecurity() {
		return AuthenticationActivity.ValidateSecurity(this);
	}
	@Override
	public void onBuildHeaders(List<Header> target) {
		Context context = getApplicationContext();
		MyApplication app = (MyApplication) context;
		target.add(getHeader(R.string.com_prefLanguageDisplay, "PREFS_LANGUAGES", context));
		app.onBuildHeadersTop(target);
		target.add(getHeader(R.string.com_prefDBOnlineCategory_2, "PREFS_ONLINEBD", context));
		target.add(getHeader(R.string.com_prefDBLocalCategory, "PREFS_LOCALBD", context));
		app.onBuildHeadersBottom(target, this);
		target.add(getHeader(R.string.com_security, "PREFS_SECURITY", context));
		target.add(getHeader(R.string.com_PrefAboutCategory_2, "PREFS_ABOUT", context));
	}
	public static Header getHeader(int titleRes, String key, Context context) {
        Header header = new Header();
        // Only the fragment class name and title resource are set; the platform instantiates the
        // fragment when the header is opened, after isValidFragment accepts it.
        header.fragment = getPreferenceFragmentName(key, context);
        header.titleRes = titleRes;
        return header;
    }
    public static String getPreferenceFragmentName(String key, Context context) {
    	// key must be non-null since equals is called on it; keys other than the five built-in
    	// ones are resolved by the application.
    	if(key.equals("PREFS_LANGUAGES")) return LanguagePreferenceFragment.class.getName();
    	if(key.equals("PREFS_ONLINEBD")) return OnlineBDPreferenceFragment.class.getName();
    	if(key.equals("PREFS_LOCALBD")) return LocalBDPreferenceFragment.class.getName();
    	if(key.equals("PREFS_SECURITY")) return SecurityPreferenceFragment.class.getName();
    	if(key.equals("PREFS_ABOUT")) return AboutPreferenceFragment.class.getName();
    	MyApplication app = (MyApplication) context.getApplicationContext();
    	return app.getPreferenceFragmentName(key);
    }
	/**
	 * Validates security first, then loads the section for key into this activity. A null key
	 * builds the main list and leaves no PreferenceBase, and unknown keys go to the application,
	 * which returns the PreferenceBase to use.
	 */
	private void addPreferences7(String key) {
		ValidateSecurity();
    	if(key==null) {
    		addMainPreferencesMain7();
    		mPreference = null;
    	} else if(key.equals("PREFS_LANGUAGES")) {
    		addPreferencesFromResource(R.xml.com_preferences_language);
       		mPreference = new LanguagePreference(this);
    	} else if(key.equals("PREFS_ONLINEBD")) {
    		addPreferencesFromResource(R.xml.com_preferences_onlinebd);
       		mPreference = new OnlineBDPreference(this);
    	} else if(key.equals("PREFS_LOCALBD")) {
    		addPreferencesFromResource(R.xml.com_preferences_localbd);
       		mPreference = new LocalBDPreference(this);
    	} else if(key.equals("PREFS_SECURITY")) {
    		addPreferencesFromResource(R.xml.com_preferences_security);
       		mPreference = new SecurityPreference(this);
    	} else if(key.equals("PREFS_ABOUT")) {
    		addPreferencesFromResource(R.xml.com_preferences_about);
       		mPreference = new AboutPreference(this);
    	} else {
    		mPreference = ((MyApplication) getApplicationContext()).getLocalPreferences7(this, key);
    	}
	}
	private void addMainPreferencesMain7() {
		setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
			getPreferenceManager().createPreferenceScreen(this), 
			this, 
			MainPreferencesBaseHeader.class
		));
	}
	@Override public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);
		ValidateSecurity();
	}
	@Override
	public void onDestroy() {
		// Closes the current section's PreferenceBase before the activity is torn down.
		if(mPreference!=null) mPreference.close();
		super.onDestroy();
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
		// The security handler sees every result first; only when it does not consume it does the
		// restart check for code 96 or forwarding to mPreference run.
		if(!ActionBarActivitySecurity.onActivityResultSecurity(this, requestCode, resultCode, data)) {
			if(requestCode == 96) {
				if(data!=null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
					Intent i = getIntent();
					setResult(resultCode, data);
					finish();
					startActivity(i);
				}
			} else if(mPreference!=null) mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarded only while a section loaded by addPreferences7 is active, since the main list
		// sets mPreference to null.
		if(mPreference!=null) mPreference.onSaveInstanceState(outState);
	}
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(mPreference!=null) mPreference.onRestoreInstanceState(savedInstanceState);
	}
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(mPreference!=null) mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
