/*
 * Robolectric tests that set a monthly reminder on the "Home" meter through its edit screen and
 * then check the alarm the app leaves in AlarmManager: when it fires and with what action, the
 * notification it raises, the screens that notification opens and its one-hour delay action. The
 * tests also check that exactly one alarm is armed again after a boot broadcast, a backup restore
 * and a higher version code, and that choosing no reminder cancels it. The helpers chain as
 * setReminder, then edit, then save. The main looper is idled after each UI step so that posted
 * work runs before the next assertion.
 */
package com.velmerex.consumption;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import static com.service.common.preferences.SettingsTest.openMeter;
import static com.service.common.preferences.SettingsTest.start;
import static com.service.common.preferences.SettingsTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * Shared by every test; the alarm and notification services whose shadows are inspected are
	 * taken from it.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/** Opens the meter's edit screen from its readings. */
	MeterDetailSave edit(MeterListActivity list, String meter, int remindOption) {
		ConsumptionListActivity readings = openMeter(list, meter);
		readings.findViewById(R.id.fabAction).performClick();
		// The edit screen exists only once the readings list has started it, so the fab click must
		// come first and its started intent is what builds the screen.
		MeterDetailSave edit = start(MeterDetailSave.class, shadowOf(readings).getNextStartedActivity());
		((Spinner) edit.findViewById(R.id.spinnerRemind)).setSelection(remindOption);
		// Lets work posted by the spinner selection run before the caller fills in the other
		// fields.
		ShadowLooper.idleMainLooper();
		return edit;
	}

	static void save(MeterDetailSave edit) {
		shadowOf(edit).clickMenuItem(R.id.com_menu_save);
		ShadowLooper.idleMainLooper();
		// The screen finishes only when the save is accepted, so a rejected input fails here.
		assertTrue(edit.isFinishing());
	}

	/** Sets a monthly reminder on the meter through its edit screen. */
	void setReminder(MeterListActivity list, String meter, int day, String hour) {
		MeterDetailSave edit = edit(list, meter, DbAdapter.reminder_monthly);
		((TextView) edit.findViewById(R.id.txtRemindHours)).setText(hour);
		edit.findViewById(R.id.txtRemindMonthDay).performClick();
		// Dialog items count from 0, so day 10 clicks item 9.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(day - 1);
		save(edit);
	}

	@Test
	public void reminderFires_notificationOpensReadingScreen_delayRearms() throws Exception {
		MeterListActivity list = start(MeterListActivity.class, null);
		setReminder(list, "Home", 10, "08:30");
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		// peekNextScheduledAlarm gives the earliest alarm; setReminder leaves only this one.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Fields are read in the default time zone and joined without zero-padding, so 08:30 on
		// the 10th reads "10 8:30".
		assertEquals("10 8:30", at.get(Calendar.DAY_OF_MONTH) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		assertEquals(AlarmReceiver.KEY_READING_NOTIFY, shadowOf(alarm.operation).getSavedIntent().getAction());
		// Firing sends the alarm's PendingIntent, and the idle lets the receiver build the
		// notification.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
		Notification reading = null;
		// Picks the notification whose text is the meter name, whatever other notifications exist.
		for (Notification n : notifications.getAllNotifications())
			if ("Home".equals(n.extras.getString(Notification.EXTRA_TEXT))) reading = n;
		assertNotNull(reading);
		ConsumptionListActivity readings = start(ConsumptionListActivity.class, shadowOf(reading.contentIntent).getSavedIntent());
		// The readings list opened from the notification at once starts the reading entry screen,
		// checked below to show "Home".
		Intent save = shadowOf(readings).getNextStartedActivity();
		assertEquals(ConsumptionDetailSave.class.getName(), save.getComponent().getClassName());
		assertTrue(texts(start(ConsumptionDetailSave.class, save).getWindow().getDecorView()).contains("Home"));

		reading.actions[0].actionIntent.send(); // "In 1 hour"
		ShadowLooper.idleMainLooper();
		for (Notification n : notifications.getAllNotifications())
			assertNotEquals("Home", n.extras.getString(Notification.EXTRA_TEXT));
		// Sending the delay action leaves exactly one alarm, not the old one plus a new one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		long inOneHour = Calendar.getInstance().getTimeInMillis() + 3600_000L;
		// "Now" is taken after the send, so a 60 s tolerance covers the time between scheduling
		// and this line.
		assertEquals(inOneHour, alarms.peekNextScheduledAlarm().triggerAtTime, 60_000L);
	}

	@Test
	public void remindersArmedAgainAfterRebootRestoreAndNewVersion() throws Exception {
		// The launcher intent makes the list start as from the home screen; it is used again for
		// the version change below.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MeterListActivity list = start(MeterListActivity.class, launch);
		setReminder(list, "Home", 10, "08:30");
		AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// Kept so that each stage can cancel this alarm and show that the stage alone arms it
		// again.
		android.app.PendingIntent reminder = alarms.peekNextScheduledAlarm().operation;

		alarmManager.cancel(reminder); // a reboot drops the alarms
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Exactly one alarm: the boot broadcast rearms the reminder without doubling it.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// A backup opened from another app is restored, and the restore arms the reminders.
		DbAdapter db = new DbAdapter(context, false);
		db.open();
		db.importReading(new com.service.common.DateTime.Data(2025, 0, 15), 12, null, null, 1, null);
		db.close();
		java.io.File file = new java.io.File(context.getCacheDir(), "backup.bca");
		// The reading just imported gives the backup content; BackupFile returns true when the
		// file was written.
		assertTrue(com.service.common.adapters.DbAdapterBase.BackupFile(context, false, false, file));
		alarmManager.cancel(reminder);
		// The authority is the package name plus ".provider", and it must match the provider that
		// serves the cache file.
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), "application/octet-stream");
		start(ConsumptionListActivity.class, open);
		// Finds the restore prompt by its title and confirms it.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (context.getString(R.string.com_PrefDBRestoreTitle_2).equals(shadowOf(d).getTitle().toString()))
				((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The restore completes asynchronously, so this polls for up to 100 × 20 ms ≈ 2 s until an
		// alarm appears.
		for (int i = 0; i < 100 && alarms.getScheduledAlarms().isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, alarms.getScheduledAlarms().size());

		alarmManager.cancel(reminder);
		android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// A higher versionCode reinstalled, followed by a launch, stands for an app update.
		info.versionCode++; // a new version is installed
		shadowOf(context.getPackageManager()).installPackage(info);
		start(MeterListActivity.class, launch);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void reminderSetToNever_isCancelled() {
		MeterListActivity list = start(MeterListActivity.class, null);
		// Day 31 with no hour: the alarm lands on the last day of its month at hour 12, e.g. the
		// 30th in a 30-day month.
		setReminder(list, "Home", 31, null);
		ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(at.getActualMaximum(Calendar.DAY_OF_MONTH) + " 12", at.get(Calendar.DAY_OF_MONTH) + " " + at.get(Calendar.HOUR_OF_DAY));
		// Choosing reminder_none and saving must leave no alarm at all.
		save(edit(list, "Home", DbAdapter.reminder_none));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
