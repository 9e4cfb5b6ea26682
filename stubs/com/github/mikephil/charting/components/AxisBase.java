// Stand-in for MPAndroidChart's AxisBase: an axis's range, label step, label formatter and room
// left at its ends. The chart works out the range from its data (calculate) unless
// setAxisMinimum fixed the minimum.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.NumberFormat;

public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private float granularity = 1f;
    private IAxisValueFormatter valueFormatter;
    protected boolean customMinimum;
    protected float axisMinimum;
    protected float axisMaximum;
    protected float spaceMin;
    protected float spaceMax;

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label text of value: from the formatter if one is set, else the number itself. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null)
            return valueFormatter.getFormattedValue(value, this);
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Room left below the lowest value, in axis units. */
    public void setSpaceMin(float spaceMin) {
        this.spaceMin = spaceMin;
    }

    /** Room left above the highest value, in axis units. */
    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }

    /** Sets the range to the data's range dataMin..dataMax widened by the spaces. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum)
            axisMinimum = dataMin - spaceMin;
        axisMaximum = Math.max(dataMax + spaceMax, axisMinimum);
    }
}
