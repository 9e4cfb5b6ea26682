// Stand-in for MPAndroidChart's YAxis: a value axis on the left or right of the chart. Its
// maximum leaves spaceTop percent of the range free above the highest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {LEFT, RIGHT}

    private static final int LABEL_COUNT = 6;
    private float spaceTop = 10f;

    /** Percent of the value range left free above the highest value. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        spaceMax = Math.abs(dataMax - (customMinimum ? axisMinimum : dataMin)) * spaceTop / 100f;
        super.calculate(dataMin, dataMax);
    }

    /** The longest of the labels at LABEL_COUNT even steps from the axis minimum to its maximum. */
    public String getLongestLabel() {
        String longest = "";
        for (int i = 0; i < LABEL_COUNT; i++) {
            String label = getFormattedLabel(axisMinimum + (axisMaximum - axisMinimum) * i / (LABEL_COUNT - 1));
            if (label.length() > longest.length())
                longest = label;
        }
        return longest;
    }
}
