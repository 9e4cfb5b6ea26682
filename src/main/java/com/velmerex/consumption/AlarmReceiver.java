/*
 * Posts and snoozes two kinds of reminder notifications: one per meter for taking a reading, and
 * one for the Excel report. When a reminder fires, openNotificationReading or
 * openNotificationExcel posts the notification and then schedules the next regular reminder. Each
 * notification carries a "delay 1 hour" action that broadcasts back to this receiver with a delay
 * action. onReceive routes that broadcast to a delay handler, which cancels the shown notification
 * and sets a wake-up one hour ahead using the reminder PendingIntent from MeterDetailSave or
 * GeneralPreference. The meter travels between these steps as the long extra "idHydrometer".
 */
package com.velmerex.consumption;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.MyBroadcastReceiver;
import com.service.common.support.MyNotification;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends MyBroadcastReceiver {

	/**
	 * Action of the broadcast fired by the reading notification's delay button; it is only built
	 * and handled inside this class.
	 */
	private final static String KEY_READING_DELAY = "com.service.reading.delay";
	/**
	 * Serves both as a broadcast action and as the boolean extra name set on the activity intent
	 * in getPendingIntentReading.
	 */
	public static final String KEY_READING_NOTIFY = "com.service.reading.notify";

	/**
	 * Like KEY_READING_NOTIFY, it is also the boolean extra name set on the activity intent in
	 * getPendingIntentExcel.
	 */
	public static final String KEY_EXCEL_NOTIFY = "com.service.excel.notify";
	public static final String KEY_EXCEL_DELAY = "com.service.excel.delay";

	/**
	 * Group keys: a summary and its children must share the same key for the system to bundle
	 * them.
	 */
	private static final String Key_GroupReading = "Reading";
	private static final String Key_GroupExcel = "Excel";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();
		// Each action maps to one handler; an action that matches none of the four keys is
		// ignored.
		if (action.equals(KEY_READING_DELAY)) {
			delayScheduleReading(context, intent.getExtras());
		} else if (action.equals(KEY_READING_NOTIFY)) {
			openNotificationReading(context, intent.getExtras());

		} else if (action.equals(KEY_EXCEL_DELAY)) {
			delayScheduleExcel(context);
		} else if (action.equals(KEY_EXCEL_NOTIFY)) {
			openNotificationExcel(context);
		}
	}

	private void openNotificationReading(Context context, Bundle extras) {
		// -1 is the fallback id when the broadcast carries no meter id.
		openNotificationReading(context, extras.getLong("idHydrometer", -1L));
	}

	public static void openNotificationReading(final Context context, long idHydrometer) {
		Bundle arguments = Local.getArgumentsMeter(idHydrometer, context);
		// Without saved meter arguments nothing is posted and no next reminder is scheduled.
		if (arguments == null)
			return;

		final Local.Hydrometer itemHydrometer = Local.getHydrometer(arguments);

		// Explicit broadcast back to this receiver, carrying the meter id so delayScheduleReading
		// knows which notification to cancel.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction(KEY_READING_DELAY);
		intent.putExtra("idHydrometer", idHydrometer);
		// The request code is derived from the meter id, because PendingIntent matching ignores
		// extras; a shared code with flags 0 would hand one meter's delay button another meter's
		// intent.
		PendingIntent pendingIntentDelay = Misc.getBroadcast(context, Local.getIdNotificationWaterMeter(idHydrometer), intent, 0);

		MyNotification.Action action1 = new MyNotification.Action(R.drawable.ic_add_white_24px, context.getString(R.string.loc_delayed_1Hour), pendingIntentDelay);

		// Expanded lines: the meter name always, and the meter number only when it is not empty.
		List<String> list = new ArrayList<>();
		list.add(itemHydrometer.getName());
		if (!sStrings.isEmpty(itemHydrometer.getNumber())) {
			list.add(itemHydrometer.getNumber());
		}

		// Group summary without text or action, under which the per-meter reminders are bundled.
		final MyNotification.Builder notificationBuilderAll = new MyNotification.Builder(context, MyNotification.GetChannelAlarm(context, "Reminder", R.string.loc_reminder)).setContentTitle(context.getString(R.string.loc_reading_meter))
																																													   .setTicker(context.getString(R.string.loc_reading_meter))
																																													   .setSmallIcon(R.drawable.ic_speedometer_white)
																																													   .setColor(context.getResources().getColor(R.color.loc_colorAccent))
																																													   .setWhen(System.currentTimeMillis())
																																													   .setAutoCancel(true)
																																													   .setGroup(Key_GroupReading)
																																													   .setGroupSummary(true);
		MyNotification.setCategoryReminder(notificationBuilderAll);

		// Per-meter child: the icon follows the meter type, the button snoozes, and a tap opens
		// the consumption list for this meter.
		final MyNotification.Builder notificationBuilderMeter = new MyNotification.Builder(context, MyNotification.GetChannelAlarm(context, "Reminder", R.string.loc_reminder)).setContentTitle(context.getString(R.string.loc_reading_meter))
																																														 .setContentText(itemHydrometer.getName())
																																														 .addLines(list)
																																														 .setTicker(context.getString(R.string.loc_reading_meter))
																																														 .setSmallIcon(Local.getResIconMeter(itemHydrometer.getMeterType()))
																																														 .setColor(context.getResources().getColor(R.color.loc_colorAccent))
																																														 .addAction(action1)
																																														 .setWhen(System.currentTimeMillis())
																																														 .setAutoCancel(true)
																																														 .setGroup(Key_GroupReading)
																																														 .setContentIntent(getPendingIntentReading(context, itemHydrometer));

		MyNotification.setCategoryReminder(notificationBuilderMeter);

		// The summary uses the id derived from -1 and each meter uses its own id, so posting for
		// the same meter again replaces its earlier notification.
		notificationBuilderAll.notify(context, Local.getIdNotificationRemind(-1L));
		notificationBuilderMeter.notify(context, Local.getIdNotificationRemind(idHydrometer));

		// Reschedules the next reminder from the stored remind options (option, hours, month day,
		// week days), so a recurring reminder continues after it fires.
		MeterDetailSave.scheduleNotification(context, idHydrometer, arguments.getInt("RemindOption"), arguments.getString("RemindHours"), arguments.getInt("RemindMonthDay"), new Local.Week(arguments));
	}

	private static PendingIntent getPendingIntentReading(Context context, Local.Hydrometer itemHydrometer) {
		Intent intent = new Intent(context, ConsumptionListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(KEY_READING_NOTIFY, true);
		// The meter's data is written into the activity intent's extras.
		itemHydrometer.SaveIntent(intent);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// per-meter request code, so a tap always opens the latest meter data.
		return Misc.getActivity(context, Local.getIdIntentReading(itemHydrometer.getId()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void delayScheduleReading(Context context, Bundle extras) {
		long idHydrometer = extras.getLong("idHydrometer", -1L);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the per-meter child is cancelled; the group summary stays posted.
		mNotificationManager.cancel(Local.getIdNotificationRemind(idHydrometer));

		Calendar notifyTime = Calendar.getInstance();
		// One hour from now, e.g. a snooze at 14:20 fires at 15:20.
		notifyTime.add(Calendar.HOUR, 1);
		// The wake-up fires the same reminder PendingIntent that MeterDetailSave supplies for this
		// meter.
		setDelayWakeUp(context, notifyTime, MeterDetailSave.getPendingIntentRemind(context, idHydrometer));
	}

	// --- Excel ---

	public static void openNotificationExcel(final Context context) {

		// Unlike the reading delay intent it has no extras, because there is only one Excel
		// reminder; its request code is the fixed Excel notification id.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction(KEY_EXCEL_DELAY);
		PendingIntent pendingIntentDelay = Misc.getBroadcast(context, Local.getIdNotificationExcel(), intent, 0);

		MyNotification.Action action1 = new MyNotification.Action(R.drawable.ic_add_white_24px, context.getString(R.string.loc_delayed_1Hour), pendingIntentDelay);

		// A single notification that is its own group summary and also carries the snooze button
		// and the tap intent.
		final MyNotification.Builder notificationBuilder = new MyNotification.Builder(context, MyNotification.GetChannelAlarm(context, "Reminder", R.string.loc_reminder)).setContentTitle(context.getString(R.string.report_excel))
																																													.setTicker(context.getString(R.string.report_excel))
																																													.setSmallIcon(R.drawable.ic_speedometer_white)
																																													.setColor(context.getResources().getColor(R.color.loc_colorAccent))
																																													.addAction(action1)
																																													.setWhen(System.currentTimeMillis())
																																													.setAutoCancel(true)
																																													.setGroup(Key_GroupExcel)
																																													.setGroupSummary(true)
																																													.setCategory("event")
																																													.setContentIntent(getPendingIntentExcel(context));

		MyNotification.setCategoryReminder(notificationBuilder);

		notificationBuilder.notify(context, Local.getIdNotificationExcel());

		// Schedules the next report reminder after this one has been shown.
		GeneralPreference.scheduleNotificationExcel(context);
	}

	private static PendingIntent getPendingIntentExcel(Context context) {
		Intent intent = new Intent(context, ConsumptionListActivity.class);
		intent.putExtra(KEY_EXCEL_NOTIFY, true);
		return Misc.getActivity(context, Local.getIdIntentExcel(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void delayScheduleExcel(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the shown report reminder before re-arming it one hour ahead.
		mNotificationManager.cancel(Local.getIdNotificationExcel());

		Calendar notifyTime = Calendar.getInstance();
		notifyTime.add(Calendar.HOUR, 1);
		setDelayWakeUp(context, notifyTime, GeneralPreference.getPendingIntentRemind(context));
	}

}
