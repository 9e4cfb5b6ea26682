// Stand-in for MPAndroidChart 3.0's BarLineChartBase (with what the code uses of Chart): a plain
// View that keeps the data, axes, formatters and listeners it is given and draws one rect per bar
// entry, in its data set's colour, scaled to the y axis range, with the value text above it and
// the x axis labels below (or above) the bars. A tap (ACTION_UP) within a bar's width selects that
// bar: its Entry and Highlight go to the OnChartValueSelectedListener, and a tap elsewhere calls
// onNothingSelected. There is no zoom or drag, so fitScreen only redraws and setDragEnabled is
// only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase extends View {
    private static final int LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxisRenderer rendererXAxis = new XAxisRenderer(viewPortHandler);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected BarData data;
    private Highlight[] highlighted;
    private boolean dragEnabled = true;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public XAxisRenderer getRendererXAxis() {
        return rendererXAxis;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        gestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        highlighted = null;
        calcMinMax();
        invalidate();
    }

    /** Selects the given values (null selects none) without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Resets zoom and drag; the stand-in has neither, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    /** Room added at each end of the x range, in x units. */
    protected float getXRoom() {
        return 0f;
    }

    private void calcMinMax() {
        if (data == null)
            return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        if (xMin > xMax)
            xMin = xMax = yMin = yMax = 0f;
        xAxis.calculate(xMin - getXRoom(), xMax + getXRoom());
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = dp(8), labels = dp(20);
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        // Fixed dp margins stand in for MPAndroidChart's offsets, which it computes from the label
        // sizes, the legend and the description. Here the legend, the description and both y axes
        // are kept but never drawn.
        viewPortHandler.getContentRect().set(side, bottom ? dp(16) : labels, w - side, h - (bottom ? labels : dp(4)));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float xToPx(float x) {
        RectF c = viewPortHandler.getContentRect();
        return c.left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * c.width();
    }

    private float yToPx(float y) {
        RectF c = viewPortHandler.getContentRect();
        return c.bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * c.height();
    }

    private RectF barRect(BarEntry e) {
        float half = data.getBarWidth() / 2f;
        // Every data set is scaled to the left axis, where MPAndroidChart uses each set's own axis
        // dependency.
        float base = yToPx(Math.max(axisLeft.getAxisMinimum(), 0f)), top = yToPx(e.getY());
        return new RectF(xToPx(e.getX() - half), Math.min(base, top), xToPx(e.getX() + half), Math.max(base, top));
    }

    private boolean isHighlighted(int dataSetIndex, BarEntry e) {
        if (highlighted != null)
            for (Highlight h : highlighted)
                if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == e.getX())
                    return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calcMinMax();
        RectF content = viewPortHandler.getContentRect();
        if (data == null || content.isEmpty() || xAxis.getAxisMaximum() <= xAxis.getAxisMinimum()
                || axisLeft.getAxisMaximum() <= axisLeft.getAxisMinimum())
            return;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getDataSets().size(); i++) {
            BarDataSet set = data.getDataSets().get(i);
            for (BarEntry e : set.getEntries()) {
                RectF bar = barRect(e);
                canvas.save();
                canvas.clipRect(content);
                paint.setColor(set.getColor());
                canvas.drawRect(bar, paint);
                if (isHighlighted(i, e)) {
                    // The shade is a fixed translucent black, where MPAndroidChart uses the data
                    // set's highlight colour and alpha.
                    paint.setColor(Color.argb(90, 0, 0, 0));
                    canvas.drawRect(bar, paint);
                }
                canvas.restore();
                // With no formatter set, the left axis formats the value here; in MPAndroidChart a
                // data set falls back to its default value formatter.
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler)
                        : axisLeft.getFormattedLabel(e.getY());
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                // The text always sits above the bar's top edge, so for a negative bar it lands
                // just above the zero line, where MPAndroidChart draws it below the bar.
                canvas.drawText(text, bar.centerX(), bar.top - dp(3), paint);
            }
        }
        if (xAxis.isDrawLabelsEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(10));
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float y = bottom ? content.bottom + dp(14) : content.top - dp(6);
            float min = xAxis.getAxisMinimum(), max = xAxis.getAxisMaximum();
            float step = Math.max(xAxis.getGranularity(), 1e-3f);
            step *= (float) Math.max(1, Math.ceil((max - min) / LABEL_COUNT / step));
            for (float x = (float) Math.ceil(min / step) * step; x <= max; x += step)
                canvas.drawText(xAxis.getFormattedLabel(x), xToPx(x), y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (gestureListener != null)
                    gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                return true;
            case MotionEvent.ACTION_UP:
                BarEntry entry = null;
                Highlight high = null;
                if (data != null && viewPortHandler.getContentRect().contains(event.getX(), event.getY()))
                    for (int i = 0; i < data.getDataSets().size() && entry == null; i++)
                        for (BarEntry e : data.getDataSets().get(i).getEntries()) {
                            RectF bar = barRect(e);
                            // Only a tap inside a bar's x span selects it, and the first match
                            // wins. MPAndroidChart picks the entry nearest the tap, and a second
                            // tap on the selected bar clears the selection, which here selects it
                            // again.
                            if (event.getX() >= bar.left && event.getX() <= bar.right) {
                                entry = e;
                                high = new Highlight(e.getX(), e.getY(), i);
                                break;
                            }
                        }
                highlighted = high == null ? null : new Highlight[]{high};
                invalidate();
                if (selectionListener != null) {
                    if (entry != null)
                        selectionListener.onValueSelected(entry, high);
                    else
                        selectionListener.onNothingSelected();
                }
                if (gestureListener != null) {
                    gestureListener.onChartSingleTapped(event);
                    gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.SINGLE_TAP);
                }
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
