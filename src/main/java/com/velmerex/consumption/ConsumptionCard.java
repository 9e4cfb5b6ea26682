/*
 * A card view that shows one consumption summary for one meter. The constructor inflates the
 * layout and looks up its text views. A tap on the meter header goes to a listener set from
 * outside, and the share button goes to openShareCard. loadCard fills the text from a
 * DbAdapter.ConsumptionCardData and falls back to zeros and dashes when it is null. openShareCard
 * reads back the text loadCard rendered, so it reflects the last load. The getPlacement overloads
 * build "label + separator + space + value" strings, and other classes can call the public static
 * ones.
 */
package com.velmerex.consumption;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.HtmlShareBuilder;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.preferences.LanguagePreference;

import java.text.NumberFormat;

public class ConsumptionCard extends LinearLayout {

	private final Context context;
	private View.OnClickListener onClickCardListener = null;

	private final TextView txtHydrometer;
	private final TextView txtHydrometerNumber;
	private final TextView txtUnit;

	private final TextView txtConsumption;
	private final TextView txtCost;
	private final TextView txtReadings;
	private final TextView txtAverage;
	private final TextView txtVariation;
	private final TextView txtAverageCost;

	private final NumberFormat nf;

	/**
	 * Set by loadCard; null means an empty card, and openShareCard then does nothing.
	 */
	public DbAdapter.ConsumptionCardData card;
	/**
	 * Copied from the card by readUnitMeasure before any value is formatted; 0 when there is no
	 * card.
	 */
	private int unitMeasure;

	public ConsumptionCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.consumption_card, this, true);

		final View layoutHydrometer = findViewById(R.id.layoutHydrometer);

		txtHydrometer = findViewById(R.id.txtHydrometer);
		txtHydrometerNumber = findViewById(R.id.txtHydrometerNumber);
		txtUnit = findViewById(R.id.txtUnit);
		txtConsumption = findViewById(R.id.txtConsumption);
		txtCost = findViewById(R.id.txtCost);
		txtReadings = findViewById(R.id.txtReadings);
		txtAverage = findViewById(R.id.txtAverage);
		txtAverageCost = findViewById(R.id.txtAverageCost);
		txtVariation = findViewById(R.id.txtVariation);

		// Only the meter header area raises the card click, not the whole card.
		layoutHydrometer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				RaiseClickCardListener();
			}
		});

		if (LanguagePreference.isDarkModeActive(context)) {
			txtHydrometer.setTextColor(Misc.getResourceAttributeAccent(context));
		}

		Button btnShare = findViewById(R.id.btnShare);
		// Removes the ellipsis from the shared menu label, e.g. "Share..." becomes "Share".
		btnShare.setText(context.getString(R.string.com_menu_share).replace("...", ""));
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openShareCard();
			}
		});

		// Default-locale formatter, used for counts such as the number of readings.
		nf = NumberFormat.getInstance();
	}

	public void Reload() {
	}

	public void loadCard(DbAdapter.ConsumptionCardData card) {
		this.card = card;

		// The card is made visible on every load, even when card is null.
		setVisibility(View.VISIBLE);
		// Must run before formatting, because unitMeasure selects the unit in GetConsumptionString
		// and the unit resources.
		readUnitMeasure();
		double consumption1 = 0;
		double consumption2 = 0;
		double consumption3 = 0;
		double cost = 0;
		int readings = 0;
		int daysTotal = 0;
		Double average = null;
		Double variation = null;

		if (card != null) {
			if (card.meter.isDefined()) {
				txtHydrometer.setText(card.meter.getName());
				// INVISIBLE keeps the name's space in the layout, while an empty number is removed
				// with GONE.
				txtHydrometer.setVisibility(card.meter.getNameVisible() ? View.VISIBLE : View.INVISIBLE);

				txtHydrometerNumber.setText(card.meter.getNumber());
				txtHydrometerNumber.setVisibility(!sStrings.isEmpty(card.meter.getNumber()) ? View.VISIBLE : View.GONE);

			} else {
				// An undefined meter shows a placeholder name and a hint to tap it, both forced
				// visible.
				txtHydrometer.setText(R.string.loc_meter_undefined);
				txtHydrometer.setVisibility(View.VISIBLE);

				txtHydrometerNumber.setText(R.string.loc_meter_undefined_tap);
				txtHydrometerNumber.setVisibility(View.VISIBLE);
			}

			// The meter-type drawable is set in both branches, defined or not.
			Local.setTxtMeterDrawable(context, txtHydrometer, card.meter.getMeterType());

			consumption1 = card.consumption1;
			consumption2 = card.consumption2;
			consumption3 = card.consumption3;

			cost = card.cost;

			readings = card.readings;
			daysTotal = card.daysTotal;
			average = card.average;
			variation = card.variation;
		} else {
			txtHydrometer.setVisibility(View.INVISIBLE);
			txtHydrometerNumber.setVisibility(View.GONE);
		}

		// Total of the three consumption parts, e.g. 1.5 + 2.0 + 0.5 = 4.0; it stays 0 when card
		// is null.
		double consumption = consumption1 + consumption2 + consumption3;

		if (card != null) {
			txtConsumption.setText(card.meter.GetConsumptionString(consumption, unitMeasure));
			txtUnit.setText(card.meter.GetResUnitConsumption(consumption, unitMeasure));
		} else {
			txtConsumption.setText("-");
			txtUnit.setText("");
		}

		// A cost of zero or less counts as no cost: the cost text becomes blank spaces and the
		// average-cost line is hidden.
		if (cost > 0) {
			txtCost.setText(getValueCurrency(context, cost));
			txtAverageCost.setVisibility(View.VISIBLE);
		} else {
			txtCost.setText("            ");
			txtAverageCost.setVisibility(View.GONE);
		}

		txtReadings.setText(getPlacement(R.string.loc_reading_plural, readings));
		if (average == null) {
			txtAverage.setText(getPlacementNull(R.string.loc_average_diary));
			txtAverageCost.setText(getPlacementNull(R.string.loc_average_cost));
		} else {
			// average is only set from a non-null card, so card.meter is available here.
			txtAverage.setText(getPlacement(context, R.string.loc_average_diary, card.meter.GetAverageString(average, unitMeasure), context.getString(card.meter.GetResUnitConsumptionAbrev(average, unitMeasure))));

			// Daily cost is cost divided by the total days, e.g. 30.0 over 15 days gives 2.0; zero
			// days yields 0 instead of dividing by zero.
			double averageCost = daysTotal == 0 ? 0 : cost / daysTotal;
			txtAverageCost.setText(getPlacement(R.string.loc_average_cost, getValueCurrency(context, averageCost)));
		}

		if (variation == null) {
			txtVariation.setText(getPlacementNull(R.string.loc_variation));
		} else {
			txtVariation.setText(getPlacement(context, R.string.loc_variation, Local.GetVariationString(variation)));
		}
	}

	private static String getValueCurrency(Context context, double value) {
		// A new currency formatter is built on each call, with the locale taken from the country
		// setting rather than the number formatter nf.
		NumberFormat nf = NumberFormat.getCurrencyInstance(Misc.GetLocaleCountry(context));
		return nf.format(value);
	}

	private void readUnitMeasure() {
		if (card != null) {
			unitMeasure = card.unitMeasure;
		} else {
			unitMeasure = 0;
		}
	}

	private String getPlacement(int resString, int count) {
		// The count goes through nf, so grouping follows the locale, e.g. 1234 becomes "1,234" in
		// English.
		return getPlacement(context, resString, nf.format(count));
	}

	private String getPlacement(int resString, String value) {
		return getPlacement(context, resString, value);
	}

	private String getPlacementNull(int resString) {
		return getPlacementNull(context, resString);
	}

	static public String getPlacementNull(Context context, int resString) {
		return getPlacement(context, resString, "-");
	}

	public static String getPlacement(Context context, int resString, String value, String unit) {
		// Adds a space and the unit after the value.
		return getPlacement(context, resString, value).concat(" ").concat(unit);
	}

	public static String getPlacement(Context context, int resString, String value) {
		return getPlacement(context, context.getString(resString), value);
	}

	public static String getPlacement(Context context, String resString, String value) {
		// With label "Readings", separator ":" and value "12" this gives "Readings: 12".
		return resString + context.getString(R.string.com_sep) + " " + value;
	}

	protected void RaiseClickCardListener() {
		// With no listener set, the click is ignored.
		if (onClickCardListener != null) {
			onClickCardListener.onClick(this);
		}
	}

	public void setOnClickCardListener(OnClickListener listener) {
		this.onClickCardListener = listener;
	}

	private void openShareCard() {
		if (card == null) {
			return;
		}
		HtmlShareBuilder htmlShareBuilder = new HtmlShareBuilder(context);
		htmlShareBuilder.addHeader(DateTime.GetDateTitleFull(context, card.optionDates));
		// Built from the displayed consumption and unit text, so it matches what the card shows.
		htmlShareBuilder.addItem(sStrings.getSepString(context, R.string.loc_consumption, txtConsumption.getText().toString().concat(" ").concat(txtUnit.getText().toString())));
		htmlShareBuilder.addItem(getPlacement(R.string.loc_reading_plural, card.readings));
		// The average and variation lines are included only when they have values, and reuse the
		// text already displayed.
		if (card != null && card.average != null) {
			htmlShareBuilder.addItem(txtAverage.getText().toString());
		}

		if (card != null && card.variation != null) {
			htmlShareBuilder.addItem(txtVariation.getText().toString());
		}

		// Hands the collected header and items to the share flow, titled with the plural reading
		// label.
		htmlShareBuilder.OpenRecords(IOFiles.OpenMethod.Share, context.getString(R.string.loc_reading_meter_plural));
	}

}
