/*
 * Receiver that reschedules the app's events after a reboot or a change to the exact-alarm
 * permission. It also answers an import request by writing a backup file to the cache and granting
 * the requesting package read access to it. Static helpers wrap AlarmManager for inexact, exact
 * and idle-allowed wake-up alarms and for cancelling them, and report any failure through
 * Message.ShowError.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.adapters.DbAdapterBase;

import java.io.File;
import java.util.Calendar;

public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Quick-boot action that some devices send instead of the standard boot-completed action.
	 */
	private static final String ACTION_BOOT_COMPLETED_HTC = "com.htc.intent.action.QUICKBOOT_POWERON"; //$NON-NLS-1$

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// An intent with no action throws here; the catch below reports it as an error.
			if (action.equals(Intent.ACTION_REBOOT)
					|| action.equals(Intent.ACTION_BOOT_COMPLETED)
					|| action.equals(ACTION_BOOT_COMPLETED_HTC)
					|| action.equals(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
				scheduleEvents(context);
			else if (action.equals(KEY_IMPORT))
				LoadImport(context, intent);
		} catch (Exception e) {
			Message.ShowMessageError(context, e);
		}
	}

	public void scheduleEvents(Context context) {
		MyApplication application = (MyApplication) context
				.getApplicationContext();
		// Runs synchronously on the receiver's thread, without reset.
		application.onScheduleEvents(context, false);
	}

	/**
	 * Action string for the import request; KEY_FROM_PACKAGE names the extra that holds the
	 * package receiving read access.
	 */
	public static final String KEY_IMPORT = "com.service.import"; //$NON-NLS-1$
	public static final String KEY_FROM_PACKAGE = "fromPackage"; //$NON-NLS-1$

	/**
	 * Always sets RESULT_OK; the result data is the file's URI string, or empty when the backup
	 * returned false or threw.
	 */
	private void LoadImport(Context context, Intent intent) {
		String uri = ""; //$NON-NLS-1$
		try {
			File file = new File(context.getCacheDir(), "ImportData" //$NON-NLS-1$
					+ ".imp"); //$NON-NLS-1$

			String packageName = intent.getStringExtra(KEY_FROM_PACKAGE);

			if (DbAdapterBase.BackupFile(context, false, false, file)) {
				Uri fileUri = IOFiles.UriFromFile(context,
						file);
				uri = fileUri.toString();
				// Grants read permission only, and only for this one URI.
				context.grantUriPermission(packageName, fileUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);

			}
		} catch (Exception e) {
			Message.ShowMessageError(context, e);
		}
		// setResult takes effect for ordered broadcasts, where the sender reads the URI string
		// back as result data.
		setResult(Activity.RESULT_OK, uri, null);
	}

	public static void setAlarmWakeUp(Context context, Calendar cal,
									  PendingIntent alarmIntent) {
		setAlarmWakeUp(context, cal.getTimeInMillis(), alarmIntent);
	}

	public static void setAlarmWakeUp(Context context, long timeAlarm,
									  PendingIntent alarmIntent) {
		try {
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// An inexact wake-up alarm, so the system may shift or defer its delivery.
			mgr.set(AlarmManager.RTC_WAKEUP, timeAlarm, alarmIntent);
		} catch (Exception e) {
			Message.ShowError(e, context);
		}

	}

	public static void setAlarmWakeUp(Context context, Calendar cal,
									  PendingIntent alarmIntent, String keyID) {
		setAlarmWakeUp(context, cal.getTimeInMillis(), alarmIntent, keyID);
	}

	/**
	 * Uses an exact alarm when a key is given and exact alarms are allowed.
	 */
	public static void setAlarmWakeUp(Context context, long timeAlarm,
									  PendingIntent alarmIntent, String keyID) {
		// An empty key, as judged by sStrings.isEmpty, falls back to the inexact alarm.
		if (sStrings.isEmpty(keyID))
			setAlarmWakeUp(context, timeAlarm, alarmIntent);
		else
			try {
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// Below API 31 there is no exact-alarm permission, so the exact path is always
				// taken; from API 31 it needs canScheduleExactAlarms, otherwise the inexact set is
				// used.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || mgr.canScheduleExactAlarms())
					AlarmManagerCompat.setExactAndAllowWhileIdle(mgr,
							AlarmManager.RTC_WAKEUP, timeAlarm, alarmIntent);
				else
					mgr.set(AlarmManager.RTC_WAKEUP, timeAlarm, alarmIntent);
			} catch (Exception e) {
				Message.ShowError(e, context);
			}

	}

	public static void setDelayWakeUp(Context context, Calendar cal,
									  PendingIntent alarmIntent) {
		setDelayWakeUp(context, cal.getTimeInMillis(), alarmIntent);
	}

	public static void setDelayWakeUp(Context context, long timeAlarm,
									   PendingIntent alarmIntent) {
		try {
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// May fire while the device is idle but is not exact; the compat call picks the
			// matching platform method for the API level.
			AlarmManagerCompat.setAndAllowWhileIdle(mgr,
					AlarmManager.RTC_WAKEUP, timeAlarm, alarmIntent);
		} catch (Exception e) {
			Message.ShowError(e, context);
		}
	}

	public static void cancelAlarm(Context context, PendingIntent intentToCancel) {
		try {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Cancels both the scheduled alarm and the PendingIntent itself, so the same intent
			// cannot be sent afterwards.
			alarmManager.cancel(intentToCancel);
			intentToCancel.cancel();
		} catch (Exception e) {
			Message.ShowError(e, context);
		}

	}
}
