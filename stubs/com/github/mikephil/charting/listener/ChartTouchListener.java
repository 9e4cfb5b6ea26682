// Stand-in for MPAndroidChart's ChartTouchListener, only for its ChartGesture kinds. The stand-in
// chart knows taps only, so other gestures are never reported.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {NONE, SINGLE_TAP}
}
