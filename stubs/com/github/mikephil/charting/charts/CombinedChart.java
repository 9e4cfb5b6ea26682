// Stand-in for MPAndroidChart 3.0's CombinedChart. The code only styles its axes, so it is the
// plain BarLineChartBase (bar data only).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class CombinedChart extends BarLineChartBase {
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
