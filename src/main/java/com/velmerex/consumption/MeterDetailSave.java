package com.velmerex.consumption;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.MyBroadcastReceiver;
import com.service.common.widgets.EditTextHour;

import java.util.Calendar;

/**
 * Editor of one row of the meters table, the sibling of ConsumptionDetailSave. It also arms each
 * meter's reading reminder.
 */
public class MeterDetailSave extends MeterDetailSaveBase implements Misc.CallbacksGroupsNew {

	private Bundle arguments;
	private boolean isNewRecord = false;
	private long mRowId = -1;

	private EditText txtName;
	private EditText txtNumber;
	private Spinner spinnerType;
	private Spinner spinnerGroup;
	private CheckBox chkFavorite;
	private CheckBox chkDisabled;
	private EditText txtDigitsVolume;
	private EditText txtDigitsDecimal;
	private TextView txtDialExample;
	private Spinner spinnerRates;
	private EditText txtRate1;
	private EditText txtRate2;
	private EditText txtRate3;
	private EditText txtRateFixed;
	private EditText txtWarning1Above;
	private EditText txtWarning1Below;
	private EditText txtWarning2Above;
	private EditText txtWarning2Below;
	private Spinner spinnerRemind;
	private EditTextHour txtRemindHours;
	private TextView txtRemindMonthDay;
	private EditText TxtNotes;

	private static final int[] DAYS_INACT = { R.id.chkMondayInact, R.id.chkTuesdayInact, R.id.chkWednesdayInact,
			R.id.chkThursdayInact, R.id.chkFridayInact, R.id.chkSaturdayInact, R.id.chkSundayInact };
	private static final int[] DAYS_REMIND = { R.id.chkMonday, R.id.chkTuesday, R.id.chkWednesday,
			R.id.chkThursday, R.id.chkFriday, R.id.chkSaturday, R.id.chkSunday };

	private int remindMonthDay;
	/**
	 * The group shown before "new group" was picked, so the spinner can go back to it.
	 */
	private long idGroup;
	/**
	 * The values as the form was filled, to tell whether anything was changed.
	 */
	private ContentValues valuesLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme only takes effect before the views are created.
		arguments = getIntent().getExtras();
		if ((arguments != null) && arguments.getBoolean("OneMeter", false)) {
			setTheme(R.style.loc_MeterTheme);
		}

		super.onCreate(savedInstanceState);

		Misc.PrepareActivity(this, R.string.loc_meter);
		setContentView(R.layout.meter_activity_save);

		txtName = findViewById(R.id.txtName);
		txtNumber = findViewById(R.id.txtNumber);
		spinnerType = findViewById(R.id.spinnerType);
		spinnerGroup = findViewById(R.id.spinnerGroup);
		chkFavorite = findViewById(R.id.chkFavorite);
		chkDisabled = findViewById(R.id.chkDisabled);
		txtDigitsVolume = findViewById(R.id.txtDigitsVolume);
		txtDigitsDecimal = findViewById(R.id.txtDigitsDecimal);
		txtDialExample = findViewById(R.id.txtDialExample);
		spinnerRates = findViewById(R.id.spinnerRates);
		txtRate1 = findViewById(R.id.txtRate1);
		txtRate2 = findViewById(R.id.txtRate2);
		txtRate3 = findViewById(R.id.txtRate3);
		txtRateFixed = findViewById(R.id.txtRateFixed);
		txtWarning1Above = findViewById(R.id.txtWarning1Above);
		txtWarning1Below = findViewById(R.id.txtWarning1Below);
		txtWarning2Above = findViewById(R.id.txtWarning2Above);
		txtWarning2Below = findViewById(R.id.txtWarning2Below);
		spinnerRemind = findViewById(R.id.spinnerRemind);
		txtRemindHours = findViewById(R.id.txtRemindHours);
		txtRemindMonthDay = findViewById(R.id.txtRemindMonthDay);
		TxtNotes = findViewById(R.id.TxtNotes);

		// The positions are the stored values: meter type, rates - 1 and remind option.
		spinnerType.setAdapter(getAdapter(R.string.loc_meterType_water, R.string.loc_meterType_gas,
				R.string.loc_meterType_electricity));
		spinnerRates.setAdapter(getAdapter(R.string.loc_tariff_simple, R.string.loc_tariff_dualRate,
				R.string.loc_tariff_tripleRate));
		spinnerRemind.setAdapter(getAdapter(R.string.com_never_2, R.string.com_period_weekly,
				R.string.com_period_monthly));

		if (arguments == null) {
			arguments = new Bundle();
		} else if (arguments.containsKey("_id")) {
			mRowId = arguments.getLong("_id");
		}
		// -1 is the marker for a meter with no database row yet.
		isNewRecord = (mRowId == -1);

		LoadGroups(arguments.getLong(Local.Hydrometer.KEY_GroupId));

		// On recreation the views restore their own state.
		if (savedInstanceState == null) {
			FillForm();
			valuesLoaded = GetValues();
			if (!isNewRecord) {
				Misc.hideKeyboardOnLoad(this);
			}
		} else {
			remindMonthDay = savedInstanceState.getInt(DbAdapter.KEY_RemindMonthDay);
			valuesLoaded = savedInstanceState.getParcelable("valuesLoaded");
		}

		setListeners();
		ShowFields();

		if (isNewRecord) {
			getSupportActionBar().setSubtitle(R.string.com_new_2);
		} else {
			getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
		}
	}

	private ArrayAdapter<String> getAdapter(int... resIds) {
		String[] items = new String[resIds.length];
		for (int i = 0; i < resIds.length; i++) {
			items[i] = getString(resIds[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.com_spinnerbox_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		return adapter;
	}

	/**
	 * A new meter gets the table's defaults, with the favourite, type and group its caller gave.
	 * Spinner values out of range (an undefined meter's type -1, no rates) keep the first entry.
	 */
	private void FillForm() {
		txtName.setText(arguments.getString(Local.Hydrometer.KEY_Name));
		txtNumber.setText(arguments.getString(Local.Hydrometer.KEY_Number));
		Misc.setSelection(spinnerType, arguments.getInt(Local.Hydrometer.KEY_MeterType));
		chkFavorite.setChecked(arguments.getInt(Local.Hydrometer.KEY_Favorite) == 1);
		chkDisabled.setChecked(arguments.getInt("Disabled") == 1);

		txtDigitsVolume.setText(String.valueOf(arguments.getInt(DbAdapter.KEY_DigitsVolume, DbAdapter.DigitsVolumeDefault)));
		setText(txtDigitsDecimal, arguments.getInt(DbAdapter.KEY_DigitsDecimal));

		Misc.setSelection(spinnerRates, arguments.getInt(DbAdapter.KEY_Rates) - 1);
		setText(txtRate1, arguments.getFloat(DbAdapter.KEY_RateVariable1));
		setText(txtRate2, arguments.getFloat(DbAdapter.KEY_RateVariable2));
		setText(txtRate3, arguments.getFloat(DbAdapter.KEY_RateVariable3));
		setText(txtRateFixed, arguments.getFloat(DbAdapter.KEY_RateFixed));

		setWeek(DAYS_INACT, new Local.Week(arguments, DbAdapter.KEY_Inact));

		// 0 turns a warning off; a stored null reads as 0.
		setText(txtWarning1Above, arguments.getInt(DbAdapter.KEY_Warning1Above, isNewRecord ? DbAdapter.warning1AboveDefault : 0));
		setText(txtWarning1Below, arguments.getInt(DbAdapter.KEY_Warning1Below, isNewRecord ? DbAdapter.warning1BelowDefault : 0));
		setText(txtWarning2Above, arguments.getInt(DbAdapter.KEY_Warning2Above, isNewRecord ? DbAdapter.warning2AboveDefault : 0));
		setText(txtWarning2Below, arguments.getInt(DbAdapter.KEY_Warning2Below, isNewRecord ? DbAdapter.warning2BelowDefault : 0));

		Misc.setSelection(spinnerRemind, arguments.getInt(DbAdapter.KEY_RemindOption));
		txtRemindHours.setText(arguments.getString(DbAdapter.KEY_RemindHours));
		remindMonthDay = arguments.getInt(DbAdapter.KEY_RemindMonthDay);
		setWeek(DAYS_REMIND, new Local.Week(arguments));

		TxtNotes.setText(arguments.getString("Notes"));
	}

	/**
	 * 0 is shown as an empty field, and a whole number without decimals.
	 */
	private static void setText(EditText txt, float value) {
		if (value == 0) {
			txt.setText("");
		} else if (value == (int) value) {
			txt.setText(String.valueOf((int) value));
		} else {
			txt.setText(String.valueOf(value));
		}
	}

	/**
	 * The check boxes go Monday first and Sunday last, as the Week constructor does.
	 */
	private void setWeek(int[] ids, Local.Week week) {
		int[] days = { week.monday, week.tuesday, week.wednesday, week.thursday, week.friday, week.saturday, week.sunday };
		for (int i = 0; i < ids.length; i++) {
			((CheckBox) findViewById(ids[i])).setChecked(days[i] == 1);
		}
	}

	private Local.Week getWeek(int[] ids) {
		int[] days = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			days[i] = Misc.GetInt((CheckBox) findViewById(ids[i]));
		}
		return new Local.Week(days[0], days[1], days[2], days[3], days[4], days[5], days[6]);
	}

	/**
	 * The spinner lists "without group" first, then the groups, then "new group". The rows are read
	 * before the database closes.
	 */
	private void LoadGroups(long id) {
		DbAdapter dbHelper = new DbAdapter(this, true);
		try {
			dbHelper.open();
			Cursor cursor = dbHelper.fetchGroupsSpinner(DbAdapter.DATABASE_TABLE_METERS_GROUP);
			cursor.getCount();
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) spinnerGroup.getAdapter();
			if (adapter == null) {
				spinnerGroup.setAdapter(Misc.GetAdapterSpinner(this, cursor));
			} else {
				adapter.changeCursor(cursor);
			}
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			dbHelper.close();
		}
		setGroup(id);
	}

	/**
	 * Ids of 0 or less (no group, or a special list entry) stay on "without group", the first row.
	 */
	private void setGroup(long id) {
		int position = 0;
		for (int i = 0; id > 0 && i < spinnerGroup.getCount(); i++) {
			if (spinnerGroup.getItemIdAtPosition(i) == id) {
				position = i;
			}
		}
		spinnerGroup.setSelection(position);
		idGroup = Misc.GetLong(spinnerGroup);
	}

	@Override
	public long onNewGroup(String groupName, View v) {
		long id;
		DbAdapter dbHelper = new DbAdapter(this, false);
		try {
			dbHelper.open();
			id = dbHelper.createGroupMeter(groupName);
		} finally {
			dbHelper.close();
		}
		LoadGroups(id);
		return id;
	}

	private void setListeners() {
		AdapterView.OnItemSelectedListener showFields = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ShowFields();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spinnerType.setOnItemSelectedListener(showFields);
		spinnerRates.setOnItemSelectedListener(showFields);
		spinnerRemind.setOnItemSelectedListener(showFields);

		spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// "New group" is not a group: the spinner goes back and the new one is asked for.
				if (id == DbAdapter.ITEM_NEW_ID) {
					setGroup(idGroup);
					Misc.InputNewGroup(MeterDetailSave.this, MeterDetailSave.this);
				} else {
					idGroup = id;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		TextWatcher digitsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ShowFields();
			}
		};
		txtDigitsVolume.addTextChangedListener(digitsWatcher);
		txtDigitsDecimal.addTextChangedListener(digitsWatcher);

		txtRemindMonthDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenDialogRemindDayMonth(MeterDetailSave.this, remindMonthDay, new OnReminderOkListener() {
					@Override
					public void onOkClicked(int day) {
						remindMonthDay = day;
						ShowFields();
					}
				});
			}
		});
	}

	/**
	 * Only electricity meters have more than one rate (GetValuesMeter stores 1 for the others). The
	 * reminder shows its hour for both options, its weekdays when weekly and its day when monthly.
	 */
	private void ShowFields() {
		int meterType = spinnerType.getSelectedItemPosition();
		boolean isEnergy = meterType == Local.Hydrometer.METER_TYPE_ELECTRICITY;
		int rates = isEnergy ? spinnerRates.getSelectedItemPosition() + 1 : 1;
		spinnerRates.setVisibility(isEnergy ? View.VISIBLE : View.GONE);
		txtRate2.setVisibility(rates >= 2 ? View.VISIBLE : View.GONE);
		txtRate3.setVisibility(rates >= 3 ? View.VISIBLE : View.GONE);

		txtDialExample.setText(getTextExample(this, Misc.GetInt(txtDigitsVolume), Misc.GetInt(txtDigitsDecimal), meterType));

		int remindOption = spinnerRemind.getSelectedItemPosition();
		findViewById(R.id.layoutRemindHours).setVisibility(remindOption != DbAdapter.reminder_none ? View.VISIBLE : View.GONE);
		findViewById(R.id.layoutRemindWeek).setVisibility(remindOption == DbAdapter.reminder_weekly ? View.VISIBLE : View.GONE);
		txtRemindMonthDay.setVisibility(remindOption == DbAdapter.reminder_monthly ? View.VISIBLE : View.GONE);
		txtRemindMonthDay.setText(GetStringBuilderMonthDay(this, remindMonthDay));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(DbAdapter.KEY_RemindMonthDay, remindMonthDay);
		outState.putParcelable("valuesLoaded", valuesLoaded);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

		MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
		// Delete is hidden for a meter that has not been saved yet.
		if (isNewRecord) {
			deleteItem.setVisible(false);
		} else {
			deleteItem.setTitle(getString(R.string.com_menu_delete, getString(R.string.loc_meter)));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.com_menu_save:
			if (ValidateRecord()) {
				SaveRecordDB();
			}
			return true;

		case R.id.com_menu_delete:
			DeletingRecord();
			return true;

		case R.id.com_menu_cancel:
			OnCancelClicked();
			return true;
		}
		return false;
	}

	private void setResultOk() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("_id", mRowId);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void setResultCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void DeletingRecord() {
		Misc.DeletingRecord(this, arguments.getString(Local.Hydrometer.KEY_Name), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (DeleteRecord()) {
					scheduleNotification(MeterDetailSave.this, mRowId, DbAdapter.reminder_none, null, 0, new Local.Week());
					// The result is RESULT_OK with no extras, unlike a save.
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	private boolean DeleteRecord() {
		DbAdapter dbHelper = new DbAdapter(this, false);
		try {
			dbHelper.open();
			return dbHelper.deleteMeter(mRowId);
		} catch (Exception e) {
			Message.ShowError(e, this);
			return false;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * After saving, the reminder is armed again from the saved values; a disabled meter has none,
	 * as DbAdapter.scheduleEvents arms enabled meters only.
	 */
	private void SaveRecordDB() {
		ContentValues values = GetValues();
		if (SaveRecord(values)) {
			scheduleNotification(this, mRowId,
					chkDisabled.isChecked() ? DbAdapter.reminder_none : values.getAsInteger(DbAdapter.KEY_RemindOption),
					values.getAsString(DbAdapter.KEY_RemindHours), remindMonthDay, getWeek(DAYS_REMIND));
			setResultOk();
		} else {
			Message.ShowNotSavedMessage(this);
		}
	}

	private boolean SaveRecord(ContentValues values) {
		DbAdapter dbHelper = new DbAdapter(this, false);
		try {
			dbHelper.open();
			if (isNewRecord) {
				// createMeter returning -1 counts as not saved, and mRowId is then still -1.
				mRowId = dbHelper.createMeter(values);
				return mRowId != -1;
			} else {
				return dbHelper.updateMeter(mRowId, values);
			}
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			dbHelper.close();
		}
		return false;
	}

	private ContentValues GetValues() {
		return new DbAdapter(this, true).GetValuesMeter(txtName.getText().toString(),
				txtNumber.getText().toString(),
				Misc.GetInt(chkDisabled),
				Misc.GetLong(spinnerGroup),
				Misc.GetInt(chkFavorite),
				spinnerType.getSelectedItemPosition(),
				Misc.GetInt(txtDigitsVolume),
				Misc.GetInt(txtDigitsDecimal),
				spinnerRates.getSelectedItemPosition() + 1,
				Misc.GetFloat(txtRate1),
				Misc.GetFloat(txtRate2),
				Misc.GetFloat(txtRate3),
				Misc.GetFloat(txtRateFixed),
				getWeek(DAYS_INACT),
				Misc.GetInt(txtWarning1Above),
				Misc.GetInt(txtWarning1Below),
				Misc.GetInt(txtWarning2Above),
				Misc.GetInt(txtWarning2Below),
				spinnerRemind.getSelectedItemPosition(),
				txtRemindHours.getHour(),
				remindMonthDay,
				getWeek(DAYS_REMIND),
				TxtNotes.getText().toString());
	}

	/**
	 * The table needs a name and the dial's digits; a reminder hour, when typed, must be one.
	 */
	private boolean ValidateRecord() {
		boolean cancel = !Misc.ValidateRequired(txtName, this, true);
		if (!Misc.ValidateRequired(txtDigitsVolume, this, !cancel, 1)) {
			cancel = true;
		}
		txtRemindHours.setError(null);
		if (spinnerRemind.getSelectedItemPosition() != DbAdapter.reminder_none && !sStrings.isEmpty(txtRemindHours)
				&& txtRemindHours.getHour() == null) {
			txtRemindHours.setError(getString(R.string.com_Invalid));
			if (!cancel) {
				txtRemindHours.requestFocus();
			}
			cancel = true;
		}
		return !cancel;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return OnCancelClicked();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean OnCancelClicked() {
		if (HasDataChanged()) {
			new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(Misc.GetIconWaning(this))
					.setMessage(R.string.com_cancelRecord_2)
					.setPositiveButton(R.string.com_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResultCanceled();
						}
					}).setNegativeButton(R.string.com_no, null).show();
			// false is returned while the confirmation dialog is open; the activity finishes only
			// if the user confirms.
			return false;
		}
		setResultCanceled();
		return true;
	}

	public boolean HasDataChanged() {
		return !GetValues().equals(valuesLoaded);
	}

	// --- Reminder ---

	public interface OnReminderOkListener {
		void onOkClicked(int day);
	}

	/**
	 * Arms the meter's reminder for its next time after now, or cancels it for option none (or a
	 * weekly option without weekdays). Each reminder that fires arms the next (AlarmReceiver).
	 * Without an hour the reminder comes at 12:00.
	 */
	public static void scheduleNotification(Context context, long id, int remindOption, String remindHours,
											int remindMonthDay, Local.Week week) {
		Calendar cal = getNextRemind(remindOption, remindHours, remindMonthDay, week);
		if (cal == null) {
			MyBroadcastReceiver.cancelAlarm(context, getPendingIntentRemind(context, id));
		} else {
			MyBroadcastReceiver.setAlarmWakeUp(context, cal, getPendingIntentRemind(context, id));
		}
	}

	private static Calendar getNextRemind(int remindOption, String remindHours, int remindMonthDay, Local.Week week) {
		DateTime.Time time = new DateTime.Time(sStrings.isEmpty(remindHours) ? "12:00" : remindHours);
		Calendar now = Calendar.getInstance();
		Calendar cal = DateTime.Today().toCalendar();
		cal.set(Calendar.HOUR_OF_DAY, time.hours);
		cal.set(Calendar.MINUTE, time.minutes);
		switch (remindOption) {
		case DbAdapter.reminder_weekly:
			// Today and the next 7 days hold every weekday at least once after now.
			for (int i = 0; i <= 7; i++) {
				if (cal.after(now) && week.isDateEnabled(new DateTime.Data(cal))) {
					return cal;
				}
				cal.add(Calendar.DATE, 1);
			}
			return null;
		case DbAdapter.reminder_monthly:
			setMonthDay(cal, remindMonthDay);
			// Equal counts as past, so an alarm is never set for the current instant.
			if (!cal.after(now)) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 1);
				setMonthDay(cal, remindMonthDay);
			}
			return cal;
		}
		return null;
	}

	/**
	 * Day 0 is the last day of the month, and a day past the month's end falls on its last day.
	 */
	private static void setMonthDay(Calendar cal, int day) {
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, (day == 0 || day > lastDay) ? lastDay : day);
	}

	public static PendingIntent getPendingIntentRemind(Context context, long id) {
		return getPendingIntentRemind(context, id, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Scheduling and cancelling must build this same intent (class, action, category) with the
	 * meter's id; with FLAG_NO_CREATE this is null when no reminder is armed.
	 */
	public static PendingIntent getPendingIntentRemind(Context context, long id, int flags) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(AlarmReceiver.KEY_READING_NOTIFY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("idHydrometer", id);
		return Misc.getBroadcast(context, Local.getIdNotificationRemind(id), intent, flags);
	}

	/**
	 * Offers the days 1 to 31 and, last, the last day of the month, which is day 0.
	 */
	public static void OpenDialogRemindDayMonth(Context context, int day, final OnReminderOkListener listener) {
		String[] days = new String[32];
		for (int i = 1; i <= 31; i++) {
			days[i - 1] = String.valueOf(i);
		}
		days[31] = context.getString(R.string.loc_remind_lastDay);
		new AlertDialog.Builder(context).setTitle(R.string.loc_reminder)
				.setSingleChoiceItems(days, day == 0 ? 31 : day - 1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onOkClicked(which == 31 ? 0 : which + 1);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * "Monthly (day 15)"; day 0 is the last day of the month.
	 */
	public static StringBuilder GetStringBuilderMonthDay(Context context, int day) {
		String dayText = day == 0 ? context.getString(R.string.loc_remind_lastDay)
				: context.getString(R.string.com_Day).toLowerCase() + " " + day;
		return new StringBuilder(sStrings.getStringParentheses(context.getString(R.string.com_period_monthly), dayText));
	}

	// --- Texts shown by MeterDetailFragment ---

	/**
	 * The dial as the reading is typed, in zeros with its unit: "00000.000 m³" for a water meter in
	 * m³ with 5 digits. Decimal digits give a decimal reading; otherwise the unit's litre digits
	 * follow (after a dot for m³ only, as the reading screen shows them).
	 */
	public static String getTextExample(Context context, int digitsVolume, int digitsDecimal, int meterType) {
		Local.Hydrometer meter = new Local.Hydrometer(0, "", "", meterType, 1, digitsVolume, digitsDecimal);
		int unitMeasure = meter.GetUnitMeasure(context);
		String example = sStrings.duplicate("0", digitsVolume);
		if (meter.useDecimalInput()) {
			example = example.concat(".").concat(sStrings.duplicate("0", digitsDecimal));
		} else {
			example = example.concat(unitMeasure == Local.unitM3 ? "." : "")
					.concat(sStrings.duplicate("0", Local.GetDigitsLiter(unitMeasure)));
		}
		return example.concat(" ").concat(context.getString(meter.GetResUnitReading(unitMeasure)));
	}

	/**
	 * One line per warning level that has a limit, with its limits above and below the average in
	 * percent; 0 is no limit.
	 */
	public static String getWarningText(Context context, int warning1Above, int warning1Below, int warning2Above, int warning2Below) {
		return sStrings.getStringLineBreak(getWarningText(context, R.string.loc_warning_1, warning1Above, warning1Below),
				getWarningText(context, R.string.loc_warning_2, warning2Above, warning2Below));
	}

	private static String getWarningText(Context context, int resLevel, int above, int below) {
		String text = sStrings.getString(
				above == 0 ? null : context.getString(R.string.loc_warning_above_message, above + "%"), " ",
				below == 0 ? null : context.getString(R.string.loc_warning_below_message, below + "%"));
		return sStrings.isEmpty(text) ? null : sStrings.getSepString(context, resLevel, text);
	}
}
