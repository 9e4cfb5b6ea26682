// Stand-in for MPAndroidChart's XAxisRenderer, only for the x axis grid area the chart code reads.
package com.github.mikephil.charting.renderer;

import android.graphics.RectF;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    private final ViewPortHandler viewPortHandler;

    public XAxisRenderer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** The area grid lines are drawn in: the chart's content area, empty before layout. */
    public RectF getGridClippingRect() {
        return new RectF(viewPortHandler.getContentRect());
    }
}
