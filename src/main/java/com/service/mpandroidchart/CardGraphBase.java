/*
 * Card view that inflates a layout holding a chart and a unit label, then applies shared chart
 * setup: bottom X axis, Y axes starting at zero, whole-number X steps, dark-mode text colours and
 * a screen-based height. Subclasses pass their layout and cast graphBase to their chart type after
 * this constructor runs. Dragging stays off until the user zooms in. UseSmallValue tells whether X
 * labels need shortening, a flag the month formatter accepts, and click events reach a registered
 * OnClickDataListener.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.preferences.LanguagePreference;

public class CardGraphBase extends LinearLayout
{
	/**
	 * The chart found as R.id.graph; its concrete type depends on the layout passed in.
	 */
	BarLineChartBase graphBase;
	protected VerticalTextView txtLabelUnit;
	protected Context context;
	public CardGraphBase(Context context, AttributeSet attrs, int layout)
	{
		super(context, attrs);

		this.context = context;
		
		// Attaching to this view lets findViewById below find the layout's views; the layout must
		// contain both R.id.txtLabelUnit and R.id.graph.
		LayoutInflater.from(context).inflate(layout, this, true);
		txtLabelUnit = findViewById(R.id.txtLabelUnit);
		graphBase = findViewById(R.id.graph);

		graphBase.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		graphBase.getAxis(YAxis.AxisDependency.RIGHT).setDrawLabels(false);
		// Both Y axes start at zero so they line up, and the right axis shows no labels.
		graphBase.getAxisLeft().setAxisMinimum(0);
		graphBase.getAxisRight().setAxisMinimum(0);

		// Add some space above the highest bar
		graphBase.getAxisLeft().setSpaceTop(20);
		graphBase.getAxisRight().setSpaceTop(20);

		// Granularity 1 keeps X labels at whole-number steps, which the formatters below read as
		// day or month offsets.
		graphBase.getXAxis().setGranularity(1f);

		graphBase.getDescription().setText("");
		// Dragging starts disabled; onChartScale turns it on once the chart is zoomed.
		graphBase.setDragEnabled(false);

        if(LanguagePreference.isDarkModeActive(context)) {
            int primaryTextColor = Misc.getColor(context, R.color.com_primary_text_dark);
            graphBase.getXAxis().setTextColor(primaryTextColor);
            graphBase.getAxisLeft().setTextColor(primaryTextColor);
            graphBase.getAxisRight().setTextColor(primaryTextColor);
            graphBase.getLegend().setTextColor(primaryTextColor);
        }

		graphBase.setOnChartGestureListener(new OnChartGestureListener()
		{
			@Override
			public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
				// Dragging only makes sense while zoomed in
				graphBase.setDragEnabled(graphBase.getViewPortHandler().getScaleX() > 1 || graphBase.getViewPortHandler().getScaleY() > 1);
			}

			@Override
			public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			}

			@Override
			public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			}

			@Override
			public void onChartLongPressed(MotionEvent me) {

			}

			@Override
			public void onChartDoubleTapped(MotionEvent me) {

			}

			@Override
			public void onChartSingleTapped(MotionEvent me) {

			}

			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			}

			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
			}
		});

		//calculate chartHeight
		float padding  = getResources().getDimension(R.dimen.com_list_margins);
		float screenHeight = Misc.pxFromDp(context, Misc.getScreenHeightDp(context));
		float screenWidth = Misc.pxFromDp(context, Misc.getScreenWidthDp(context));
		float chartHeight = 0.0f;
		boolean landscape = false;
		// Landscape is decided before the navigation drawer width is taken off, so the width can
		// drop below the height inside the landscape branch.
		if(screenWidth > screenHeight) {
			landscape = true;

			if (getResources().getBoolean(com.service.common.R.bool.com_useListTwoPanes))
				screenWidth -= getResources().getDimension(R.dimen.com_navigation_drawer_width);
		}

		if(landscape) {
			if(screenWidth > screenHeight) {
				// E.g. width 2000 px, height 1000 px and padding 32 px give (2000 - 128) * 0.47 =
				// 879.84, above half the height, so it becomes 500; only when the half-height cap
				// doesn't apply are the 156 and 218 dp limits checked.
				chartHeight = (screenWidth - padding * 4) * 0.47f;
				if (chartHeight > screenHeight * 0.50f)
					chartHeight = screenHeight * 0.50f;
				else if (chartHeight < Misc.convertDpToPixel(156.0f, context))
					chartHeight = Misc.convertDpToPixel(156.0f, context);
				else if (chartHeight > Misc.convertDpToPixel(218, context))
					chartHeight = Misc.convertDpToPixel(218, context);
			}
			else {
				chartHeight = ((screenWidth - padding * 4) * 0.47f);
				if (chartHeight < Misc.convertDpToPixel(156.0f, context))
					chartHeight = Misc.convertDpToPixel(156.0f, context);
				else if (chartHeight > Misc.convertDpToPixel(226, context))
					chartHeight = Misc.convertDpToPixel(226, context);
			}
		}
		else {
			//portrait
			chartHeight = ((screenWidth - padding * 2) * 0.47f);
			// Portrait example: width 1080 px and padding 40 px give (1080 - 80) * 0.47 = 470 px,
			// kept if it lies between the 156 and 226 dp limits once those are in pixels.
			if (chartHeight < Misc.convertDpToPixel(156, context))
				chartHeight = Misc.convertDpToPixel(156, context);
			else if (chartHeight > Misc.convertDpToPixel(226, context))
				chartHeight = Misc.convertDpToPixel(226, context);
		}

		ViewGroup.LayoutParams lp = graphBase.getLayoutParams();
		// The float height is truncated to whole pixels.
		lp.height = (int)chartHeight;
		graphBase.setLayoutParams(lp);

		graphBase.fitScreen();
	}

	/**
	 * Returns true when the X range has more steps than fit at 72 dp per label. Before layout the
	 * clip rectangle is empty, so the width is estimated from the screen width minus 40 dp times
	 * one more than a third of the longest left-axis label's length, minus 48; e.g. 400 dp and a
	 * four-character label give 400 - 80 - 48 = 272, so 3 labels fit, and an axis from 0 to 11
	 * yields true.
	 */
	protected boolean UseSmallValue()
	{
		float width = graphBase.getRendererXAxis().getGridClippingRect().width();
		if(width <= 0)
			width = Misc.getScreenWidthDp(context) - ((graphBase.getAxisLeft().getLongestLabel().length() / 3) + 1) * 40 - 48;
		else
			width = Misc.dpFromPx(context, width);

		int xVisible = (int) (width / 72.0f);
		int xAll = (int) (graphBase.getXAxis().getAxisMaximum() - graphBase.getXAxis().getAxisMinimum());

		return xVisible < xAll;
	}

	protected OnClickDataListener onClickDataListener = null;
	/**
	 * Does nothing when no listener is set.
	 */
	protected void RaiseClickDataListener(DateTime.OptionDates optionDates, int layoutPosition)
	{
		if(onClickDataListener != null)
			onClickDataListener.onClick(this, optionDates, layoutPosition);
	}

	public void setOnClickDataListener(OnClickDataListener onClickDataListener)
	{
		this.onClickDataListener = onClickDataListener;
	}

	public interface OnClickDataListener
	{
		void onClick(View v, DateTime.OptionDates optionDates, int layoutPosition);
	}

	/**
	 * Turns an X value into the month name that many months after firstData; the copy leaves
	 * firstData unchanged, and with useSmallValue names longer than three characters are cut to
	 * their first three.
	 */
	public static class MyXAxisMonthValueFormatter implements IAxisValueFormatter
	{
		private final Context context;
		private final DateTime.Data firstData;
		private final boolean useSmallValue;
		public MyXAxisMonthValueFormatter(Context context, DateTime.Data firstData, boolean useSmallValue)
		{
			this.context = context;
			this.firstData = firstData;
			this.useSmallValue = useSmallValue;
		}
		@Override
		public String getFormattedValue(float value, AxisBase axis)
		{
			DateTime.Data newData = firstData.copy();

			newData.addMonths((int)value);

			String month = DateTime.getMonth(context, newData.Month);

			return useSmallValue && month.length() > 3 ? month.substring(0, 3) : month;
		}
	}

	/**
	 * Labels an X value with the day of month reached by adding that many days to a copy of
	 * firstData; the fraction is dropped, so 2.9 counts as 2.
	 */
	public static class MyXAxisDayValueFormatter implements IAxisValueFormatter
	{
		private final DateTime.Data firstData;
		public MyXAxisDayValueFormatter(DateTime.Data firstData)
		{
			this.firstData = firstData;
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis)
		{
			DateTime.Data newData = firstData.copy();
			newData.addDays((int)value);

			return String.valueOf(newData.Day);
		}
	}
}
