/*
 * Labels X axis values as month names: each value, truncated to an int, is added as months to a
 * copy of firstData so the start date stays unchanged, and the resulting month is named through
 * DateTime.getMonth. When useSmallValue is set, names longer than three characters are cut to
 * three, so a nine-letter name keeps only its first three letters.
 */
package com.service.mpandroidchart;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateTime;

public class MyXAxisMonthValueFormatter implements IAxisValueFormatter
{
    private Context context;
    private DateTime.Data firstData;
    private boolean useSmallValue;
    public MyXAxisMonthValueFormatter(Context context, DateTime.Data firstData, boolean useSmallValue)
    {
        this.context = context;
        this.firstData = firstData;
        this.useSmallValue = useSmallValue;
    }
    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        DateTime.Data newData = firstData.copy();

        newData.addMonths((int)value);

        String month = DateTime.getMonth(context, newData.Month);

        return useSmallValue && month.length() > 3 ? month.substring(0, 3) : month;
    }
}
