// Stand-in for MPAndroidChart's ComponentBase: the text colour of an axis, legend or description.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private int textColor = Color.BLACK;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
