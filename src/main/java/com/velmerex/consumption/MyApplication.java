/*
 * Supplies app-specific settings to the shared application base: database file and table names,
 * the backup extension, an opened database adapter, string resources, language and update-note
 * arrays, and the preference pages. Two page keys, ACTION_PREFS_GENERAL and ACTION_PREFS_IMPORT,
 * link the preference code. addPreferencesTop and addPreferencesBottom add entries that carry
 * these keys. getPreferenceFragmentName, getPreferenceFragment and getLocalPreferences7 map a key
 * back to the general or import page and return null for any other key. onBuildHeadersTop and
 * onBuildHeadersBottom offer the same two pages as PreferenceActivity headers.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.velmerex.consumption.preferences.GeneralPreference;
import com.velmerex.consumption.preferences.GeneralPreferenceFragment;
import com.velmerex.consumption.preferences.ImportPreference;
import com.velmerex.consumption.preferences.ImportPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends com.service.common.MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is attached first; then MultiDex and SplitCompat are installed on this
        // application so that classes from extra dex files and installed split modules can load.
        super.attachBaseContext(base);
        MultiDex.install(this);
        SplitCompat.install(this);
    }

    @NonNull
    @Override
    public String getBackupExtension() {
        return "bca";
    }

    @Override
    public String getFileDatabase() {
        return "ReadingMeters";
    }
    @Override
    public String getUniqueTableDatabase() {
        return "readings";
    }

    @NonNull
    @Override
    public DbAdapterBase getDbAdapter(@NonNull Context context, boolean validate) {
        DbAdapter dbAdapter = new DbAdapter(context, validate);

        // The adapter is opened before it is returned, so callers get it ready to use.
        dbAdapter.open();
        return dbAdapter;
    }

    @Override
    public boolean needSchedulingEvents(Context context) {
        // With the hydro flavor and the Excel reminder enabled, scheduling is needed only when no
        // reminder PendingIntent exists yet, because FLAG_NO_CREATE returns null instead of
        // creating one. Otherwise runScheduleEvents is called directly with true and false is
        // returned.
        if (Local.IS_FLAVOR_HYDRO() && GeneralPreference.GetExcelReminderEnabled(context))
            return GeneralPreference.getPendingIntentRemind(context, PendingIntent.FLAG_NO_CREATE) == null;
        else
            runScheduleEvents(context, true);
        return false;
    }

    @NonNull
    @Override
    public Field[] getStringResources() {
        // Reflection over the generated R.string class gives one field for each string resource.
        return R.string.class.getFields();
    }

    /**
     * Page keys used to pick a preference page; the general key is public, so it can be referenced
     * outside this class.
     */
    private static final String ACTION_PREFS_IMPORT = "PREFS_IMPORT";
    public static final String ACTION_PREFS_GENERAL = "PREFS_GENERAL";


    @Override
    public void addPreferencesTop(@NonNull PreferenceScreen preferenceScreen, @NonNull Activity activity,
                                      Class<?> fragmentMain, Preference.OnPreferenceClickListener listener) {
        // Adds the general settings entry, titled com_prefConfCategory_2 and tagged with the
        // general page key.
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.com_prefConfCategory_2, ACTION_PREFS_GENERAL,
                activity, fragmentMain, listener));
    }
    @Override
    public void addPreferencesBottom(@NonNull PreferenceScreen preferenceScreen, @NonNull Activity activity, Class<?> fragmentMain,
                                          Preference.OnPreferenceClickListener listener) {
        preferenceScreen.addPreference(PreferenceBase.getPreference(R.string.com_import_PrefDBTitle,
                ACTION_PREFS_IMPORT, activity, fragmentMain, listener));
    }

    @Override
    public void onBuildHeadersTop(@NonNull List<PreferenceActivity.Header> target) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        // The header names the fragment by class, and that class matches the one
        // getPreferenceFragmentName returns for the general key.
        header.fragment = GeneralPreferenceFragment.class.getName();
        header.titleRes = R.string.com_prefConfCategory_2;
        target.add(header);
    }
    @Override
    public void onBuildHeadersBottom(@NonNull List<PreferenceActivity.Header> target,
                                                      Context context) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = ImportPreferenceFragment.class.getName();
        header.titleRes = R.string.com_import_PrefDBTitle;
        target.add(header);
    }

    @Override
    public String getPreferenceFragmentName(String pageName) {
        // pageName must not be null, since equals is called on it; any key other than the two
        // known ones gives null.
        if (pageName.equals(ACTION_PREFS_GENERAL))
            return GeneralPreferenceFragment.class.getName();
        else if (pageName.equals(ACTION_PREFS_IMPORT))
            return ImportPreferenceFragment.class.getName();
        return null;
    }

    @Override
    public PreferenceFragmentBase getPreferenceFragment(String pageName) {
        // Same key mapping as above, but it returns a new fragment instance instead of a class
        // name.
        if (pageName.equals(ACTION_PREFS_GENERAL))
            return new GeneralPreferenceFragment();
        else if (pageName.equals(ACTION_PREFS_IMPORT))
            return new ImportPreferenceFragment();
        return null;
    }

    @Override
    public PreferenceBase getLocalPreferences7(PreferenceActivity preferenceActivity, String pageName) {
        // The page's XML is added to the activity first, and then a preference helper bound to
        // that activity is returned.
        if (pageName.equals(ACTION_PREFS_GENERAL)) {
            preferenceActivity.addPreferencesFromResource(R.xml.preferences_general);
            return new GeneralPreference(preferenceActivity);
        } else if (pageName.equals(ACTION_PREFS_IMPORT)) {
            preferenceActivity.addPreferencesFromResource(R.xml.com_preferences_import);
            return new ImportPreference(preferenceActivity);
        }
        return null;
    }

    @Override
    public void RecommendApp(Context context) {
        CommonLocal.RecommendApp(context);
    }

    @Override
    public void addPreferenceEuUserConsent(Activity activity, PreferenceCategory preferenceCategory, PreferenceScreen preferenceScreen) {
        CommonLocal.addPreferenceEuUserConsent(activity, preferenceCategory, preferenceScreen);
    }

    @Override
    public String getVideosLink() {
        return "";
    }

    @Override
    public int getResLanguagesName() {
        return R.array.LanguagesName;
    }

    @Override
    public int getResLanguagesValues() {
        return R.array.LanguagesValues;
    }

    @Override
    public int getResUpdateNotes() {
        return R.array.updateNotes;
    }

    @Override
    public int getResUpdateVersions() {
        return R.array.updateVersions;
    }
}
