/*
 * Shows a read-only summary of one meter: FillData gets an arguments Bundle for rowId from
 * Local.getArgumentsMeter, turns its values into captioned text rows, and hides rows that have no
 * data. onCreateView binds every view field first and then calls FillData, because FillData writes
 * to all of them. The arguments Bundle stays in the field after FillData. OpenRecords uses it to
 * build a shareable HTML page, and EditRecord uses it to open the editor, so both need FillData to
 * have run. setArguments(Hydrometer) packs only the meter id under "_id".
 */
package com.velmerex.consumption;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FragmentBaseDetail;
import com.service.common.HtmlShareBuilder;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.widgets.ViewCaption;

public class MeterDetailFragment extends FragmentBaseDetail {
    private TextView txtName;
    private TextView txtNumber;
    /**
     * Label that is visible only when the meter's Disabled value equals 1.
     */
    private TextView TxtDisabled;

    private TextView txtType;
    private TextView txtRates;
    private TextView txtGroup;
    private TextView txtDial;
    private TextView txtInactivity;
    private TextView txtWarning;
    private TextView txtReminder;

    /**
     * Caption above the notes; its visibility follows the boolean that Misc.setTextView returns
     * for the notes text.
     */
    private ViewCaption ViewNotesCaption;
    private TextView TxtNotes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load the content of the fragment
        View rootView = inflater.inflate(R.layout.meter_detail_fragment, container, false);

        txtName = rootView.findViewById(R.id.txtName);
        txtNumber = rootView.findViewById(R.id.txtNumber);
        TxtDisabled = rootView.findViewById(R.id.txtDisabled);

        txtType = rootView.findViewById(R.id.txtType);
        txtRates = rootView.findViewById(R.id.txtRates);
        txtGroup = rootView.findViewById(R.id.txtGroup);
        txtDial = rootView.findViewById(R.id.txtDial);

        txtInactivity = rootView.findViewById(R.id.txtInactivity);
        txtWarning = rootView.findViewById(R.id.txtWarning);

        txtReminder = rootView.findViewById(R.id.txtReminder);

        ViewNotesCaption = rootView.findViewById(R.id.ViewNotesCaption);
        TxtNotes = rootView.findViewById(R.id.txtNotes);

        // Must run after every findViewById above, since FillData writes to all of these fields.
        FillData();

        return rootView;
    }

    @Override
    protected void FillData() {
        //Read here from the database and display it in this fragment
        arguments = Local.getArgumentsMeter(rowId, context);
        // If no record is returned, an empty Bundle makes the getters below return defaults (null
        // strings, 0 ints) instead of failing; with 0 everywhere, the tariff, warning and reminder
        // rows are hidden.
        if (arguments == null)
            arguments = new Bundle();

        txtName.setText(arguments.getString("Name"));
        Misc.setTextView(txtNumber, arguments.getString("Number"));

        TxtDisabled.setVisibility(arguments.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        TxtDisabled.setVisibility(arguments.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        int iMeterType = arguments.getInt("MeterType");
        txtType.setText(sStrings.getSepString(context, R.string.loc_meterType, Local.getResMeterType(iMeterType)));

        // The tariff row appears only for meter type 2. For example, Rates 3 picks the triple-rate
        // text, and any value other than 2 or 3 falls back to the simple tariff.
        if (iMeterType == 2) {
            int iRates = arguments.getInt("Rates");

            int iResRates = R.string.loc_tariff_simple;
            if (iRates == 2)
                iResRates = R.string.loc_tariff_dualRate;
            if (iRates == 3)
                iResRates = R.string.loc_tariff_tripleRate;

            txtRates.setText(sStrings.getSepString(context, R.string.loc_tariff, iResRates));
            txtRates.setVisibility(View.VISIBLE);
        } else
            txtRates.setVisibility(View.GONE);

        Misc.setTextView(txtGroup, arguments.getString("GroupDesc"));

        // The dial example is built from the stored digit counts for the whole and decimal parts,
        // plus the meter type.
        String strDial = MeterDetailSave.getTextExample(context, arguments.getInt("DigitsVolume"),
                arguments.getInt("DigitsDecimal"), arguments.getInt("MeterType"));
        txtDial.setText(sStrings.getSepString(context, R.string.loc_Dial, strDial));

        Local.Week week = new Local.Week();
        // Fills the week using the "Inact" tag; the inactivity row is hidden when week.isNone() is
        // true.
        week.Load(arguments, "Inact");

        if (week.isNone())
            txtInactivity.setVisibility(View.GONE);
        else {
            txtInactivity.setVisibility(View.VISIBLE);
            txtInactivity.setText(sStrings.getSepString(context, R.string.loc_inactivity, week.getStatusDay(context).toString()));
        }

        // The warning row shows if any of the four thresholds is non-zero; for example,
        // Warning2Below = 5 with the rest 0 still shows it.
        if (arguments.getInt("Warning1Above") == 0 && arguments.getInt("Warning1Below") == 0
                && arguments.getInt("Warning2Above") == 0 && arguments.getInt("Warning2Below") == 0)
            txtWarning.setVisibility(View.GONE);
        else {
            txtWarning.setVisibility(View.VISIBLE);

            String strWarning = MeterDetailSave.getWarningText(context, arguments.getInt("Warning1Above"), arguments.getInt("Warning1Below"),
                    arguments.getInt("Warning2Above"), arguments.getInt("Warning2Below"));

            txtWarning.setText(sStrings.getSepString(context, R.string.loc_warning_plural, strWarning));
        }

        // Visualization of the reminder (1 = weekly, 2 = day of month)
        StringBuilder sbReminder = null;
        // Any RemindOption other than 1 or 2, including the default 0, leaves sbReminder null and
        // so hides the reminder row.
        switch (arguments.getInt("RemindOption")) {
            case 1:
                Local.Week weekReminder = new Local.Week();
                // Uses the untagged Load overload, unlike the "Inact"-tagged call used for
                // inactivity above.
                weekReminder.Load(arguments);
                sbReminder = weekReminder.getStatusDay(context);

                // The time is appended only when RemindHours is non-empty, giving days, then the
                // "at" text, then the formatted hour.
                if (!sStrings.isEmpty(arguments.getString("RemindHours"))) {
                    sbReminder.append(" ").append(getString(R.string.loc_atTime)).append(" ").append(DateTime.GetHourFormated(arguments.getString("RemindHours"), context));
                }
                break;
            case 2:
                sbReminder = MeterDetailSave.GetStringBuilderMonthDay(context, arguments.getInt("RemindMonthDay"));

                if (!sStrings.isEmpty(arguments.getString("RemindHours"))) {
                    sbReminder.append(" ").append(getString(R.string.loc_atTime)).append(" ").append(DateTime.GetHourFormated(arguments.getString("RemindHours"), context));
                }
                break;
        }

        if (sbReminder == null)
            txtReminder.setVisibility(View.GONE);
        else {
            txtReminder.setVisibility(View.VISIBLE);
            txtReminder.setText(sStrings.getSepString(context, R.string.loc_reminder, sbReminder.toString()));
        }

        boolean bShow = Misc.setTextView(TxtNotes, arguments.getString("Notes"));
        ViewNotesCaption.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds an HTML page with a header, then the name and number as items and the notes section,
     * and opens it with openMethod, passing the meter name; it reads the arguments loaded by
     * FillData.
     */
    public void OpenRecords(IOFiles.OpenMethod openMethod) {
        HtmlShareBuilder htmlShareBuilder = new HtmlShareBuilder(context);

        htmlShareBuilder.addHeader(R.string.com_name_2);
        htmlShareBuilder.addItem(arguments.getString("Name"));
        htmlShareBuilder.addItem(arguments.getString("Number"));

        htmlShareBuilder.addHeaderNotes(arguments.getString("Notes"));
        htmlShareBuilder.OpenRecords(openMethod, arguments.getString("Name"));
    }

    public void EditRecord(int iRequestCode) {
        // Passes the loaded arguments and true to Local.MeterOpenEdit; iRequestCode identifies the
        // result that comes back.
        Local.MeterOpenEdit(getActivity(), arguments, true, iRequestCode);
    }

    /**
     * Only the id goes into the Bundle under "_id"; FillData reads all other values again through
     * Local.getArgumentsMeter.
     */
    public void setArguments(Local.Hydrometer hydrometer) {
        Bundle args = new Bundle();
        args.putLong("_id", hydrometer.getId());
        setArguments(args);
    }
}
