// Stand-in for MPAndroidChart's ViewPortHandler: the area of the chart view the bars are drawn in
// (empty until the view is laid out). The stand-in has no zoom, so its scale stays 1.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }

    public float getScaleX() {
        return 1f;
    }

    public float getScaleY() {
        return 1f;
    }
}
