/*
 * Draws one consumption card's entries as a single-series bar chart and turns a tapped bar back
 * into a date. loadCard stores the card and its start date dataFrom, which the selection listener
 * registered in the constructor later reads, so taps are only meaningful once loadCard has run.
 * isGraphMonthly decides both the x-axis label formatter and whether a bar's x offset is counted
 * in months or days. MyValueFormatter remembers the last label it produced so that repeated
 * neighbouring values are drawn once.
 */
package com.velmerex.consumption;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.preferences.LanguagePreference;
import com.service.mpandroidchart.CardGraph;
import com.service.mpandroidchart.CardGraphBase;

import java.text.NumberFormat;

public class ConsumptionCardGraph extends CardGraph
{
    /**
     * Both are set by loadCard and read by the selection listener.
     */
    private DbAdapter.ConsumptionCardData card;
    private DateTime.Data dataFrom;


    public ConsumptionCardGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        graph.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry e, Highlight h)
            {
                // The bar's x value is an offset from dataFrom: x = 3 means three months after the
                // start on a monthly graph, three days on a daily one.
                DateTime.Data date = dataFrom.copy();
                if (isGraphMonthly(card.optionDates))
                    date.addMonths((int)e.getX());
                else
                    date.addDays((int)e.getX());
                // The new dates keep the card's option, so the receiver sees the same period type
                // at the tapped date.
                RaiseClickDataListener(new DateTime.OptionDates(date, card.optionDates.mOption), h.getDataSetIndex());
            }

            @Override
            public void onNothingSelected()
            {
                Log.e("TAG", "onValueSelected: ");
            }
        });
    }

    public void loadCard(DbAdapter.ConsumptionCardData card)
    {
        // Must be stored first, since SetUnitMeasure reads the card's meter and highConsumption
        // flag.
        this.card = card;

        SetUnitMeasure();
        dataFrom = DateTime.GetDataFrom(card.optionDates);
        try
        {
            // Clears any highlight left from a previously loaded card.
            graph.highlightValues(null);
            // With no entries the view is hidden, but fitScreen below still runs.
            if (card.entries == null || card.entries.isEmpty())
            {
                setVisibility(View.GONE);
            }
            else
            {
                BarDataSet set1;

                {
                    // create a dataset and give it a type
                    set1 = new BarDataSet(card.entries, context.getString(R.string.loc_consumption));
                    if (LanguagePreference.isDarkModeActive(context))
                    {
                        set1.setColor(Misc.getResourceAttributeAccent(context));
                        set1.setValueTextColor(Misc.getColor(context, R.color.com_white));
                    }
                    else
                        set1.setColor(Misc.getResourceAttributePrimary(context));
                    set1.setValueTextColor(Misc.getColor(context, R.color.com_secundary_text_dark));
                    // Fraction digits for bar labels come from the meter, using the inverted
                    // highConsumption flag and the card's unit.
                    set1.setValueFormatter(new MyValueFormatter(card.meter.getFractionDigitsGraph(!card.highConsumption, card.unitMeasure)));

                    // Label text shrinks as bars multiply: 5 bars get size 9, 10 get 8, 17 get 7,
                    // and 20 or more get 6.
                    int valueCount = card.entries.size();
                    if (valueCount < 8)
                        set1.setValueTextSize(9);
                    else if (valueCount < 15)
                        set1.setValueTextSize(8);
                    else if (valueCount < 20)
                        set1.setValueTextSize(7);
                    else
                        set1.setValueTextSize(6);
                    // create a data object with the datasets
                    BarData data = new BarData(set1);
                    // Few bars are narrowed from the default width: 3 or fewer to 65%, 4 or 5 to
                    // 75%, exactly 6 to 90%, and 7 or more are left unchanged.
                    final float barWidth = data.getBarWidth();
                    if (valueCount <= 3)
                        data.setBarWidth(barWidth * 0.65f);
                    else if (valueCount <= 5)
                        data.setBarWidth(barWidth * 0.75f);
                    else if (valueCount == 6)
                        data.setBarWidth(barWidth * 0.9f);

                    // set data
                    graph.setData(data);

                    if (LanguagePreference.isDarkModeActive(context))
                    {
                        int textColor = Misc.getColor(context, R.color.com_primary_text_dark);
                        ((BarData) graph.getData()).setValueTextColor(textColor);
                    }
                }

                UseSmallValue();

                // The same monthly check used for taps chooses month labels rather than day
                // labels, keeping axis and click dates consistent.
                if (isGraphMonthly(card.optionDates))
                    graph.getXAxis().setValueFormatter(new CardGraphBase.MyXAxisMonthValueFormatter(context, dataFrom, UseSmallValue()));
                else
                    graph.getXAxis().setValueFormatter(new CardGraphBase.MyXAxisDayValueFormatter(dataFrom));
                graph.invalidate();
                setVisibility(View.VISIBLE);
            }

            // Resets any zoom or pan in both the empty and the filled case.
            graph.fitScreen();
        }
        catch (Exception e)
        {
            // Any failure while building the chart is shown to the user instead of being thrown.
            Message.ShowError(e, context);
        }
    }

    /**
     * Option codes 2, 3, 4 and 8 count as monthly; every other code is treated as daily.
     */
    public static boolean isGraphMonthly(DateTime.OptionDates optionDates)
    {
        return (optionDates.mOption == 2 ||
                optionDates.mOption == 3 ||
                optionDates.mOption == 4 ||
                optionDates.mOption == 8);
    }

    /**
     * lastValue carries over between calls, so each label is compared with whichever label was
     * formatted just before it.
     */
    public static class MyValueFormatter implements IValueFormatter
    {
        private String lastValue = "";
        private final NumberFormat formatNumber;

        public MyValueFormatter(int fraction)
        {
            // Uses the default locale's number format with no forced decimals, so 2.50 with two
            // fraction digits prints as "2.5".
            formatNumber = NumberFormat.getNumberInstance();
            formatNumber.setMinimumFractionDigits(0);
            formatNumber.setMaximumFractionDigits(fraction);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
        {
            String value2;
            // Zero bars get an empty label, and the empty string becomes lastValue.
            if (value == 0)
                value2 = "";
            else
                value2 = formatNumber.format(value);

            // hide a label repeating the previous one
            if (entry.getX() != 0f && sStrings.equals(value2, lastValue))
                return "";

            // Example: values 5, 5, 7 at x 0, 1, 2 give "5", "", "7"; the bar at x 0 is always
            // labelled, even if it matches a leftover lastValue.
            lastValue = value2;
            return value2;
        }
    }

    private void SetUnitMeasure()
    {
        // The unit label uses the same inverted highConsumption flag and unit as the value
        // formatter, so labels and unit agree.
        txtLabelUnit.setText(card.meter.GetResUnitConsumption(!card.highConsumption, card.unitMeasure));
    }

    public void Reload() { }
}
