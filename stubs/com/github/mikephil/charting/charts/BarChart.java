// Stand-in for MPAndroidChart 3.0's BarChart: the bar chart view of BarLineChartBase. With fit
// bars on, the x range reaches half a bar width past the first and last bars so they show whole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class BarChart extends BarLineChartBase {
    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    @Override
    protected float getXRoom() {
        return fitBars && data != null ? data.getBarWidth() / 2f : 0f;
    }
}
