/*
 * Builds the general settings screen. It binds the water and gas unit lists, the meter group
 * manager and the meter shortcut, and in the hydro flavor it also binds the report email and
 * monthly reminder checkboxes. Each constructor runs LoadPreferences, which looks up preferences
 * by key and attaches listeners whose changes land in the default SharedPreferences. Results from
 * contact picking, permission requests and meter selection come back through onActivityResult and
 * onRequestPermissionsResult, matched by request code. Static helpers let other code read the
 * stored values and schedule or cancel the monthly report alarm, a PendingIntent aimed at
 * AlarmReceiver.
 */
package com.velmerex.consumption.preferences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.MyBroadcastReceiver;
import com.service.common.preferences.PreferenceBase;
import com.velmerex.consumption.AlarmReceiver;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.Local;
import com.velmerex.consumption.MeterDetailSave;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.R;

import java.util.Calendar;

public class GeneralPreference extends PreferenceBase {

    /**
     * Both constructors run LoadPreferences only after super, because it relies on mContext,
     * mActivity and findPreference being ready.
     */
    public GeneralPreference(PreferenceActivity ac) {
        super(ac);
        LoadPreferences();
    }

    public GeneralPreference(PreferenceFragment ac) {
        super(ac);
        LoadPreferences();
    }

    /**
     * The water unit list is removed from the "prefGeral" category when Local.hasWaterType is
     * false, and the whole "prefExcel" category is removed outside the hydro flavor, in which case
     * prefExcelEmail and prefExcelReminder stay null.
     */
    private void LoadPreferences() {
        prefConfUnitWater = (ListPreference) findPreference(Key_prefConfUnitWater);
        if (Local.hasWaterType(mContext)) {
            setSummaryConfUnitWater();
            prefConfUnitWater.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list hands over its entry value as a string; it is parsed to the index
                    // that picks the summary text, and returning true lets the preference store
                    // it.
                    setSummaryConfUnitWater(Misc.GetInt((String) newValue));
                    backupManagerDataChanged();
                    return true;
                }
            });
        } else {
            ((PreferenceCategory) findPreference("prefGeral")).removePreference(prefConfUnitWater);
        }

        prefConfUnitGas = (ListPreference) findPreference(Key_prefConfUnitGas);
        setSummaryConfUnitGas();
        prefConfUnitGas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setSummaryConfUnitGas(Misc.GetInt((String) newValue));
                backupManagerDataChanged();
                return true;
            }
        });

        PreferenceScreen editTxt = (PreferenceScreen) findPreference("prefConfGroupsMeter");
        editTxt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled; the group dialog itself comes from
                // the static OpenListGroupMeter.
                OpenListGroupMeter(mActivity);
                return true;
            }
        });

        PreferenceScreen editGroups = (PreferenceScreen) findPreference("prefConfMetersShortcut");
        editGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                addShortCutMeter();
                return true;
            }
        });


        //Reports
        if (Local.IS_FLAVOR_HYDRO()) {
            prefExcelEmail = (CheckBoxPreference) findPreference(Key_prefExcelEmail);
            SetSummaryExcelEmail();
            prefExcelEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = true;
                    // Checking the box is rejected by returning false; it becomes checked only
                    // when a picked address reaches SaveSendEmail(String). Unchecking returns true
                    // and is stored, while the saved address stays in place.
                    if (newValue.equals(true)) {
                        Misc.PickContactEmail(GetDefaultSendEmail(mContext), prefExcelEmail.getTitleRes(), R.string.email, mActivity, new Misc.CallbacksAlertDialog() {
                            @Override
                            public void onOkClicked(int w, String name) {
                                SaveSendEmail(name);
                            }
                        });
                        result = false;
                    }
                    return result;
                }
            });

            prefExcelReminder = (CheckBoxPreference) findPreference(Key_prefExcelReminder);
            SetSummaryprefExcelReminder();
            prefExcelReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Checking is likewise rejected until the day dialog confirms; the OK callback
                    // stores the day, updates the summary, checks the box and schedules the alarm.
                    if (newValue.equals(true)) {
                        MeterDetailSave.OpenDialogRemindDayMonth(mContext, GetExcelReminderMonthDay(mContext), new MeterDetailSave.OnReminderOkListener() {
                            @Override
                            public void onOkClicked(int day) {
                                GeneralPreference.this.saveSettings(Key_ExcelReminder, day);
                                SetSummaryprefExcelReminder(day);
                                prefExcelReminder.setChecked(true);
                                // enabled is passed as true explicitly rather than read back from
                                // storage, so scheduling does not depend on the stored checkbox
                                // state.
                                GeneralPreference.scheduleNotificationExcel(mContext, true, day);
                                Misc.alertBackgroundAppsInNotification(mContext);
                            }
                        });
                        return false;
                    }
                    // Reached only on unchecking; with enabled false the day argument is ignored
                    // and the alarm is cancelled.
                    GeneralPreference.scheduleNotificationExcel(mContext, false, 0);
                    return true;

                }
            });

        } else {
            PreferenceCategory cat = (PreferenceCategory) findPreference("prefExcel");
            removePreference(cat);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled. Code 30003 carries a contact URI, and 1234 is the code
        // startActivityForResult uses in onSearchClick. Any exception is shown to the user instead
        // of propagating.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case 30003:
                        // The URI is kept in a field because the 30003 permission result later
                        // calls SaveSendEmail again and reads it from there.
                        data = intent.getData();
                        SaveSendEmail();
                        break;
                    case 1234:
                        Local.onActivityResultGroups(requestCode, resultCode, intent, mActivity);
                        break;
                }
            } catch (Exception ex) {
                Message.ShowError(ex, mActivity);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Nothing runs unless Misc.ValidarPermissionResult accepts the grant results; each known
        // code then repeats its matching action.
        if (Misc.ValidarPermissionResult(mActivity, requestCode, grantResults)) {
            switch (requestCode) {
                case PERMISSION_SHORTCUT_METER: {
                    addShortCutMeter();
                    break;
                }
                case 30003:
                    SaveSendEmail();
                    break;
            }
        }
    }


    @Override
    public void close() {
        dispose();
    }

    /**
     * Clears Local.ListIds, then reads the "meters_group" groups and shows them; the adapter is
     * closed in finally even if showing the list throws.
     */
    public static void OpenListGroupMeter(final Activity activity) {
        Local.ListIds = "";
        DbAdapter dbh = new DbAdapter(activity, true);
        try {
            dbh.open();
            Misc.OpenListGroups(dbh.fetchGroupsList("meters_group"), R.string.loc_meter_group_plural, R.string.com_Group_new, activity, GetCallBackServiceGroup(activity));
        } catch (Exception ex) {
            Message.ShowError(ex, activity);
        } finally {
            dbh.close();
        }
    }

    /**
     * Each database callback opens its own adapter, and in finally it closes the adapter and
     * reopens the group list, so the dialog is rebuilt after every add, edit or delete, even one
     * that throws. The return value is computed before finally runs.
     */
    public static Misc.CallbacksGroupsManageSearch GetCallBackServiceGroup(final Activity activity) {
        return new Misc.CallbacksGroupsManageSearch() {
            @Override
            public long onNewGroup(String nome, View v) {
                DbAdapter mDbHelper = new DbAdapter(activity, false);
                try {
                    mDbHelper.open();
                    return Local.onNewGroupMeter(nome, mDbHelper);
                } finally {
                    mDbHelper.close();
                    OpenListGroupMeter(activity);
                }
            }

            @Override
            public boolean onEditGroup(long id, String nome, View v) {
                DbAdapter mDbHelper = new DbAdapter(activity, false);
                try {
                    mDbHelper.open();
                    return mDbHelper.updateGroupMeter(id, nome);
                } finally {
                    mDbHelper.close();
                    OpenListGroupMeter(activity);
                }
            }

            @Override
            public boolean onDeleteGroup(long id) {
                DbAdapter mDbHelper = new DbAdapter(activity, false);
                try {
                    mDbHelper.open();
                    return mDbHelper.deleteGroupMeter(id);
                } finally {
                    mDbHelper.close();
                    OpenListGroupMeter(activity);
                }

            }

            @Override
            public void onCancel() {
                OpenListGroupMeter(activity);
            }

            @Override
            public void onSearchClick(long id) {
                // Opens the meter list in multi-selection mode for the chosen group; the result
                // uses request code 1234, the code onActivityResult forwards to
                // Local.onActivityResultGroups.
                Intent myI = new Intent(activity, MeterListActivity.class);
                myI.putExtra("ForMultiSelection", true);
                myI.putExtra("IdParent", id);
                activity.startActivityForResult(myI, 1234);
            }

        };
    }

    //-----------------------preference unit measure
    public final static String Key_prefConfUnitWater = "prefConfUnit";
    private ListPreference prefConfUnitWater;

    private void setSummaryConfUnitWater() {
        setSummaryConfUnitWater(GetUnitMeasureWater(mContext));
    }

    /**
     * index selects from R.array.unit_measure_list_water; a negative or out-of-range index sets a
     * null summary, e.g. index 5 against a 3-entry array.
     */
    private void setSummaryConfUnitWater(int index) {
        String s = null;
        if (index >= 0) {
            String[] values = mContext.getResources().getStringArray(R.array.unit_measure_list_water);
            if (index < values.length) s = values[index];
        }
        prefConfUnitWater.setSummary(s);
    }

    /**
     * The list stores its value as a string, so the integer default is also turned into a string
     * and both cases parse through Misc.GetInt. On any exception an error is shown and 0 is
     * returned.
     */
    public static int GetUnitMeasureWater(Context cx) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
            String s = prefs.getString(Key_prefConfUnitWater, String.valueOf(cx.getResources().getInteger(R.integer.DefaultWaterUnit)));
            return Misc.GetInt(s);
        } catch (Exception ex) {
            Message.ShowError(ex, cx);
            return 0;
        }
    }

    //-----------------------preference unit measure
    public final static String Key_prefConfUnitGas = "prefConfUnitGas";
    private ListPreference prefConfUnitGas;

    private void setSummaryConfUnitGas() {
        setSummaryConfUnitGas(GetUnitMeasureGas(mContext));
    }

    /**
     * Same bounds rule as the water summary, using R.array.unit_measure_list_gas.
     */
    private void setSummaryConfUnitGas(int index) {
        String s = null;
        if (index >= 0) {
            String[] values = mContext.getResources().getStringArray(R.array.unit_measure_list_gas);
            if (index < values.length) s = values[index];
        }
        prefConfUnitGas.setSummary(s);
    }

    /**
     * Gas counterpart of GetUnitMeasureWater, defaulting to R.integer.DefaultGasUnit and returning
     * 0 after an error.
     */
    public static int GetUnitMeasureGas(Context cx) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
            String s = prefs.getString(Key_prefConfUnitGas, String.valueOf(cx.getResources().getInteger(R.integer.DefaultGasUnit)));
            return Misc.GetInt(s);
        } catch (Exception ex) {
            Message.ShowError(ex, cx);
            return 0;
        }
    }

    //----------------------- preference shorcut con trava de seguranca
    public final static int PERMISSION_SHORTCUT_METER = 10;

    private void addShortCutMeter() {
        Misc.addShortCut(mActivity, fPreference, PERMISSION_SHORTCUT_METER, MeterListActivity.class, R.string.loc_meter_plural, R.mipmap.ic_launcher_meter);
    }

    //---------------------------- Report ---------------------------------
    private final static String Key_prefExcelEmail = "prefExcelEmail";
    private CheckBoxPreference prefExcelEmail;
    /**
     * The address lives under its own key, apart from the checkbox flag, so unchecking the box
     * does not erase it.
     */
    private final static String Key_SendToEmail = "SendToEmail";

    /**
     * Shows the saved address, or an empty string when none is saved.
     */
    private void SetSummaryExcelEmail() {
        prefExcelEmail.setSummary(GetDefaultSendEmail(mContext));
    }

    public static boolean GetExcelEmailEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(Key_prefExcelEmail, false);
    }

    public static String GetDefaultSendEmail(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(Key_SendToEmail, "");
    }

    private Uri data;

    /**
     * Resolves the stored contact URI to an address; an empty result leaves the preference and
     * stored address unchanged.
     */
    private void SaveSendEmail() {
        String email = Misc.xGetEmailFromIntent(mActivity, data);
        if (!sStrings.isEmpty(email))
            SaveSendEmail(email);
    }

    /**
     * Updates the summary and checks the box, which stores the flag, then persists the address
     * under Key_SendToEmail.
     */
    private void SaveSendEmail(String email) {
        prefExcelEmail.setSummary(email);
        prefExcelEmail.setChecked(true);
        saveSettings(Key_SendToEmail, email);
    }

    //----------------------- Excel reminder
    private final static String Key_prefExcelReminder = "prefExcelReminder";
    private CheckBoxPreference prefExcelReminder;
    private final static String Key_ExcelReminder = "ExcelReminder";

    private void SetSummaryprefExcelReminder() {
        SetSummaryprefExcelReminder(GetExcelReminderMonthDay(mContext));
    }

    private void SetSummaryprefExcelReminder(int day) {
        prefExcelReminder.setSummary(MeterDetailSave.GetStringBuilderMonthDay(mContext, day));
    }

    private static int GetExcelReminderMonthDay(Context c) {
        return GetExcelReminderMonthDay(PreferenceManager.getDefaultSharedPreferences(c));
    }

    /**
     * 0 is both the default and the value that scheduling treats as the last day of the month.
     */
    private static int GetExcelReminderMonthDay(SharedPreferences pr) {
        return pr.getInt(Key_ExcelReminder, 0);
    }

    public static boolean GetExcelReminderEnabled(Context c) {
        return GetExcelReminderEnabled(PreferenceManager.getDefaultSharedPreferences(c));
    }

    private static boolean GetExcelReminderEnabled(SharedPreferences pr) {
        return pr.getBoolean(Key_prefExcelReminder, false);
    }


    /**
     * Reads the flag and day from one SharedPreferences instance and schedules or cancels to
     * match.
     */
    public static void scheduleNotificationExcel(Context c) {
        SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(c);
        boolean enabled = GetExcelReminderEnabled(pr);
        int day = GetExcelReminderMonthDay(pr);
        scheduleNotificationExcel(c, enabled, day);
    }

    /**
     * Targets 12:00 on the chosen day of this month, moving a month ahead if that moment is not in
     * the future. For example, on the 20th with day 10, the 10th has passed, so the alarm goes to
     * the 10th of next month. Day 0 becomes the 1st plus one month minus one day, which is the
     * last day of the current month.
     */
    private static void scheduleNotificationExcel(Context c, boolean enabled, int day) {
        if (enabled) {
            DateTime.Data dt = DateTime.Today();
            if (day != 0)
                dt.Day = day;
            else {
                // day 0 means the last day of the month
                dt.Day = 1;
                dt.addMonths(1);
                dt.addDays(-1);
            }

            Calendar cal = dt.toCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            if (cal.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
                // Calendar.add pins the day to the new month's length, so from 28 February it
                // gives 28 March; for day 0 the next line resets it to that month's actual
                // maximum, 31.
                cal.add(Calendar.MONTH, 1);
                if (day == 0)
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }

            scheduleNotificationExcel(c, cal);
        } else
            cancelNotification(c);

    }

    private static void scheduleNotificationExcel(Context c, Calendar cal) {
        // Scheduling and cancelling build the same PendingIntent, with the same action, category
        // and request code, which is what lets cancelNotification match the alarm set here.
        MyBroadcastReceiver.setAlarmWakeUp(c, cal, getPendingIntentRemind(c));
    }

    private static void cancelNotification(Context c) {
        MyBroadcastReceiver.cancelAlarm(c, getPendingIntentRemind(c));
    }

    public static PendingIntent getPendingIntentRemind(Context c) {
        return getPendingIntentRemind(c, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The action "com.service.excel.notify" and the request code from Local.getIdNotificationExcel
     * identify the alarm; changing either would stop cancelNotification from matching alarms
     * already set.
     */
    public static PendingIntent getPendingIntentRemind(Context c, int flag) {
        Intent Intent = new Intent(c, AlarmReceiver.class);
        Intent.setAction("com.service.excel.notify");
        Intent.addCategory(Intent.CATEGORY_DEFAULT);
        return Misc.getBroadcast(c, Local.getIdNotificationExcel(), Intent, flag);
    }

}
