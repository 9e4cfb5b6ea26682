// Stand-in for MPAndroidChart's BarDataSet: the bars of one series with their colour and value
// text style. The entry list given is kept, not copied; the label is not
// drawn (no legend).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private int color = Color.GRAY;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.entries = yVals;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** In dp. */
    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
