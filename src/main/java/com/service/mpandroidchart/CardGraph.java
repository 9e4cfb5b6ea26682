/*
 * Bar-chart card: inflates card_graph through the base class, keeps its chart as a BarChart and
 * fits bars fully inside the chart.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

public class CardGraph extends CardGraphBase
{
	protected BarChart graph;

	public CardGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.layout.card_graph);

		graph = (BarChart)this.graphBase;
		
		// Make the bars fit fully into the chart
		graph.setFitBars(true);
	}
}
