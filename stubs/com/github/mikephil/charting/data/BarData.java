// Stand-in for MPAndroidChart's BarData: the data sets a bar chart draws and the bar width, in x
// units (0.85 unless set).
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public void setValueTextColor(int color) {
        for (BarDataSet set : dataSets)
            set.setValueTextColor(color);
    }
}
