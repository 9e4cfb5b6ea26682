package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.preferences.LanguagePreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.TimeZone;

public class DateTime {

    /**
     * Separator for hours and minutes; GetHour writes it, and TimeOption and GetHour split on it,
     * so all three must agree.
     */
    public static final String sepHour = ":";
    /**
     * Period codes read by the switches below; OptionDates stores them as plain ints in Bundles
     * and SharedPreferences, so changing a number changes how saved selections are read back.
     */
    public static final int KEY_BIANNUAL = 3;
    public static final int KEY_BIMONTHLY = 8;
    public static final int KEY_CUSTOM_1 = 101;
    public static final int KEY_CUSTOM_2 = 102;
    public static final int KEY_DAILY = 0;
    public static final int KEY_LAST_3YEARS = 11;
    public static final int KEY_MONTHLY = 1;
    public static final int KEY_QUARTELY = 2;
    public static final int KEY_SINCE = 10;
    public static final int KEY_WEEKLY = 6;
    public static final int KEY_YEARLY = 4;
    public static final int KEY_YEARLY_SERVICE = 5;
    public static final int KEY_YEARLY_SERVICE_BI = 9;

    /**
     * Returns the user's custom pattern when LanguagePreference has one; otherwise it uses the
     * platform short date format with any two-letter year widened to four letters. Each call
     * builds a new formatter, so callers may change it freely.
     */
    public static SimpleDateFormat getSimpleDateFormat(Context context) {
        String customPattern = LanguagePreference.getDateFormatPattern(context);

        SimpleDateFormat sdf;
        if (customPattern == null) {

            sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);

            // The regex widens each pair of 'y' letters, so a platform pattern such as "M/d/yy"
            // becomes "M/d/yyyy" and years display with four digits.
            if (!sdf.toPattern().contains("yyyy")) {
                sdf.applyPattern(sdf.toPattern().replaceAll("y{2}", "yyyy"));
            }
            if (!sdf.toPattern().contains("yyyy")) {
                sdf.applyPattern(sdf.toPattern().replaceAll("y{2}", "yyyy"));
            }

        } else {
            sdf = new SimpleDateFormat(customPattern);
        }
        return sdf;
    }

    public static Data Today() {
        Calendar cal = Calendar.getInstance();
        return new Data(cal);
    }


    /**
     * @return current system time in seconds
     */
    public static long Now(){
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    /**
     * The difference in seconds is cast to int and then divided by the 86400 seconds in a day,
     * keeping only whole days; for example, 172800 gives 2 and 172799 gives 1.
     */
    public static int CountDays(long dateStart, long dateEnd) {
        return (int) (dateEnd - dateStart) / 86400;
    }

    /**
     * Reads the device clock and returns a 24-hour "HH:mm" string with both parts zero-padded, for
     * example "07:05".
     */
    public static String getTime(Context context) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return String.format("%02d", hour).concat(":").concat(String.format("%02d", minute));
    }

    /**
     * Month is zero-based, as in Calendar; setting day 1 first keeps the calendar inside the
     * requested month before its day count is read, so month 1 gives 28 or 29 depending on the
     * year.
     */
    public static int GetTotalDays(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);

        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the 1-based week of the month for a day, counting weeks that run Monday to Sunday;
     * month is zero-based and is passed to Data, which works out the weekday of the 1st.
     */
    public static int getNumberWeek(int year, int month, int day) {
        DateTime.Data data = new DateTime.Data(year, month, 1);
        Calendar cal = data.toCalendar();

        // fsd is the number of days in the month's first, partial week: 7 when the 1st is a
        // Monday, down to 1 when it is a Sunday.
        int fsd = 0;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                fsd = 1;
                break;
            case Calendar.TUESDAY:
                fsd = 6;
                break;
            case Calendar.MONDAY:
                fsd = 7;
                break;
            case Calendar.SATURDAY:
                fsd = 2;
                break;
            case Calendar.WEDNESDAY:
                fsd = 5;
                break;
            case Calendar.THURSDAY:
                fsd = 4;
                break;
            case Calendar.FRIDAY:
                fsd = 3;
                break;
        }

        // Each full week boundary the day passes adds one; with the 1st on a Wednesday (fsd 5),
        // day 5 is week 1, day 6 is week 2 and day 13 is week 3, because 13 > 5 and 13 > 12.
        int s = 1;
        for (int i = 0; day > fsd + (i * 7); i++) {
            s++;
        }

        return s;
    }

    /**
     * Converts a Date's milliseconds to whole seconds, the unit that Now(), Data(Long) and
     * Data.toLong() also use.
     */
    public static Long GetLong(Date date) {
        return date.getTime() / 1000;
    }

    /**
     * Parses free-typed time text into "HH:MM", or returns null when the text is empty, cannot be
     * read, or the hour is 24 or more or the minutes are 60 or more. Dashes and dots count as
     * separators, so "9.5" becomes "09:05". Any exception is logged and also gives null.
     */
    public static String GetHour(String hour, Context context) {

        try {
            if (sStrings.isEmpty(hour)) {
                return null;
            }

            // normalize separators
            hour = hour.replace("-", sepHour);
            hour = hour.replace(".", sepHour);

            // A five-character value whose middle character is some other separator, such as
            // "08h30", has that character replaced so that the split below finds two parts.
            if (hour.length() == 5 && hour.charAt(2) != sepHour.charAt(0)) {
                hour = hour.substring(0, 2).concat(sepHour).concat(hour.substring(3));
            }

            String[] p = hour.split(sepHour);

            String h, m;
            // Without a separator, the length decides the layout: "0930" gives 09 and 30, "930"
            // gives 09 and 30, "9" gives 09 and 00. Two parts are padded one digit at a time, and
            // three or more parts are rejected.
            switch (p.length) {
                case 1:
                    h = "";
                    m = "";
                    // Lengths outside 1 to 4 leave h and m empty, and the two-character test below
                    // then makes the method return null.
                    switch (hour.length()) {
                        case 4:
                            h = hour.substring(0, 2);
                            m = hour.substring(2, 4);
                            break;
                        case 3:
                            h = "0".concat(hour.substring(0, 1));
                            m = hour.substring(1, 3);
                            break;
                        case 2:
                            h = hour;
                            m = "00";
                            break;
                        case 1:
                            h = "0".concat(hour);
                            m = "00";
                            break;

                    }
                    break;
                case 2:
                    h = p[0];
                    m = p[1];
                    if (h.length() == 1) {
                        h = "0".concat(h);
                    }
                    if (m.length() == 1) {
                        m = "0".concat(m);
                    }

                    break;

                default:
                    return null;
            }

            // Both parts must now be exactly two digits; "123:45" splits into "123" and "45" and
            // is rejected here.
            if (h.length() == 2 && m.length() == 2 && sStrings.isNumeric(h) && sStrings.isNumeric(m)) {
                int i = Integer.parseInt(h);
                int j = Integer.parseInt(m);

                if (i < 24 && j < 60) {
                    return GetHour(h, m);
                }
            }
        } catch (Exception ex) {
            // The exception message is logged and execution falls through to the null return.
            Log.w("GetTime", ex.getMessage());
        }

        return null;
    }

    /**
     * Plain concatenation with no padding or range check; callers pass values that are already
     * validated or formatted.
     */
    public static String GetHour(String hour, String minutes) {
        return hour.concat(sepHour).concat(minutes);
    }

    /**
     * Looks up the user's clock preference and passes it on as the flag of the overload below.
     */
    public static String GetHourFormated(String hour, Context ctx) {
        return GetHourFormated(hour, LanguagePreference.UseFormat12H(ctx));
    }

    /**
     * When the flag is true, a valid "H:MM" value is rewritten through TimeOption into twelve-hour
     * form with a suffix: "14:05" gives "2:05 PM" and "00:30" gives "12:30 AM". Otherwise, or when
     * the value has no single separator, the text is returned unchanged.
     */
    public static String GetHourFormated(String hour, boolean use24HourFormat) {
        if (use24HourFormat) {
            TimeOption to = new TimeOption(hour);
            if (to.isValid) {
                return to.GetHour() + " " + (to.is24HourFormat ? "PM" : "AM");
            }
        }

        return hour;
    }

    /**
     * Month is zero-based and indexes the localized month-name array; any value outside 0 to 11
     * returns "?" instead of throwing.
     */
    public static String getMonth(Context context, int month) {
        if (month >= 0 && month <= 11) {
            return context.getResources().getStringArray(R.array.array_months)[month];
        } else {
            return "?";
        }
    }

    /**
     * Keeps the first three letters only when the full name has more than four characters, so
     * "January" gives "Jan" while "June" stays whole.
     */
    static public String getMonthAbre(Context context, int month) {
        if (month >= 0 && month <= 11) {
            String longMonth = context.getResources().getStringArray(R.array.array_months)[month];
            return longMonth.length() > 4 ? longMonth.substring(0, 3) : longMonth;
        } else {
            return "?";
        }
    }

    /**
     * dayofweek is 0 for Sunday to 6 for Saturday, the same order as Data.DayOfWeek and
     * Data.GetDayofWeek(); any other index returns an empty string.
     */
    public static String getWeekDayShort(Context context, int dayofweek) {
        if (dayofweek >= 0 && dayofweek <= 6) {
            return context.getResources().getStringArray(R.array.array_weekDaysShort)[dayofweek];
        } else {
            return "";
        }
    }

    public static String getWeekDayLong(Context context, int dayofweek) {
        if (dayofweek >= 0 && dayofweek <= 6) {
            return context.getResources().getStringArray(R.array.array_weekDaysLong)[dayofweek];
        } else {
            return "";
        }
    }

    public static CharSequence getMonthYear(Context context, int month, int year) {
        return getMonthYear(context, month, String.valueOf(year));
    }

    public static CharSequence getMonthYear(Context context, int month, String year) {
        return getMonth(context, month).concat(" ").concat(year);
    }

    /**
     * The value is taken as milliseconds since the epoch (the unit of Date's constructor), not the
     * seconds returned by Now(), and is formatted in the default locale and time zone.
     */
    public static String GetDateTime(Long time) {
        Date date = new Date(time);

        return date.toLocaleString();
    }

    /**
     * Opens the custom AlertDialog picker at the given date with no title set.
     */
    public static void OpenCalendarioDialog(Context context, DatePickerDialog.OnDateSetListener mDateSetListener, Data data) {
        OpenCalendarioDialog(context, mDateSetListener, data, null);
    }

    /**
     * Unpacks the Data into year, zero-based month and day for the AlertDialog based picker.
     */
    public static void OpenCalendarioDialog(Context context, DatePickerDialog.OnDateSetListener mDateSetListener, Data data, String customTitle) {
        OpenCalendarioDialog11(context, mDateSetListener, data.Year, data.Month, data.Day, customTitle);
    }

    /**
     * Shows the platform DatePickerDialog directly; mDateSetListener receives the chosen year,
     * zero-based month and day.
     */
    public static void OpenCalendarioDialog4(Context context, DatePickerDialog.OnDateSetListener mDateSetListener, int year, int month, int day, String customTitle) {
        DatePickerDialog picker = new DatePickerDialog(context, mDateSetListener, year, month, day);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            picker.setTitle(GetTitleDate(context));

        // This second check decides the final title: before Lollipop with no custom title, today's
        // long date stays; in every other case customTitle replaces it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && sStrings.isEmpty(customTitle)) {
            picker.setTitle(GetTitleDate(context));
        } else {
            picker.setTitle(customTitle);
        }

        picker.show();
    }

    /**
     * Builds the picker dialog by hand: the context may first be wrapped for the affected devices,
     * then a DatePicker layout is inflated, set to the given date and placed in an AlertDialog
     * whose OK button reports the picked values.
     */
    private static void OpenCalendarioDialog11(Context context, final DatePickerDialog.OnDateSetListener mDateSetListener, int year, int month, int day, String customTitle) {
        if (DateTime.isBrokenSamsungDevice()) {
            // The wrapper replaces only getResources(), so the inflated layout and the dialog
            // built below read their strings through the repaired Resources.
            ContextWrapper contextWrapper = new ContextWrapper(context) {
                private Resources wrappedResources;

                @Override
                public Resources getResources() {

                    // The wrapped Resources is created on first use and reused for every later
                    // call on the same wrapper.
                    if (wrappedResources == null) {
                        wrappedResources = wrapResourcesFixDateDialogCrash(super.getResources());
                    }
                    return wrappedResources;
                }

                public Resources wrapResourcesFixDateDialogCrash(Resources r) {
                    return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args)
                                throws NotFoundException {
                            // A format exception from the platform string is caught; the offending
                            // conversion is replaced with "%s" and the raw template is formatted
                            // again in the configured locale, so the picker gets readable text
                            // instead of a crash.
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.i("DatePickerDialogFix",
                                        "IllegalFormatConversionException Fixed!", e);
                                String template = super
                                        .getString(id)
                                        .replaceAll("%" + e.getConversion(),
                                                "%s");
                                return String.format(getConfiguration().locale,
                                        template, args);
                            }
                        }
                    };
                }

                ;
            };

            context = contextWrapper;
        }

        // The layout is inflated with the possibly wrapped context so that its views use the
        // repaired resources.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.com_calendar, null);

        final DatePicker datePicker = layout.findViewById(R.id.datePicker);
        // No change listener is attached; the chosen date is read only when OK is pressed.
        datePicker.init(year, month, day, null);

        // The first day of the week is applied only where LanguagePreference reports the setting
        // is available.
        if (LanguagePreference.FirstDayOfWeekAvailable())
            datePicker.setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(context));

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout).setTitle(customTitle)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // The month the picker reports is zero-based, matching Data.Month, so the
                        // listener can build a Data from these values directly.
                        mDateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        // These flags come from resources, so their values depend on the device's current
        // configuration qualifiers.
        boolean isLandscape = context.getResources().getBoolean(R.bool.com_isLandscape);
        boolean isLarge = context.getResources().getBoolean(R.bool.com_isLarge);

        // Before Lollipop, today's long date replaces the custom title unless the screen is
        // landscape and not large.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (!isLandscape || isLarge))
            builder.setTitle(GetTitleDate(context));

        // In landscape the dialog is shown first and the layout is then resized to wrap its
        // content.
        if (isLandscape) {
            builder.create().show();

            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // In portrait a theme style is applied to the builder's context before showing, so the
            // dialog is not forced to a minimum width.
            builder.getContext().getTheme().applyStyle(R.style.com_Theme_Window_NoMinWidth, true);
            builder.show();

        }
    }

    /**
     * Formats today's date in the platform long date style; the app context is passed to
     * DateFormat.getLongDateFormat.
     */
    private static String GetTitleDate(Context context) {
        java.text.DateFormat formatter = DateFormat.getLongDateFormat(context.getApplicationContext());
        Calendar cal = Calendar.getInstance();
        Data data = new Data(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        return formatter.format(data.toDate());
    }

    /*
    Samsung devices on Android 5.x throw an IllegalFormatConversionException
    while the date picker formats its strings; such devices get a wrapped context.
     */

    private static boolean isBrokenSamsungDevice() {
        return Misc.isBetweenAndroidVersions(21, 22) && Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /**
     * The OptionDates wraps the caller's Data object itself, not a copy, so the caller's date is
     * moved in place.
     */
    public static void MovePrevious(Data data, int option) {
        MovePrevious(new OptionDates(data, option));
    }

    /**
     * Moves the period back by one step of its own size. KEY_SINCE, KEY_LAST_3YEARS,
     * KEY_YEARLY_SERVICE_BI and unknown codes leave the dates unchanged.
     */
    public static void MovePrevious(OptionDates optionDates) {
        switch (optionDates.mOption) {
            case KEY_DAILY:
                optionDates.mData.addDays(-1);
                break;
            case KEY_WEEKLY:
                optionDates.mData.addDays(-7);
                break;
            case KEY_MONTHLY:
                optionDates.mData.addMonths(-1);
                break;
            case KEY_QUARTELY:
                optionDates.mData.addMonths(-3);
                break;
            case KEY_BIANNUAL:
                optionDates.mData.addMonths(-6);
                break;
            case KEY_BIMONTHLY:
                optionDates.mData.addMonths(-2);
                break;
            case KEY_YEARLY:
            case KEY_YEARLY_SERVICE:
                optionDates.mData.addYears(-1);
                break;
            // Custom ranges with both ends set move by their own length; with only one end set,
            // that end moves by a month; with neither set, nothing changes.
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:

                if (!optionDates.mData.IsEmpty() && !optionDates.dateEnd.IsEmpty()) {
                    // countDays excludes the end day, so one is added to get an inclusive length;
                    // for the range 1 to 10 March, days is 10 and the range moves to 19 to 28
                    // February (non-leap year).
                    int days = optionDates.mData.countDays(optionDates.dateEnd) + 1;

                    optionDates.mData.addDays(-days);
                    optionDates.dateEnd.addDays(-days);
                } else if (!optionDates.mData.IsEmpty()) {
                    optionDates.mData.addMonths(-1);
                } else if (!optionDates.dateEnd.IsEmpty()) {
                    optionDates.dateEnd.addMonths(-1);
                }

                break;
        }
    }

    /**
     * As with MovePrevious, the caller's Data object is the one that moves.
     */
    public static void MoveNext(Data data, int option) {
        MoveNext(new OptionDates(data, option));
    }

    /**
     * Mirror image of MovePrevious with positive steps; it skips the same codes, so applying
     * MovePrevious after MoveNext returns day, week and year steps to the start, while month steps
     * may shift a day near the month's end.
     */
    public static void MoveNext(OptionDates optionDates) {
        switch (optionDates.mOption) {
            case KEY_DAILY:
                optionDates.mData.addDays(1);
                break;
            case KEY_WEEKLY:
                optionDates.mData.addDays(7);
                break;
            case KEY_MONTHLY:
                optionDates.mData.addMonths(1);
                break;
            case KEY_QUARTELY:
                optionDates.mData.addMonths(3);
                break;
            case KEY_BIANNUAL:
                optionDates.mData.addMonths(6);
                break;
            case KEY_BIMONTHLY:
                optionDates.mData.addMonths(2);
                break;
            case KEY_YEARLY:
            case KEY_YEARLY_SERVICE:
                optionDates.mData.addYears(1);
                break;
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:

                // A range of 1 to 10 March has length 10, so the next range is 11 to 20 March,
                // which starts the day after the old end.
                if (!optionDates.mData.IsEmpty() && !optionDates.dateEnd.IsEmpty()) {
                    int days = optionDates.mData.countDays(optionDates.dateEnd) + 1;

                    optionDates.mData.addDays(days);
                    optionDates.dateEnd.addDays(days);
                } else if (!optionDates.mData.IsEmpty()) {
                    optionDates.mData.addMonths(1);
                } else if (!optionDates.dateEnd.IsEmpty()) {
                    optionDates.dateEnd.addMonths(1);
                }
                break;
        }
    }

    /**
     * Wraps the caller's Data in an OptionDates without an end date or custom title and builds the
     * title from it.
     */
    public static CharSequence GetReportTitle(Context context, Data data, int option) {
        return GetReportTitle(context, new OptionDates(data, option));
    }

    /**
     * Picks the main heading for the period. Monthly and unknown codes fall through to the month
     * name of mData, and custom ranges delegate to GetReportTitleCustom.
     */
    public static CharSequence GetReportTitle(Context context, OptionDates optionDates) {
        switch (optionDates.mOption) {
            case KEY_DAILY:
                return GetReportTitleDay(context, optionDates);
            case KEY_WEEKLY:
                return GetReportTitleWeek(context, optionDates);
            case KEY_MONTHLY:
                // Breaking out here, rather than returning, sends monthly reports to the
                // month-name line at the end.
                break;
            case KEY_BIANNUAL:
            case KEY_BIMONTHLY:
            case KEY_QUARTELY:
                return GetReportTitleFromDate(context, optionDates);
            case KEY_YEARLY:
                return context.getString(R.string.com_year_2);
            case KEY_YEARLY_SERVICE:
                return context.getString(R.string.com_serviceYear);
            case KEY_SINCE:
            case KEY_LAST_3YEARS:
                return GetReportTitleSinceDate(context, optionDates);
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:
                return GetReportTitleCustom(context, optionDates);
            default:
                break;
        }

        // Forced upper-case variant, so the month name is returned exactly as the resource array
        // spells it.
        return GetCurrentMonth(context, optionDates.mData);
    }

    public static CharSequence GetReportSubTitle(Context context, Data data, int option) {
        return GetReportSubTitle(context, new OptionDates(data, option));
    }

    /**
     * Builds the second line of the heading. For two-, three- and six-month periods it shows the
     * closing month, for the service year the "Y - Y+1" span, and for daily reports the weekday
     * name.
     */
    public static CharSequence GetReportSubTitle(Context context, OptionDates optionDates) {
        switch (optionDates.mOption) {
            case KEY_DAILY:
                return GetReportSubTitleDay(context, optionDates);
            case KEY_WEEKLY:
                return GetReportSubTitleWeek(context, optionDates);
            case KEY_MONTHLY:
                break;
            case KEY_BIANNUAL:
            case KEY_BIMONTHLY:
            case KEY_QUARTELY:
                return GetReportTitleToDate(context, optionDates);
            case KEY_YEARLY_SERVICE:
                return optionDates.mData.toServiceYear();
            case KEY_SINCE:
            case KEY_LAST_3YEARS:
                return GetReportTitleSinceDate(context, optionDates);
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:
                return GetReportSubTitleCustom(context, optionDates);
            default:
                break;
        }

        // Monthly, yearly and unknown codes end up here and show only the four-digit year.
        return String.valueOf(optionDates.mData.Year);
    }

    public static CharSequence GetReportSubTitleFull(Context context, Data data, int option) {
        return GetReportSubTitleFull(context, new OptionDates(data, option));
    }

    /**
     * Single-line variant used where only one label fits; most codes combine the range, and
     * monthly and unknown codes give the month name and year.
     */
    public static CharSequence GetReportSubTitleFull(Context context, OptionDates optionDates) {
        switch (optionDates.mOption) {
            case KEY_DAILY:
                return GetReportSubTitleDay(context, optionDates);
            case KEY_WEEKLY:
                return context.getString(R.string.com_Week_2).concat(" ").concat(optionDates.mData.toString(context));
            case KEY_MONTHLY:
                break;
            case KEY_BIANNUAL:
            case KEY_BIMONTHLY:
            case KEY_QUARTELY:
                return GetReportTitleSinceDate(context, optionDates);
            case KEY_YEARLY:
                return context.getString(R.string.com_year_2).concat(" ").concat(String.valueOf(optionDates.mData.Year));
            case KEY_YEARLY_SERVICE:
                return optionDates.mData.ServiceYearTxt();
            case KEY_SINCE:
            case KEY_LAST_3YEARS:
                return GetReportTitleSinceDate(context, optionDates);
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:
                return GetReportSubTitleCustom(context, optionDates);
            default:
                break;
        }

        // Month name and year, such as "March" followed by the year.
        return optionDates.mData.toMonthYear(context);
    }

    public static String GetDateTitleFull(Context context, Data data, int option) {
        return GetDateTitleFull(context, new OptionDates(data, option));
    }

    /**
     * Custom ranges get a "from ... to ..." sentence, or a "since" or "to" sentence when one end
     * is empty, or a "not defined" label when both are empty; every other code joins the title and
     * subtitle with a space.
     */
    public static String GetDateTitleFull(Context context, OptionDates optionDates) {
        if (optionDates.mOption == KEY_CUSTOM_1
                || optionDates.mOption == KEY_CUSTOM_2) {

            StringBuilder sb = new StringBuilder();

            if (!optionDates.mData.IsEmpty() && !optionDates.dateEnd.IsEmpty()) {
                sb.append(context.getString(R.string.com_dateFrom, optionDates.mData.toString(context)));
                sb.append(" ");
                sb.append(context.getString(R.string.com_dateTo, optionDates.dateEnd.toString(context)));
            } else if (!optionDates.mData.IsEmpty()) {
                sb.append(context.getString(R.string.com_since, optionDates.mData.toString(context)));
            } else if (!optionDates.dateEnd.IsEmpty()) {
                sb.append(sStrings.firstUpper(context.getString(R.string.com_dateTo, optionDates.dateEnd.toString(context))));
            } else {
                sb.append(context.getString(R.string.com_group_NotDefined));
            }

            return sb.toString();

        } else {
            // GetReportTitle and GetReportSubTitle are called on the same OptionDates, so both
            // halves describe the same period.
            return new StringBuilder(GetReportTitle(context, optionDates)).append(" ").append(GetReportSubTitle(context, optionDates)).toString();
        }

    }

    /**
     * With both ends set, the title is the "from" text and the subtitle carries the "to" text;
     * otherwise customTitle is shown, which stays null unless a caller, the Bundle constructor or
     * the settings constructor sets it.
     */
    private static CharSequence GetReportTitleCustom(Context context, OptionDates optionDates) {

        if (!optionDates.mData.IsEmpty() && !optionDates.dateEnd.IsEmpty()) {
            return context.getString(R.string.com_dateFrom,
                    optionDates.mData.toString(context));
        } else {
            return optionDates.customTitle;
        }
    }

    /**
     * Same four-way split as the custom branch of GetDateTitleFull, so the subtitle and the
     * one-line title give the same text for each combination of empty ends.
     */
    private static CharSequence GetReportSubTitleCustom(Context context, OptionDates optionDates) {
        if (!optionDates.mData.IsEmpty() && !optionDates.dateEnd.IsEmpty()) {
            return context.getString(R.string.com_dateTo, optionDates.dateEnd.toString(context));
        } else if (!optionDates.mData.IsEmpty()) {
            return context.getString(R.string.com_since, optionDates.mData.toString(context));
        } else if (!optionDates.dateEnd.IsEmpty()) {
            return sStrings.firstUpper(context.getString(R.string.com_dateTo, optionDates.dateEnd.toString(context)));
        } else {
            return context.getString(R.string.com_group_NotDefined);
        }
    }

    private static CharSequence GetReportTitleDay(Context context, OptionDates optionDates) {
        return optionDates.mData.toString(context);
    }

    private static CharSequence GetReportSubTitleDay(Context context, OptionDates optionDates) {
        return optionDates.mData.toLongDayofWeek(context);
    }

    /**
     * Weekly periods start at mData, so the title is the "from" text for that day.
     */
    private static CharSequence GetReportTitleWeek(Context context, OptionDates optionDates) {
        return context.getString(R.string.com_dateFrom, optionDates.mData.toString(context));
    }

    /**
     * The week is taken as seven days starting at mData, so its last day is six days later; copy()
     * keeps the period's own start unchanged.
     */
    private static CharSequence GetReportSubTitleWeek(Context context, OptionDates optionDates) {
        Data lastDay = optionDates.mData.copy();
        lastDay.addDays(6);

        return context.getString(R.string.com_dateTo, lastDay.toString(context));
    }

    /**
     * The "from" text uses the first month of the period in lower case, unless the
     * com_monthUppercase resource asks for upper case.
     */
    private static CharSequence GetReportTitleFromDate(Context context, OptionDates optionDates) {
        Data dateFrom = GetDataFrom(optionDates);
        return context.getString(R.string.com_dateFrom, GetCurrentMonth(context, dateFrom, false));
    }

    public static CharSequence GetReportTitleSinceDate(Context context, Data date, int option) {
        return GetReportTitleSinceDate(context, new OptionDates(date, option));
    }

    /**
     * Resolves both ends of the period first, so the wording depends only on the start and end
     * dates.
     */
    private static CharSequence GetReportTitleSinceDate(Context context, OptionDates optionDates) {
        Data dateFrom = GetDataFrom(optionDates);
        Data dateTo = GetDataTo(optionDates);

        return GetReportTitleSinceDate(context, dateFrom, dateTo);
    }

    /**
     * When start and end fall in the same month and year, the text is "since" plus that month and
     * year; otherwise it is a range of short month names with the end year, such as "Jan - Jun"
     * followed by the year.
     */
    public static CharSequence GetReportTitleSinceDate(Context context, Data dateFrom, Data dateTo) {
        if (dateFrom.equalMonthYear(dateTo)) {
            return context.getString(R.string.com_since, dateTo.toMonthYear(context));
        } else {
            return getMonthAbre(context, dateFrom.Month) + " - " + getMonthAbre(context, dateTo.Month) + " " + dateTo.Year;
        }
    }

    /**
     * Despite the variable name, this is the end of the period; for two-, three- and six-month
     * periods that is the last day of mData's month.
     */
    private static CharSequence GetReportTitleToDate(Context context, OptionDates optionDates) {
        Data dateFrom = GetDataTo(optionDates);
        return GetReportTitleToDate(context, dateFrom);
    }

    /**
     * The end month and year are lower-cased unless the com_monthUppercase resource is set.
     */
    private static CharSequence GetReportTitleToDate(Context context, Data dateTo) {
        return context.getString(R.string.com_dateTo, GetMonthYear(context, dateTo, false));
    }

    /**
     * Returns a new Data for the first day of the period that ends in mData's month; an empty
     * mData gives an empty result. For multi-month periods mData is treated as the last month, so
     * quarterly with mData in month 4 (May) starts on 1 March.
     */
    public static Data GetDataFrom(OptionDates optionDates) {

        if (optionDates.mData.IsEmpty()) {
            return new DateTime.Data();
        }
        // Default start for most codes, including monthly, KEY_SINCE and KEY_LAST_3YEARS: the 1st
        // of mData's month.
        Data data = new DateTime.Data(optionDates.mData.Year, optionDates.mData.Month, 1);

        switch (optionDates.mOption) {

            case KEY_DAILY:
            case KEY_WEEKLY:
                data = optionDates.mData.copy();
                break;
            case KEY_MONTHLY:
                break;
            // Six-month window ending with mData's month: stepping back five months from the 1st
            // of the last month, for example from July back to February.
            case KEY_BIANNUAL:
                data.addMonths(-5);
                break;
            case KEY_BIMONTHLY:
                data.addMonths(-1);
                break;
            case KEY_QUARTELY:
                data.addMonths(-2);
                break;
            case KEY_YEARLY:
                data = new Data(optionDates.mData.Year, 0, 1);
                break;
            // Service years start on 1 September (month 8) of ServiceYear(); the BI code starts
            // one service year earlier, covering two service years.
            case KEY_YEARLY_SERVICE_BI:
                data = new Data(optionDates.mData.ServiceYear() - 1, 8, 1);
                break;
            case KEY_YEARLY_SERVICE:
                data = new Data(optionDates.mData.ServiceYear(), 8, 1);
                break;
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:
                data = optionDates.mData.copy();
                break;
        }

        return data;
    }

    /**
     * Returns the last day of the period. Fixed-length periods get a new Data; custom codes copy
     * dateEnd, which stays empty when the range has no end.
     */
    public static Data GetDataTo(OptionDates optionDates) {
        Data data;

        switch (optionDates.mOption) {
            case KEY_DAILY:
                data = optionDates.mData.copy();
                break;
            case KEY_WEEKLY:
                data = optionDates.mData.copy();
                data.addDays(6);
                break;
            case KEY_MONTHLY:
            case KEY_BIANNUAL:
            case KEY_BIMONTHLY:
            case KEY_QUARTELY:
                // last day of the month
                data = new Data(optionDates.mData.Year, optionDates.mData.Month, 1);
                data.addMonths(1);
                data.addDays(-1);
                break;
            case KEY_YEARLY:
                data = new Data(optionDates.mData.Year, 11, 31);
                break;
            case KEY_YEARLY_SERVICE_BI:
                data = new Data(optionDates.mData.ServiceYear() + 1, 7, 31);
                break;
            case KEY_YEARLY_SERVICE:
                data = new Data(optionDates.mData.ServiceYear() + 1, 7, 31);
                break;
            case KEY_CUSTOM_1:
            case KEY_CUSTOM_2:
                data = optionDates.dateEnd.copy();
                break;
            // KEY_SINCE, KEY_LAST_3YEARS and unknown codes return mData itself, not a copy, so
            // changing the result also changes the OptionDates.
            default:
                data = optionDates.mData;
                break;
        }

        return data;
    }

    public static CharSequence GetMonthYear(Context context, Data data) {
        return GetMonthYear(context, data, true);
    }

    /**
     * Passing false lower-cases the whole text unless the com_monthUppercase resource is true;
     * passing true returns the resource spelling unchanged.
     */
    public static CharSequence GetMonthYear(Context context, Data data, boolean forceUppercase) {
        String monthYear = new StringBuilder(GetCurrentMonth(context, data)).append(" ").append(data.Year).toString();

        if (!forceUppercase && !context.getResources().getBoolean(R.bool.com_monthUppercase)) {
            return monthYear.toLowerCase();
        } else {
            return monthYear;
        }
    }

    public static CharSequence GetCurrentMonth(Context context, Data data) {
        return GetCurrentMonth(context, data, true);
    }

    /**
     * Same casing rule as GetMonthYear, applied to the month name alone; an out-of-range Month
     * gives "?".
     */
    public static CharSequence GetCurrentMonth(Context context, Data data, boolean forceUppercase) {
        String month = getMonth(context, data.Month);

        if (!forceUppercase && !context.getResources().getBoolean(R.bool.com_monthUppercase)) {
            return month.toLowerCase();
        } else {
            return month;
        }
    }

    public static Data GetLastMonday() {
        return GetLastMonday(Today());
    }

    /**
     * Works on a copy, so the argument is unchanged; a Monday returns itself and any other day
     * returns the Monday before it.
     */
    public static Data GetLastMonday(Data data) {
        Data lastMonday = data.copy();

        lastMonday.moveToLastMonday();

        return lastMonday;
    }

    /**
     * Moves forward from a copy and stops at the first Monday, which is the day itself when it is
     * already a Monday.
     */
    public static Data GetNextMonday(Data date) {
        Data lastMonday = date.copy();
        lastMonday.moveToNext(Data.DayOfWeek.monday);

        return lastMonday;
    }

    /**
     * 1 September of the service year that contains the date; for a date in March of year Y that
     * is 1 September of Y-1.
     */
    public static Data GetDateSinceBeginYearService(Data data) {
        return new Data(data.ServiceYear(), 8, 1);
    }

    /**
     * Fills the six output objects in place from the current Monday, since they are caller-owned
     * and not returned.
     */
    public static void loadDates(Data week, Data month, Data twoMonths, Data quarter,
                                 Data biannual, Data year) {
        loadDates(GetLastMonday(), week, month, twoMonths, quarter, biannual, year);
    }

    /**
     * For each period the output holds the first day of the last month of the block that contains
     * date (the week holds its Monday). These are the anchors GetDataFrom and GetDataTo expect in
     * mData.
     */
    public static void loadDates(Data date, Data week, Data month, Data twoMonths, Data quarter,
                                 Data biannual, Data year) {
        Data nextWeek = DateTime.GetLastMonday(date);
        week.Year = nextWeek.Year;
        week.Month = nextWeek.Month;
        week.Day = nextWeek.Day;

        month.Year = date.Year;
        month.Month = date.Month;
        month.Day = 1;

        twoMonths.Year = date.Year;
        // Two-month blocks start at even months; for date.Month 4 (May) the block starts at 4 and
        // the anchor becomes month 5 (June).
        twoMonths.Month = (date.Month / 2) * 2;
        twoMonths.Day = 1;
        twoMonths.addMonths(1);

        quarter.Year = date.Year;
        // For date.Month 4 (May) the quarter starts at month 3 (April), and two months later the
        // anchor is month 5 (June).
        quarter.Month = (date.Month / 3) * 3;
        quarter.Day = 1;
        quarter.addMonths(2);

        biannual.Year = date.Year;
        // Half-years start at month 0 or 6, so the anchor is June or December.
        biannual.Month = (date.Month / 6) * 6;
        biannual.Day = 1;
        biannual.addMonths(5);

        year.Year = date.Year;
        year.Month = 0;
        year.Day = 1;
    }

    /**
     * A reporting period: mOption is a KEY_ code, mData the reference or start date, dateEnd the
     * end used by custom ranges, and customTitle the label shown when a custom range is not fully
     * bounded.
     */
    public static class OptionDates {
        /**
         * Storage keys; a prefix is appended after each key, so "datesOption" with the suffix "A"
         * becomes "datesOptionA" and several selections can share one preferences file.
         */
        private static String KEY_Data1 = "datesData1";
        private static String KEY_Data2 = "datesData2";
        private static String KEY_Option = "datesOption";
        private static String KEY_Title = "datesTitle";
        public int mOption;
        public Data mData;
        public Data dateEnd;
        public String customTitle;

        public OptionDates() {

        }

        /**
         * Stores the caller's Data by reference and starts with an empty end date; customTitle is
         * left null.
         */
        public OptionDates(Data data, int option) {
            mOption = option;
            mData = data;
            dateEnd = new Data();
        }

        /**
         * Both Data objects are kept by reference, so moving the period also moves the caller's
         * objects.
         */
        public OptionDates(Data dateFrom, Data dateTo) {
            mOption = KEY_CUSTOM_1;
            mData = dateFrom;
            dateEnd = dateTo;
        }

        /**
         * Keys missing from the Bundle read as 0, which yields option KEY_DAILY and year 0, a year
         * that IsEmpty() treats as empty.
         */
        public OptionDates(Bundle savedInstanceState) {
            mOption = savedInstanceState.getInt(KEY_Option);
            mData = new Data(savedInstanceState, KEY_Data1);
            dateEnd = new Data(savedInstanceState, KEY_Data2);
            customTitle = savedInstanceState.getString(KEY_Title);
        }

        public OptionDates(SharedPreferences settings) {
            this(settings, "");
        }

        /**
         * Defaults cover a first run: a custom range with both ends empty and a blank title.
         */
        public OptionDates(SharedPreferences settings, String prefix) {
            mOption = settings.getInt(KEY_Option.concat(prefix), DateTime.KEY_CUSTOM_1);
            mData = new Data(settings, KEY_Data1.concat(prefix));
            dateEnd = new Data(settings, KEY_Data2.concat(prefix));
            customTitle = settings.getString(KEY_Title.concat(prefix), "");
        }

        public void SaveInstanceState(Bundle bundle) {
            bundle.putInt(KEY_Option, mOption);
            mData.SaveInstanceState(bundle, KEY_Data1);
            dateEnd.SaveInstanceState(bundle, KEY_Data2);
            bundle.putString(KEY_Title, customTitle);
        }

        public void SaveSettings(SharedPreferences.Editor editor) {
            SaveSettings(editor, "");
        }

        /**
         * The prefix must match the one given to the SharedPreferences constructor for the values
         * to be read back.
         */
        public void SaveSettings(SharedPreferences.Editor editor, String prefix) {
            editor.putInt(KEY_Option.concat(prefix), mOption);
            mData.SaveSettings(editor, KEY_Data1.concat(prefix));
            dateEnd.SaveSettings(editor, KEY_Data2.concat(prefix));
            editor.putString(KEY_Title.concat(prefix), customTitle);
        }

        /**
         * Deep copy: both dates are duplicated, so moving the copy leaves this period untouched.
         */
        public OptionDates copy() {
            OptionDates n = new OptionDates();
            n.mOption = mOption;
            n.mData = mData.copy();
            n.dateEnd = dateEnd.copy();
            n.customTitle = customTitle;

            return n;
        }

        /**
         * customTitle is not compared; two empty dates count as equal even when their fields
         * differ.
         */
        public boolean equal(OptionDates optionDates) {
            return optionDates.mOption == mOption
                    && optionDates.mData.equal(mData)
                    && optionDates.dateEnd.equal(dateEnd);
        }
    }

    /**
     * Splits an "H:MM" string into twelve-hour parts; is24HourFormat is true for afternoon hours
     * (12 to 23) and false for morning hours, and it drives the PM or AM suffix in
     * GetHourFormated.
     */
    public static class TimeOption {
        public int hours;
        private String minutes;
        public boolean is24HourFormat;
        public boolean isValid = false;

        public TimeOption(String hour) {
            if (!sStrings.isEmpty(hour)) {
                String[] p = hour.split(sepHour);
                if (p.length == 2) {
                    isValid = true;

                    hours = Misc.GetInt(p[0]);
                    minutes = p[1];

                    // Hour 0 becomes 12 AM, 1 to 11 stay AM, 12 stays 12 PM, and 13 to 23 drop
                    // twelve and become PM, so "18:40" gives 6 with the flag set.
                    if (hours == 0) {
                        hours = 12;
                        is24HourFormat = false;
                    } else if (hours < 12) {
                        is24HourFormat = false;
                    } else if (hours == 12) {
                        is24HourFormat = true;
                    } else {
                        hours = hours - 12;
                        is24HourFormat = true;
                    }
                }
            }
        }

        /**
         * The hour is not zero-padded and the minutes keep their original text, so "09:05" gives
         * "9:05".
         */
        public String GetHour() {
            return DateTime.GetHour(String.valueOf(hours), minutes);
        }
    }

    /**
     * Collects events through addEvent and writes them as an iCalendar document; text is rebuilt
     * on each toString call, so one instance can be saved several times.
     */
    public static class ICSFile {

        StringBuilder text;
        List<Event> events = new ArrayList<>();

        /**
         * Returns the Uri of the written file, or null when storage permission is not yet granted
         * (the check uses requestCode), no stream is available, or writing fails; I/O errors are
         * shown to the user.
         */
        public Uri saveToICS(Activity activity, int requestCode) {
            try {
                IOFiles.FileResult fileResult = IOFiles.GetFolderWrite(activity);

                // The permission check runs first, and the short-circuit means the file is created
                // only once permission is granted.
                if (fileResult.CheckPermissionWriteStorage(activity, requestCode) && saveStream(activity, fileResult.getSavedToStream(activity, "calendar", ".ics"))) {

                    return fileResult.getSavedToUri();
                }
            } catch (IOException e) {

                Message.ShowError(e, activity);

            }

            return null;
        }

        /**
         * Writes to a new uniquely named file in the system temporary directory and returns a Uri
         * from IOFiles, or null after showing any error.
         */
        public Uri saveToICSTemp(Context context) {
            try {
                // A null directory makes createTempFile use the default temporary folder.
                File tempFile = File.createTempFile("calendar", ".ics", null);

                if (saveStream(context, new FileOutputStream(tempFile))) {
                    return IOFiles.UriFromFile(context, tempFile);
                }
            } catch (Exception e) {

                Message.ShowError(e, context);
            }

            return null;
        }

        /**
         * Overwrites the given file rather than appending, so an earlier export in the same file
         * is replaced.
         */
        public Uri saveToICSTemp(Context context, File file) {
            try {
                // Any exception, including one from opening the stream, is shown through Message
                // and gives null.
                if (saveStream(context, new FileOutputStream(file, false))) {
                    return IOFiles.UriFromFile(context, file);
                }
            } catch (Exception e) {
                Message.ShowError(e, context);
            }

            return null;
        }

        /**
         * Returns false only for a null stream; otherwise it writes the whole document with the
         * platform default charset and returns true, or throws the I/O error to the caller.
         */
        private boolean saveStream(Context context, OutputStream outputStream) throws IOException {
            OutputStreamWriter out = null;

            if (outputStream != null) {

                try {

                    out = new OutputStreamWriter(outputStream);
                    out.write(toString(context));
                    out.flush(); // Flush the stream
                    out.close(); // Close.
                } finally {
                    // Both the writer and the underlying stream are closed in finally, so the file
                    // handle is released even when writing throws.
                    IOFiles.closeQuietly(out);
                    IOFiles.closeQuietly(outputStream);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Builds the calendar in order: header lines, one VEVENT block per event in insertion
         * order, then the closing line; each line ends with a bare newline.
         */
        public String toString(Context context) {
            // Starting a fresh builder here keeps repeated calls from appending a second copy of
            // the document.
            text = new StringBuilder();

            String appname = context.getPackageName();

            Begin("VCALENDAR");
            AppendLine("VERSION:2.0");
            AppendLine("PRODID", appname);
            AppendLine("CALSCALE:GREGORIAN");
            AppendLine("METHOD:PUBLISH");

            for (Event event : events) {
                Begin("VEVENT");
                // The stamp and modification times are read once per event, so events written in
                // one call may differ by a few milliseconds.
                Data today = Today();
                Time time = new Time(Calendar.getInstance());

                AppendLine("DTSTAMP", today, time);
                AppendLine("LAST-MODIFIED", today, time);

                AppendLine("DTSTART", event.date, event.hour);
                AppendLine("DTEND", event.dateEnd, event.hourEnd);

                // The UID joins the event id, the key and the package name, so an event keeps the
                // same UID when it is exported again.
                AppendLine("UID", event.id + "-" + event.key + "@" + appname);

                // Optional properties go through the key and value overload, which drops lines
                // whose value is null or empty.
                AppendLine("SUMMARY", event.summary);
                AppendLine("DESCRIPTION", event.description);
                AppendLine("LOCATION", event.location);
                AppendLine("GEO", event.GEO);
                AppendLine("URL", event.URL);

                End("VEVENT");
            }

            End("VCALENDAR");

            return text.toString();
        }

        private void Begin(String name) {
            AppendLine("BEGIN", name);
        }

        private void End(String name) {
            AppendLine("END", name);
        }

        private void AppendLine(String line) {
            text.append(line).append("\n");
        }

        /**
         * Omits the property entirely for a null or empty value instead of writing a bare "KEY:".
         */
        private void AppendLine(String key, String value) {
            if (value != null && !value.isEmpty()) {
                AppendLine(key + ":" + value);
            }
        }

        /**
         * All-day form: the key followed by yyyyMMdd with the month shifted to 1-based.
         */
        private void AppendLine(String key, Data data) {
            AppendLine(key + ":" + data.toYearMonthDay());
        }

        /**
         * Without an hour the value is a plain date such as "20101019"; with one the local time is
         * converted to UTC, for example "20101019T083000Z".
         */
        private void AppendLine(String key, Data data, String hour) {
            if (hour != null && hour.length() > 0) {
                AppendLine(key, data, new Time(hour));
            } else {
                AppendLine(key, data);
            }
        }

        /**
         * Combines the local date with the time, then reads the same instant back in a UTC
         * calendar; at UTC+2, 08:30 local becomes "063000Z", and the date can move to the previous
         * day.
         */
        private void AppendLine(String key, Data data, Time time) {
            Calendar cal = data.toCalendar();
            cal.set(Calendar.HOUR_OF_DAY, time.hours);
            cal.set(Calendar.MINUTE, time.minutes);
            cal.set(Calendar.SECOND, time.seconds);
            // Data(Calendar) and Time(Calendar) read fields through the calendar's own zone, which
            // is why the instant is copied into a UTC calendar before formatting.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(cal.getTimeInMillis());
            AppendLine(key + ":" + new Data(utc).toYearMonthDay() + "T" + new Time(utc).toTimeSystem() + "Z");
        }

        /**
         * Both end fields start equal to the start date and hour; setDateEnd on the returned event
         * changes them.
         */
        public Event addEvent(long id, int key, Data date, String hour) {
            Event e = new Event(id, key, date, hour);
            events.add(e);
            return e;
        }

        public Event addEvent(long id, int key, Data date) {
            return addEvent(id, key, date, "");
        }

        /**
         * One calendar entry. Setters return the event so calls can be chained, and fields left
         * unset are skipped when writing.
         */
        public static class Event {

            private long id;
            private int key;
            private Data date;
            private Data dateEnd;
            private String hour;
            private String hourEnd;
            private String summary;
            private String description;
            private String location;
            private String URL;
            private String GEO;

            /**
             * The end date shares the same Data object as the start until setDateEnd is called, so
             * changing one in place changes both.
             */
            public Event(long id, int key, Data date) {
                this.id = id;
                this.key = key;
                this.date = date;
                this.dateEnd = date;
            }

            /**
             * A null or empty hour later writes the start and end as all-day dates.
             */
            public Event(long id, int key, Data date, String hour) {
                this(id, key, date);

                this.hour = hour;
                this.hourEnd = hour;
            }

            /**
             * A null or empty hour here writes DTEND as a plain date even when DTSTART has a time.
             */
            public Event setDateEnd(Data date, String hour) {
                this.dateEnd = date;
                this.hourEnd = hour;

                return this;
            }

            public Event setSummary(String summary) {
                this.summary = summary;
                return this;
            }

            public Event setDescription(String description) {
                this.description = description;
                return this;
            }

            public Event setLocation(String location) {
                this.location = location;
                return this;
            }

            public Event setURL(String URL) {
                this.URL = URL;
                return this;
            }

            /**
             * Written as "latitude;longitude", the order the GEO property uses.
             */
            public Event setGEO(float latitude, float longitude) {
                this.GEO = String.valueOf(latitude) + ";" + String.valueOf(longitude);
                return this;
            }
        }
    }

    /**
     * A calendar day kept as three plain ints with a zero-based Month; the constant year 1870,
     * month 0, day 1 marks "no date", and any year at or before 1870 also counts as empty.
     * Arithmetic goes through Calendar, so values roll over into the next month or year.
     */
    public static class Data {
        /**
         * Sentinel values for an empty date; any year at or before nullYear is treated as empty by
         * IsEmpty().
         */
        private final int nullYear = 1870;

        private final int nullMonth = 0;

        private final int nullDay = 1;

        public int Year;

        public int Month;

        public int Day;

        /**
         * A new Data with no arguments starts empty, not on today's date.
         */
        public Data() {
            resetData();
        }

        public Data(int year, int month, int day) {
            setData(year, month, day);
        }

        public Data(Long longDate) {
            setData(longDate);
        }

        public Data(Calendar calendar) {
            setData(calendar);
        }

        public Data(Date date) {
            setData(date);
        }

        public Data(Bundle savedInstanceState) {
            this(savedInstanceState, "");
        }

        /**
         * Keys missing from the Bundle read as 0, which gives year 0 and therefore an empty date.
         */
        public Data(Bundle savedInstanceState, String prefix) {
            this(savedInstanceState.getInt("Year".concat(prefix)),
                    savedInstanceState.getInt("Month".concat(prefix)),
                    savedInstanceState.getInt("Day".concat(prefix)));
        }

        public Data(SharedPreferences settings) {
            this(settings, "");
        }

        /**
         * Missing keys default to the empty sentinel, so an unsaved date reads back as empty.
         */
        public Data(SharedPreferences settings, String prefix) {
            this();

            setData(settings.getInt("Year".concat(prefix), nullYear),
                    settings.getInt("Month".concat(prefix), nullMonth),
                    settings.getInt("Day".concat(prefix),nullDay));
        }

        public Data(Cursor cursor) {
            this(cursor, "");
        }

        /**
         * The alias is appended to the column names, so "Year" with "End" reads column "YearEnd".
         */
        public Data(Cursor cursor, String alias) {
            this(cursor,
                    cursor.getColumnIndex("Year".concat(alias)),
                    cursor.getColumnIndex("Month".concat(alias)),
                    cursor.getColumnIndex("Day".concat(alias)));
        }

        public Data(Cursor cursor, int iYear, int iMonth, int iDay) {
            this(cursor.getInt(iYear),
                    cursor.getInt(iMonth),
                    cursor.getInt(iDay));
        }

        /**
         * Day 0 is raised to 1 only for real years, so database rows that store day 0 for a month
         * still resolve to the 1st.
         */
        private void setData(int year, int month, int day) {
            Year = year;
            Month = month;

            if (day == 0 && year > nullYear) {
                Day = 1;
            } else {
                Day = day;
            }
        }

        /**
         * Parses user text into a date; anything it cannot read, or text with more than three
         * parts, leaves the date empty, and exceptions are logged rather than thrown. Parts the
         * text omits are filled from today.
         */
        public Data(String date, Context context) {
            this();

            try {
                if (!sStrings.isEmpty(date)) {
                    date = date.trim();

                    // Dashes, spaces and dots all become slashes, so "19.10" and "19-10" split the
                    // same way.
                    date = date.replace("-", "/");
                    date = date.replace(" ", "/");
                    date = date.replace(".", "/");

                    String[] p = date.split("/");

                    // With separators, the first number picks the layout: above 999 it is a year,
                    // above 12 it must be a day, otherwise the locale's order decides.
                    switch (p.length) {
                        case 3:
                        case 2:
                            Data today = Today();

                            int pos = 0;
                            int dateTmp = Integer.parseInt(p[pos]);

                            // Year first (year/month/day); a missing day is taken from today.
                            if (dateTmp > 999) {
                                // 2010 / 10 / 19
                                Year = dateTmp;
                                Month = Integer.parseInt(p[pos + 1]) - 1;
                                if (p.length > 2) {
                                    Day = Integer.parseInt(p[pos + 2]);
                                } else {
                                    Day = today.Day;
                                }
                            } else if (dateTmp > 12) {
                                // A first number of 13 to 999 cannot be a month, so the text is
                                // read as day/month[/year] with today's year filling a gap.
                                if (p.length > 2) {
                                    Year = Integer.parseInt(p[pos + 2]);
                                } else {
                                    Year = today.Year;
                                }
                                Month = Integer.parseInt(p[pos + 1]) - 1;
                                Day = dateTmp;
                            } else {

                                // An ambiguous first number follows the locale's d/M/y order; only
                                // a three-letter order is used, otherwise the fields keep their
                                // empty values.
                                char[] dateOrder = LanguagePreference.getDateFormatOrder(context);

                                if (dateOrder.length == 3) {
                                    int a = 0;
                                    // a counts the parts already used, so a field past the end of
                                    // the input takes today's value; with order d, M, y and "5/3",
                                    // the year becomes this year.
                                    for (char c : dateOrder) {
                                        switch (c) {
                                            case 'd':
                                                if (p.length <= a) {
                                                    Day = today.Day;
                                                } else {
                                                    Day = Integer.parseInt(p[a++]);
                                                }
                                                break;
                                            case 'M':
                                                if (p.length <= a) {
                                                    Month = today.Month;
                                                } else {
                                                    Month = Integer.parseInt(p[a++]) - 1;
                                                }
                                                break;
                                            case 'y':
                                                if (p.length <= a) {
                                                    Year = today.Year;
                                                } else {
                                                    Year = Integer.parseInt(p[a++]);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }

                            // Two-digit years use a sliding pivot: a value more than three above
                            // the current year's last two digits goes to the 1900s. If those
                            // digits are 25, "30" gives 1930 and "28" gives 2028.
                            if (Year < 100) {
                                if ((Year - 3) > today.Year % 2000) {
                                    Year = 1900 + Year;
                                } else {
                                    Year = 2000 + Year;
                                }
                            }

                            break;
                        // With no separator the text is read as fixed-width digits, using a
                        // pattern built from the locale order, such as "ddMMyyyy" for d, M, y.
                        case 1:
                            int len = date.length();
                            // Only 'd', 'M' and 'y' add to the pattern; other characters in the
                            // order are ignored.
                            char[] format = LanguagePreference.getDateFormatOrder(context);
                            String formatDate = "";

                            for (char c : format) {
                                switch (c) {
                                    case 'd':
                                        formatDate += "dd";
                                        break;
                                    case 'M':
                                        formatDate += "MM";
                                        break;
                                    case 'y':
                                        formatDate += "yyyy";
                                        break;
                                }
                            }

                            // The length decides which parts are present: 1 or 2 digits are a day,
                            // 3 or 4 are day and month, 5 or 6 have a two-digit year, and 7 or 8 a
                            // four-digit year; shorter forms get today's month or year inserted at
                            // their place in the pattern.
                            switch (len) {
                                // A single digit is padded to two, then the current month and year
                                // are inserted, so "7" with pattern "ddMMyyyy" becomes 07, the
                                // current month and the current year.
                                case 1:
                                    date = "0".concat(date);
                                    date = AddMonth(date, formatDate);
                                    date = AddYear(date, formatDate);

                                    break;

                                case 2:
                                    date = AddMonth(date, formatDate);
                                    date = AddYear(date, formatDate);
                                    break;
                                // Three digits mean a one-digit day, so "905" is read as day 9,
                                // month 05, with the current year added.
                                case 3:

                                    formatDate = formatDate.replace("dd", "d");
                                    date = AddYear(date, formatDate);
                                    break;

                                case 4:
                                    date = AddYear(date, formatDate);
                                    break;
                                // Five digits use a one-digit day and a two-digit year;
                                // SimpleDateFormat places "yy" years within a window around the
                                // current time.
                                case 5:
                                    formatDate = formatDate.replace("dd", "d");
                                    formatDate = formatDate.replace("yyyy", "yy");
                                    break;
                                case 6:
                                    formatDate = formatDate.replace("yyyy", "yy");
                                    break;
                                case 7:
                                    formatDate = formatDate.replace("dd", "d");
                                    break;
                            }

                            // Lenient parsing accepts out-of-range fields by rolling them over, so
                            // day 32 of January becomes 1 February.
                            SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
                            sdf.setLenient(true);

                            Date dt = sdf.parse(date);

                            setData(dt);
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any parse failure, including a bad number, leaves the date empty rather than
                // partly filled.
                Log.w("GetDate", ex.getMessage());
                resetData();
            }
        }

        /**
         * Fixed layout "dd?MM?yyyy": day from characters 0 to 2, month from 3 to 5, and the year
         * from index 6 to the end, with any single character as separator.
         */
        public Data(String date) {
            this(Integer.parseInt(date.substring(6)),
                    Integer.parseInt(date.substring(3, 5)) - 1,
                    Integer.parseInt(date.substring(0, 2)));
        }

        /**
         * Same values as Clear(); the result satisfies IsEmpty().
         */
        private void resetData() {
            Year = nullYear;
            Month = nullMonth;
            Day = nullDay;
        }

        /**
         * The argument is in seconds, matching toLong() and Now(), and is multiplied back to
         * milliseconds.
         */
        private void setData(Long longDate) {
            setData(new Date(longDate * 1000));
        }

        /**
         * Date's year is stored as an offset from 1900 and its month is zero-based, matching
         * Data.Month.
         */
        private void setData(Date date) {
            Year = date.getYear() + 1900;
            Month = date.getMonth();
            Day = date.getDate();
        }

        private void setData(Calendar date) {
            Year = date.get(Calendar.YEAR);
            Month = date.get(Calendar.MONTH);
            Day = date.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Inserts the current year at the position of "yyyy" in the pattern; the date must already
         * hold every part that comes before the year.
         */
        private String AddYear(String date, String format) {
            int posYear = format.indexOf("yyyy");
            String s = date.substring(0, posYear).concat(String.valueOf(Today().Year));
            s += date.substring(posYear);

            return s;
        }

        /**
         * The month position is found with the year removed from the pattern, because AddMonth
         * runs before AddYear; for "yyyyMMdd" and "07", the month goes in front, giving "MM07".
         */
        private String AddMonth(String date, String format) {
            int posMonth = format.replace("yyyy", "").indexOf("MM");
            return date.substring(0, posMonth).concat(String.format("%02d", Today().Month + 1))
                    .concat(date.substring(posMonth));
        }

        /**
         * Returns an empty string for an empty date; otherwise formats through
         * getSimpleDateFormat, so the user's custom pattern applies.
         */
        public String toString(Context context) {
            if(IsEmpty()) return "";

            Calendar cal = toCalendar();

            SimpleDateFormat sdf = getSimpleDateFormat(context);

            return sdf.format(cal.getTime());
        }

        public String toString(java.text.DateFormat sdf) {
            if(IsEmpty()) return "";

            Calendar cal = toCalendar();

            return sdf.format(cal.getTime());
        }

        public String toString(Context context, int parts) {
            return sStrings.getSepString(context, parts, toString(context));
        }

        /**
         * Unpadded year-month-day with a 1-based month, for example "2010-3-5" for year 2010,
         * month 2, day 5.
         */
        public String toStringSystem() {
            if(IsEmpty()) return "";

            return String.valueOf(Year).concat("-").concat(String.valueOf(Month + 1)).concat("-").concat(String.valueOf(Day));
        }

        public String toMonthYear(Context context) {
            return getMonthYear(context, Month, Year).toString();
        }

        public String toYearMonth() {
            return toYearMonth("");
        }


        /**
         * The month is converted to 1-based and padded to two digits; toYearMonth("-") gives a
         * value such as "2010-03".
         */
        public String toYearMonth(String sep) {
            return String.valueOf(Year).concat(sep).concat(Misc.getString(Month + 1, 2));
        }

        public String toYearMonthDay() {
            return toYearMonth().concat(Misc.getString(Day, 2));
        }

        /**
         * The year pair of the service year that contains this date, such as "2010 - 2011" for any
         * day from September 2010 to August 2011.
         */
        public String toServiceYear() {
            return String.valueOf(ServiceYear()).concat(" - ").concat(String.valueOf(ServiceYear() + 1));
        }

        public String toLongDayofWeek(Context context) {
            return toDayofWeek(context, R.array.array_weekDaysLong);
        }

        public String toShortDayofWeek(Context context) {
            return toDayofWeek(context, R.array.array_weekDaysShort);
        }

        /**
         * Calendar numbers Sunday as 1, so one is subtracted to index arrays that start with
         * Sunday; an empty date gives an empty string.
         */
        private String toDayofWeek(Context context, int id) {
            if(IsEmpty()){
                return "";
            }
            else return (String) context.getResources().getTextArray(id)[toCalendar().get(Calendar.DAY_OF_WEEK) - 1];
        }

        /**
         * 0 is Sunday and 6 is Saturday, the same as DayOfWeek ordinals; -1 marks an empty date.
         */
        public int GetDayofWeek() {
            if(IsEmpty()){
                return -1;
            }

            return toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        }

        public boolean IsDayOfWeek(DayOfWeek dayOfWeek) {
            if (IsEmpty()) {
                return false;
            }

            return GetDayofWeek() == dayOfWeek.ordinal();
        }

        /**
         * An empty date reports -1 and so is never a weekend.
         */
        public boolean IsWeekEnd() {
            int dayOfWeek = GetDayofWeek();
            return dayOfWeek == DayOfWeek.saturday.ordinal()
                    || dayOfWeek == DayOfWeek.sunday.ordinal();
        }

        /**
         * The first test is covered by the second, since the sentinel year is itself at or before
         * 1870; any year up to 1870 counts as empty.
         */
        public boolean IsEmpty() {
            return        (Day == nullDay && Month == nullMonth && Year == nullYear)
                    ||    Year <= nullYear
                    ;
        }

        public void Clear() {
            Year = nullYear;
            Month = nullMonth;
            Day = nullDay;
        }

        /**
         * A new Data with the same fields, which goes through setData, so a day of 0 in a real
         * year becomes 1 in the copy.
         */
        public Data copy() {
            return new Data(Year, Month, Day);
        }

        /**
         * Uses Date's year-offset constructor, so the result is midnight of this day in the
         * default time zone.
         */
        public Date toDate() {
            return new Date(Year - 1900, Month, Day);
        }

        /**
         * Seconds since the epoch at local midnight; an empty date gives 0 instead of a negative
         * value for 1870.
         */
        public Long toLong() {
            if(IsEmpty()) return 0L;

            return GetLong(toDate());
        }

        /**
         * A sortable integer with the zero-based month kept as is: year 2010, month 11, day 5
         * gives 20101105. Integer order matches date order because months stay below 100 and days
         * below 100.
         */
        public int toSmallInt() {
            return Year * 10000 + Month * 100 + Day;
        }

        /**
         * Drops the first two characters of the year before combining, so the result is only well
         * defined for years of at least three digits.
         */
        public int toTinyInt() {
            return Misc.GetInt(String.valueOf(Year).substring(2)) * 10000 + Month * 100 + Day;
        }

        /**
         * Returns 1, -1 or 0 using the field-by-field comparisons, without checking for empty
         * dates.
         */
        public int compareTo(Data data2) {
            return isGreater(data2) ? 1 : data2.isGreater(this) ? -1 : 0;
        }

        /**
         * Starts from the current instant, replaces the date and clears the time to midnight;
         * Calendar's leniency turns out-of-range fields such as day 0 into the last day of the
         * previous month.
         */
        public Calendar toCalendar() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Year);
            cal.set(Calendar.MONTH, Month);
            cal.set(Calendar.DATE, Day);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal;
        }

        /**
         * Two empty dates count as equal even when their fields differ, because several
         * sentinel-like values mean "no date".
         */
        public boolean equal(Data data) {
            return (IsEmpty() && data.IsEmpty()) || (Day == data.Day && Month == data.Month && Year == data.Year);
        }

        /**
         * Ignores the day, so any two days in the same month and year match.
         */
        public boolean equalMonthYear(Data data) {
            return (Month == data.Month && Year == data.Year);
        }

        public boolean isGreaterMonthYear(Data date) {
            return isGreaterMonthYear(date.Year, date.Month);
        }

        public boolean isGreaterMonthYear(int year, int month) {
            return (Year > year) || (Year == year && Month > month);
        }

        public boolean isGreaterOrEqualMonthYear(Data date) {
            return isGreaterOrEqualMonthYear(date.Year, date.Month);
        }

        public boolean isGreaterOrEqualMonthYear(int year, int month) {
            return (Year > year) || (Year == year && Month >= month);
        }

        /**
         * Field-by-field comparison, year first, then month, then day; it works on the raw fields,
         * so empty dates compare by their stored years.
         */
        public boolean isGreater(Data date) {
            return (Year > date.Year)
                    || (Year == date.Year && Month > date.Month)
                    || (Year == date.Year && Month == date.Month && Day > date.Day);
        }

        public boolean isGreaterOrEqual(Data date) {
            return (Year > date.Year)
                    || (Year == date.Year && Month > date.Month)
                    || (Year == date.Year && Month == date.Month && Day >= date.Day);
        }

        /**
         * Goes through Calendar so month and year boundaries roll over: day 31 of month 0 plus one
         * becomes day 1 of month 1.
         */
        public void addDays(int days) {
            Calendar cal = toCalendar();
            cal.add(Calendar.DATE, days);

            setData(cal);
        }

        /**
         * Calendar clamps the day to the target month, so 31 January plus one month becomes 28 or
         * 29 February, and the extra day is lost.
         */
        public void addMonths(int months) {
            Calendar cal = toCalendar();
            cal.add(Calendar.MONTH, months);

            setData(cal);
        }

        /**
         * Only the year field changes, so 29 February stays on day 29 and is rolled to 1 March the
         * next time the date passes through toCalendar.
         */
        public void addYears(int years) {
            this.Year += years;
        }

        /**
         * Maps 1 to 6 to Monday through Saturday; 0 and any other value give Sunday.
         */
        public static DayOfWeek getDayOfWeek(int i) {
            DayOfWeek dw = DayOfWeek.sunday;
            switch (i) {
                case 1:
                    dw = DayOfWeek.monday;
                    break;
                case 2:
                    dw = DayOfWeek.tuesday;
                    break;
                case 3:
                    dw = DayOfWeek.wednesday;
                    break;
                case 4:
                    dw = DayOfWeek.thursday;
                    break;
                case 5:
                    dw = DayOfWeek.friday;
                    break;
                case 6:
                    dw = DayOfWeek.saturday;
                    break;
            }

            return dw;
        }

        public void moveToFirstMonday() {
            moveToFirst(DayOfWeek.monday);
        }

        public void moveToFirst(DayOfWeek dayOfWeek) {
            moveToFirst(dayOfWeek.ordinal());
        }

        /**
         * Walks forward one day at a time until the weekday matches, at most six steps, and leaves
         * the date where it is if it already matches; empty dates are not moved.
         */
        private void moveToFirst(int intDayOfWeek) {

            if (!IsEmpty()) {
                while (GetDayofWeek() != intDayOfWeek) {
                    addDays(1);
                }
            }
        }

        public void moveToLastMonday() {
            moveToLast(DayOfWeek.monday);
        }

        public void moveToLast(DayOfWeek dayOfWeek) {
            moveToLast(dayOfWeek.ordinal());
        }

        public void moveToNext(DayOfWeek dayOfWeek) {
            moveToNext(dayOfWeek.ordinal());
        }

        /**
         * The backward counterpart of moveToNext; it stays on the current day when the weekday
         * already matches, so a Monday stays put.
         */
        public void moveToLast(int intDayOfWeek) {

            if (!IsEmpty()) {
                while (GetDayofWeek() != intDayOfWeek) {
                    addDays(-1);
                }
            }
        }

        /**
         * Forward search that stops on the current day when it already matches.
         */
        public void moveToNext(int intDayOfWeek) {

            if (!IsEmpty()) {
                while (GetDayofWeek() != intDayOfWeek) {
                    addDays(1);
                }
            }
        }

        /**
         * Steps into the next month, goes to its 1st and then back one day; for 31 January this
         * gives February 28, then February 1, then 31 January.
         */
        public void moveToLastDayOfMonth(){
            if(!IsEmpty()){
                addMonths(1);
                Day = 1;
                addDays(-1);
            }
        }

        /**
         * Jumps to 1 January of the next year and steps back a day, leaving 31 December of the
         * original year.
         */
        public void moveToLastDayOfYear(){
            if(!IsEmpty()){
                addYears(1);
                Day = 1;
                Month = 0;
                addDays(-1);
            }
        }

        /**
         * Service years begin in September, so months 8 to 11 belong to the current year and
         * months 0 to 7 to the year before.
         */
        public int ServiceYear() {
            return (Month >= Calendar.SEPTEMBER) ? Year : Year - 1;
        }

        public String ServiceYearTxt() {
            int serviceYear = ServiceYear();
            return String.valueOf(serviceYear).concat(" - ").concat(String.valueOf(serviceYear + 1));
        }

        /**
         * Delegates with the zero-based month, giving the Monday-based week of the month described
         * at DateTime.getNumberWeek.
         */
        public int getNumberWeek() {
            return DateTime.getNumberWeek(Year, Month, Day);
        }

        public void SaveInstanceState(Bundle bundle) {
            SaveInstanceState(bundle, "");
        }

        public void SaveInstanceState(Bundle bundle, String key) {
            bundle.putInt("Year".concat(key), Year);
            bundle.putInt("Month".concat(key), Month);
            bundle.putInt("Day".concat(key), Day);
        }

        public void saveExtra(Intent intent) {
            saveExtra(intent, "");
        }

        public void saveExtra(Intent intent, String extraName) {
            intent.putExtra("Year".concat(extraName), Year);
            intent.putExtra("Month".concat(extraName), Month);
            intent.putExtra("Day".concat(extraName), Day);
        }

        public void saveContentValues(ContentValues values) {
            saveContentValues(values, "");
        }

        /**
         * Empty dates are stored as three SQL nulls rather than the sentinel numbers.
         */
        public void saveContentValues(ContentValues values, String prefix) {
            if (IsEmpty()) {
                values.putNull("Year".concat(prefix));
                values.putNull("Month".concat(prefix));
                values.putNull("Day".concat(prefix));
            } else {
                values.put("Year".concat(prefix), Year);
                values.put("Month".concat(prefix), Month);
                values.put("Day".concat(prefix), Day);
            }
        }

        public void SaveSettings(SharedPreferences.Editor editor) {
            SaveSettings(editor, "");
        }

        public void SaveSettings(SharedPreferences.Editor editor, String prefix) {
            editor.putInt("Year".concat(prefix), Year);
            editor.putInt("Month".concat(prefix), Month);
            editor.putInt("Day".concat(prefix), Day);
        }

        /**
         * Counts days by stepping forward one day at a time until the target is reached, so the
         * time taken grows with the gap; a target on or before this date gives 0, and the end day
         * is not counted.
         */
        public int countDays(Data dateTo) {
            Data date = copy();
            int numberOfDays = 0;

            while (dateTo.isGreater(date)) {
                numberOfDays++;
                date.addDays(1);
            }

            return numberOfDays;
        }

        /**
         * Days left until the month's last day, so on the last day itself the result is 0.
         */
        public int countDaysUntilEndMonth() {
            DateTime.Data dLastDay = new DateTime.Data(Year, Month, 1);
            dLastDay.addMonths(1);
            dLastDay.addDays(-1);

            return countDays(dLastDay);
        }

        /**
         * Compares only year and month, so 31 January to 1 February counts one month; a target in
         * the same or an earlier month gives 0.
         */
        public int countMonths(Data dateTo) {
            Data date = copy();
            int numberOfMonths = 0;

            while (dateTo.isGreaterMonthYear(date)) {
                numberOfMonths++;
                date.addMonths(1);
            }

            return numberOfMonths;
        }

        /**
         * Ordinals run from 0 for Sunday to 6 for Saturday, matching Calendar.DAY_OF_WEEK minus
         * one as used by GetDayofWeek.
         */
        public enum DayOfWeek {
            sunday,
            monday,
            tuesday,
            wednesday,
            thursday,
            friday,
            saturday
        }
    }

    /**
     * A time of day or a duration; the normalizing constructor carries seconds into minutes and
     * minutes into hours, but hours are not wrapped at 24, so 25:00 stays 25:00.
     */
    public static class Time {

        public int hours;

        public int minutes;

        public int seconds;

        public int miliSeconds;

        public Time() {

        }

        public Time(int minutes) {
            this(0, minutes, 0);
        }

        /**
         * Replaces the localized hour separator with ":" before parsing, so "8h30" is read as 8:30
         * when that resource is "h".
         */
        public Time(Context context, String time) {
            this("".concat(time).replace(context.getString(R.string.com_sepHour_2), ":"));
        }

        /**
         * Accepts "H", "H:MM" and "H:MM:SS"; missing parts become 0.
         */
        public Time(String time) {
            String[] hour = time.split(":");

            // A five-character value without ":" is read by position, taking characters 0 to 2 and
            // 3 to 5, so any character may separate hours and minutes.
            if (hour.length == 1 && time.length() == 5) {
                hours = Misc.GetInt(time.substring(0, 2));
                minutes = Misc.GetInt(time.substring(3, 5));
            } else {

                hours = Misc.GetInt(hour[0]);

                if (hour.length > 1) {
                    minutes = Misc.GetInt(hour[1]);
                } else {
                    minutes = 0;
                }

                if (hour.length > 2) {
                    seconds = Misc.GetInt(hour[2]);
                } else {
                    seconds = 0;
                }
            }
        }

        public Time(int hours, int minuts) {
            this(hours, minuts, 0);
        }

        public Time(int hours, int minuts, int seconds) {
            this(hours, minuts, seconds, 0);
        }

        /**
         * Only whole seconds are carried out of miliSeconds; the remainder stays in the field.
         */
        public Time(int hours, int minuts, int seconds, int miliSeconds) {
            this.miliSeconds = miliSeconds % 1000;
            seconds = seconds + (miliSeconds / 1000);

            // With no seconds, only minutes are carried into hours: (1, 90) gives 2:30.
            if (seconds == 0) {
                int remainderTime = (hours * 60) + minuts;
                this.hours = remainderTime / 60;
                this.minutes = remainderTime % 60;

                this.seconds = 0;
            } else {

                // Otherwise everything is converted to seconds and split again: (0, 0, 3725) gives
                // 1:02:05.
                int remainderTime = (hours * 60 * 60) + (minuts * 60) + seconds;
                this.hours = remainderTime / 60 / 60;

                remainderTime -= (this.hours * 60) * 60;
                this.minutes = remainderTime / 60;
                this.seconds = remainderTime % 60;
            }
        }

        public Time(Calendar calendar) {
            this(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    calendar.get(Calendar.MILLISECOND));
        }

        /**
         * Midnight with no seconds or milliseconds is indistinguishable from "no time" here.
         */
        public boolean isEmpty() {
            return hours == 0 && minutes == 0 && seconds == 0 && miliSeconds == 0;
        }

        /**
         * Seconds and milliseconds are ignored, so 0:00:59 gives 0 minutes.
         */
        public int totalMinutes() {
            return hours * 60 + minutes;
        }

        public int totalMiliseconds() {
            return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + miliSeconds;
        }

        /**
         * Adds through the normalizing constructor, so 1:50 plus (0, 20) becomes Time(0, 130, ...)
         * and then 2:10, with seconds and milliseconds kept.
         */
        public void addTime(int hours, int minutes) {
            Time newTime = new Time(hours, minutes + totalMinutes(), seconds, miliSeconds);
            this.hours = newTime.hours;
            this.minutes = newTime.minutes;
            this.seconds = newTime.seconds;
            this.miliSeconds = newTime.miliSeconds;
        }

        /**
         * Seconds and milliseconds are summed as well; overflow from milliseconds moves into
         * seconds, and overflow from seconds moves into minutes through the total-seconds branch.
         */
        public void addTime(Time timeIN) {
            Time newTime = new Time(timeIN.hours, timeIN.minutes + totalMinutes(), timeIN.seconds + seconds, timeIN.miliSeconds + miliSeconds);
            this.hours = newTime.hours;
            this.minutes = newTime.minutes;
            this.seconds = newTime.seconds;
            this.miliSeconds = newTime.miliSeconds;
        }

        /**
         * Compares from the largest unit down, field by field, so it assumes both times are
         * normalized.
         */
        public boolean isGreater(Time time) {
            return (this.hours > time.hours)
                    || (this.hours == time.hours && this.minutes > time.minutes)
                    || (this.hours == time.hours && this.minutes == time.minutes && this.seconds > time.seconds)
                    || (this.hours == time.hours && this.minutes == time.minutes && this.seconds == time.seconds && this.miliSeconds > time.miliSeconds)
                    ;
        }

        public boolean isGreaterOrEqual(Time time) {
            return (this.hours > time.hours)
                    || (this.hours == time.hours && this.minutes > time.minutes)
                    || (this.hours == time.hours && this.minutes == time.minutes && this.seconds > time.seconds)
                    || (this.hours == time.hours && this.minutes == time.minutes && this.seconds == time.seconds && this.miliSeconds >= time.miliSeconds)
                    ;
        }

        public Time copy() {
            return new Time(hours, minutes, seconds, miliSeconds);
        }

        @Override
        public String toString() {
            return "";
        }

        public String toStringSpent(Context context) {
            return toStringSpent(context, true);
        }

        /**
         * Formats a duration such as "2h05" using the localized separator and closing resources;
         * with a separator other than ":", a zero minute part can be dropped, giving "2h".
         */
        public String toStringSpent(Context context, boolean ignoreEmptyMinutes) {
            String sep = context.getString(R.string.com_sepHour_2);

            // With ":" the minutes are always written, because "2:" alone would read badly.
            if (sep.equals(":")) {
                ignoreEmptyMinutes = false;
            }

            StringBuilder s = new StringBuilder();

            // The sign is taken from the total minutes, and both parts are then written as
            // absolute values, so a duration of minus 90 minutes appears as "-1" followed by the
            // separator and "30".
            if (isNegative()) {
                s.append("-");
            }

            s.append(Math.abs(hours));
            s.append(sep);

            // The closing resource is written only together with the minutes.
            if (minutes != 0 || !ignoreEmptyMinutes) {
                s.append(pad(Math.abs(minutes)));
                s.append(context.getString(R.string.ref_sepHourEnd_2));
            }

            return s.toString();
        }

        /**
         * Hours are not padded and seconds appear only when non-zero: "9:05" or "9:05:07".
         */
        public String toStringTimed() {
            StringBuilder s = new StringBuilder();

            s.append(hours);
            s.append(":");
            s.append(pad(minutes));

            if (seconds != 0) {
                s.append(":");
                s.append(pad(seconds));
            }

            return s.toString();
        }

        public String toTimeHHMM() {
            return pad(hours) + ":" + pad(minutes);
        }

        /**
         * Compact "HHmmss" without separators, the time part used by the iCalendar export.
         */
        public String toTimeSystem() {
            return pad(hours) + pad(minutes) + pad(seconds);
        }

        /**
         * Minutes become a decimal fraction of an hour, since minutes*100/6000 equals minutes/60:
         * 1:30 gives 1.5.
         */
        public float toFloat() {
            return (minutes == 0) ? hours : hours + (minutes * 100f / 6000);
        }

        public float toFloatRounded() {
            return (minutes == 0) ? hours : Misc.Round(toFloat(), 2);
        }

        /**
         * Drops the sign before padding to two digits, so callers write any minus sign themselves.
         */
        private String pad(int time) {
            return String.format("%02d", Math.abs(time));
        }

        /**
         * Judged from total minutes alone, so a negative value only in the seconds does not count.
         */
        public boolean isNegative() {
            return totalMinutes() < 0;
        }

        public boolean isNegativeOrEqual() {
            return totalMinutes() <= 0;
        }

        public void SaveInstanceState(Bundle bundle) {
            SaveInstanceState(bundle, "");
        }

        public void SaveInstanceState(Bundle bundle, String extra) {
            bundle.putInt("Hours".concat(extra), hours);
            bundle.putInt("Minutes".concat(extra), minutes);
            bundle.putInt("Seconds".concat(extra), seconds);
            bundle.putInt("Miliseconds".concat(extra), miliSeconds);
        }

        public void saveExtra(Intent intent) {
            saveExtra(intent, "");
        }

        public void saveExtra(Intent intent, String extra) {
            intent.putExtra("Hours".concat(extra), hours);
            intent.putExtra("Minutes".concat(extra), minutes);
            intent.putExtra("Seconds".concat(extra), seconds);
            intent.putExtra("Miliseconds".concat(extra), miliSeconds);
        }

        public void saveContentValues(ContentValues values) {
            saveContentValues(values, "");
        }

        /**
         * Empty times, which include midnight, are stored as SQL nulls in all four columns.
         */
        public void saveContentValues(ContentValues values, String extra) {
            if (isEmpty()) {
                values.putNull("Hours".concat(extra));
                values.putNull("Minutes".concat(extra));
                values.putNull("Seconds".concat(extra));
                values.putNull("Miliseconds".concat(extra));
            } else {
                values.put("Hours".concat(extra), hours);
                values.put("Minutes".concat(extra), minutes);
                values.put("Seconds".concat(extra), seconds);
                values.put("Miliseconds".concat(extra), miliSeconds);
            }
        }
    }

    /**
     * Callback that passes a chosen date as a Data to the listener.
     */
    public interface OnClickDateListener {
        void OnClickDate(Data date);
    }
}
