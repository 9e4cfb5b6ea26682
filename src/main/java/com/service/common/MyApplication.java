/*
 * Abstract application base that app variants fill in with their database, preference and resource
 * hooks, and that runs shared database chores through the DbAdapterBase returned by getDbAdapter.
 * Most operations open an adapter, run one or more calls on it, report any SQLException through
 * Message.ShowError and dispose the adapter in a finally block. After a restore, onRestoreDataBase
 * copies stored password and salt rows into the security preferences, then starts restoreDataTask
 * to refresh thumbnails, events and shortcuts in the background. A separate long-lived adapter is
 * kept in mDbHelper for list views until closeDbAdapterListView releases it.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.service.base.Message;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.preferences.LanguagePreference;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class MyApplication extends Application {

	/**
	 * Request code passed with the READ_CONTACTS permission request that restoreDataTask makes
	 * when thumbnails could not be updated but still need it.
	 */
	public static final int PERMISSION_UPDATE_THUMBNAILS = 24219;
	/**
	 * Adapter shared by list views; created lazily by getDbAdapterListView and disposed only by
	 * closeDbAdapterListView, so null means closed.
	 */
	private DbAdapterBase mDbHelper = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Applies the stored night-mode setting when the process starts, before any activity is
		// created.
		LanguagePreference.setDefaultNightModeLegacy(this);
	}

	public abstract String getUniqueTableDatabase();

	public abstract String getVideosLink();

	public abstract Field[] getStringResources();

	public abstract int getResLanguagesName();

	public abstract int getResLanguagesValues();

	public abstract String getFileDatabase();

	public abstract int getResUpdateVersions();

	public abstract int getResUpdateNotes();

	/**
	 * checkIntegrity is false only in restoreDataTask; every other call in this class passes true.
	 */
	public abstract DbAdapterBase getDbAdapter(Context context, boolean checkIntegrity);

	public abstract String getBackupExtension();

	public abstract boolean needSchedulingEvents(Context context);

	public abstract void onBuildHeadersTop(List<PreferenceActivity.Header> target);

	public abstract void onBuildHeadersBottom(List<PreferenceActivity.Header> target, Context settingsActivity);

	public abstract String getPreferenceFragmentName(String fragment);

	public abstract PreferenceFragmentBase getPreferenceFragment(String fragment);

	public abstract PreferenceBase getLocalPreferences7(PreferenceActivity activity, String key);

	public abstract void addPreferencesTop(PreferenceScreen mainPreferences, final Activity context, Class<?> calledFrom
			, Preference.OnPreferenceClickListener prefListener);

	public abstract void addPreferencesBottom(PreferenceScreen mainPreferences, Activity context, Class<?> calledFrom, Preference.OnPreferenceClickListener prefListener);

	/**
	 * Does nothing by default; subclasses may override it to add a consent preference to the given
	 * category.
	 */
	public void addPreferenceEuUserConsent(Activity settingsActivity, PreferenceCategory preferenceCategory, PreferenceScreen root) {
	}

	/**
	 * Runs post-restore maintenance off the UI thread and holds the activity and callbacks weakly,
	 * so a finished activity can be collected while the task runs; in that case the work is
	 * skipped and false is reported.
	 */
	protected class restoreDataTask extends AsyncTask<Void, Void, Boolean> {

		private final WeakReference<Activity> activityReference;
		private final WeakReference<DbAdapterBase.RestoreCallbacks> callbacksReference;


		public restoreDataTask(Activity activity, DbAdapterBase.RestoreCallbacks callbaks) {
			activityReference = new WeakReference<Activity>(activity);
			callbacksReference = new WeakReference<DbAdapterBase.RestoreCallbacks>(callbaks);
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(Void... voids) {
			if (activityReference != null) {
				Activity context = activityReference.get();
				if (context != null) {
					DbAdapterBase dbHelper = null;
					boolean updated = false;
					try {
						dbHelper = getDbAdapter(context, false);

						// The result is true only when onUpdateThumbnails succeeds; otherwise, if
						// thumbnails still need updating, READ_CONTACTS is requested under
						// PERMISSION_UPDATE_THUMBNAILS.
						if (dbHelper.onUpdateThumbnails())
							updated = true;
						else {
							updated = false;
							if (dbHelper.onShouldUpdateThumbnails()) {
								Misc.CheckPermission(context,
										PERMISSION_UPDATE_THUMBNAILS,
										new String[]{Manifest.permission.READ_CONTACTS});
							}
						}

						// Events and shortcuts are refreshed whichever thumbnail branch ran; a
						// SQLException skips the remaining steps and returns updated as it was
						// already set.
						dbHelper.onScheduleEvents(false);

						dbHelper.onUpdateShortcuts();
					} catch (SQLException e) {
						Message.ShowError(e, context);
					} finally {
						if (dbHelper != null)
							dbHelper.dispose();
					}
					return updated;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			if (callbacksReference != null) {
				DbAdapterBase.RestoreCallbacks callbacks = callbacksReference.get();
				if (callbacks != null)
					if (updated)
						callbacks.onThumbnailsUpdated();
			}
			if (activityReference != null) {
				Activity context = activityReference.get();
				if (context != null)
					AuthenticationActivity.ValidateSecurity(context);
			}

		}

	}

	/**
	 * Copies the password and the data-reset credentials from the restored database into their own
	 * preference files, then starts background maintenance. Each cursor is read only when it is
	 * positioned on its first row, so a null or empty cursor leaves the preferences untouched.
	 */
	public void onRestoreDataBase(Activity context,
								  DbAdapterBase.RestoreCallbacks callbacks) {
		DbAdapterBase dbHelper = null;
		Cursor c = null;
		try {
			dbHelper = getDbAdapter(context, true);

			c = dbHelper.fetchPassword();
			if (c != null && c.isFirst()) {
				String salt = c
						.getString(c
								.getColumnIndex("Salt")); //$NON-NLS-1$
				String password = c
						.getString(c.getColumnIndex("Password")); //$NON-NLS-1$
				SharedPreferences prefs = AuthenticationActivity
						.getSharedPreferencesSecurity(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("password", password); //$NON-NLS-1$
				editor.putString("salt", salt); //$NON-NLS-1$
				// Marks that a PIN must be entered first; the data-reset block below writes no
				// such flag.
				editor.putBoolean("needFirstPin", true); //$NON-NLS-1$
				editor.commit();
			}

			// Closed here because c is reused below; the finally block only closes whichever
			// cursor is held at that point.
			if (c != null)
				c.close();

			c = dbHelper.fetchDataReset();
			if (c != null && c.isFirst()) {
				String salt = c
						.getString(c
								.getColumnIndex("Salt")); //$NON-NLS-1$
				String password = c
						.getString(c.getColumnIndex("Password")); //$NON-NLS-1$
				SharedPreferences prefs = AuthenticationActivity
						.getSharedPreferencesDataReset(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("password", password); //$NON-NLS-1$
				editor.putString("salt", salt); //$NON-NLS-1$

				editor.commit();
			}

		} catch (SQLException e) {
			Message.ShowError(e, context);
		} finally {
			if (c != null)
				c.close();
			if (dbHelper != null)
				dbHelper.dispose();
		}

		// The task starts even when the copy above failed, and onBackupRestored fires right after
		// it starts, before its background work ends.
		new restoreDataTask(context, callbacks).execute();

		if (callbacks != null)
			callbacks.onBackupRestored();
	}

	/**
	 * Returns false when the check throws a SQLException, so an error reads as a non-empty
	 * database.
	 */
	public boolean IsEmpty(Context context) {
		DbAdapterBase dbHelper = null;
		try {
			dbHelper = getDbAdapter(context, true);
			return dbHelper.IsEmpty();
		} catch (SQLException e) {
			Message.ShowError(e, context);
			return false;
		} finally {
			if (dbHelper != null)
				dbHelper.dispose();
		}
	}

	/**
	 * Refreshes scheduled events without reset and rebuilds shortcuts on the calling thread.
	 */
	public void onNewVersion(Context context) {
		DbAdapterBase dbHelper = null;
		try {
			dbHelper = getDbAdapter(context, true);
			dbHelper.onScheduleEvents(false);
			dbHelper.onUpdateShortcuts();
		} catch (SQLException e) {
			Message.ShowError(e, context);
		} finally {
			if (dbHelper != null)
				dbHelper.dispose();
		}
	}

	/**
	 * Schedules only when the subclass reports a need; the work then runs on a new thread.
	 */
	public void checkScheduleEvents(Context context) {
		if (needSchedulingEvents(context)) {
			runScheduleEvents(context, false);
		}
	}

	/**
	 * Each call starts a new plain Thread; nothing here waits for it or limits how many run at
	 * once.
	 */
	public void runScheduleEvents(final Context context, final boolean reset) {
		new Thread(GetRunnableScheduleEvents(context, reset)).start();
	}

	private Runnable GetRunnableScheduleEvents(final Context context,
											   final boolean reset) {
		return new Runnable() {
			@Override
			public void run() {
				onScheduleEvents(context, reset);
			}
		};
	}

	/**
	 * Catches any Exception, not just SQLException, so a failure on the background thread is
	 * reported through Message.ShowError instead of escaping run().
	 */
	public void onScheduleEvents(Context context, boolean reset) {
		DbAdapterBase dbHelper = null;
		try {
			dbHelper = getDbAdapter(context, true);
			dbHelper.onScheduleEvents(reset);
		} catch (SQLException e) {
			Message.ShowError(e, context);
		} catch (Exception e) {
			Message.ShowError(e, context);
		} finally {
			if (dbHelper != null)
				dbHelper.dispose();
		}

	}

	/**
	 * Returns the same adapter on every call until closeDbAdapterListView runs; callers release it
	 * through that method rather than disposing it themselves.
	 */
	public DbAdapterBase getDbAdapterListView(Context context) {
		if (mDbHelper == null) {
			mDbHelper = getDbAdapter(context, true);
		}
		return mDbHelper;
	}

	public void closeDbAdapterListView() {
		if (mDbHelper != null) {
			mDbHelper.dispose();
			mDbHelper = null;
		}
	}

	public boolean isDbAdapterListViewClosed() {
		return (mDbHelper == null);
	}

	public void RecommendApp(Context context) {
		RecommendAppBase(context);
	}

	/**
	 * Sends a share text whose subject is a string resource and whose body is the app label
	 * followed by the store page for this package name.
	 */
	public static void RecommendAppBase(Context context) {

		Message.SendText(context, R.string.com_PrefAboutRecommendTitle_2, context.getString(context.getApplicationInfo().labelRes) //$NON-NLS-1$
				, "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$


	}

	private static final String _serviceApps = "https://policies.example/view/app-"; //$NON-NLS-1$


	/**
	 * Ads take priority over places: an app with both resource flags set gets the ads policy page,
	 * and one with neither gets the generic page.
	 */
	public String getPrivacyPolicyLink(Context context) {
		if (context.getResources().getBoolean(R.bool.com_hasAds))
			return _serviceApps + "ads-privacypolicy"; //$NON-NLS-1$
		else if (context.getResources().getBoolean(R.bool.com_hasPlaces))
			return _serviceApps + "plc-privacypolicy"; //$NON-NLS-1$
		return _serviceApps + "privacypolicy"; //$NON-NLS-1$

	}


}
