/*
 * Labels X axis values as days of month: each value, truncated to an int, is added as days to a
 * copy of firstData, so 2.9 gives the day two days after it.
 */
package com.service.mpandroidchart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateTime;

public class MyXAxisDayValueFormatter implements IAxisValueFormatter
{
    private DateTime.Data firstData;
    public MyXAxisDayValueFormatter(DateTime.Data firstData)
    {
        this.firstData = firstData;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        DateTime.Data newData = firstData.copy();
        newData.addDays((int)value);

        return String.valueOf(newData.Day);
    }
}
