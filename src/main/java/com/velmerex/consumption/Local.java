/*
 * Shared helpers and two data classes for a meter-reading app. Static methods cover several jobs:
 * unit codes, a date-range dialog that remembers its last choice in shared preferences, database
 * lookups that turn a reading or meter row into a Bundle, notification-ID arithmetic, screen
 * launchers and reading arithmetic. Week holds seven 0/1 day flags that copy to and from Bundle,
 * PersistableBundle, ContentValues and SharedPreferences under day-name keys with an optional
 * suffix. Hydrometer holds one meter's settings, rebuilds its number formatters each time it is
 * filled, and converts raw readings between stored values and display units such as litres and
 * cubic metres. The static ListIds is shared state: onActivityResultGroups fills it, and
 * onNewGroupMeter or a successful group update consumes and clears it.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.DateTime.Data;
import com.service.common.DateTime.OptionDates;
import com.service.common.Misc;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextNumberUpDown;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only static members and nested classes; the sole mutable state is the static ListIds string,
 * which is shared by every caller in the process.
 */
public class Local {
  /**
   * Unit codes passed around as unitMeasure. GetDigitsLiter maps unitFt3 to 2, unitkWh to 0, and
   * unitM3, unitGal or any other value to 3. GetDecimalLitersUnit therefore gives 100, 1 and 1000
   * respectively.
   */
  public static final int unitM3 = 0;
  public static final int unitFt3 = 1;
  public static final int unitGal = 2;
  public static final int unitkWh = 3;
  /**
   * Request code that onActivityResultGroups recognises; any other request code skips the group
   * update but is still reported as success there.
   */
  public static final int RESULT_GROUP_METER = 1234;
  public static String KEY_Meter = "Meter";
  /**
   * Pending id list carried between onActivityResultGroups and onNewGroupMeter. An empty string
   * means nothing is pending. Each successful move into a group resets it to empty, while a failed
   * move leaves it in place for a later attempt.
   */
  public static String ListIds = "";
  public static final String KEY_IDITEM = "IdItem";
  public static final String KEY_IdMenuSort = "IdMenuSort";
  public static final String KEY_sortASC = "sortASC";
  public static final String KEY_groupByMeters = "groupByMeters";
  public static final int DELETE_RETURN_ID = 12;
  public static final int EDIT_RETURN_ID = 11;
  public static final int DISABLED_RETURN_ID = 13;

  /**
   * Per-rate differences between a reading and its previous reading. Slots 2 and 3 stay 0 unless
   * the meter has that many rates, so Total is correct for one-, two- and three-rate meters alike.
   */
  public static class Consumptions {
    double consumption1 = 0;
    double consumption2 = 0;
    double consumption3 = 0;

    double Total() {
      return consumption1 + consumption2 + consumption3;
    }
  }

  /**
   * Options 2, 3 and 8 always show months. Options 101 and 102 show them only when the range start
   * and end differ in month or year, and any other option hides them. For example, option 101 with
   * mData and dateEnd in the same month and year returns false.
   */
  public static boolean showMonths(OptionDates optionDate) {
    switch (optionDate.mOption) {
      case 2:
      case 3:
      case 8:
        return true;
      case 101:
      case 102:
        return !optionDate.mData.equalMonthYear(optionDate.dateEnd);
    }
    return false;
  }

  /**
   * Fixed to false, so every branch on it, including hasWaterType, takes the non-Brazil path.
   */
  public static boolean IS_FLAVOR_BRAZIL() {
    return false;
  }

  /**
   * Fixed to false, so callers always take the non-hydro path.
   */
  public static boolean IS_FLAVOR_HYDRO() {
    return false;
  }

  private static final String FLAVOR_BRAZIL = "flavorBrazil";
  private static final String FLAVOR_HYDRO = "flavorHydroSolutions";

  /**
   * The cast requires a menu opened on an AdapterView, otherwise it throws ClassCastException. The
   * id used is the adapter row id of the pressed item.
   */
  public static Bundle getArgumentsReading(ContextMenu.ContextMenuInfo menuInfo, Context context) {
    return getArgumentsReading(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
  }

  /**
   * The return expression runs before the finally block, so Misc.getArguments must have read the
   * cursor before it and the adapter are closed. Any exception is shown to the user and null is
   * returned, so callers must handle null.
   */
  public static Bundle getArgumentsReading(long idReading, Context context) {
    DbAdapter adapter = new DbAdapter(context, true);
    Cursor cursor = null;
    try {
      adapter.open();
      cursor = adapter.fetchReading(idReading);
      return Misc.getArguments(cursor);
    } catch (Exception e) {
      Message.ShowError(e, context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      adapter.close();
    }
    return null;
  }

  /**
   * FEATURE_CAMERA_ANY is true for a front, back or external camera, not only a rear one.
   */
  public static boolean hasHardwareCamera(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }

  /**
   * Uses custom option 101 for interval results and passes no cancel listener.
   */
  public static void OpenDialogReadings(Context context, String strTitle,
                                        String prefsName, OnClickListener listener) {
    OpenDialogReadings(context, strTitle, prefsName, 101, listener, null);
  }

  /**
   * Shows the period/interval picker and reports the choice as an OptionDates through listener.
   * Values are restored from, and on OK written back to, a preferences file named prefsName
   * followed by mOptionCustom. For example, a name "X" with option 101 uses file "X101", so each
   * custom option remembers its own last choice.
   */
  public static void OpenDialogReadings(Context context, String strTitle,
                                        final String prefsName, final int mOptionCustom,
                                        final OnClickListener listener,
                                        android.content.DialogInterface.OnClickListener onCancelListener) {
    View view = Misc.inflate(context, R.layout.dialog_dates);

    final RadioButton chkPeriod = view.findViewById(R.id.rdoPeriod);
    final RadioButton chkInterval = view.findViewById(R.id.rdoInterval);
    sStrings.addSepTextview(context, view, R.id.txtYearCaption, R.id.txtMonthCaption,
      R.id.txtDateIniCaption, R.id.txtDateEndCaption);
    // The preferences file is opened once and captured by the OK handler, which writes to the same
    // file it was read from.
    final SharedPreferences settings = context.getSharedPreferences(prefsName + mOptionCustom, Context.MODE_PRIVATE);
    final EditTextNumberUpDown txtYear = view.findViewById(R.id.txtYear);
    // With no saved year, the current year is used.
    txtYear.setValue(settings.getInt("Year", DateTime.Today().Year));
    // Editing the year selects the period radio, so the result follows whichever mode the user
    // touched last.
    txtYear.setOnChangedListener(new Misc.OnChangedListener() {

      @Override
      public void OnChanged(View v) {
        chkPeriod.setChecked(true);
      }
    });
    // Position 0 is the "all" entry and positions 1 to 12 are the months. A spinner position is
    // therefore the month index plus one, which the OK handler undoes with position - 1.
    List<String> months = new ArrayList<>();
    months.add(context.getString(R.string.com_all));
    months.addAll(Arrays.asList(context.getResources().getStringArray(R.array.array_months)));
    ArrayAdapter<String> adapterMonths = new ArrayAdapter<>(context,
      R.layout.com_spinnerbox_item, months);
    adapterMonths.setDropDownViewResource(android.R.layout.simple_list_item_1);
    final Spinner spinnerBox = view.findViewById(R.id.spinnerBox);
    spinnerBox.setAdapter(adapterMonths);
    // The saved value is a spinner position, not a month. The default adds 1 to today's month to
    // skip the "all" entry. The false argument selects without animation.
    spinnerBox.setSelection(settings.getInt("Month", DateTime.Today().Month + 1), false);
    spinnerBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        chkPeriod.setChecked(true);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    final EditTextDate txtDateIni = view.findViewById(R.id.txtDateIni);
    final EditTextDate txtDateEnd = view.findViewById(R.id.txtDateEnd);
    // An empty saved string means no date was stored, and the widget keeps its own initial date.
    String dateIni = settings.getString("DateIni", "");
    if (!sStrings.isEmpty(dateIni)) {
      txtDateIni.setDate(dateIni);
    }
    String dateEnd = settings.getString("DateEnd", "");
    if (!sStrings.isEmpty(dateEnd)) {
      txtDateEnd.setDate(dateEnd);
    }
    // A single listener serves both date fields: editing either one selects the interval radio.
    Misc.OnChangedListener mTxtDatesOnChanged = new Misc.OnChangedListener() {

      @Override
      public void OnChanged(View v) {
        chkInterval.setChecked(true);
      }
    };
    txtDateIni.setOnChangedListener(mTxtDatesOnChanged);
    txtDateEnd.setOnChangedListener(mTxtDatesOnChanged);
    // Both radios are set from one saved flag so that exactly one starts checked. Period is the
    // default when nothing is saved.
    boolean bPeriod = settings.getBoolean("Period", true);
    chkPeriod.setChecked(bPeriod);
    chkInterval.setChecked(!bPeriod);

    // setCancelable(false) stops back-press and outside taps from dismissing the dialog, so it
    // closes only through OK or Cancel. Cancel calls onCancelListener, which may be null and then
    // only dismisses.
    new AlertDialog.Builder(context).setTitle(strTitle).setView(view)
      .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {
          // Every field is saved whichever mode is chosen, so switching modes next time restores
          // both sets of values. The dates are stored through toString and restored through
          // setDate, so those two formats must stay compatible.
          settings.edit().putInt("Year", txtYear.getValue())
            .putInt("Month", spinnerBox.getSelectedItemPosition())
            .putString("DateIni", txtDateIni.toString()).putString("DateEnd", txtDateEnd.toString())
            .putBoolean("Period", chkPeriod.isChecked()).apply();
          // Checked in this order: interval radio first; then an empty year gives the custom
          // option with default Data for both ends; then position 0 gives option 4 from month 0,
          // day 1; otherwise option 1 for one month. For example, year Y at position 3 gives
          // Data(Y, 2, 1) with option 1.
          OptionDates optionDate = new OptionDates();
          if (chkInterval.isChecked()) {
            optionDate.mOption = mOptionCustom;
            optionDate.mData = txtDateIni.GetDate();
            optionDate.dateEnd = txtDateEnd.GetDate();
          } else if (txtYear.isEmpty()) {
            optionDate.mOption = mOptionCustom;
            optionDate.mData = new Data();
            optionDate.dateEnd = new Data();
          } else if (spinnerBox.getSelectedItemPosition() == 0) {//all months
            optionDate.mOption = 4;
            optionDate.mData = new Data(txtYear.getValue(), 0, 1);
            optionDate.dateEnd = new Data();
          } else {
            int year = txtYear.getValue();
            int month = spinnerBox.getSelectedItemPosition() - 1;
            optionDate.mOption = 1;
            optionDate.mData = new Data(year, month, 1);
            optionDate.dateEnd = new Data();
          }
          // Called after the preferences edit is queued. apply updates the in-memory values at
          // once, so the listener reads the new settings.
          listener.onClick(dialog, whichButton, optionDate);
        }
      }).setNegativeButton(android.R.string.cancel, onCancelListener).setCancelable(false).show();
  }

  /**
   * Receives the dialog's button result together with the built OptionDates.
   */
  public interface OnClickListener {
    void onClick(DialogInterface dialog, final int whichButton, OptionDates dateOption);
  }

  /**
   * A return of -1 from createGroupMeter is treated as failure, and the pending ListIds are kept.
   * Otherwise any pending ids are moved into the new group and the list is cleared. The id is
   * returned either way.
   */
  public static long onNewGroupMeter(String name, DbAdapter adapter) {
    long id = adapter.createGroupMeter(name);
    if (id != -1 && !sStrings.isEmpty(Local.ListIds)) {
      adapter.updateGroupMeter(Local.ListIds, id);
      ListIds = "";
    }
    return id;
  }

  /**
   * Requires data with non-null extras, or this throws a NullPointerException. ListIds is
   * overwritten before the IdParent check, so with IdParent -2 the method returns false without
   * touching the database, yet the ids stay pending for onNewGroupMeter. A missing IdParent reads
   * as 0.
   */
  public static boolean onActivityResultGroups(int requestCode, int resultCode, Intent data, Activity activity) {
    ListIds = data.getExtras().getString("ListIds");
    long idParent = data.getExtras().getLong("IdParent");
    if (idParent != -2) {
      DbAdapter adapter = new DbAdapter(activity, false);
      try {
        adapter.open();
        boolean ok = true;
        // Only RESULT_GROUP_METER does any work. Any other request code leaves ok true, shows
        // success and clears ListIds.
        switch (requestCode) {
          case Local.RESULT_GROUP_METER:
            if (adapter.updateGroupMeter(Local.ListIds, idParent)) {
              GeneralPreference.OpenListGroupMeter(activity);
            } else {
              ok = false;
            }
            break;
        }
        // A failed update returns false and keeps ListIds. The finally block closes the adapter on
        // every path, including this early return.
        if (!ok) {
          return false;
        }
        Message.ShowMessageShort(activity, R.string.com_Success);
        ListIds = "";
        return true;
      } finally {
        adapter.close();
      }
    }
    return false;
  }

  /**
   * The meter travels nested under "meters" through SaveIntent, which is the shape
   * Hydrometer(Bundle) reads back. OneMeter is always true here.
   */
  public static void openMeterConsumption(Activity activity, Hydrometer hydrometer, int requestCode) {
    Intent i = new Intent(activity, ConsumptionListActivity.class);
    i.putExtra("OneMeter", true);
    hydrometer.SaveIntent(i);
    activity.startActivityForResult(i, requestCode);
  }

  /**
   * Same icon as getGroupMeters. The two differ only in key, title resource and the final number
   * given to Misc.getGroupBase.
   */
  public static String getGroupReadings(Context context) {
    return Misc.getGroupBase(context, "readings", R.string.loc_app_name, R.drawable.ic_speedometer_white, -1);
  }

  public static String getGroupMeters(Context context) {
    return Misc.getGroupBase(context, "meters", R.string.loc_meter_plural, R.drawable.ic_speedometer_white, -2);
  }

  /**
   * The year is multiplied by the option plus 100, then the month is added. Option 1 multiplies
   * the year by 101, so different options for the same year land on different products.
   */
  public static int getIdNotificationReadings(OptionDates optionDate) {
    return getIdNotification(optionDate.mData.Year * (optionDate.mOption + 100), optionDate.mData.Month);
  }

  /**
   * Adds the reading id to the year product and (typeNotification + 1) * 100 to the month. Type 0
   * adds 100 and type 1 adds 200, keeping types apart for the same reading.
   */
  public static int getIdNotificationReadings(long idReading, int typeNotification, OptionDates optionDate) {
    return getIdNotification(optionDate.mData.Year * (optionDate.mOption + 100) + idReading, optionDate.mData.Month + (typeNotification + 1) * 100);
  }

  /**
   * Reminder ids start at 300000. Reminder id 5 gives 300005, and only the offset keeps this range
   * apart from the others.
   */
  public static int getIdNotificationRemind(long idReminder) {
    return getIdNotification(idReminder, 300000);
  }

  /**
   * Always 400000, so only one such notification id exists at a time.
   */
  public static int getIdNotificationExcel() {
    return getIdNotification(0, 400000);
  }

  /**
   * Reading id 42 gives 500042.
   */
  public static int getIdIntentReading(long idReading) {
    return getIdNotification(idReading, 500000);
  }

  public static int getIdNotificationWaterMeter(long idMeter) {
    return getIdNotification(idMeter, 600000);
  }

  /**
   * The meter id is moved up by 700000 and the status is added. For example, status 2 and meter 15
   * give 700017.
   */
  public static int getIdNotificationMetersList(long status, int idMeter) {
    return getIdNotification(status, idMeter + 700000);
  }

  /**
   * Same sum as getIdNotificationMetersList but from 740000, so status 2 and meter 15 give 740017.
   */
  public static int getIdNotificationMetersLastReading(long status, int idMeter) {
    return getIdNotification(status, idMeter + 740000);
  }

  /**
   * The long sum is narrowed to int, so a sum above Integer.MAX_VALUE keeps only its low 32 bits.
   */
  private static int getIdNotification(long mSub, int mBase) {
    return (int) (mSub + mBase);
  }

  /**
   * Always 800000.
   */
  public static int getIdIntentExcel() {
    return getIdNotification(0, 800000);
  }

  /**
   * Option 1 presets the new meter as a favourite, options 2 to 4 preset water, gas or
   * electricity, and any other option presets nothing. The group id is always sent, and useBinding
   * travels under the OneMeter key.
   */
  public static void MeterOpenNew(Activity activity, long meterGroupId, int option, boolean useBinding, int returnId) {
    Intent i = new Intent(activity, MeterDetailSave.class);
    i.putExtra("OneMeter", useBinding);

    switch (option) {
      case 1:
        i.putExtra(Hydrometer.KEY_Favorite, 1);// =true
        break;
      case 2:
        i.putExtra(Hydrometer.KEY_MeterType, Hydrometer.METER_TYPE_WATER);
        break;
      case 3:
        i.putExtra(Hydrometer.KEY_MeterType, Hydrometer.METER_TYPE_GAS);
        break;
      case 4:
        i.putExtra(Hydrometer.KEY_MeterType, Hydrometer.METER_TYPE_ELECTRICITY);
        break;
    }

    i.putExtra(Hydrometer.KEY_GroupId, meterGroupId);
    activity.startActivityForResult(i, returnId);
  }

  /**
   * The arguments are copied as flat extras, not nested under "meters" as SaveIntent does, so the
   * receiving screen must read both shapes.
   */
  public static void MeterOpenEdit(Activity activity, Bundle args, boolean useBinding, int returnId) {
    Intent i = new Intent(activity, MeterDetailSave.class);
    i.putExtra("OneMeter", useBinding);
    i.putExtras(args);
    activity.startActivityForResult(i, returnId);
  }

  /**
   * Same cast precondition as getArgumentsReading: the menu must come from an AdapterView.
   */
  public static Bundle getArgumentsMeter(ContextMenu.ContextMenuInfo menuInfo, Context context) {
    return getArgumentsMeter(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
  }

  /**
   * Looks the meter up by row id. On any exception the error is shown and null is returned; the
   * cursor and adapter are closed in every case.
   */
  public static Bundle getArgumentsMeter(long idMeter, Context context) {
    DbAdapter adapter = new DbAdapter(context, true);
    Cursor cursor = null;
    try {
      adapter.open();
      cursor = adapter.fetchMeter(idMeter);
      return Misc.getArguments(cursor);
    } catch (Exception e) {
      Message.ShowError(e, context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      adapter.close();
    }
    return null;
  }

  /**
   * Same as the id lookup, but matches on the meter number text.
   */
  public static Bundle getArgumentsMeter(String number, Context context) {
    DbAdapter adapter = new DbAdapter(context, true);
    Cursor cursor = null;
    try {
      adapter.open();
      cursor = adapter.fetchMeter(number);
      return Misc.getArguments(cursor);
    } catch (Exception e) {
      Message.ShowError(e, context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      adapter.close();
    }
    return null;
  }

  /**
   * The meter of a flat meter row, as getArgumentsMeter returns it. Hydrometer(Bundle) reads the
   * row under "meters", so it is wrapped there. A null row gives an undefined meter.
   */
  public static Hydrometer getHydrometer(Bundle args) {
    if (args == null) {
      return new Hydrometer();
    }
    // A new outer Bundle is used, so the caller's args gains no "meters" key.
    Bundle bundle = new Bundle();
    bundle.putBundle("meters", args);
    return new Hydrometer(bundle);
  }

  /**
   * Returns 0 both when the count is zero and when the query fails after showing the error, so
   * callers cannot tell the two apart.
   */
  public static int getMetersCount(Context context) {
    DbAdapter adapter = new DbAdapter(context, true);
    try {
      adapter.open();
      return adapter.countMeters();
    } catch (Exception e) {
      Message.ShowError(e, context);
    } finally {
      adapter.close();
    }
    return 0;
  }

  /**
   * Each day field holds 1 for set and 0 for unset. isEveryday, isNone and isDateEnabled compare
   * with exactly 1 or 0, so any other value counts as neither.
   */
  public static class Week {
    int monday = 0;
    int tuesday = 0;
    int wednesday = 0;
    int thursday = 0;
    int friday = 0;
    int saturday = 0;
    int sunday = 0;

    public Week() {
    }

    /**
     * ContentValues.getAsInteger returns null for a missing key, and unboxing that throws. Every
     * day key must therefore be present.
     */
    public Week(ContentValues values) {
      Load(values);
    }

    public Week(ContentValues values, String alias) {
      Load(values, alias);
    }

    public Week(Bundle outState) {
      Load(outState);
    }

    public Week(Bundle outState, String alias) {
      Load(outState, alias);
    }

    public Week(int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {
      this.monday = monday;
      this.tuesday = tuesday;
      this.wednesday = wednesday;
      this.thursday = thursday;
      this.friday = friday;
      this.saturday = saturday;
      this.sunday = sunday;
    }

    public void Save(Bundle outState) {
      Save(outState, "");
    }

    /**
     * Keys are the English day name plus the alias. Alias "Inact", which Hydrometer uses, gives
     * "MondayInact" through "SundayInact".
     */
    public void Save(Bundle outState, String alias) {
      outState.putInt("Monday" + alias, monday);
      outState.putInt("Tuesday" + alias, tuesday);
      outState.putInt("Wednesday" + alias, wednesday);
      outState.putInt("Thursday" + alias, thursday);
      outState.putInt("Friday" + alias, friday);
      outState.putInt("Saturday" + alias, saturday);
      outState.putInt("Sunday" + alias, sunday);
    }

    public void Save(ContentValues values) {
      Save(values, "");
    }

    public void Save(ContentValues values, String alias) {
      values.put("Monday" + alias, monday);
      values.put("Tuesday" + alias, tuesday);
      values.put("Wednesday" + alias, wednesday);
      values.put("Thursday" + alias, thursday);
      values.put("Friday" + alias, friday);
      values.put("Saturday" + alias, saturday);
      values.put("Sunday" + alias, sunday);
    }

    public void Save(SharedPreferences.Editor editor) {
      Save(editor, "");
    }

    public void Save(SharedPreferences.Editor editor, String alias) {
      editor.putInt("Monday" + alias, monday);
      editor.putInt("Tuesday" + alias, tuesday);
      editor.putInt("Wednesday" + alias, wednesday);
      editor.putInt("Thursday" + alias, thursday);
      editor.putInt("Friday" + alias, friday);
      editor.putInt("Saturday" + alias, saturday);
      editor.putInt("Sunday" + alias, sunday);
    }

    public void Load(Bundle inState) {
      Load(inState, "");
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so an absent day loads as unset.
     */
    public void Load(Bundle inState, String alias) {
      monday = inState.getInt("Monday" + alias);
      tuesday = inState.getInt("Tuesday" + alias);
      wednesday = inState.getInt("Wednesday" + alias);
      thursday = inState.getInt("Thursday" + alias);
      friday = inState.getInt("Friday" + alias);
      saturday = inState.getInt("Saturday" + alias);
      sunday = inState.getInt("Sunday" + alias);
    }

    public void Load(ContentValues values) {
      Load(values, "");
    }

    /**
     * Each of the seven keys must exist, or the unboxing of a null Integer throws.
     */
    public void Load(ContentValues values, String alias) {
      monday = values.getAsInteger("Monday" + alias);
      tuesday = values.getAsInteger("Tuesday" + alias);
      wednesday = values.getAsInteger("Wednesday" + alias);
      thursday = values.getAsInteger("Thursday" + alias);
      friday = values.getAsInteger("Friday" + alias);
      saturday = values.getAsInteger("Saturday" + alias);
      sunday = values.getAsInteger("Sunday" + alias);
    }

    public void Load(PersistableBundle inState) {
      Load(inState, "");
    }

    /**
     * Missing keys load as 0, the same as Bundle.
     */
    public void Load(PersistableBundle inState, String alias) {
      monday = inState.getInt("Monday" + alias);
      tuesday = inState.getInt("Tuesday" + alias);
      wednesday = inState.getInt("Wednesday" + alias);
      thursday = inState.getInt("Thursday" + alias);
      friday = inState.getInt("Friday" + alias);
      saturday = inState.getInt("Saturday" + alias);
      sunday = inState.getInt("Sunday" + alias);
    }

    public void Load(SharedPreferences sharedPref) {
      Load(sharedPref, "");
    }

    /**
     * Explicit 0 defaults make missing preferences load as unset days.
     */
    public void Load(SharedPreferences sharedPref, String alias) {
      monday = sharedPref.getInt("Monday" + alias, 0);
      tuesday = sharedPref.getInt("Tuesday" + alias, 0);
      wednesday = sharedPref.getInt("Wednesday" + alias, 0);
      thursday = sharedPref.getInt("Thursday" + alias, 0);
      friday = sharedPref.getInt("Friday" + alias, 0);
      saturday = sharedPref.getInt("Saturday" + alias, 0);
      sunday = sharedPref.getInt("Sunday" + alias, 0);
    }

    /**
     * All seven days set gives the every-day text, and no days set gives loc_none. Otherwise the
     * set days are listed Monday to Sunday. Four or more days in portrait use abbreviations to
     * keep the text short. For example, Monday, Wednesday, Friday and Saturday in portrait use the
     * short names.
     */
    public StringBuilder getStatusDay(Context context) {
      StringBuilder sb;
      if (isEveryday()) {
        sb = new StringBuilder(context.getString(R.string.loc_everyDay_2));
      } else {
        List<String> names = new ArrayList<>();
        List<String> abbreviations = new ArrayList<>();
        if (monday == 1) {
          names.add(context.getString(R.string.com_WeekDaysMonday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysMon_2));
        }
        if (tuesday == 1) {
          names.add(context.getString(R.string.com_WeekDaysTuesday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysTue_2));
        }
        if (wednesday == 1) {
          names.add(context.getString(R.string.com_WeekDaysWednesday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysWed_2));
        }
        if (thursday == 1) {
          names.add(context.getString(R.string.com_WeekDaysThursday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysThu_2));
        }
        if (friday == 1) {
          names.add(context.getString(R.string.com_WeekDaysFriday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysFri_2));
        }
        if (saturday == 1) {
          names.add(context.getString(R.string.com_WeekDaysSaturday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysSat_2));
        }
        if (sunday == 1) {
          names.add(context.getString(R.string.com_WeekDaysSunday_2));
          abbreviations.add(context.getString(R.string.com_WeekDaysSun_2));
        }
        int count = names.size();
        sb = new StringBuilder();
        if (count == 0) {
          sb.append(context.getString(R.string.loc_none));
        } else {
          // Read from a resource so that the configuration in effect picks portrait or landscape.
          boolean isPortrait = !context.getResources().getBoolean(R.bool.com_isLandscape);
          if (count > 3 && isPortrait) {
            appendDays(context, sb, abbreviations);
          } else {
            appendDays(context, sb, names);
          }
        }
      }
      return sb;
    }

    /**
     * The caller guarantees a non-empty list. Items are joined as first, then ", " before each
     * middle item, then a space, the localised "and" and a space before the last. For example, [A,
     * B, C] becomes "A, B and C", [A, B] becomes "A and B", and [A] stays "A".
     */
    private void appendDays(Context context, StringBuilder sb, List<String> days) {
      sb.append(days.get(0));
      if (days.size() > 1) {
        for (int i = 1; i < days.size() - 1; i++) {
          sb.append(", ");
          sb.append(days.get(i));
        }
        sb.append(" ");
        sb.append(context.getString(R.string.loc_and_2));
        sb.append(" ");
        sb.append(days.get(days.size() - 1));
      }
    }

    public boolean isEveryday() {
      return monday == 1 && tuesday == 1 && wednesday == 1 && thursday == 1 && friday == 1 && saturday == 1 && sunday == 1;
    }

    public boolean isNone() {
      return monday == 0 && tuesday == 0 && wednesday == 0 && thursday == 0 && friday == 0 && saturday == 0 && sunday == 0;
    }

    /**
     * Day-of-week codes run from 0 for Sunday to 6 for Saturday, as the case comments mark. Any
     * other code returns false.
     */
    public boolean isDateEnabled(Data date) {
      switch (date.GetDayofWeek()) {
        case 0:// Sunday
          return sunday == 1;
        case 1:// Monday
          return monday == 1;
        case 2:// Tuesday
          return tuesday == 1;
        case 3:// Wednesday
          return wednesday == 1;
        case 4:// Thursday
          return thursday == 1;
        case 5:// Friday
          return friday == 1;
        case 6:// Saturday
          return saturday == 1;
      }
      return false;
    }

    /**
     * This overloads rather than overrides Object.equals. It is chosen only when the argument's
     * static type is Week; collections and equals(Object) still compare identity. A null argument
     * throws.
     */
    public boolean equals(Week o) {
      return monday == o.monday &&
        tuesday == o.tuesday &&
        wednesday == o.wednesday &&
        thursday == o.thursday &&
        friday == o.friday &&
        saturday == o.saturday &&
        sunday == o.sunday;
    }
  }

  /**
   * One meter's settings plus formatters built from digitsVolume and digitsDecimal. Every path
   * that fills the digits ends with setFormater, which keeps the formatters in step with the
   * digits.
   */
  public static class Hydrometer {
    /**
     * Used as the id and meter type of the no-argument constructor; isDefined tests the id against
     * it.
     */
    public static final int UNDEFINED = -1;
    public static final int METER_TYPE_WATER = 0;
    // Gas
    public static final int METER_TYPE_GAS = 1;
    // Electricity
    public static final int METER_TYPE_ELECTRICITY = 2;
    /**
     * These key names are shared by Bundles, intent extras and SharedPreferences, so renaming one
     * breaks stored preferences and extras already in flight.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_Name = "Name";
    public static final String KEY_Number = "Number";
    public static final String KEY_MeterType = "MeterType";
    public static final String KEY_Rates = "Rates";
    public static final String KEY_RateVariable1 = "RateVariable1";
    public static final String KEY_RateVariable2 = "RateVariable2";
    public static final String KEY_RateVariable3 = "RateVariable3";
    public static final String KEY_RateFixed = "RateFixed";
    public static final String KEY_Favorite = "Favorite";
    public static final String KEY_GroupId = "idGroup";
    public static final String KEY_Warning1Above = "Warning1Above";
    public static final String KEY_Warning1Below = "Warning1Below";
    public static final String KEY_Warning2Above = "Warning2Above";
    public static final String KEY_Warning2Below = "Warning2Below";
    public static final String KEY_DigitsVolume = "DigitsVolume";
    public static final String KEY_DigitsDecimal = "DigitsDecimal";
    private static final String KEY_IsGroup = "IsGroup";
    private static final String KEY_HasOthers = "hasOthers";
    private long id;
    private String name;
    private String number;
    private int meterType;
    private int rates;
    private float rateVariable1;
    private float rateVariable2;
    private float rateVariable3;
    private float rateFixed;
    private int favorite;
    private long groupId;
    private boolean isGroup;
    private int digitsVolume;
    private int digitsDecimal;
    private Week weekInactive;
    private boolean hasOthers;
    private int warning1Above;
    private int warning1Below;
    private int warning2Above;
    private int warning2Below;
    /**
     * formatter shows digitsDecimal fraction digits, and formatterM3 shows the 3 digits
     * GetDigitsLiter gives for m3. formatDecimalReading exists only when digitsDecimal is above 0
     * and is null otherwise. maxLenght is the width of the widest reading, and formatNumber is
     * created on first use.
     */
    private DecimalFormat formatter;
    private DecimalFormat formatterM3;
    private DecimalFormat formatDecimalReading;
    private int maxLenght;
    private NumberFormat formatNumber;

    /**
     * Defaults: id and meter type UNDEFINED, group 0, favourite 1, one rate, zero rates and
     * warnings, 5 volume digits, 0 decimals, an empty week, not a group, hasOthers true.
     */
    public Hydrometer() {
      this(UNDEFINED, "", "", UNDEFINED, 0, 1, 1, 0f, 0f, 0f, 0f, 5, 0, new Week(),
        0, 0, 0, 0, false, true);
    }

    /**
     * weekInactive is created first because setHydrometer loads into it. A nested Bundle under
     * "meters" is preferred. On API 22 or later, a non-Bundle "meters" value is cast to
     * PersistableBundle. With no "meters" entry, no setter runs, fields keep Java defaults and
     * setFormater is not called.
     */
    public Hydrometer(Bundle args) {
      this.weekInactive = new Week();
      Bundle readingBundle = args.getBundle("meters");
      if (readingBundle != null) {
        setHydrometer(readingBundle);
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && args.get("meters") != null) {
          setHydrometer((PersistableBundle) args.get("meters"));
        }
      }
    }

    /**
     * Bundle getters give 0 or false for missing keys, so an absent digitsVolume becomes 0 rather
     * than the default 5 used by the preferences constructor. The name falls back to "FullName",
     * then to "".
     */
    private void setHydrometer(Bundle args) {
      this.id = args.getLong(KEY_ID);
      this.name = args.getString(KEY_Name, args.getString("FullName", ""));
      this.number = args.getString(KEY_Number, "");
      this.meterType = args.getInt(KEY_MeterType);
      this.rates = args.getInt(KEY_Rates);
      this.rateVariable1 = args.getFloat(KEY_RateVariable1);
      this.rateVariable2 = args.getFloat(KEY_RateVariable2);
      this.rateVariable3 = args.getFloat(KEY_RateVariable3);
      this.rateFixed = args.getFloat(KEY_RateFixed);
      this.favorite = args.getInt(KEY_Favorite);
      this.groupId = args.getLong(KEY_GroupId);
      this.isGroup = args.getBoolean(KEY_IsGroup);
      this.digitsVolume = args.getInt(KEY_DigitsVolume);
      this.digitsDecimal = args.getInt(KEY_DigitsDecimal);
      this.hasOthers = args.getBoolean(KEY_HasOthers);
      // The week is loaded from the same flat Bundle with the "Inact" suffix that getArguments
      // writes.
      this.weekInactive.Load(args, "Inact");
      this.warning1Above = args.getInt(KEY_Warning1Above);
      this.warning1Below = args.getInt(KEY_Warning1Below);
      this.warning2Above = args.getInt(KEY_Warning2Above);
      this.warning2Below = args.getInt(KEY_Warning2Below);
      // Must run last, since it reads digitsVolume and digitsDecimal.
      setFormater();
    }

    /**
     * PersistableBundle has no float getter, so rates are read as doubles. These are the keys
     * getArgumentsShortCut writes as doubles.
     */
    private void setHydrometer(PersistableBundle args) {
      this.id = args.getLong(KEY_ID);
      this.name = args.getString(KEY_Name, args.getString("FullName", ""));
      this.number = args.getString(KEY_Number, "");
      this.meterType = args.getInt(KEY_MeterType);
      this.rates = args.getInt(KEY_Rates);
      this.rateVariable1 = (float) args.getDouble(KEY_RateVariable1);
      this.rateVariable2 = (float) args.getDouble(KEY_RateVariable2);
      this.rateVariable3 = (float) args.getDouble(KEY_RateVariable3);
      this.rateFixed = (float) args.getDouble(KEY_RateFixed);
      this.favorite = args.getInt(KEY_Favorite);
      this.groupId = args.getLong(KEY_GroupId);
      this.isGroup = args.getBoolean(KEY_IsGroup);
      this.digitsVolume = args.getInt(KEY_DigitsVolume);
      this.digitsDecimal = args.getInt(KEY_DigitsDecimal);
      this.hasOthers = args.getBoolean(KEY_HasOthers);
      this.weekInactive.Load(args, "Inact");
      this.warning1Above = args.getInt(KEY_Warning1Above);
      this.warning1Below = args.getInt(KEY_Warning1Below);
      this.warning2Above = args.getInt(KEY_Warning2Above);
      this.warning2Below = args.getInt(KEY_Warning2Below);
      setFormater();
    }

    /**
     * Defaults here differ from the other constructors: warning thresholds default to 50 and 80,
     * rates to 1 and digitsVolume to 5. The id defaults to UNDEFINED, so an empty preferences file
     * gives an undefined meter.
     */
    public Hydrometer(SharedPreferences sharedPref) {
      this.id = sharedPref.getLong(KEY_ID, UNDEFINED);
      this.name = sharedPref.getString(KEY_Name, sharedPref.getString("FullName", ""));
      this.number = sharedPref.getString(KEY_Number, "");
      this.meterType = sharedPref.getInt(KEY_MeterType, 0);
      this.rates = sharedPref.getInt(KEY_Rates, 1);
      this.rateVariable1 = sharedPref.getFloat(KEY_RateVariable1, 0);
      this.rateVariable2 = sharedPref.getFloat(KEY_RateVariable2, 0);
      this.rateVariable3 = sharedPref.getFloat(KEY_RateVariable3, 0);
      this.rateFixed = sharedPref.getFloat(KEY_RateFixed, 0);
      this.favorite = sharedPref.getInt(KEY_Favorite, 0);
      this.groupId = sharedPref.getLong(KEY_GroupId, 0);
      this.isGroup = sharedPref.getBoolean(KEY_IsGroup, false);
      this.digitsVolume = sharedPref.getInt(KEY_DigitsVolume, 5);
      this.digitsDecimal = sharedPref.getInt(KEY_DigitsDecimal, 0);
      this.hasOthers = sharedPref.getBoolean(KEY_HasOthers, false);
      this.weekInactive = new Week();
      this.weekInactive.Load(sharedPref, "Inact");
      this.warning1Above = sharedPref.getInt(KEY_Warning1Above, 50);
      this.warning1Below = sharedPref.getInt(KEY_Warning1Below, 0);
      this.warning2Above = sharedPref.getInt(KEY_Warning2Above, 80);
      this.warning2Below = sharedPref.getInt(KEY_Warning2Below, 0);
      setFormater();
    }

    /**
     * Zero rates and an empty inactive week, then delegates onward.
     */
    public Hydrometer(long id, String name, String number, int meterType, int rates, int digitsVolume, int digitsDecimal) {
      this(id, name, number, meterType, rates, 0f, 0f, 0f, 0f, digitsVolume, digitsDecimal,
        new Week());
    }

    /**
     * Fills group 0, favourite 1, zero warnings, isGroup false and hasOthers true.
     */
    public Hydrometer(long id, String name, String number, int meterType, int rates, float rateVariable1, float rateVariable2,
                      float rateVariable3, float rateFixed, int digitsVolume, int digitsDecimal, Week weekInactive) {
      this(id, name, number, meterType, 0L, 1, rates,
        rateVariable1, rateVariable2, rateVariable3, rateFixed, digitsVolume, digitsDecimal, weekInactive,
        0, 0,
        0, 0,
        false, true);
    }

    /**
     * weekInactive is stored as passed, so later changes made through the caller's reference or
     * getWeekInactive affect this meter.
     */
    public Hydrometer(long id, String name, String number, int meterType, long groupId, int favorite, int rates,
                      float rateVariable1, float rateVariable2, float rateVariable3, float rateFixed,
                      int digitsVolume, int digitsDecimal, Week weekInactive, int warning1Above, int warning1Below,
                      int warning2Above, int warning2Below, boolean isGroup, boolean hasOthers) {
      this.id = id;
      this.name = name;
      this.number = number;
      this.meterType = meterType;
      this.rates = rates;
      this.rateVariable1 = rateVariable1;
      this.rateVariable2 = rateVariable2;
      this.rateVariable3 = rateVariable3;
      this.rateFixed = rateFixed;
      this.groupId = groupId;
      this.isGroup = isGroup;
      this.favorite = favorite;
      this.digitsVolume = digitsVolume;
      this.digitsDecimal = digitsDecimal;
      this.hasOthers = hasOthers;
      this.weekInactive = weekInactive;
      this.warning1Above = warning1Above;
      this.warning1Below = warning1Below;
      this.warning2Above = warning2Above;
      this.warning2Below = warning2Below;
      setFormater();
    }

    /**
     * Nested under "meters", which is the shape Hydrometer(Bundle) checks first.
     */
    public void SaveData(Bundle outState) {
      Bundle meterBundle = getArguments();
      outState.putBundle("meters", meterBundle);
    }

    /**
     * apply writes in the background. The key set mirrors the preferences constructor, so a save
     * followed by a load round-trips every field.
     */
    public void SaveData(SharedPreferences sharedPref) {
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putLong(KEY_ID, id);
      editor.putString(KEY_Name, name);
      editor.putString(KEY_Number, number);
      editor.putInt(KEY_MeterType, meterType);
      editor.putInt(KEY_Rates, rates);
      editor.putFloat(KEY_RateVariable1, rateVariable1);
      editor.putFloat(KEY_RateVariable2, rateVariable2);
      editor.putFloat(KEY_RateVariable3, rateVariable3);
      editor.putFloat(KEY_RateFixed, rateFixed);
      editor.putLong(KEY_GroupId, groupId);
      editor.putBoolean(KEY_IsGroup, isGroup);
      editor.putInt(KEY_Favorite, favorite);
      editor.putInt(KEY_DigitsVolume, digitsVolume);
      editor.putInt(KEY_DigitsDecimal, digitsDecimal);
      editor.putBoolean(KEY_HasOthers, hasOthers);
      weekInactive.Save(editor, "Inact");

      editor.putInt(KEY_Warning1Above, warning1Above);
      editor.putInt(KEY_Warning1Below, warning1Below);
      editor.putInt(KEY_Warning2Above, warning2Above);
      editor.putInt(KEY_Warning2Below, warning2Below);

      editor.apply();
    }

    public void SaveIntent(Intent i) {
      Bundle meterBundle = getArguments();
      i.putExtra("meters", meterBundle);
    }

    /**
     * A flat Bundle with rates as floats and the week under the "Inact" suffix.
     * setHydrometer(Bundle) reads exactly these keys.
     */
    public Bundle getArguments() {
      Bundle meterBundle = new Bundle();
      meterBundle.putLong(KEY_ID, id);
      meterBundle.putString(KEY_Name, name);
      meterBundle.putString(KEY_Number, number);
      meterBundle.putInt(KEY_MeterType, meterType);
      meterBundle.putInt(KEY_Rates, rates);
      meterBundle.putFloat(KEY_RateVariable1, rateVariable1);
      meterBundle.putFloat(KEY_RateVariable2, rateVariable2);
      meterBundle.putFloat(KEY_RateVariable3, rateVariable3);
      meterBundle.putFloat(KEY_RateFixed, rateFixed);
      meterBundle.putLong(KEY_GroupId, groupId);
      meterBundle.putBoolean(KEY_IsGroup, isGroup);
      meterBundle.putInt(KEY_Favorite, favorite);
      meterBundle.putInt(KEY_DigitsVolume, digitsVolume);
      meterBundle.putInt(KEY_DigitsDecimal, digitsDecimal);
      meterBundle.putBoolean(KEY_HasOthers, hasOthers);
      weekInactive.Save(meterBundle, "Inact");
      meterBundle.putInt(KEY_Warning1Above, warning1Above);
      meterBundle.putInt(KEY_Warning1Below, warning1Below);
      meterBundle.putInt(KEY_Warning2Above, warning2Above);
      meterBundle.putInt(KEY_Warning2Below, warning2Below);
      return meterBundle;
    }

    /**
     * Overwrites the four rate keys with double values, matching the getDouble reads in
     * setHydrometer(PersistableBundle).
     */
    public Bundle getArgumentsShortCut() {
      Bundle args = getArguments();
      args.putDouble(KEY_RateVariable1, rateVariable1);
      args.putDouble(KEY_RateVariable2, rateVariable2);
      args.putDouble(KEY_RateVariable3, rateVariable3);
      args.putDouble(KEY_RateFixed, rateFixed);
      return args;
    }

    public long getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getNumber() {
      return number;
    }

    public int getMeterType() {
      return meterType;
    }

    public int getRates() {
      return rates;
    }

    public float getRateVariable1() {
      return rateVariable1;
    }

    public float getRateVariable2() {
      return rateVariable2;
    }

    public float getRateVariable3() {
      return rateVariable3;
    }

    public float getRateFixed() {
      return rateFixed;
    }

    /**
     * True when any variable or fixed rate is non-zero.
     */
    public boolean hasRate() {
      return rateVariable1 != 0 || rateVariable2 != 0 || rateVariable3 != 0 || rateFixed != 0;
    }

    /**
     * rates counts reading registers. Two or more enable the second pair of readings in the
     * consumption sums, and three enables the third.
     */
    public boolean hasReading2() {
      return getRates() >= 2;
    }

    public boolean hasReading3() {
      return getRates() >= 3;
    }

    public long getGroupId() {
      return groupId;
    }

    public boolean IsGroup() {
      return isGroup;
    }

    public int getFavorite() {
      return favorite;
    }

    public void setFavorite(int favorite) {
      this.favorite = favorite;
    }

    public int getDigitsVolume() {
      return digitsVolume;
    }

    public int getDigitsDecimal() {
      return digitsDecimal;
    }

    /**
     * max is 10^digitsVolume plus one smallest fraction step. For digitsVolume 5 and digitsDecimal
     * 2 that is 100000.01, which in a locale with comma grouping formats as "100,000.01", so
     * maxLenght is 10. The decimal reading format pads with fixed-width zeros, so 123.4 becomes
     * "00123.40".
     */
    private void setFormater() {
      formatter = Local.getFormater(this.digitsDecimal);
      formatterM3 = Local.getFormater(GetDigitsLiter(unitM3));
      double max = (Math.pow((double) 10, this.digitsVolume) + Math.pow((double) 10, -this.digitsDecimal));
      maxLenght = formatter.format(max).length();
      if (useDecimalInput()) {
        formatDecimalReading = new DecimalFormat("#");
        formatDecimalReading.setMaximumIntegerDigits(this.digitsVolume);
        formatDecimalReading.setMinimumIntegerDigits(this.digitsVolume);
        formatDecimalReading.setMaximumFractionDigits(this.digitsDecimal);
        formatDecimalReading.setMinimumFractionDigits(this.digitsDecimal);
        formatDecimalReading.setGroupingUsed(false);
      } else {
        formatDecimalReading = null;
      }
    }

    /**
     * Decimal meters share formatDecimalReading whatever the unit. Other meters get a new format
     * each call with fixed integer width: digitsVolume for m3 and kWh, +2 for ft3, +3 for gallons.
     * An unknown unit gets plain "#". DecimalFormat drops leading digits beyond the maximum, so an
     * oversize value loses its high digits.
     */
    private DecimalFormat getFormatReading(int unitMeasure) {
      if (useDecimalInput()) {
        return formatDecimalReading;
      }
      DecimalFormat formater = new DecimalFormat("#");
      switch (unitMeasure) {
        case Local.unitM3:
          //m3
          formater.setMaximumIntegerDigits(this.digitsVolume);
          formater.setMinimumIntegerDigits(this.digitsVolume);
          formater.setMaximumFractionDigits(GetDigitsLiter(unitM3));
          formater.setMinimumFractionDigits(0);
          break;
        case Local.unitFt3:
          //ft3
          formater.setMaximumIntegerDigits(this.digitsVolume + 2);
          formater.setMinimumIntegerDigits(this.digitsVolume + 2);
          break;
        case Local.unitGal:
          //gal
          formater.setMaximumIntegerDigits(this.digitsVolume + 3);
          formater.setMinimumIntegerDigits(this.digitsVolume + 3);
          break;
        case Local.unitkWh:
          //kWh
          formater.setMaximumIntegerDigits(this.digitsVolume);
          formater.setMinimumIntegerDigits(this.digitsVolume);
          break;
      }
      formater.setGroupingUsed(false);
      return formater;
    }

    /**
     * useM3 picks the 3-fraction format, otherwise the meter's digitsDecimal format; both patterns
     * use a dot separator.
     */
    public String getPattern(boolean useM3) {
      if (useM3) {
        return Local.getPattern(formatterM3);
      } else {
        return Local.getPattern(formatter);
      }
    }

    /**
     * A non-decimal m3 meter reports "General" instead of a digit pattern; every other case gives
     * the reading formatter's pattern.
     */
    public String getPatternReading(int unitMeasure) {
      if (unitMeasure == unitM3 && !useDecimalInput()) {
        return "General";
      }
      return Local.getPattern(getFormatReading(unitMeasure));
    }

    public boolean isDefined() {
      return this.id != UNDEFINED;
    }

    public boolean useDecimalInput() {
      return this.digitsDecimal > 0;
    }

    /**
     * A non-decimal m3 meter stores litres and divides by 1000, so 123456 becomes 123.456. Decimal
     * meters are rounded to digitsDecimal. A non-decimal meter in another unit returns the value
     * unchanged.
     */
    public double GetReading(double reading, int unitMeasure) {
      if (unitMeasure == unitM3 && !useDecimalInput()) {
        return reading / Local.GetDecimalLitersUnit(unitMeasure);
      } else {
        return (this.digitsDecimal > 0) ? Misc.Round(reading, this.digitsDecimal) : reading;
      }
    }

    /**
     * Decimal meters may be padded on the left with sStrings.duplicate("  ", ...) sized by how
     * much shorter the text is than maxLenght; padLeft is ignored otherwise. A non-decimal m3
     * reading is divided by 1000 first, so 123456 with 5 volume digits prints "00123.456".
     */
    public String getReadingFormated(double reading, int unitMeasure, boolean padLeft) {
      if (useDecimalInput()) {
        String strReading = getFormatReading(unitMeasure).format(reading);
        if (padLeft) {
          String str = sStrings.duplicate("  ", (this.maxLenght - strReading.length()));
          strReading = str.concat(strReading);
        }
        return strReading;
      } else {// NON decimal
        if (unitMeasure == unitM3) {
          reading = reading / Local.GetDecimalLitersUnit(unitMeasure);
        }
        return getFormatReading(unitMeasure).format(reading);
      }
    }

    /**
     * Needs digitsDecimal above 0, since formatDecimalReading is null otherwise. The clone keeps
     * the shared formatter's locale separator while this copy switches to a dot.
     */
    public String getReadingInputDecimal(double reading) {
      DecimalFormat decimalFormat = (DecimalFormat) formatDecimalReading.clone();
      Local.setDecimalSeparatorDot(decimalFormat);
      return decimalFormat.format(reading);
    }

    /**
     * Splits the text Misc.getString gives for the reading at 0 digits.
     */
    public String getReadingInputVolume(int digitsLiters, double reading) {
      return getReadingInputVolume(digitsLiters, Misc.getString(reading, 0));
    }

    /**
     * The volume part is everything but the last digitsLiters characters, or "0" if the text is
     * not longer than that. A part shorter than digitsVolume is prefixed with
     * sStrings.duplicate("0", difference). For example, "123456" with 3 liter digits gives volume
     * text "123" before padding.
     */
    private String getReadingInputVolume(int digitsLiters, String reading) {
      String volume;
      if (reading.length() > digitsLiters) {
        volume = reading.substring(0, reading.length() - digitsLiters);
      } else {
        volume = "0";
      }
      if (getDigitsVolume() > volume.length()) {
        String str = sStrings.duplicate("0", getDigitsVolume() - volume.length());
        return str.concat(volume);
      } else {
        return volume;
      }
    }

    public String getReadingInputLitre(int digitsLiters, double reading) {
      return getReadingInputLitre(digitsLiters, Misc.getString(reading, 0));
    }

    /**
     * Takes the last digitsLiters characters, or "" when digitsLiters is 0. Shorter text is
     * prefixed with sStrings.duplicate("0", difference). For example, "123456" with 3 gives "456".
     * The inner substring spans the whole tail, so it returns the tail unchanged.
     */
    private String getReadingInputLitre(int digitsLiters, String reading) {
      String litres;
      if (reading.length() >= digitsLiters) {
        String strLitre = reading.substring(reading.length() - digitsLiters, reading.length());
        litres = digitsLiters == 0 ? "" : strLitre.substring(0, digitsLiters);
      } else {
        String str = sStrings.duplicate("0", digitsLiters - reading.length());
        litres = str.concat(reading);
      }
      return litres;
    }

    /**
     * Rounds to the meter's decimals; with digitsDecimal 0 the result is rounded to a whole
     * number.
     */
    public double GetConsumption(double value) {
      return Misc.Round(value, this.digitsDecimal);
    }

    /**
     * The label is picked with the 1000 threshold and lowercased, matching the switch to m3 made
     * in GetConsumptionString.
     */
    public String GetConsumptionStringResUnit(Context context, double value, int unitMeasure) {
      return GetConsumptionString(value, unitMeasure)
        .concat(" ")
        .concat(context.getString(GetResUnitConsumption(value, unitMeasure)).toLowerCase());
    }

    /**
     * A non-decimal water meter in m3 shows 800 as "800" litres but 2500 as "2.500" in m3, with
     * the separator set by locale. A gas meter in that unit always divides, so 800 shows as
     * "0.800".
     */
    public String GetConsumptionString(double value, int unitMeasure) {
      if (UseM3(value, unitMeasure)) {
        return this.formatterM3.format(value / Local.GetDecimalLitersUnit(unitMeasure));
      } else {
        return this.formatter.format(value);
      }
    }

    /**
     * Numeric twin of GetConsumptionString: divides by 1000 exactly when that method would switch
     * to m3.
     */
    public double GetConsumption(double value, int unitMeasure) {
      if (UseM3(value, unitMeasure)) {
        return value / Local.GetDecimalLitersUnit(unitMeasure);
      } else {
        return value;
      }
    }

    public String GetAverageStringResUnit(Context context, double value, int unitMeasure) {
      return GetAverageString(value, unitMeasure)
        .concat(" ")
        .concat(context.getString(GetResUnitConsumption(value, unitMeasure)).toLowerCase());
    }

    /**
     * Non-decimal, non-gas averages below 100 use the locale number format after rounding to one
     * digit, so 42.37 shows as "42.4". Other averages use the consumption format.
     */
    public String GetAverageString(double value, int unitMeasure) {
      if (showNormalConsumption(value)) {
        return GetConsumptionString(value, unitMeasure);
      } else {
        if (formatNumber == null) {
          formatNumber = NumberFormat.getNumberInstance();
        }
        return formatNumber.format(Misc.Round(value, 1));
      }
    }

    /**
     * True for decimal meters, gas meters, or values of 100 and up.
     */
    public boolean showNormalConsumption(double value) {
      return useDecimalInput() || value >= 100 || meterType == Hydrometer.METER_TYPE_GAS;
    }

    /**
     * The m3 switch happens at 1000, for example at 1000 litres.
     */
    public boolean UseM3(double value, int unitMeasure) {
      return UseM3(value >= 1000, unitMeasure);
    }

    /**
     * Only non-decimal meters in unitM3 ever switch. Gas switches at any value, while other types
     * need showM3.
     */
    public boolean UseM3(boolean showM3, int unitMeasure) {
      return unitMeasure == unitM3 && !useDecimalInput()
        && (showM3 || meterType == METER_TYPE_GAS);
    }

    public int GetUnitMeasure(Context context) {
      return GetUnitMeasure(context, this.getMeterType());
    }

    /**
     * Gas follows the gas-unit preference and electricity is always kWh. Every other type,
     * including UNDEFINED, follows the water preference. If reading a preference throws, the error
     * is shown and unitM3 is returned.
     */
    public static int GetUnitMeasure(Context context, int meterType) {
      try {
        switch (meterType) {
          case METER_TYPE_GAS:
            return GeneralPreference.GetUnitMeasureGas(context);
          case METER_TYPE_ELECTRICITY:
            return Local.unitkWh;
          default:
            return GeneralPreference.GetUnitMeasureWater(context);
        }
      } catch (Exception e) {
        Message.ShowError(e, context);
      }
      return Local.unitM3;
    }

    /**
     * In the default branch, the m3 symbol is used only when both the normal display and the m3
     * switch apply; otherwise the litre symbol.
     */
    public int GetResUnitConsumptionAbrev(double value, int unitMeasure) {
      switch (unitMeasure) {
        case Local.unitFt3:
          return R.string.loc_unit_cubic_foot_simb;
        case Local.unitGal:
          return R.string.loc_unit_gallon_simb;
        case Local.unitkWh:
          return R.string.loc_unit_kwh_simb;
        default:
          if (showNormalConsumption(value) && UseM3(value, unitMeasure)) {
            return R.string.loc_unit_cubic_meter_simb;
          } else {
            return R.string.loc_unit_litre_simb;
          }
      }
    }

    /**
     * The litre label is used below 1000. This mirrors the switch in GetConsumptionString for
     * water meters.
     */
    public int GetResUnitConsumption(double value, int unitMeasure) {
      return GetResUnitConsumption(value < 1000, unitMeasure);
    }

    /**
     * Decimal meters are always labelled in litres. Non-decimal water meters use litres only when
     * showLitre is set. Any other type in the default branch gets the m3 symbol.
     */
    public int GetResUnitConsumption(boolean showLitre, int unitMeasure) {
      switch (unitMeasure) {
        case Local.unitFt3:
          return R.string.loc_unit_cubic_foot_simb;
        case Local.unitGal:
          return R.string.loc_unit_gallon_plural;
        case Local.unitkWh:
          return R.string.loc_unit_kwh_simb;
        default:
          if (useDecimalInput() || (showLitre && meterType == METER_TYPE_WATER)) {
            return R.string.loc_unit_litre_plural;
          } else {
            return R.string.loc_unit_cubic_meter_simb;
          }
      }
    }

    /**
     * 3 fraction digits only when the value is shown in m3, otherwise 1, using the same condition
     * as GetResUnitConsumption.
     */
    public int getFractionDigitsGraph(boolean showLitre, int unitMeasure) {
      switch (unitMeasure) {
        case Local.unitFt3:
          return 1;
        case Local.unitGal:
          return 1;
        case Local.unitkWh:
          return 1;
        default:
          if (useDecimalInput() || (showLitre && meterType == METER_TYPE_WATER)) {
            return 1;
          } else {
            return 3;
          }
      }
    }

    public int GetResUnitReading(int unitMeasure) {
      return GetResUnitReading(unitMeasure, useDecimalInput());
    }

    /**
     * ft3, gallon and kWh have fixed symbols. Every other unit shows litres for decimal meters and
     * m3 for non-decimal ones.
     */
    private static int GetResUnitReading(int unitMeasure, boolean useDecimalInput) {
      switch (unitMeasure) {
        case Local.unitFt3:
          return R.string.loc_unit_cubic_foot_simb;
        case Local.unitGal:
          return R.string.loc_unit_gallon_simb;
        case Local.unitkWh:
          return R.string.loc_unit_kwh_simb;
        default:
          if (useDecimalInput) {
            return R.string.loc_unit_litre_plural;
          } else {
            return R.string.loc_unit_cubic_meter_simb;
          }
      }
    }

    /**
     * Always takes the non-decimal branch, so the default unit shows the m3 symbol.
     */
    public static int GetResUnitReading(Context context, int meterType) {
      return GetResUnitReading(Hydrometer.GetUnitMeasure(context, meterType), false);
    }

    public Week getWeekInactive() {
      return weekInactive;
    }

    /**
     * The result is inverted: a date is active when its weekday is not flagged in weekInactive.
     */
    public boolean isDateActive(Data date) {
      return !weekInactive.isDateEnabled(date);
    }

    /**
     * Steps a copy one day at a time while dateEnd.isGreater(copy), counting each day reached
     * after a step. The start day is never counted, and the caller's date is left unchanged. When
     * dateEnd is not greater than date, the loop never runs and the result is 0.
     */
    public int countDays(Data date, Data dateEnd) {
      Data date1 = date.copy();
      int days = 0;
      while (dateEnd.isGreater(date1)) {
        date1.addDays(1);
        if (isDateActive(date1)) {
          days++;
        }
      }
      return days;
    }

    /**
     * Day 1 plus one month minus one day gives the month's last day; active days are then counted
     * up to it.
     */
    public int countDaysUntilEndMonth(Data date) {
      Data date1 = new Data(date.Year, date.Month, 1);
      date1.addMonths(1);
      date1.addDays(-1);
      return countDays(date, date1);
    }

    /**
     * The cursor needs the current date columns and a "DayPrev" column; getColumnIndexOrThrow
     * throws if that column is absent. A null previous day, as on the first reading, gives 0.
     */
    public int getDaysLast(Cursor c) {
      Data date = new Data(c);
      if (!c.isNull(c.getColumnIndexOrThrow("Day" + "Prev"))) {
        Data datePrev = new Data(c, "Prev");
        return countDays(datePrev, date);
      } else {
        return 0;
      }
    }

    public int getWarning1AbovePercent() {
      return warning1Above;
    }

    /**
     * A threshold of 0 disables the warning; any other value enables it.
     */
    public boolean getWarning1AboveEnabled() {
      return warning1Above != 0;
    }

    public int getWarning1BelowPercent() {
      return warning1Below;
    }

    public boolean getWarning1BelowEnabled() {
      return warning1Below != 0;
    }

    public int getWarning2AbovePercent() {
      return warning2Above;
    }

    public boolean getWarning2AboveEnabled() {
      return warning2Above != 0;
    }

    public int getWarning2BelowPercent() {
      return warning2Below;
    }

    public boolean getWarning2BelowEnabled() {
      return warning2Below != 0;
    }

    /**
     * Always true for every meter.
     */
    public boolean getNameVisible() {
      return true;
    }
  }

  /**
   * Digits 3 gives 1000, 2 gives 100 and 0 gives 1.
   */
  public static int GetDecimalLiters(int digits) {
    return (int) Math.pow((double) 10, digits);
  }

  public static int GetDecimalLitersUnit(int unitMeasure) {
    return GetDecimalLiters(GetDigitsLiter(unitMeasure));
  }

  public static int GetDigitsLiter(int unitMeasure) {
    switch (unitMeasure) {
      case unitFt3:
        //ft3
        return 2;
      case unitkWh:
        //kwh
        return 0;
      default:
        return 3;
    }
  }

  /**
   * A plain difference. A reading below the previous one gives a negative consumption, with no
   * clamping.
   */
  public static double GetConsumptionX(double reading, double readingPrev) {
    return reading - readingPrev;
  }

  /**
   * getColumnIndex returns -1 for a missing column, so "dblReading" and "dblReadingPrev" must
   * exist in the cursor.
   */
  public static double GetConsumption(Hydrometer meter, Cursor c) {
    return GetConsumption(meter, c, c.getColumnIndex("dblReadingPrev"));
  }

  public static double GetConsumption(Hydrometer meter, Cursor c, int index) {
    return GetConsumption(meter, c, c.getColumnIndex("dblReading"), index,
      c.getColumnIndex("dblReading2"), c.getColumnIndex("dblReadingPrev2"),
      c.getColumnIndex("dblReading3"), c.getColumnIndex("dblReadingPrev3"));
  }

  /**
   * The second and third register columns are read only when the meter has those rates. A
   * single-rate cursor may lack them, because their -1 indexes are never passed to getDouble.
   */
  public static double GetConsumption(Hydrometer meter, Cursor c, int index1, int index11,
                                      int index2, int index21, int index3, int index31) {
    double consumption = GetConsumptionX(c.getDouble(index1), c.getDouble(index11));
    if (meter.hasReading2()) {
      consumption += GetConsumptionX(c.getDouble(index2), c.getDouble(index21));
    }
    if (meter.hasReading3()) {
      consumption += GetConsumptionX(c.getDouble(index3), c.getDouble(index31));
    }
    return consumption;
  }

  /**
   * Same register rule as the cursor version, but keeps each rate's difference separate.
   */
  public static Consumptions GetConsumptionX(Hydrometer meter, double reading1, double readingPrev1, double reading2, double readingPrev2, double reading3, double readingPrev3) {
    Consumptions consumptions = new Consumptions();
    consumptions.consumption1 = GetConsumptionX(reading1, readingPrev1);
    if (meter.hasReading2()) {
      consumptions.consumption2 = GetConsumptionX(reading2, readingPrev2);
    }
    if (meter.hasReading3()) {
      consumptions.consumption3 = GetConsumptionX(reading3, readingPrev3);
    }
    return consumptions;
  }

  /**
   * The input is already a percentage. It is divided by 100 because the "%" pattern multiplies by
   * 100. For example, 12.34 becomes "+12.3%" and -5 becomes "-5.0%". Null gives "-" and an exact 0
   * gives "0%" with no sign.
   */
  public static String GetVariationString(Double variation) {
    if (variation == null) {
      return "-";
    } else {
      if (variation == 0) {
        return "0%";
      } else {
        DecimalFormat df = new DecimalFormat("#%");
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(1);
        df.setGroupingUsed(false);
        df.setPositivePrefix("+");
        return df.format(variation / 100);
      }
    }
  }

  /**
   * A non-DecimalFormat default instance makes the cast fail, and the plain constructor is used
   * instead. The fraction digits are fixed at exactly digits, while grouping follows the locale.
   */
  public static DecimalFormat getFormater(int digits) {
    DecimalFormat formater;
    try {
      formater = (DecimalFormat) DecimalFormat.getInstance();
    } catch (Exception e) {
      formater = new DecimalFormat();
    }
    formater.setMaximumFractionDigits(digits);
    formater.setMinimumFractionDigits(digits);
    return formater;
  }

  /**
   * Replaces every symbol with default-locale symbols, then forces the decimal separator to a dot.
   */
  private static void setDecimalSeparatorDot(DecimalFormat decimalFormater) {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    decimalFormater.setDecimalFormatSymbols(symbols);
  }

  public static String getPattern(int digits) {
    return getPattern(getFormater(digits));
  }

  /**
   * The clone keeps the caller's formatter unchanged. In a locale with comma grouping,
   * getPattern(2) gives "#,##0.00".
   */
  public static String getPattern(DecimalFormat oldFormat) {
    DecimalFormat newFormat = (DecimalFormat) oldFormat.clone();
    setDecimalSeparatorDot(newFormat);
    return newFormat.toLocalizedPattern();
  }

  /**
   * Fixed fraction digits plus a minimum integer width; for example, (3, 1) formats 5 as "005.0".
   */
  public static DecimalFormat getFormater(int digitsInteger, int digitsFraction) {
    DecimalFormat formater = getFormater(digitsFraction);
    formater.setMinimumIntegerDigits(digitsInteger);
    return formater;
  }

  /**
   * The icon is tinted to the TextView's current text color before it is placed.
   */
  public static void setTxtMeterDrawable(Context context, TextView txtMeter, int meterType) {
    setTxtMeterDrawable(context, txtMeter, Misc.GetIconColor(context, getResIconMeter(meterType), txtMeter.getCurrentTextColor()));
  }

  /**
   * setCompoundDrawables uses the drawable's own bounds, so they are set to the 16-unit padding
   * first; without them the icon would not size correctly.
   */
  public static void setTxtMeterDrawable(Context context, TextView txtMeter, Drawable drawable) {
    int padding = Misc.getPadding(context, 16);
    drawable.setBounds(0, 0, padding, padding);
    txtMeter.setCompoundDrawables(drawable, null, null, null);
    txtMeter.setCompoundDrawablePadding(Misc.getPadding(context, 6));
  }

  /**
   * Any type other than gas or electricity, including UNDEFINED, maps to the water label.
   */
  public static int getResMeterType(int meterType) {
    switch (meterType) {
      case Hydrometer.METER_TYPE_GAS:
        return R.string.loc_meterType_gas;
      case Hydrometer.METER_TYPE_ELECTRICITY:
        return R.string.loc_meterType_electricity;
      default:
        return R.string.loc_meterType_water;
    }
  }

  /**
   * Same fallback to water as getResMeterType.
   */
  public static int getResIconMeter(int meterType) {
    switch (meterType) {
      case Hydrometer.METER_TYPE_GAS:
        return R.drawable.ic_weather_windy_white;
      case Hydrometer.METER_TYPE_ELECTRICITY:
        return R.drawable.ic_electric_white;
      default:
        return R.drawable.ic_water_outline_white;
    }
  }

  /**
   * Grey variants with the same type mapping as getResIconMeter.
   */
  public static int getResIconMeterGray(int meterType) {
    switch (meterType) {
      case Hydrometer.METER_TYPE_GAS:
        return R.drawable.ic_weather_windy_grey;
      case Hydrometer.METER_TYPE_ELECTRICITY:
        return R.drawable.ic_electric_grey;
      default:
        return R.drawable.ic_water_outline_grey;
    }
  }

  /**
   * True while IS_FLAVOR_BRAZIL returns false, which it always does here.
   */
  public static boolean hasWaterType(Context context) {
    return !IS_FLAVOR_BRAZIL();
  }

}
