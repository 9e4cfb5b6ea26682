/*
 * Wires up the About entries once their preference XML is loaded. Contact entries open an email,
 * the videos entry opens a web link, rate and recommend hand off to shared helpers, the version
 * entry shows the version name, and the privacy entry opens a link fetched at tap time. Both
 * constructors run the same setup, so the host must add the About preferences before constructing
 * this object.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;

public class AboutPreference extends PreferenceBase {
	public AboutPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	public AboutPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	/**
	 * Each key is looked up and cast to PreferenceScreen, so a missing key fails with a
	 * NullPointerException and a different preference type fails with a ClassCastException.
	 */
	private void LoadPreferences() {
		((PreferenceScreen)findPreference("PrefSupportDeveloper")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
			public boolean onPreferenceClick(Preference p) {
				// Both contact entries pass the app name and version from getAppNameVersion; only
				// this one also passes the support text resource.
				Message.SendEmailTo(mContext, "developer@mail.example", getAppNameVersion(), mContext.getString(R.string.com_PrefAboutSupportText));
	            return true;
			}
	    });
		((PreferenceScreen)findPreference("PrefAboutDeveloper")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
			public boolean onPreferenceClick(Preference p) {
				Message.SendEmailTo(mContext, "developer@mail.example", getAppNameVersion(), null);
	            return true;
			}
	    });
		MyApplication MyApp = (MyApplication) mActivity.getApplicationContext();
		String link = MyApp.getVideosLink();
		// An empty link from the application falls back to a fixed channel address.
		if(sStrings.isEmpty(link)) link = "https://www.youtube.com/@ExampleChannel";
		PreferenceScreen videosScr = (PreferenceScreen) findPreference("PrefAboutVideos");
		{
			// The intent is attached rather than started here; the framework launches it when the
			// entry is tapped, and NO_HISTORY keeps the opened activity out of the back stack.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			videosScr.setIntent(i);
			videosScr.setSummary(getSummaryTip(R.string.com_tapToOpen, R.string.com_PrefAboutVideos_tip));
		}
		((PreferenceScreen)findPreference("PrefAboutRate")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
			public boolean onPreferenceClick(Preference p) {
				Misc.openPlayStore(mActivity);
	            return true;
			}
	    });
		((PreferenceScreen)findPreference("PrefAboutRecommend")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
			public boolean onPreferenceClick(Preference p) {
	        	MyApplication MyApp = (MyApplication) mContext.getApplicationContext();
	        	MyApp.RecommendApp(mContext);
	            return true;
			}
	    });
		((PreferenceScreen)findPreference("PrefAboutVersion")).setSummary(Message.getVersionName(mActivity));
		((PreferenceScreen)findPreference("PrefAboutVersionWhatsNew")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				Misc.showUpdatesAll(mContext);
				return true;
			}
		});
		PreferenceScreen PrefAboutPrivacyPolicy = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");
		{
			// With places enabled the entry is retitled to cover terms of use as well; the click
			// behaviour stays the same.
			if(mContext.getResources().getBoolean(R.bool.com_hasPlaces)) PrefAboutPrivacyPolicy.setTitle(R.string.com_PrivacyPolicy_TermsOfUse);
			PrefAboutPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference p) {
					try {
						// The link is fetched on each tap, and any failure, such as no app able to
						// open the URI, is reported through Message.ShowError instead of
						// propagating.
						MyApplication MyA = (MyApplication) mActivity.getApplicationContext();
						String link = MyA.getPrivacyPolicyLink(mActivity);
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			            mActivity.startActivity(it);
					} catch(Exception e) {
						Message.ShowError(e, mActivity);
					}
					return true;
				}
			});
		}
		// Only builds that show ads get the consent entry; it is added to the PrefAbout category
		// and is also handed the privacy policy entry.
		if(mContext.getResources().getBoolean(R.bool.com_hasAds)) {
			PreferenceCategory pCat = (PreferenceCategory) findPreference("PrefAbout");
			MyApp.addPreferenceEuUserConsent(mActivity, pCat, PrefAboutPrivacyPolicy);
		}
	}
	private String getAppNameVersion() {
		return getAppNameVersion(mContext);
	}
	/**
	 * Reads the label through labelRes, which is 0 when the manifest label is literal text rather
	 * than a string resource, so getString needs a resource label here.
	 */
	private static String getAppName(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}
	public static String getAppNameVersion(Context context) {
		return getAppName(context).concat(Message.getVersionNameRef(context));
	}
}
