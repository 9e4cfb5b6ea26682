/*
 * Drives MeterDetailSave from MeterListActivity. The list's fab, or a row's type icon, starts the
 * editor. open builds the editor from the intent the list started. save presses the save menu item
 * and hands the editor's result back to the list. Helpers imported from MeterListTest create data,
 * apply filters and read the list rows. armed and alarms check reminders through the PendingIntent
 * and the shadowed AlarmManager. Each test edits fields by view id and then checks validation, the
 * values shown again, the list rows or the scheduled alarm.
 */
package com.velmerex.consumption;

import static com.velmerex.consumption.MeterListTest.assertNoReading;
import static com.velmerex.consumption.MeterListTest.context;
import static com.velmerex.consumption.MeterListTest.drawer;
import static com.velmerex.consumption.MeterListTest.group;
import static com.velmerex.consumption.MeterListTest.groupMeters;
import static com.velmerex.consumption.MeterListTest.home;
import static com.velmerex.consumption.MeterListTest.idle;
import static com.velmerex.consumption.MeterListTest.list;
import static com.velmerex.consumption.MeterListTest.reading;
import static com.velmerex.consumption.MeterListTest.row;
import static com.velmerex.consumption.MeterListTest.rows;
import static com.velmerex.consumption.MeterListTest.start;
import static com.velmerex.consumption.MeterListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** The meter editor's rules, opened from the meter list as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MeterEditorTest {

	static MeterDetailSave open(MeterListActivity list) {
		// getNextStartedActivity pops the intent, so each open takes the editor started most
		// recently.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(MeterDetailSave.class, intent).setup().get();
	}

	/**
	 * Saving must finish the editor, which shows that validation passed.
	 */
	static void save(MeterListActivity list, MeterDetailSave editor) {
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertTrue(editor.isFinishing());
		// The editor's own intent stands as the request that the result answers.
		shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle(list);
	}

	static PendingIntent armed(long id) {
		// With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists, so a
		// non-null result means the reminder is set.
		return MeterDetailSave.getPendingIntentRemind(context(), id, PendingIntent.FLAG_NO_CREATE);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void newMeterTakesTheListFilterAndIsValidated() {
		// Creates the group "Flat" and returns its id, which is later compared with the group
		// spinner's item id.
		long flat = groupMeters("Flat");
		MeterListActivity list = start();
		// Filtering the list by electricity and by group Flat makes a new meter start with that
		// type and group.
		drawer(list, MeterListActivity.ID_TYPE_ELECTRICITY);
		group(list, "Flat");
		list.findViewById(R.id.fab).performClick();
		MeterDetailSave editor = open(list);
		assertEquals(Local.Hydrometer.METER_TYPE_ELECTRICITY, ((Spinner) editor.findViewById(R.id.spinnerType)).getSelectedItemPosition());
		assertEquals(flat, ((Spinner) editor.findViewById(R.id.spinnerGroup)).getSelectedItemId());
		// The rates spinner is visible for an electricity meter.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.spinnerRates).getVisibility());

		// A name and the dial's digits are required, and a typed reminder hour must be an hour.
		text(editor, R.id.txtDigitsVolume, "0");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertFalse(editor.isFinishing());
		assertNotNull(((EditText) editor.findViewById(R.id.txtName)).getError());
		assertNotNull(((EditText) editor.findViewById(R.id.txtDigitsVolume)).getError());
		text(editor, R.id.txtName, "Meter 2");
		text(editor, R.id.txtDigitsVolume, "6");
		((Spinner) editor.findViewById(R.id.spinnerRemind)).setSelection(DbAdapter.reminder_monthly);
		// 25:10 is not an hour, so saving is refused again.
		text(editor, R.id.txtRemindHours, "25:10");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertFalse(editor.isFinishing());

		// Leaving with changes asks first.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_cancel));
		assertFalse(editor.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(editor);
		assertFalse(editor.isFinishing());
		// Clearing the reminder hour lets the save pass.
		text(editor, R.id.txtRemindHours, "");
		save(list, editor);
		// The filtered list shows only the new meter; with every filter lifted, the home meter
		// appears as well.
		assertEquals(list("Meter 2"), rows(list));
		drawer(list, MeterListActivity.ID_ALL);
		group(list, context().getString(R.string.com_all));
		assertEquals(list(home(), "Meter 2"), rows(list));
	}

	@Test
	public void reminderIsArmedMovedAndCancelled() {
		MeterListActivity list = start();
		list.findViewById(R.id.fab).performClick();
		MeterDetailSave editor = open(list);
		text(editor, R.id.txtName, "Boiler");
		text(editor, R.id.txtNumber, "B-1");
		((Spinner) editor.findViewById(R.id.spinnerRemind)).setSelection(DbAdapter.reminder_monthly);
		idle(editor);
		editor.findViewById(R.id.txtRemindMonthDay).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(days).clickOnItem(31); // the last day of the month
		text(editor, R.id.txtRemindHours, "7:30");
		save(list, editor);
		long id = Local.getArgumentsMeter("B-1", context()).getLong("_id");
		// Expects the last day of this month at 7:30. If that time has passed, the trigger moves
		// to the last day of next month, so a 30-day month checked on day 30 after 7:30 gives next
		// month's last day.
		LocalDateTime due = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()).atTime(7, 30);
		if (!due.isAfter(LocalDateTime.now()))
			due = LocalDate.now().plusMonths(1).withDayOfMonth(LocalDate.now().plusMonths(1).lengthOfMonth()).atTime(7, 30);
		// The alarm's trigger is compared in epoch milliseconds in the system time zone.
		assertEquals(due.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertNotNull(armed(id));

		// Weekly with no weekday ticked has no next time: the reminder is cancelled.
		row(list, "Boiler").findViewById(R.id.imageMeterType).performClick();
		editor = open(list);
		((Spinner) editor.findViewById(R.id.spinnerRemind)).setSelection(DbAdapter.reminder_weekly);
		save(list, editor);
		assertNull(armed(id));
		assertNull(alarms().peekNextScheduledAlarm());

		// A disabled meter has no reminder either, and deleting it in the editor removes its readings.
		row(list, "Boiler").findViewById(R.id.imageMeterType).performClick();
		editor = open(list);
		((CheckBox) editor.findViewById(R.id.chkSunday)).setChecked(true);
		save(list, editor);
		assertNotNull(armed(id));
		row(list, "Boiler").findViewById(R.id.imageMeterType).performClick();
		editor = open(list);
		((CheckBox) editor.findViewById(R.id.chkDisabled)).setChecked(true);
		save(list, editor);
		assertNull(armed(id));
		// A reading for today is added so the test can check that deleting the meter removes it.
		long idReading = reading(id, LocalDate.now(), 3);
		// The disabled meter is looked for under the disabled group.
		group(list, context().getString(R.string.com_disabled));
		row(list, "Boiler").findViewById(R.id.imageMeterType).performClick();
		editor = open(list);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_delete));
		// Confirming the dialog deletes the meter and finishes the editor.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(editor);
		assertTrue(editor.isFinishing());
		assertNull(Local.getArgumentsMeter(id, context()));
		assertNoReading(idReading);
	}

	@Test
	public void everyFieldIsSavedAndShownAgain() {
		MeterListActivity list = start();
		list.findViewById(R.id.fab).performClick();
		MeterDetailSave editor = open(list);
		// Fields and values are paired by index, each value exactly as it would be typed.
		int[] texts = { R.id.txtName, R.id.txtNumber, R.id.txtDigitsVolume, R.id.txtDigitsDecimal, R.id.txtRate1,
				R.id.txtRate2, R.id.txtRate3, R.id.txtRateFixed, R.id.txtWarning1Above, R.id.txtWarning1Below,
				R.id.txtWarning2Above, R.id.txtWarning2Below, R.id.txtRemindHours, R.id.TxtNotes };
		String[] values = { "Grid", "E-5", "6", "2", "0.25", "0.5", "0.75", "12", "40", "10", "90", "20", "18:45", "Cellar" };
		((Spinner) editor.findViewById(R.id.spinnerType)).setSelection(Local.Hydrometer.METER_TYPE_ELECTRICITY);
		((Spinner) editor.findViewById(R.id.spinnerRates)).setSelection(2);
		((Spinner) editor.findViewById(R.id.spinnerRemind)).setSelection(DbAdapter.reminder_weekly);
		for (int i = 0; i < texts.length; i++)
			text(editor, texts[i], values[i]);
		// Only these checkboxes are ticked.
		int[] checks = { R.id.chkFavorite, R.id.chkSaturdayInact, R.id.chkSundayInact, R.id.chkMonday, R.id.chkThursday };
		for (int id : checks)
			((CheckBox) editor.findViewById(id)).setChecked(true);
		save(list, editor);

		row(list, "Grid").findViewById(R.id.imageMeterType).performClick();
		editor = open(list);
		for (int i = 0; i < texts.length; i++)
			assertEquals(values[i], ((EditText) editor.findViewById(texts[i])).getText().toString());
		assertEquals(Local.Hydrometer.METER_TYPE_ELECTRICITY, ((Spinner) editor.findViewById(R.id.spinnerType)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) editor.findViewById(R.id.spinnerRates)).getSelectedItemPosition());
		assertEquals(DbAdapter.reminder_weekly, ((Spinner) editor.findViewById(R.id.spinnerRemind)).getSelectedItemPosition());
		// Each listed checkbox must come back ticked exactly when it is one of the ticked ones.
		for (int id : new int[] { R.id.chkFavorite, R.id.chkDisabled, R.id.chkMondayInact, R.id.chkSaturdayInact,
				R.id.chkSundayInact, R.id.chkMonday, R.id.chkWednesday, R.id.chkThursday, R.id.chkSunday })
			assertEquals(java.util.Arrays.stream(checks).anyMatch(c -> c == id), ((CheckBox) editor.findViewById(id)).isChecked());
		// Nothing changed: leaving asks nothing.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_cancel));
		// The reloaded fields match what was saved, so the editor finishes without asking.
		assertTrue(editor.isFinishing());
	}
}
