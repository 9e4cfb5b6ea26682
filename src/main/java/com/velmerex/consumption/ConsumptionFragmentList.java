/*
 * Shows a meter's readings as a list fed by a CursorLoader, and exports the same readings to an
 * XLSX workbook. Five settings (meter, date selection, sort id, sort direction, meter grouping)
 * are stored on the fragment; they drive both the loader query, which gets them through a Bundle,
 * and the row layout GetAdapter picks. The Refresh overloads compare new settings with the stored
 * ones and only reload when something changed, rebuilding the adapter when the layout must change.
 * Export runs on its own thread: OpenRecords builds a workbook through WriteExcelReadings, once
 * per meter for a grouped group, with a month or year binder that formats cells and footer sums.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FragmentBaseList;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.adapters.SimpleCursorAdapterHeader;
import com.service.common.adapters.SimpleCursorAdapterNormal;
import com.service.excelxlsx.ExcelXLSX;
import com.velmerex.consumption.preferences.GeneralPreference;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The five settings must be in place, through setArguments or loadParameters, before
 * onReadyToSetAdapter runs, because GetAdapter dereferences hydrometer and optionDates at once.
 */
public class ConsumptionFragmentList extends FragmentBaseList implements LoaderManager.LoaderCallbacks<Cursor> {
    //region Keys
    public static String KEY_IdMenuSort = "IdMenuSort";
    /**
     * These private keys are also read by myCursorLoader, so the Bundle given to the loader has to
     * be built with this same key set.
     */
    private static final String KEY_orderAsc = "orderAsc";
    private static final String KEY_groupByMeters = "groupByMeters";
    //endregion

    //region Variables
    private Local.Hydrometer hydrometer;
    /**
     * mOption 4 selects the per-month yearly layout, both in GetAdapter and in WriteExcelReadings;
     * other values use the reading-by-reading layout.
     */
    private DateTime.OptionDates optionDates;
    /**
     * Sort choice passed unchanged to DbAdapter.fetchReading, for the on-screen list as well as
     * for every exported sheet.
     */
    private int IdMenuSort;
    private boolean orderAsc;
    /**
     * Only has an effect when hydrometer.IsGroup(): then the loader wraps the cursor in
     * CursorHeader, the adapter adds a header per meter, and the export writes one sheet per
     * meter.
     */
    private boolean groupByMeters;
    /**
     * Set on each GetAdapter call and read by the year-layout binder; MyViewBinder keeps its own
     * value per meter. In the export, unit 0 is the one whose captions get the litre symbol.
     */
    private int unitMeasure;
    //endregion

    //region onReadyToSetAdapter
    @Override
    public void onReadyToSetAdapter() {
        // GetAdapter builds the adapter with a null cursor, so rows only appear once the loader
        // started on the next line delivers data.
        setAdapter(GetAdapter());

        // Update the list when the data changes
        StartLoader(GetParameters());
    }

    /**
     * Static, so it holds no reference to the fragment; the constructor copies everything it
     * needs, and loadInBackground runs the query on the loader's background thread.
     */
    public static final class myCursorLoader extends CursorLoader {
        private final Local.Hydrometer hydrometer;
        private final DateTime.OptionDates optionDates;
        private final int IdMenuSort;
        private final boolean orderAsc;
        private final boolean groupByMeters;

        /**
         * Keys missing from args read as 0 and false, the Bundle defaults, so a Bundle without
         * them gives sort id 0, descending order and no meter grouping.
         */
        public myCursorLoader(Context context, Local.Hydrometer hydrometer, Bundle args) {
            super(context);

            this.hydrometer = hydrometer;
            this.optionDates = new DateTime.OptionDates(args);
            this.IdMenuSort = args.getInt(KEY_IdMenuSort);
            this.orderAsc = args.getBoolean(KEY_orderAsc);
            this.groupByMeters = args.getBoolean(KEY_groupByMeters);
        }

        @Override
        public Cursor loadInBackground() {
            // A new DbAdapter is opened for each load and closed in the finally block, which
            // covers the null return, both cursor returns and any exception from the query.
            DbAdapter mDbHelper = new DbAdapter(getContext(), true, hydrometer);  // ListReading
            try {
                mDbHelper.open();

                // The list passes groupByMeters and true, where WriteExcelReadings passes false
                // and false, so the exported sheets never carry the meter grouping of the screen.
                Cursor cur = mDbHelper.fetchReading(optionDates, IdMenuSort, orderAsc, groupByMeters, null, true);    // ListReading
                // Calling getCount makes a SQLite cursor run its query now, on the loader thread,
                // instead of on first access from the UI thread.
                if (cur != null)
                    cur.getCount();

                // Check the cursor
                if (cur == null) {
                    return null;
                } else {
                    cur.getCount();
                    // Month grouping, and a group's meter grouping, wrap the cursor in
                    // CursorHeader, as GetAdapter picks SimpleCursorAdapterHeader for both; the
                    // record count then leaves the header rows out.
                    if (!Local.showMonths(optionDates) && !(hydrometer.IsGroup() && groupByMeters)) {
                        // Example: a single meter whose date selection shows no months gets the
                        // raw cursor here, and so does a group with groupByMeters false.
                        return cur;
                    } else {
                        // ListReading - ByMonth
                        FragmentBaseList.CursorHeader cursorGrouped = new FragmentBaseList.CursorHeader(cur);
                        return cursorGrouped;
                    }
                }
            } finally {
                mDbHelper.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; the hydrometer comes from the fragment field at the moment the
        // loader is created, the other settings from args.
        return new myCursorLoader(mContext, hydrometer, args);
    }
    //endregion

    //region public setHydrometerChanged - orderChange
    public void setArguments(Local.Hydrometer hydrometer, DateTime.OptionDates optionDates, int IdMenuSort, boolean orderAsc, boolean groupByMeters) {
        // Only stores values; no adapter or loader work happens here. Because every Refresh
        // overload compares against these fields, calling this and then Refresh with the same
        // values reloads nothing.
        this.hydrometer = hydrometer;
        this.optionDates = optionDates.copy();
        this.IdMenuSort = IdMenuSort;
        this.orderAsc = orderAsc;
        this.groupByMeters = groupByMeters;
    }

    /**
     * Rebuilds the adapter for the new meter's columns and unit but does not itself start a new
     * load.
     */
    public void setHydrometerChanged(Local.Hydrometer hydrometer) {
        this.hydrometer = hydrometer;    // Reload Adapter with new hydrometer
        ReloadAdapter();
    }

    /**
     * A sort change keeps the row layout, so the current adapter stays and only the data is
     * reloaded; passing the stored id and direction does nothing.
     */
    public void Refresh(int IdMenuSort, boolean orderAsc) {
        if (this.IdMenuSort != IdMenuSort || this.orderAsc != orderAsc) {
            this.IdMenuSort = IdMenuSort;
            this.orderAsc = orderAsc;
            Refresh(false, false, GetParameters());
        }
    }
    //endregion

    //region public Refresh & RefreshAdapter
    public void Refresh(DateTime.OptionDates optionDates) {
        // A full adapter rebuild is needed only when the layout changes: month headers switching
        // on or off, or mOption moving into or out of 4. Example: going from one mOption 4 period
        // to another leaves both flags equal, so only the data is reloaded.
        if (!this.optionDates.equal(optionDates)) {
            // Prev
            boolean groupByMonthsPrev = Local.showMonths(this.optionDates);
            // Captured before optionDates is replaced on the next lines, since the comparison
            // needs the old and the new layout flags.
            boolean groupByYearsPrev = this.optionDates.mOption == 4;

            // New
            this.optionDates = optionDates.copy();
            boolean showMonthsNew = Local.showMonths(this.optionDates);
            boolean showYearsNew = this.optionDates.mOption == 4;

            RefreshAdapter(groupByMonthsPrev != showMonthsNew || groupByYearsPrev != showYearsNew);
        }
    }

    /**
     * Always a full refresh, because grouping by meter changes the adapter class and header
     * layout; for a single meter GetAdapter ignores the flag, yet the rebuild still happens.
     */
    public void Refresh(boolean groupByMeters) {
        if (this.groupByMeters != groupByMeters) {
            this.groupByMeters = groupByMeters;
            RefreshAdapter(true);
        }
    }

    /**
     * With fullRefresh the old adapter, built for the previous layout, is detached before the
     * reload and a new one is built after it; without it the current adapter and its column map
     * are kept.
     */
    private void RefreshAdapter(boolean fullRefresh) {
        if (fullRefresh)
            setAdapter(null);

        Refresh(false, false, GetParameters());

        if (fullRefresh)
            setAdapter(GetAdapter());
    }

    /**
     * Reloads with the current parameters and leaves the adapter as it is, through the
     * two-argument base Refresh instead of the three-argument one used above.
     */
    public void Refresh() {
        Refresh(false, GetParameters());
    }

    /**
     * Rebuilding recomputes unitMeasure and the column-to-view map from whatever hydrometer is
     * stored now.
     */
    public void ReloadAdapter() {
        setAdapter(GetAdapter());
    }
    //endregion

    //region SaveState - RestoreState
    @Override
    public void saveParameters(Bundle outState) {
        // Writes the meter, the dates and the three keys that loadParameters reads back and
        // myCursorLoader expects in its args.
        hydrometer.SaveData(outState);
        optionDates.SaveInstanceState(outState);
        outState.putInt(KEY_IdMenuSort, IdMenuSort);
        outState.putBoolean(KEY_orderAsc, orderAsc);
        outState.putBoolean(KEY_groupByMeters, groupByMeters);
    }

    @Override
    public void loadParameters(Bundle savedState) {
        // Replaces every setting with the saved one; unitMeasure is not saved because GetAdapter
        // recomputes it.
        hydrometer = new Local.Hydrometer(savedState);
        optionDates = new DateTime.OptionDates(savedState);
        IdMenuSort = savedState.getInt(KEY_IdMenuSort);
        orderAsc = savedState.getBoolean(KEY_orderAsc);
        groupByMeters = savedState.getBoolean(KEY_groupByMeters);
    }
    //endregion

    //region Adapter - MyViewBinder
    private SimpleCursorAdapter GetAdapter() {
        SimpleCursorAdapter adapter;
        // Refreshed on every build so the year binder below formats with the current meter's unit.
        unitMeasure = hydrometer.GetUnitMeasure(mContext);

        // Six cursor columns map to six TextViews by index. "_id" is mapped to txtUnit only as a
        // hook: its value is never shown, the unit text is derived from the row's Consumption.
        if (optionDates.mOption == 4) {
            String[] columnsNames = new String[] {"Month", "Consumption", "_id", "Readings", "Average", "Variation"};
            int[] controlsIds = new int[]{R.id.txtMonth, R.id.txtConsumption, R.id.txtUnit, R.id.txtReadings, R.id.txtAverage, R.id.txtVariation};
            adapter = new SimpleCursorAdapter(mContext, R.layout.consumption_row_year, null, columnsNames, controlsIds);

            // Default-locale number format captured by the binder for the reading count.
            final NumberFormat nf = NumberFormat.getInstance();
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Column indexes are looked up by name on every call; a column matched by no
                    // branch returns false, and SimpleCursorAdapter then applies its own text
                    // binding.
                    if (columnIndex == cursor.getColumnIndex(columnsNames[0])) {   // Month
                        ((TextView) view).setText(DateTime.getMonth(mContext, cursor.getInt(columnIndex)));
                        return true;
                    }else if (columnIndex == cursor.getColumnIndex(columnsNames[3])) {   // Readings
                        ((TextView) view).setText(ConsumptionCard.getPlacement(mContext, R.string.loc_reading_plural, nf.format(cursor.getInt(columnIndex))));
                        return true;
                    }else if (columnIndex == cursor.getColumnIndex("Consumption")) {   // Consumption
                        ((TextView) view).setText(hydrometer.GetConsumptionString(cursor.getDouble(columnIndex), unitMeasure));
                        return true;
                    }else if (columnIndex == cursor.getColumnIndex("_id")) {   // UnitMeasure
                        ((TextView) view).setText(hydrometer.GetResUnitConsumption(cursor.getDouble(cursor.getColumnIndex("Consumption")), unitMeasure));
                        return true;
                    }else if (columnIndex == cursor.getColumnIndex("Average")) {
                        // A NULL Average shows the placeholder text instead of being read as 0.
                        Double average = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
                        if (average == null)
                            ((TextView) view).setText(ConsumptionCard.getPlacementNull(mContext, R.string.loc_average_diary));
                        else
                            ((TextView) view).setText(ConsumptionCard.getPlacement(mContext, R.string.loc_average_diary,
                                    hydrometer.GetAverageString(average, unitMeasure),
                                    mContext.getString(hydrometer.GetResUnitConsumptionAbrev(average, unitMeasure))));
                        return true;
                    }else if (columnIndex == cursor.getColumnIndex("Variation")) {
                        // A NULL Variation is passed on as null, not as 0.
                        Double variation = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
                        ((TextView) view).setText(ConsumptionCard.getPlacement(mContext, R.string.loc_variation, Local.GetVariationString(variation)));
                        return true;
                    }
                    return false;
                }
            });
        }else {
            // The two lists stay index-aligned: column i is bound to control i, so every add to
            // one list needs a matching add to the other.
            List<String> columnsNames = new ArrayList<>();
            List<Integer> controlsIds = new ArrayList<>();
            boolean groupByMonths = Local.showMonths(optionDates);

            // For a group, Name goes into the row caption when not grouped by meter, and into the
            // header otherwise; with months also shown it uses txtHeader2, because txtHeader then
            // carries the month.
            if (hydrometer.IsGroup()) {
                columnsNames.add("Name");
                if (!groupByMeters)
                    controlsIds.add(R.id.txtMeterCaption);
                else
                    controlsIds.add(groupByMonths ? R.id.txtHeader2 : R.id.txtHeader);  // Header - ByMonth
            }
            // dblReadingPrev and IdPrev go to the consumption and unit views: MyViewBinder derives
            // the consumption and its unit from them rather than showing the raw values.
            columnsNames.add("dblReadingPrev");
            controlsIds.add(R.id.txtConsumption);
            columnsNames.add("IdPrev");
            controlsIds.add(R.id.txtUnit);
            columnsNames.add("DayPrev");
            controlsIds.add(R.id.txtPerDay);
            columnsNames.add("Day");
            controlsIds.add(R.id.txtDay);
            columnsNames.add("dblReading");
            controlsIds.add(R.id.txtReading);
            columnsNames.add("Notes");
            controlsIds.add(R.id.txtNotes);

            // Month is appended last and bound to txtHeader, using the meter-style clickable
            // header row.
            if (groupByMonths) {
                columnsNames.add("Month");
                controlsIds.add(R.id.txtHeader);
                adapter = new SimpleCursorAdapterHeader(mContext, R.layout.consumption_row, R.layout.row_header_meter_clickable, null, columnsNames, controlsIds);
            } else {
                // Meter grouping without months uses the common clickable header; every other case
                // gets the plain adapter.
                if (hydrometer.IsGroup() && groupByMeters)
                    adapter = new SimpleCursorAdapterHeader(mContext, R.layout.consumption_row, R.layout.com_row_header_clickable, null, columnsNames, controlsIds);
                else {
                    adapter = new SimpleCursorAdapterNormal(mContext, R.layout.consumption_row, null, columnsNames, controlsIds);
                }
            }
            // The binder starts from the fragment's meter; for a group it switches to each row's
            // meter as rows are bound.
            adapter.setViewBinder(new MyViewBinder(mContext, hydrometer, groupByMonths));
        }
        return adapter;
    }

    /**
     * Its meter field is mutable: for a group it is swapped to the meter of the row being bound,
     * with unitMeasure and digitsLiter recomputed. That works because Name is the first column in
     * the list, so it is bound before the row's other columns use meter.
     */
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
        private final Context context;
        private Local.Hydrometer meter;
        private final boolean groupByMonths;
        private int unitMeasure;
        private int digitsLiter;
        private NumberFormat nf;
        private boolean isGroup = false;

        /**
         * For a group, unitMeasure and digitsLiter stay 0 until the first Name column is bound.
         */
        public MyViewBinder(Context context, Local.Hydrometer meter, boolean groupByMonths) {
            this.context = context;
            this.meter = meter;
            this.groupByMonths = groupByMonths;
            nf = NumberFormat.getInstance();
            if (meter.IsGroup())
                isGroup = true;
            else {
                unitMeasure = meter.GetUnitMeasure(mContext);
                digitsLiter = Local.GetDigitsLiter(unitMeasure);
            }
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Sets the meter-type icon and name, and forces the view visible, since rows are
            // recycled and may have been hidden before.
            if (isGroup && (columnIndex == cursor.getColumnIndex("Name"))) {
                int meterType = cursor.getInt(cursor.getColumnIndex("MeterType"));
                String meterName = cursor.getString(columnIndex);
                Local.setTxtMeterDrawable(context, (TextView) view, meterType);
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(meterName);

                // The meter is rebuilt only when the row's idHydrometer differs from the current
                // one, so consecutive rows of the same meter reuse it.
                long id = cursor.getLong(cursor.getColumnIndex("idHydrometer"));
                if (meter.getId() != id) {
                    meter = new Local.Hydrometer(id, meterName, "", meterType,
                            cursor.getInt(cursor.getColumnIndex("Rates")),
                            cursor.getFloat(cursor.getColumnIndex("RateVariable1")),
                            cursor.getFloat(cursor.getColumnIndex("RateVariable2")),
                            cursor.getFloat(cursor.getColumnIndex("RateVariable3")),
                            cursor.getFloat(cursor.getColumnIndex("RateFixed")),
                            cursor.getInt(cursor.getColumnIndex("DigitsVolume")),
                            cursor.getInt(cursor.getColumnIndex("DigitsDecimal")),
                            new Local.Week(
                                cursor.getInt(cursor.getColumnIndex("MondayInact")),
                                cursor.getInt(cursor.getColumnIndex("TuesdayInact")),
                                cursor.getInt(cursor.getColumnIndex("WednesdayInact")),
                                cursor.getInt(cursor.getColumnIndex("ThursdayInact")),
                                cursor.getInt(cursor.getColumnIndex("FridayInact")),
                                cursor.getInt(cursor.getColumnIndex("SaturdayInact")),
                                cursor.getInt(cursor.getColumnIndex("SundayInact"))));
                    unitMeasure = meter.GetUnitMeasure(mContext);
                    digitsLiter = Local.GetDigitsLiter(unitMeasure);
                }
                return true;
            }
            // A NULL previous reading marks the meter's first reading, so the consumption view is
            // hidden. Otherwise, over more than one day the daily average is shown: 30 units over
            // 3 days shows 10.
            if (columnIndex == cursor.getColumnIndex("dblReadingPrev")) {
                if (cursor.isNull(columnIndex))
                    view.setVisibility(View.GONE);
                else {
                    view.setVisibility(View.VISIBLE);
                    double difference = Local.GetConsumption(meter, cursor, columnIndex);
                    int daysLast = meter.getDaysLast(cursor);

                    if (daysLast > 1)
                        ((TextView) view).setText(meter.GetAverageString(difference / daysLast, unitMeasure));
                    else
                        ((TextView) view).setText(meter.GetConsumptionString(difference, unitMeasure));
                }
                return true;
            }else if (columnIndex == cursor.getColumnIndex("IdPrev")) {
                int data;
                if (cursor.isNull(columnIndex))
                    data =  R.string.loc_readingfirst;
                else {
                    double difference = Local.GetConsumption(meter, cursor);

                    int daysLast = meter.getDaysLast(cursor);
                    if (daysLast > 1)
                        difference = difference / daysLast;

                    data = meter.GetResUnitConsumption(difference, unitMeasure);
                }
                ((TextView) view).setText(data);

                return true;
            }else if (columnIndex == cursor.getColumnIndex("Day")) {
                String date = new DateTime.Data(cursor).toLongDayofWeek(context);
                date = date + " " + nf.format(cursor.getInt(columnIndex));
                ((TextView) view).setText(date);

                return true;
            }else if (columnIndex == cursor.getColumnIndex("DayPrev")) {
                // Shows a multiplier such as "x 3" only when the reading spans more than one day;
                // otherwise the view is hidden.
                int daysLast = meter.getDaysLast(cursor);
                if (daysLast > 1) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(String.format(Locale.getDefault(), "x %d", daysLast));
                }else
                    view.setVisibility(View.GONE);
                return true;
            }else if (columnIndex == cursor.getColumnIndex("dblReading")) {
                ((TextView) view).setText(getReadingFormated(meter, cursor, columnIndex, unitMeasure));

                return true;
            }else if (groupByMonths && (columnIndex == cursor.getColumnIndex("Month"))) {
                DateTime.Data data = new DateTime.Data(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(columnIndex), cursor.getInt(cursor.getColumnIndex("Day")));
                ((TextView) view).setText(data.toMonthYear(mContext));

                return true;
            }else {
                // Columns not handled above, in practice Notes, are hidden when empty and then
                // left to the default binding by returning false.
                view.setVisibility(sStrings.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);   // txtNotes
            }
            return false;
        }
    }
    //endregion

    //region getReadingFormated
    public static String getReadingFormated(Local.Hydrometer meter, Cursor cursor, int columnIndex, int unitMeasure) {
        // Relies on dblReading2 and dblReading3 directly following the given column in the cursor.
        // Example: readings at columns 5, 6 and 7 give "r1 | r2 | r3".
        StringBuilder sb = new StringBuilder();

        sb.append(meter.getReadingFormated(cursor.getDouble(columnIndex), unitMeasure, false));

        // hasReading3 is checked on its own, so a meter reporting a third reading without a second
        // would read columnIndex + 2 after the first.
        if (meter.hasReading2()) {
            sb.append(" | ");
            sb.append(meter.getReadingFormated(cursor.getDouble(columnIndex + 1), unitMeasure, false));
        }

        if (meter.hasReading3()) {
            sb.append(" | ");
            sb.append(meter.getReadingFormated(cursor.getDouble(columnIndex + 2), unitMeasure, false));
        }

        return sb.toString();
    }
    //endregion

    //region OpenRecords - SendExcel
    public void OpenRecords(IOFiles.OpenMethod openMethod) {
        // Passes no email address, so what happens to the file depends only on openMethod.
        OpenRecords(hydrometer, openMethod, getActivity(), optionDates, IdMenuSort, orderAsc, groupByMeters, null);
    }

    public void SendExcel() {
        FragmentActivity activity = getActivity();
        // Sending uses the default address from the general preferences.
        OpenRecords(hydrometer, IOFiles.OpenMethod.Send, activity, optionDates, IdMenuSort, orderAsc, groupByMeters, GeneralPreference.GetDefaultSendEmail(activity));
    }

    public static void OpenRecords(Local.Hydrometer hydrometer, IOFiles.OpenMethod openMethod, Activity activity, DateTime.OptionDates optionDates, int IdMenuSort, boolean orderAsc, boolean groupByMeters, String email) {
        // Export runs on a new plain thread: the caller returns at once, and failures are reported
        // from that thread through Message.ShowError.
        Thread thread = new Thread(GetRunnableOpenBackground(hydrometer, openMethod, activity, optionDates, IdMenuSort, orderAsc, groupByMeters, email));
        thread.start();
    }

    private static Runnable GetRunnableOpenBackground(Local.Hydrometer hydrometer, IOFiles.OpenMethod openMethod, Activity activity, DateTime.OptionDates optionDates, int IdMenuSort, boolean orderAsc, boolean groupByMeters, String email) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Only when CheckPermissionWriteStorage returns true is a workbook built and
                    // saved; otherwise the run ends without writing anything.
                    IOFiles.FileResult fileResult = IOFiles.GetFolderWrite(activity);
                    if (fileResult.CheckPermissionWriteStorage(activity, openMethod)) {
                        Message.ShowMessageShort(activity, activity.getString(R.string.com_newFile));

                        String title = activity.getString(R.string.loc_reading_meter_plural);
                        String subTitle = DateTime.GetDateTitleFull(activity, optionDates);

                        ExcelXLSX.Workbook workbook = new ExcelXLSX.Workbook();

                        // A group with meter grouping gets one sheet per meter; any other case
                        // gets a single sheet named after the hydrometer.
                        if (hydrometer.IsGroup() && groupByMeters)
                            WriteExcelReadingsGroup(hydrometer, activity, optionDates, IdMenuSort, orderAsc, workbook);
                        else {
                            String sheetName = hydrometer.getName();
                            WriteExcelReadings(hydrometer, activity, optionDates, IdMenuSort, orderAsc, workbook, sheetName);
                        }

                        // A null uri skips both sending and opening.
                        Uri uri = fileResult.saveTo(activity, workbook, title, subTitle);
                        if (uri != null) {
                            // The Send path is the only one that passes the email address on.
                            if (openMethod == IOFiles.OpenMethod.Send) {
                                IOFiles.sendXLSX(openMethod, uri, activity, title, subTitle, Local.getIdNotificationReadings(optionDates), R.drawable.ic_speedometer_white, null, Local.getGroupReadings(activity), email);
                            }else
                                IOFiles.sendXLSX(openMethod, uri, activity, title, subTitle, Local.getIdNotificationReadings(optionDates), R.drawable.ic_speedometer_white, null, Local.getGroupReadings(activity));
                        }
                    }
                } catch (Exception e) {
                    // Any exception from permission check, building or saving is shown to the user
                    // instead of ending the thread.
                    Message.ShowError(e, activity);
                }
            }
        };
    }
    //endregion

    //region WriteExcelReadingsGroup
    private static void WriteExcelReadingsGroup(Local.Hydrometer hydrometer, Context context, DateTime.OptionDates optionDates, int IdMenuSort, boolean orderAsc, ExcelXLSX.Workbook workbook) {
        // This DbAdapter is opened without a hydrometer to list the group's meters; each sheet
        // then opens its own adapter in WriteExcelReadings.
        DbAdapter mDbHelperMeters = new DbAdapter(context, true);
        Cursor cursorMeters = null;
        Local.Hydrometer baseHydrometer = null;

        try {
            mDbHelperMeters.open();
            cursorMeters = mDbHelperMeters.fetchMeters(hydrometer);

            if ((cursorMeters != null) && cursorMeters.moveToFirst()) {
                int columnIndexIdMeter = cursorMeters.getColumnIndex("_id");
                int columnIndexName = cursorMeters.getColumnIndex("Name");
                int columnIndexSerialNumber = cursorMeters.getColumnIndex("Number");
                int columnIndexMeterType = cursorMeters.getColumnIndex("MeterType");
                int columnIndexRates = cursorMeters.getColumnIndex("Rates");
                int columnIndexRateVariable1 = cursorMeters.getColumnIndex("RateVariable1");
                int columnIndexRateVariable2 = cursorMeters.getColumnIndex("RateVariable2");
                int columnIndexRateVariable3 = cursorMeters.getColumnIndex("RateVariable3");
                int columnIndexRateFixed = cursorMeters.getColumnIndex("RateFixed");
                int columnIndexDigitsVolume = cursorMeters.getColumnIndex("DigitsVolume");
                int columnIndexDigitsDecimal = cursorMeters.getColumnIndex("DigitsDecimal");
                List<String> sheetNames = new ArrayList<>();

                do {
                    // Each meter is rebuilt from its own row, with its serial number, rates and
                    // digits, which is why each sheet formats with that meter's settings.
                    baseHydrometer = new Local.Hydrometer(cursorMeters.getLong(columnIndexIdMeter), cursorMeters.getString(columnIndexName),
                            cursorMeters.getString(columnIndexSerialNumber), cursorMeters.getInt(columnIndexMeterType),
                            cursorMeters.getInt(columnIndexRates), cursorMeters.getInt(columnIndexDigitsVolume), cursorMeters.getInt(columnIndexDigitsDecimal));

                    String sheetName = baseHydrometer.getName();   // Do NOT use serial number in the sheet name.
                    // Duplicate names get a suffix starting at _2: three meters named Pump give
                    // Pump, Pump_2 and Pump_3, and the loop also skips a suffix already taken by
                    // another meter's name.
                    int indice = 2;
                    while (sheetNames.contains(sheetName)) {
                        sheetName = baseHydrometer.getName().concat("_").concat(String.valueOf(indice++));
                    }
                    sheetNames.add(sheetName);

                    // Sheets are appended to the shared workbook in the cursor's meter order.
                    WriteExcelReadings(baseHydrometer, context, optionDates, IdMenuSort, orderAsc, workbook, sheetName);
                } while (cursorMeters.moveToNext());
            }
        } catch (Error e) {
            // Errors as well as exceptions are shown and not rethrown, so the calling runnable
            // still saves whatever sheets were added before the failure.
            Message.ShowError(e, context);
        } catch (Exception e) {
            Message.ShowError(e, context);
        } finally  {
            if (cursorMeters != null)
                cursorMeters.close();
            mDbHelperMeters.close();
        }
    }
    //endregion

    //region WriteExcelReadings
    public static void WriteExcelReadings(Local.Hydrometer hydrometer, Context context, DateTime.OptionDates optionDates, int IdMenuSort, boolean orderAsc, ExcelXLSX.Workbook workbook, String docName) {
        // A failure here is shown and swallowed, so the caller goes on and saves the workbook even
        // when this sheet is incomplete or missing.
        DbAdapter db = new DbAdapter(context, true, hydrometer);    // ListReading
        Cursor cur = null;

        try {
            db.open();

            // The query is never grouped by meter here, so a group's single sheet is a flat list
            // that names the meter in its own column.
            cur = db.fetchReading(optionDates, IdMenuSort, orderAsc, false, null, false);   // InExcel

            String title = context.getString(R.string.loc_reading_meter_plural);
            String subTitle = DateTime.GetDateTitleFull(context, optionDates);
            ExcelXLSX.ColumnsExcel columns;

            // Records
            String captionYears = context.getString(R.string.loc_consumption);
            String UnitLiter = " (".concat(context.getString(R.string.loc_unit_litre_simb)).concat(")");
            int unit = hydrometer.GetUnitMeasure(context);
            OnExcelBinderMeterBase onExcelBinder;
            String caption3 = null;
            float widthCaption3 = 0;
            // For unit 0 the average caption gains the litre symbol and its width grows from 1.8
            // to 2.1.
            if (optionDates.mOption == 4) {
                onExcelBinder = new OnExcelBinderMeterYear(context, hydrometer, cur);

                caption3 = context.getString(R.string.loc_average_diary);
                widthCaption3 = 1.8F;
                if (unit == 0) {
                    caption3 = caption3.concat(" (".concat(context.getString(R.string.loc_unit_litre_simb)).concat(")"));
                    widthCaption3 += 0.3;
                }
            }else {
                onExcelBinder = new OnExcelBinderMeterMonth(context, hydrometer, cur);
            }

            // Width of the consumption column, wider when the unit is added to its caption
            float widthConsumption = 1.4f;
            // useM3 is set by the binder's constructor; once values are divided by 1000 the litre
            // label no longer fits, so it is added only when useM3 is false. Example: unit 0
            // without useM3 widens 1.4 to 1.7.
            if ((unit == 0) && !onExcelBinder.useM3){
                captionYears = captionYears.concat(UnitLiter);
                widthConsumption += 0.3;
            }

            // Caption
            columns = new ExcelXLSX.ColumnsExcel(context, cur);
            if (optionDates.mOption == 4) {
                columns.append("Month", R.string.com_month_2, 1.5f);
                columns.append("Consumption", captionYears, widthConsumption);
                columns.append("Readings", R.string.loc_reading_plural, 1.5f);
                columns.append("Average", caption3, widthCaption3);
                columns.append("Variation", context.getString(R.string.loc_variation).concat(" (%)"), 1.8f);
            }else {
                columns.append("Year", context.getString(R.string.com_date), 1.4f);
                // A group hydrometer gets a meter column, filled with the meter's name by the
                // month binder.
                if (hydrometer.IsGroup())
                    columns.append("idHydrometer", context.getString(R.string.loc_meter), 1.8f);
                if (hydrometer.hasReading2()) {
                    columns.append("dblReading", context.getString(R.string.loc_reading).concat(" 1"), 1.5f);
                    columns.append("dblReading2", context.getString(R.string.loc_reading).concat(" 2"), 1.5f);
                    if (hydrometer.hasReading3())
                        columns.append("dblReading3", context.getString(R.string.loc_reading).concat(" 3"), 1.5f);
                } else {
                    columns.append("dblReading", context.getString(R.string.loc_reading), 1.5f);
                }
                columns.append("dblReadingPrev", captionYears, widthConsumption);
                columns.append("Notes", context.getString(R.string.com_notes_2), 3.5f);
            }

            // docName must be unique within the workbook, which WriteExcelReadingsGroup ensures
            // with its suffixes.
            ExcelXLSX.Workbook.Worksheet worksheet = workbook.addWorksheet(docName);
            worksheet.writeTitle(title);
            worksheet.writeSubTitle(subTitle);

            // writeExcel calls the binder's header, value and footer callbacks; the binder
            // constructors already moved the cursor back to the first row.
            IOFiles.writeExcel(context, worksheet, cur, columns, onExcelBinder);

            // Meter
            ExcelXLSX.Workbook.CellFormat style3 = workbook.addStyle();
            style3.font = workbook.addFont();
            style3.font.italic = true;
            style3.alignment = new ExcelXLSX.Workbook.Alignment(ExcelXLSX.Workbook.Alignment.HorizontalAlignment.Right);
            String meterText = sStrings.isEmpty(hydrometer.getNumber())
                    ? hydrometer.getName()
                    : hydrometer.getName().concat(" (").concat(hydrometer.getNumber()).concat(")");
            // The meter name, followed by its number in parentheses when one is set, is written
            // right-aligned in italics into the last column of the row at index 3.
            worksheet.getRow(3).addCell(columns.size() - 1, meterText).setStyle(style3);

        } catch (Exception e) {
            // The cursor and the helper are closed in finally on both the normal and the error
            // path.
            Message.ShowError(e, context);
        } finally  {
            if (cur != null)
                cur.close();
            db.close();
        }
    }

    /**
     * useM3 stays false unless a subclass constructor sets it, and WriteExcelReadings reads it
     * right after construction to choose the consumption caption.
     */
    private abstract static class OnExcelBinderMeterBase implements ExcelXLSX.OnExcelBinder {
        Context context;
        String formatDecimalConsumption;
        boolean useDecimalInput = false;
        boolean useM3 = false;
        int unitMeasure;
        int digitsLiter;
        boolean isGroup;
        Local.Hydrometer meter;

        public OnExcelBinderMeterBase(Context context, Local.Hydrometer meter) {
            super();

            this.context = context;
            this.meter = meter;
            this.isGroup = meter.IsGroup();
            this.unitMeasure = meter.GetUnitMeasure(context);
            this.digitsLiter = Local.GetDigitsLiter(unitMeasure);

            useDecimalInput = meter.useDecimalInput();
        }
    }

    /**
     * Decides in its constructor whether consumption is written divided by 1000, creates its
     * styles once per sheet in the header callback, and writes a sum in the footer.
     */
    private static class OnExcelBinderMeterMonth extends OnExcelBinderMeterBase {
        private int fromRow;
        private ExcelXLSX.Workbook.CellFormat styleFooter;
        private ExcelXLSX.Workbook.CellFormat styleCons;
        private ExcelXLSX.Workbook.CellFormat styleReading;

        public OnExcelBinderMeterMonth(Context context, Local.Hydrometer meter, Cursor cur) {
            super(context, meter);

            // Scanned only without decimal input and for unit 0; the scan stops at the first row
            // whose consumption reaches 1000, for example 1250, which switches the whole column to
            // values divided by 1000.
            if (!useDecimalInput && (unitMeasure == 0)) {
                if (cur.moveToFirst()) {
                    int columnIndexReading1 = cur.getColumnIndex("dblReading");
                    int columnIndexReading2 = cur.getColumnIndex("dblReading2");
                    int columnIndexReading3 = cur.getColumnIndex("dblReading3");
                    int columnIndexReadingPrev1 = cur.getColumnIndex("dblReadingPrev");
                    int columnIndexReadingPrev2 = cur.getColumnIndex("dblReadingPrev2");
                    int columnIndexReadingPrev3 = cur.getColumnIndex("dblReadingPrev3");
                    do {
                        if (!cur.isNull(columnIndexReadingPrev1)) {
                            double consumption = Local.GetConsumption(meter, cur, columnIndexReading1, columnIndexReadingPrev1, columnIndexReading2, columnIndexReadingPrev2,
                                    columnIndexReading3, columnIndexReadingPrev3);
                            if (consumption >= 1000)
                                useM3 = true;
                        }
                    } while (!useM3 && cur.moveToNext());
                    // Moving back to the first row lets writeExcel start at the top after the
                    // scan.
                    cur.moveToFirst();
                }
            }

            // Computed after the scan, because the pattern depends on useM3.
            formatDecimalConsumption = meter.getPattern(useM3);
        }

        @Override
        public void setExcelHeader(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, ExcelXLSX.Workbook.Worksheet.Cell cell, ExcelXLSX.Workbook.Worksheet.Row row) {
            // Called for each header cell, but only column 0 does the work, so styles are created
            // once per sheet and fromRow records the row after the header for the footer sum.
            if (cell.colIndex == 0) {
                fromRow = row.index + 1;

                // Footer
                styleFooter = worksheet.getStyleFooter();

                // Consumption
                styleCons = worksheet.addStyle();
                styleCons.numberFormat = worksheet.addNumberFormat(formatDecimalConsumption);

                // Reading
                styleReading = worksheet.addStyle();
                styleReading.numberFormat = worksheet.addNumberFormat(meter.getPatternReading(unitMeasure));
            }
        }

        @Override
        public boolean setExcelValue(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, int columnCellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
            // A column index of -1 is accepted without writing a cell.
            if (columnIndex == -1) {
                return true;
            }else if (columnIndex == cur.getColumnIndex("idHydrometer")) {
                // As in MyViewBinder, the meter is rebuilt only when the row's idHydrometer
                // changes, so the following reading cells use that meter's digits.
                if (meter.getId() != cur.getLong(columnIndex)) {
                    meter = new Local.Hydrometer(cur.getLong(columnIndex), cur.getString(cur.getColumnIndex("Name")), "",
                        cur.getInt(cur.getColumnIndex("MeterType")), cur.getInt(cur.getColumnIndex("Rates")),
                        cur.getInt(cur.getColumnIndex("DigitsVolume")), cur.getInt(cur.getColumnIndex("DigitsDecimal")));
                }
                row.addCell(columnCellIndex, meter.getName());
                return true;
            }else if (columnIndex == cur.getColumnIndex("dblReadingPrev")) {
                if (!cur.isNull(columnIndex)) {
                    // Rounded to the meter's decimal digits before the optional division by 1000.
                    double consumption = Misc.Round(Local.GetConsumption(meter, cur, columnIndex), meter.getDigitsDecimal());

                    ExcelXLSX.Workbook.Worksheet.Cell cell;
                    if (useM3)
                        cell = row.addCell(columnCellIndex, consumption / 1000);
                    else
                        cell = row.addCell(columnCellIndex, consumption);

                    // Group rows may each belong to a different meter, so they get a new style per
                    // cell; a single meter reuses styleCons only with decimal input, and otherwise
                    // the cell keeps the default format.
                    if (isGroup) {
                        ExcelXLSX.Workbook.CellFormat styleDate = worksheet.addStyle();
                        styleDate.numberFormat = worksheet.addNumberFormat(meter.getPattern(useM3));
                        cell.setStyle(styleDate);
                    } else if (useDecimalInput) {
                        cell.setStyle(styleCons);
                    }
                }
                return true;
            } else if (columnIndex == cur.getColumnIndex("dblReading") || columnIndex == cur.getColumnIndex("dblReading2") || columnIndex == cur.getColumnIndex("dblReading3")) {
                // Readings are converted to the chosen unit and all share styleReading unless the
                // meter is a group.
                double reading = meter.GetReading(cur.getDouble(columnIndex), unitMeasure);
                ExcelXLSX.Workbook.Worksheet.Cell cell = row.addCell(columnCellIndex, reading);

                if (isGroup) {
                    ExcelXLSX.Workbook.CellFormat styleDate = worksheet.addStyle();
                    styleDate.numberFormat = worksheet.addNumberFormat(meter.getPatternReading(unitMeasure));
                    cell.setStyle(styleDate);
                } else
                    cell.setStyle(styleReading);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setExcelFooter(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, int columnCellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
            if (columnIndex == cur.getColumnIndex("Year")) {
                row.addCell(columnCellIndex, context.getString(R.string.loc_Total_2)).setStyle(styleFooter);
            }else if (columnIndex == cur.getColumnIndex("dblReadingPrev")) {
                // Sums from the first data row to the row above the footer: a header at index 4
                // gives fromRow 5, and a footer at index 20 sums rows 5 to 19.
                row.addCellFormulaSum(columnCellIndex, fromRow, row.index - 1).setStyle(styleFooter);
            }else {
                row.addCell(columnCellIndex).setStyle(styleFooter);
            }
        }
    }

    /**
     * Chooses the consumption and average number formats in its constructor by scanning the
     * monthly rows, and sums Consumption and Readings in the footer.
     */
    private static class OnExcelBinderMeterYear extends OnExcelBinderMeterBase {
        private int fromRow;
        private String formatAverage;
        private ExcelXLSX.Workbook.CellFormat styleFooter;
        private ExcelXLSX.Workbook.CellFormat styleCons;
        private ExcelXLSX.Workbook.CellFormat styleAvg;
        private ExcelXLSX.Workbook.CellFormat styleVar;

        public OnExcelBinderMeterYear(Context context, Local.Hydrometer meter, Cursor cur) {
            super(context, meter);
            // With decimal input the average uses the meter's decimal digits and no scan is done,
            // so useM3 stays false.
            if (useDecimalInput)
                formatAverage = Local.getPattern(meter.getDigitsDecimal());
            else {
                if (unitMeasure == 0) {
                    // The loop runs until both flags are set or the rows run out. Example: a first
                    // row with 1500 and an average of 40 sets both flags and stops there.
                    boolean useM3 = false;
                    boolean reduceDecimalAverage = false;
                    if (cur.moveToFirst()) {
                        int columnIndexConsumption = cur.getColumnIndex("Consumption");
                        int columnIndexAverage = cur.getColumnIndex("Average");
                        do {
                            if (cur.getDouble(columnIndexConsumption) >= 1000)
                                useM3 = true;
                            if (cur.getDouble(columnIndexAverage) < 100)
                                reduceDecimalAverage = true;
                        } while ((!useM3 || !reduceDecimalAverage) && cur.moveToNext());
                        cur.moveToFirst();
                    }
                    this.useM3 = useM3;
                    if (reduceDecimalAverage)
                        formatAverage = Local.getPattern(1);
                } else {
                    boolean reduceDecimalAverage = false;
                    if (cur.moveToFirst()) {
                        int columnIndexAverage = cur.getColumnIndex("Average");
                        do {
                            if (cur.getDouble(columnIndexAverage) < 100)
                                reduceDecimalAverage = true;
                        } while (!reduceDecimalAverage && cur.moveToNext());
                        cur.moveToFirst();
                    }
                    if (reduceDecimalAverage)
                        formatAverage = Local.getPattern(1);
                }
            }

            // For a unit other than 0, useM3 is still the base default false here.
            formatDecimalConsumption = meter.getPattern(useM3);
        }

        @Override
        public void setExcelHeader(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, ExcelXLSX.Workbook.Worksheet.Cell cell, ExcelXLSX.Workbook.Worksheet.Row row) {
            if (cell.colIndex == 0) {
                fromRow = row.index + 1;

                // Footer
                styleFooter = worksheet.getStyleFooter();

                // Consumption
                styleCons = worksheet.addStyle();
                styleCons.numberFormat = worksheet.addNumberFormat(formatDecimalConsumption);

                styleAvg = worksheet.addStyle();
                // formatAverage stays unset when no scan found an average below 100, and only a
                // non-empty pattern is applied, leaving the average otherwise in the default
                // format.
                if (!sStrings.isEmpty(formatAverage))
                    styleAvg.numberFormat = worksheet.addNumberFormat(formatAverage);

                // Variation
                styleVar = worksheet.addStyle();
                styleVar.numberFormat = worksheet.addNumberFormat(Local.getPattern(1));
            }
        }

        @Override
        public boolean setExcelValue(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, int columnCellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
            // Month numbers are written as month names through DateTime.getMonth.
            if (columnIndex == cur.getColumnIndex("Month")) {
                row.addCell(columnCellIndex, DateTime.getMonth(context, cur.getInt(columnIndex)));
                return true;
            } else if (columnIndex == cur.getColumnIndex("Consumption")) {
                // Converted through the meter first, then divided by 1000 when useM3 is set,
                // matching the caption that drops the litre symbol.
                double consumption = meter.GetConsumption(cur.getDouble(columnIndex));

                ExcelXLSX.Workbook.Worksheet.Cell cellCons;
                if (useM3) {
                    cellCons = row.addCell(columnCellIndex, consumption / 1000);
                }else
                    cellCons = row.addCell(columnCellIndex, consumption);

                // styleCons
                cellCons.setStyle(styleCons);
                return true;
            }else if (columnIndex == cur.getColumnIndex("Average")) {
                row.addCell(columnCellIndex, cur.getDouble(columnIndex)).setStyle(styleAvg);
                return true;
            }else if (columnIndex == cur.getColumnIndex("Variation")) {
                // A NULL variation leaves the cell empty instead of writing 0.
                if (!cur.isNull(columnIndex))
                    row.addCell(columnCellIndex, cur.getDouble(columnIndex)).setStyle(styleVar);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setExcelFooter(ExcelXLSX.Workbook.Worksheet worksheet, Cursor cur, int columnIndex, int columnCellIndex, ExcelXLSX.Workbook.Worksheet.Row row) {
            if (columnIndex == cur.getColumnIndex("Month")) {
                row.addCell(columnCellIndex, context.getString(R.string.loc_Total_2)).setStyle(styleFooter);
            }else if ((columnIndex == cur.getColumnIndex("Consumption")) || (columnIndex == cur.getColumnIndex("Readings"))) {
                // Consumption and Readings both get a SUM from fromRow to the row above the
                // footer; Average and Variation only get empty footer-styled cells.
                row.addCellFormulaSum(columnCellIndex, fromRow, row.index - 1).setStyle(styleFooter);
            }else {
                row.addCell(columnCellIndex).setStyle(styleFooter);
            }
        }
    }
    //endregion
}
