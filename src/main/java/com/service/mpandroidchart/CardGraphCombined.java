/*
 * Combined-chart card that inflates card_graph_combined and adds half a unit of X space at both
 * ends, so the first and last X values sit inside the axis.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;

public class CardGraphCombined extends CardGraphBase
{
	public CombinedChart graph;

	public CardGraphCombined(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.layout.card_graph_combined);

		graph = (CombinedChart) this.graphBase;
		graph.getXAxis().setSpaceMin(0.5f);
		graph.getXAxis().setSpaceMax(0.5f);
	}
}
