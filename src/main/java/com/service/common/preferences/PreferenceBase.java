/*
 * Wraps either a PreferenceActivity or a PreferenceFragment so that settings screens share one API
 * for finding, adding and removing preferences and for starting activities; each delegating method
 * tries the activity host first, then the fragment. Settings go to the default SharedPreferences,
 * and most instance-level writes then notify the backup wrapper when one was created. A folder or
 * document location is kept as a pair of keys, a URI string or a plain file name, and persistable
 * URI grants are taken and released as the stored URI changes. Static helpers build the top-level
 * list of settings entries, each launching a given activity class with an action string. dispose
 * clears every host reference, so delegating calls after it find no host.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.WrapBackupManager;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public abstract class PreferenceBase {
	/**
	 * Action strings placed on the intents built by getIntentPreference, one for each fixed entry
	 * that buildPreferenceScreen adds; the entry key equals its action.
	 */
	public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
	public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
	public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
	public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
	public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
	
	/**
	 * Request code used whenever a settings entry or openPreference starts a settings activity for
	 * result.
	 */
	public static final int RESULT_INTENT_PREFERENCE = 96;
	/**
	 * Boolean extra set to true by setActivityRestart on the result intent.
	 */
	public final static String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";
	
	/**
	 * Key pair for the asset folder: one holds a content URI string, the other a file name;
	 * saveSettingsUri and saveSettingsFile each leave only one of the two set.
	 */
	private static final String prefFolderAssetUri = "prefFolderAssetUri";
	private static final String prefFolderAssetFile = "prefFolderAssetFile";
	/**
	 * Request code of the folder picker launched by startActivityForFolderAsset.
	 */
	protected static final int GET_FOLDER_ASSET = 7642;

	/**
	 * Host context and activity; they point to the same object and are null after dispose.
	 */
	public Context mContext;
	public Activity mActivity;
	/**
	 * One constructor sets aPreference, the other fPreference; delegating methods check
	 * aPreference first.
	 */
	protected PreferenceFragment fPreference;
	private PreferenceActivity aPreference;
	/**
	 * Null when WrapBackupManager.IsAvailable returned false, in which case
	 * backupManagerDataChanged does nothing.
	 */
	private WrapBackupManager backupManager;
	
	/**
	 * Activity host: the same object serves as host, activity and context.
	 */
	public PreferenceBase(PreferenceActivity p) {
		aPreference = p;
		mActivity = p;
		mContext = p;
		initialize();
	}

	/**
	 * Fragment host: context and activity come from getActivity, so the fragment should be
	 * attached when this runs, otherwise both stay null.
	 */
	public PreferenceBase(PreferenceFragment p) {
		fPreference = p;
		mContext = mActivity = p.getActivity();
		initialize();
	}
	
	/**
	 * Must run after mContext is set, as both constructors ensure, since the wrapper is built from
	 * it.
	 */
	private void initialize() {
		if (WrapBackupManager.IsAvailable()) {
			backupManager = new WrapBackupManager(mContext);
		}
	}
	
	/**
	 * Hooks left empty for subclasses; PreferenceFragmentBase forwards its saved-state, result and
	 * permission callbacks to these.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}

	protected void onSaveInstanceState(Bundle outState) {
		
	}

	public Preference findPreference(CharSequence key) {
		if (aPreference != null) {
			return aPreference.findPreference(key);
		} else if (fPreference != null) {
			return fPreference.findPreference(key);
		}
		return null;
	}
	
	/**
	 * Same as dispose; PreferenceFragmentBase calls it from onDestroy.
	 */
	public void close() {
		dispose();
	}

	/**
	 * Afterwards delegating calls find no host and return null or do nothing, while methods that
	 * use mContext or mActivity directly need a live host.
	 */
	public void dispose() {
		aPreference = null;
		fPreference = null;
		mActivity = null;
		mContext = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

	/**
	 * Errors from the host, such as an ActivityNotFoundException, are shown through
	 * Message.ShowError rather than thrown; startActivity below has no such guard.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			if (aPreference != null) {
				aPreference.startActivityForResult(intent, requestCode);
			} else if (fPreference != null) {
				fPreference.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			Message.ShowError(e, mActivity);
		}
	}

	public void startActivity(Intent intent) {
		if (aPreference != null) {
			aPreference.startActivity(intent);
		} else if (fPreference != null) {
			fPreference.startActivity(intent);
		}
	}

	/**
	 * Adds or removes a whole category on the host's root screen.
	 */
	public void removePreference(PreferenceCategory pc) {
		if (aPreference != null) {
			aPreference.getPreferenceScreen().removePreference(pc);
		} else if (fPreference != null) {
			fPreference.getPreferenceScreen().removePreference(pc);
		}
	}

	public void removePreference(String key, Preference p) {
		((PreferenceCategory) findPreference(key)).removePreference(p);
	}

	public void addPreference(PreferenceCategory pc) {
		if (aPreference != null) {
			aPreference.getPreferenceScreen().addPreference(pc);
		} else if (fPreference != null) {
			fPreference.getPreferenceScreen().addPreference(pc);
		}
	}

	/**
	 * The intent is read first; setActivityRestart then puts the restart extra on that same intent
	 * object and finishes the activity, and the intent is started again, so a new copy of the
	 * screen opens carrying the flag.
	 */
	public void restartActivity() {
		Intent intent = mActivity.getIntent();
		setActivityRestart(mActivity);
		startActivity(intent);
	}

	public static void setActivityRestart(Activity activity) {
		setActivityRestart(activity, true);
	}
	
	/**
	 * Uses the activity's own intent, or a new one when it has none, as a RESULT_OK result so the
	 * caller's onActivityResult sees the flag; with destroy false the activity stays open.
	 */
	public static void setActivityRestart(Activity activity, boolean destroy) {
		Intent intent = activity.getIntent();
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra(KEY_RESTART_ACTIVITY, true);
		activity.setResult(Activity.RESULT_OK, intent);
		if (destroy) {
			activity.finish();
		}
	}

	/**
	 * An empty value removes the key instead of storing an empty string; apply writes
	 * asynchronously, and backup is told of the change once the edit is queued.
	 */
	protected void saveSettings(String key, String value) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (sStrings.isEmpty(value)) {
			settings.remove(key);
		} else {
			settings.putString(key, value);
		}
		settings.apply();
		
		backupManagerDataChanged();
	}	
	
	protected void saveSettings(String key, int value) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		settings.putInt(key, value);
		settings.apply();
		
		backupManagerDataChanged();
	}

	protected void saveSettings(String key, float value) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		settings.putFloat(key, value);
		settings.apply();
		
		backupManagerDataChanged();
	}
	
	/**
	 * Stores the URI and drops the file-name key, so only one form of the location stays set;
	 * saveSettingsFile does the reverse.
	 */
	protected void saveSettingsUri(String keyUri, String keyFile, String uriString) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		settings.putString(keyUri, uriString);
		settings.remove(keyFile);
		settings.apply();
		
		backupManagerDataChanged();
	}
	
	protected void saveSettingsFile(String keyUri, String keyFile, String fileString) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		settings.remove(keyUri);
		settings.putString(keyFile, fileString);
		settings.apply();
		
		backupManagerDataChanged();
	}

	/**
	 * Read pickers are gated by IOFiles.isMandatory and write pickers by
	 * IOFiles.isAvailableFolder; the write variant requests both read and write grant flags.
	 */
	protected void saveSettingsFolderRead(Intent data, String keyUri, String keyFile) {
		saveSettingsFolder(data, keyUri, keyFile, IOFiles.isMandatory(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
	
	protected void saveSettingsFolderWrite(Intent data, String keyUri, String keyFile) {
		saveSettingsFolder(data, keyUri, keyFile, IOFiles.isAvailableFolder(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
	
	/**
	 * When the check passes and keyUri is given, the picked URI is used; otherwise the FileName
	 * extra is stored as a plain file name. Example: stored URI A, picked URI B, so A's grant is
	 * released, B's grant taken and B saved; picking A again only retakes its grant. A null
	 * intent, null URI or missing extras leave settings unchanged.
	 */
	private void saveSettingsFolder(Intent data, String keyUri, String keyFile, boolean checkFolder, int flags) {
		Uri uri;
		if (data == null) {
			return;
		} else if (checkFolder && keyUri != null) {
			uri = data.getData();
			if (uri == null) {
				return;
			}
			Uri oldUri = getSettingsUri(keyUri);
			if (oldUri == null) {
				takePersistableUriPermission(uri, flags);
				saveSettingsUri(keyUri, keyFile, uri.toString());
			} else if (uri.equals(oldUri)) {
				takePersistableUriPermission(uri, flags);
			} else {
				releasePersistableUriPermission(oldUri, flags);
				takePersistableUriPermission(uri, flags);
				saveSettingsUri(keyUri, keyFile, uri.toString());
			}
		} else {
			Bundle extras = data.getExtras();
			if (extras != null) {
				String fileName = extras.getString("FileName");
				saveSettingsFile(keyUri, keyFile, fileName);
			}
		}
	}

	/**
	 * Returns false only for a null intent. When documents are available a read grant is taken and
	 * the URI stored; otherwise the FileName extra is stored.
	 */
	public boolean saveSettingsFile(Intent data, String keyUri, String keyFile) {
		if (data == null) {
			return false;
		} else if (IOFiles.isAvailableDocument()) {
			Uri uri = data.getData();
			IOFiles.takePersistableUriPermissionRead(mContext, uri);
			saveSettingsUri(keyUri, keyFile, uri.toString());
		} else {
			Bundle extras = data.getExtras();
			String fileName = extras.getString("FileName");
			saveSettingsFile(keyUri, keyFile, fileName);
		}
		return true;
	}
	
	/**
	 * Lets saveSettingsFolder take grants with whatever flags it was given.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void takePersistableUriPermission(Uri uri, int flags) {
		IOFiles.takePersistableUriPermission(mContext, uri, flags);		
	}

	/**
	 * The static form writes without notifying backup, since it has no instance to reach the
	 * wrapper.
	 */
	protected void deleteSettings(String key) {
		deleteSettings(mContext, key);
		backupManagerDataChanged();
	}

	protected static void deleteSettings(Context context, String key) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.remove(key);
		settings.apply();
	}

	/**
	 * Called after instance-level writes and by the listener from getPrefBackupChangeListener.
	 */
	protected void backupManagerDataChanged() {
		if (backupManager != null) {
			backupManager.dataChanged();
		}
	}

	/**
	 * Releases only the read grant of the URI stored under keyUri.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void releasePersistableUriPermissionDocument(String keyUri) {
		releasePersistableUriPermission(keyUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected static void releasePersistableUriPermissionDocument(Context context, String keyUri) {
		releasePersistableUriPermission(context, keyUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);		
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void releasePersistableUriPermission(String keyUri, int flags) {
		releasePersistableUriPermission(getSettingsUri(keyUri), flags);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected static void releasePersistableUriPermission(Context context, String keyUri, int flags) {
		releasePersistableUriPermission(context, getSettingsUri(context, keyUri), flags);
	}

	/**
	 * Uses mActivity as the context, so it must run before dispose.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void releasePersistableUriPermission(Uri uri, int flags) {
		releasePersistableUriPermission(mActivity, uri, flags);
	}

	/**
	 * A null URI is skipped; failures, such as releasing a grant that is not held, are shown via
	 * Message.ShowError instead of thrown.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    protected static void releasePersistableUriPermission(Context context, Uri uri, int flags) {
		try {
			if (uri != null) {
				context.getContentResolver().releasePersistableUriPermission(uri, flags);
			}
		} catch (Exception e) {
			Message.ShowError(e, context);
		}
    }

	protected Uri getSettingsUri(String keyUri) {
		return getSettingsUri(mContext, keyUri);
	}

	/**
	 * A missing or empty value yields null rather than an empty Uri, which callers treat as
	 * nothing stored.
	 */
	protected static Uri getSettingsUri(Context context, String keyUri) {
		String uriString = PreferenceManager.getDefaultSharedPreferences(context).getString(keyUri, "");
		if (!sStrings.isEmpty(uriString)) {
			return Uri.parse(uriString);
		}
		return null;
	}

	/**
	 * Entries are added in a fixed order: languages, the application's top entries, online and
	 * local databases, the application's bottom entries, security, about. All share one listener
	 * that starts the entry's intent for result; it returns true when the launch succeeded and
	 * false when it failed.
	 */
	public static PreferenceScreen buildPreferenceScreen(PreferenceScreen ps, final Activity activity, final Class<?> classActivity) {
		final Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Both Exception and Error are caught and shown, so a failing launch does not end
				// the screen.
				try {
					activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
					return true;
				} catch (Exception e) {
					Message.ShowError(e, activity);
				} catch (Error e) {
					Message.ShowError(e, activity);
				}
				return false;
			}
		};
		
		ps.addPreference(getPreference(R.string.com_prefLanguageDisplay, ACTION_PREFS_LANGUAGES, activity, classActivity, listener));
		// The application context must be a MyApplication, otherwise this cast throws
		// ClassCastException.
		MyApplication app = (MyApplication)activity.getApplicationContext();
		app.addPreferencesTop(ps, activity, classActivity, listener);
		ps.addPreference(getPreference(R.string.com_prefDBOnlineCategory_2, ACTION_PREFS_ONLINEBD, activity, classActivity, listener));
		ps.addPreference(getPreference(R.string.com_prefDBLocalCategory, ACTION_PREFS_LOCALBD, activity, classActivity, listener));
		app.addPreferencesBottom(ps, activity, classActivity, listener);
		ps.addPreference(getPreference(R.string.com_security, ACTION_PREFS_SECURITY, activity, classActivity, listener));
		ps.addPreference(getPreference(R.string.com_PrefAboutCategory_2, ACTION_PREFS_ABOUT, activity, classActivity, listener));
		
		return ps;
	}

	public static Preference getPreference(int resId, String key, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener listener) {
		return getPreference(activity.getString(resId), key, activity, classActivity, listener);
	}

	/**
	 * Builds a plain entry whose key equals the action on its intent, so the launched class can be
	 * told which entry was chosen.
	 */
	public static Preference getPreference(String title, String key, Activity activity, Class<?> classActivity, Preference.OnPreferenceClickListener listener) {
		Preference p = new Preference(activity);
		p.setKey(key);
		p.setTitle(title);
		p.setIntent(getIntentPreference(key, activity, classActivity));
		p.setOnPreferenceClickListener(listener);
		return p;
	}
	
	public static Intent getIntentPreference(String action, Context context, Class<?> classActivity) {
		Intent intent = new Intent(context, classActivity);
		intent.setAction(action);
		return intent;
	}
	
	/**
	 * Only when Misc.usePreferencesFragment is true does it launch MainPreferencesBase with the
	 * key as action and return true; on false the caller must open the page itself.
	 */
	public boolean openPreference(String key) {
		boolean fragment = Misc.usePreferencesFragment(mContext);
		if (fragment) {
			mActivity.startActivityForResult(getIntentPreference(key, mContext, MainPreferencesBase.class), RESULT_INTENT_PREFERENCE);
			return true;
		}
		return false;
	}
	
	protected String getSummaryTip(int title, int message) {
		return getTipSummary(title, message, R.string.com_tip_2);
	}
	
	protected String getSummaryTip(String title, String message) {
		return getTipSummary(title, message, R.string.com_tip_2);
	}
	
	private String getSummaryWarning(int title, int message) {
		return getTipSummary(title, message, R.string.com_Warning_2);
	}
	
	protected String getSummaryWarning(String title, String message) {
		return getTipSummary(title, message, R.string.com_Warning_2);
	}
	
	private String getTipSummary(int title, int message, int startMessage) {
		return getTipSummary(mContext.getString(title),mContext.getString(message), startMessage);
	}
	
	/**
	 * Joins the labelled start text from sStrings.getSepString and the message with a line break,
	 * then puts the title above both, so the title comes first and the message last.
	 */
	private String getTipSummary(String title, String message, int startMessage) {
		String start = sStrings.getSepString(mContext, startMessage);
		message = sStrings.getStringLineBreak(start, message);
		return sStrings.getStringLineBreak(title, message);
	}

	/**
	 * Check boxes keep their own summary; other preferences show the stored string, prefixed with
	 * the dialog message when an EditTextPreference has one. Example: dialog message set and value
	 * stored gives getSepString of both; no dialog message gives the bare value, or an empty
	 * summary when none is stored. A null result means the key was not found.
	 */
	public Preference setSummaryValue(SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference(key);
		if (preference == null || preference instanceof CheckBoxPreference) {
			return preference;
		}

		String dialogMessage = null;

		if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPreference = (EditTextPreference) preference;
			dialogMessage = (String) editTextPreference.getDialogMessage();
		}

		if (sStrings.isEmpty(dialogMessage)) {
			preference.setSummary(sharedPreferences.getString(key, ""));
		} else {
			preference.setSummary(sStrings.getSepString(mContext, dialogMessage, sharedPreferences.getString(key, "")));
		}

		return preference;
	}

	/**
	 * Sets the summary first, then attaches the listener only when the key exists.
	 */
	public void setPreparePreference(SharedPreferences sharedPreferences, Preference.OnPreferenceChangeListener listener, String preference) {
		Preference p = setSummaryValue(sharedPreferences, preference);
		if (p != null) {
			p.setOnPreferenceChangeListener(listener);
		}
	}

	/**
	 * Returning true keeps the new value; the listener fires before the framework saves that
	 * value, so backup is notified of the change beforehand.
	 */
	public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
		return new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				backupManagerDataChanged();
				return true;
			}
		};
	}

	/**
	 * One shared listener goes on every key found; unknown keys are skipped.
	 */
	public void addBackupChangeListener(String ... values) {
		Preference.OnPreferenceChangeListener l = getPrefBackupChangeListener();
		Preference p;
		for (String r : values) {
			p = findPreference(r);
			if (p != null) {
				p.setOnPreferenceChangeListener(l);
			}
		}
	}

	/**
	 * Uses the stored folder only when a folder is mandatory and one is stored; otherwise falls
	 * back to IOFiles.GetFolderAssetDefault.
	 */
	public static IOFiles.FileResult GetFolderAsset(final Context context) {
		if (isFolderAssetMandatory()) {
			IOFiles.FileResult fileResult = GetPrefFolderAsset(context);
			if (!fileResult.isEmpty()) {
				return fileResult;
			}
		}
		return IOFiles.GetFolderAssetDefault(context);
	}
	
	public static IOFiles.FileResult GetFolderAssetFileResult(final Context context, String relativeFile) {
		return GetFolderAsset(context).getFileResult(context, relativeFile, false);
	}

	/**
	 * True when the stored folder result is not empty, regardless of whether a folder is
	 * mandatory.
	 */
	public static boolean HasFolderAsset(final Context context) {
	    return !GetPrefFolderAsset(context).isEmpty();
    }

	protected static IOFiles.FileResult GetPrefFolderAsset(final Context context) {
		return IOFiles.FileResult.FolderResultWrite(context, PreferenceManager.getDefaultSharedPreferences(context), prefFolderAssetUri, prefFolderAssetFile);
    }
	
	protected static boolean isFolderAssetMandatory() {
		return IOFiles.isMandatory();
    }

	/**
	 * Launches the folder picker when a folder is mandatory but none is stored, returning true so
	 * the caller waits for GET_FOLDER_ASSET in onActivityResult.
	 */
	protected boolean DefineFolderAsset() {
    	if (isFolderAssetMandatory() && !HasFolderAsset(mContext)) {
    		startActivityForFolderAsset();
    		return true;
    	}
	    return false;
    }

	/**
	 * Grants are released before the keys are cleared, because the release reads the stored URI
	 * from the key; no backup notification is sent here.
	 */
	protected void DeleteFolderAsset() {
		releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		settings.remove(prefFolderAssetUri);
		settings.remove(prefFolderAssetFile);
		settings.apply();
    }

	protected void startActivityForFolderAsset() {
		Intent intent = IOFiles.getIntentPickFolderWrite(mContext, prefFolderAssetUri, prefFolderAssetFile, 
			mContext.getString(R.string.com_excel_file));
		startActivityForResult(intent, GET_FOLDER_ASSET);
	}
	
	/**
	 * Pass the result intent of the GET_FOLDER_ASSET request here.
	 */
	protected void saveFolderAsset(Intent data) {
		saveSettingsFolderWrite(data, prefFolderAssetUri, prefFolderAssetFile);
	}
	
	/**
	 * The key argument is looked up as an entry value; an unknown value gives index -1, which
	 * falls back to 0, so the first entry becomes the summary, and an empty entries array sets
	 * nothing.
	 */
	protected static void setSummaryListPreference(String key, ListPreference listPreference) {
		int index = listPreference.findIndexOfValue(key);
		if (index < 0) {
			index = 0;
		}
		if (index < listPreference.getEntries().length) {
			listPreference.setSummary(listPreference.getEntries()[index]);
		}
	}
	
}
