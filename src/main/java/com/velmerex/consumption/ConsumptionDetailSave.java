/*
 * Lets the user enter or edit one dated meter reading, with up to three rate registers, and shows
 * the consumption since the previous stored reading. onCreate loads the meter from the intent
 * extras or the saved state, then fills the form from the extras (edit) or from defaults (new).
 * For each date or reading change it runs the same chain: uniqueness check, previous-reading
 * lookup, previous-average lookup, then CalculateConsumption, which sets the shared `variation`
 * that ValidateAlerts reads on save. Saving or deleting goes through DbAdapter, and the activity
 * finishes with a result intent that carries the meter id and an action-bar refresh flag.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.HtmlShareBuilder;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.SimpleTooltip.SimpleTooltip;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.ViewCaption;
import com.velralix.scanner.Scanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumptionDetailSave extends AppCompatActivity {

	/**
	 * Launch extras; replaced by an empty Bundle when the intent has none, so later lookups such
	 * as getDouble("dblReading") never meet null.
	 */
	private Bundle arguments;
	private boolean isNewRecord = false;
	/**
	 * Database id of the reading being edited; -1 marks a new record, and after a successful
	 * insert it holds the new row id returned in the result intent.
	 */
	private long mRowId = -1;

    private Local.Hydrometer hydrometer;
    private int unitMeasure;
    /**
     * Count of sub-unit digits typed in the separate litre field, taken from the unit of measure;
     * 0 means the litre field is hidden.
     */
    private int digitsLiter;
    private int resUnitMeasure;

    private boolean oneMeter=false;

    private EditTextDate TxtDate;
    private EditText txtReadingVolume;
    private EditText txtReadingLiter;
    private TextView txtComma;

    private EditText txtReading2;
    private EditText txtReading3;
    private View tableRowReading2;
    private View tableRowReading3;

    private EditText TxtNotes;
    private TextView txtTip;

    private TextView txtReadingPrev;
    private TextView txtConsumption;
    private TextView txtDays;
    private TextView txtAverage;
    private TextView txtAveragePrevious;
    private TextView txtVariation;
    private TextView txtReadingCaption;
    private TextView txtReadingCaption2;
    private TextView txtReadingCaption3;

	/**
	 * The three scan request codes map to the three reading fields, so onActivityResultScan knows
	 * which field receives the scanned text.
	 */
	private static final int RESULT_SCAN1 = 1187;		//Code for Scan Activity
	private static final int RESULT_SCAN2 = 2187;		//Code for Scan Activity
	private static final int RESULT_SCAN3 = 3187;		//Code for Scan Activity
    /**
     * Request code for the meter editor; a RESULT_OK reply reloads the meter and redraws the form.
     */
    private static final int RESULT_WATERMETER = 6148;  //Code for Edit Activity

    /**
     * Bundle key for the saved previous daily average; it is written only when an average exists,
     * so a missing key restores as null.
     */
    private static final String KEY_Average30 = "variation30";
    /**
     * Preference key that the tooltip's don't-ask-again dialog sets to stop showing the reading
     * hint.
     */
    private static final String PREF_READING_HINT = "reading_hintx";

    private static final int INFO_ID = Menu.FIRST + 1;

    /**
     * Percentage change of the current daily consumption against the previous average, rounded to
     * one decimal; null whenever no comparison could be made, which makes ValidateAlerts skip all
     * warnings.
     */
    private Double variation;

    /**
     * Set once the meter was edited from this screen, then passed back to the caller in every
     * result intent and kept across recreation.
     */
    private boolean RefreshActionBar = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the views, so the extras are read
		// first to choose the single-meter theme.
		arguments = getIntent().getExtras();
        if ((arguments != null) && arguments.getBoolean("OneMeter", oneMeter)) {
            oneMeter = true;
            setTheme(R.style.loc_MeterTheme);
        }

		super.onCreate(savedInstanceState);

        Misc.PrepareActivity(this, R.string.loc_reading_meter);
		setContentView(R.layout.consumption_activity_save);
		sStrings.addSepTextview(this, new int[] { R.id.txtDateCaption });

		TxtDate = findViewById(R.id.txtDate);
		txtReadingVolume = findViewById(R.id.txtReadingVolume);
        txtReadingLiter = findViewById(R.id.txtReadingLiter);
        txtComma = findViewById(R.id.txtComma);

        txtReading2 = findViewById(R.id.txtReading2);
        txtReading3 = findViewById(R.id.txtReading3);
        tableRowReading2 = findViewById(R.id.tableRowReading2);
        tableRowReading3 = findViewById(R.id.tableRowReading3);
        // Scan buttons are wired or hidden right after the reading fields are found, depending on
        // whether the device has a camera.
        setButtonsScan();

		TxtNotes = findViewById(R.id.TxtNotes);

		txtTip = findViewById(R.id.txtTip);

		txtReadingPrev = findViewById(R.id.txtReadingPrev);
		txtConsumption = findViewById(R.id.txtConsumption);
        txtDays = findViewById(R.id.txtDays);
        txtAverage = findViewById(R.id.txtAverage);
        txtAveragePrevious = findViewById(R.id.txtAveragePrevious);
		txtVariation = findViewById(R.id.txtVariation);
        txtReadingCaption = findViewById(R.id.txtReadingCaption);
        txtReadingCaption2 = findViewById(R.id.txtReadingCaption2);
        txtReadingCaption3 = findViewById(R.id.txtReadingCaption3);
        // Captions are set here with default indexes; readDataMeter then replaces the first
        // caption with a numbered one when the meter has more than one rate.
        txtReadingCaption.setText(getCaptionReading(0));
        txtReadingCaption2.setText(getCaptionReading(2));
        txtReadingCaption3.setText(getCaptionReading(3));

		if (arguments == null) {
			arguments = new Bundle();
		} else {
            if (arguments.containsKey("_id")) {
                mRowId = arguments.getLong("_id");
            }
		}
        isNewRecord = (mRowId == -1);

        // On a fresh start the meter comes from the launch extras; after recreation it comes from
        // the state written by hydrometer.SaveData.
        if (savedInstanceState == null) {
            hydrometer = new Local.Hydrometer(arguments);
        } else {
            hydrometer = new Local.Hydrometer(savedInstanceState);
        }

        // Must run before any reading is formatted, because it sets unitMeasure, digitsLiter and
        // resUnitMeasure, which the input helpers and consumption texts use.
        readDataMeter();

        findViewById(R.id.viewHydrometerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the current meter arguments; if nothing comes back, the meter editor is
                // not opened.
                Bundle parent = Local.getArgumentsMeter(hydrometer.getId(), ConsumptionDetailSave.this);
                if( parent!=null ) {
                    Intent intent = new Intent(ConsumptionDetailSave.this, MeterDetailSave.class);
                    intent.putExtra("OneMeter", oneMeter);
                    intent.putExtras(parent);
                    startActivityForResult(intent, RESULT_WATERMETER);
                }
            }
        });

		// Form values are filled only on a fresh start; after recreation the EditTexts keep their
		// own text and onRestoreInstanceState rebuilds the previous-reading data.
		if (savedInstanceState == null) {
			if (isNewRecord) {
                // A date in the current month moves focus to the reading field, while a default
                // date in another month puts focus on the day part so the user can pick the day
                // first.
                DateTime.Data date=getDefaultDate();
                TxtDate.setDate(date);
                if( date.equalMonthYear(DateTime.Today()) ) {
                    txtReadingVolume.requestFocus();
                } else {
                    TxtDate.requestFocusDay();
                }
				// The new-record chain runs in this order because each step needs the previous
				// one: readPreviousAverage reads readingPrevious, and CalculateConsumption reads
				// both.
				CheckIsUnique();
                readPreviousData();
                readPreviousAverage();
                CalculateConsumption();		//data is used to retrieve previous data
	            DbAdapter.reportShortcutUsed(this, hydrometer.getId());
			} else {
                double dblReading=arguments.getDouble("dblReading");
                // Decimal meters show the whole value in one field; otherwise the stored double is
                // split into a volume part and a litre part of digitsLiter digits, while registers
                // 2 and 3 get only the volume part.
                if( hydrometer.useDecimalInput() ) {
                    txtReadingVolume.setText(hydrometer.getReadingInputDecimal(dblReading));
                    if( arguments.containsKey("dblReading2" )) { txtReading2.setText(hydrometer.getReadingInputDecimal(arguments.getDouble("dblReading2"))); }
                    if( arguments.containsKey("dblReading3" )) { txtReading3.setText(hydrometer.getReadingInputDecimal(arguments.getDouble("dblReading3"))); }
                } else {
                    txtReadingVolume.setText(hydrometer.getReadingInputVolume(digitsLiter, dblReading));
                    txtReadingLiter.setText(hydrometer.getReadingInputLitre(digitsLiter, dblReading));
                    if( arguments.containsKey("dblReading2" )) { txtReading2.setText(hydrometer.getReadingInputVolume(digitsLiter, arguments.getDouble("dblReading2"))); }
                    if( arguments.containsKey("dblReading3" )) { txtReading3.setText(hydrometer.getReadingInputVolume(digitsLiter, arguments.getDouble("dblReading3"))); }
                }
				TxtNotes.setText(arguments.getString("Notes"));
                Misc.hideKeyboardOnLoad(this);

				// The edit caller may pass the previous reading in the extras (keys ending in
				// "Prev"); only when it does not is the database queried.
				SetArguments(arguments);
                // An existing record is shown as unique without a database check, so the tip shows
                // the normal hint.
                CheckIsUnique(true);
                if( readingPrevious==null ) {
                    readPreviousData();
                }
                readPreviousAverage();
                CalculateConsumption();
			}
		}

        // Runs after the text is filled so that the input filters set here do not cut the loaded
        // values while they are written.
        setTxtReadings();
		setListeners();

        // The hint tooltip is shown only for split volume/litre input and only until the user
        // picks "don't show again" in its dialog.
        if( !hydrometer.useDecimalInput() ) {
            boolean dontShowAgain=PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_READING_HINT, false);
            if(!dontShowAgain) {
                new SimpleTooltip.Builder(this)
                    .anchorView(txtReadingVolume)
                    .text(sStrings.getStringLineBreak(this, R.string.loc_reading_tip, R.string.com_moreInformation_2))
                    .gravity(Gravity.BOTTOM)
                    .onClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Misc.ShowDialogDontAskAgain(ConsumptionDetailSave.this, R.string.loc_reading_meter, sStrings.getStringLineBreak(ConsumptionDetailSave.this,R.string.loc_reading_tip_info, R.string.loc_example_showing), PREF_READING_HINT, new Misc.DialogDontAskAgain() {
                                @Override
                                public void onOkClicked() {
                                    startActivity(getIntentShowInfo());
                                }
                            });
                        }
                    })
                    .build()
                    .show();
                Misc.hideKeyboardOnLoad(this);
            }
        }

        if( isNewRecord ) {
            getSupportActionBar().setSubtitle(R.string.com_new_2);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.com_menu_edit, ""));
        }
	}

    private void setListeners() {
        // A new date can change both which reading counts as previous and whether the date is
        // already taken, so the whole chain is repeated.
        TxtDate.setOnChangedListener(new Misc.OnChangedListener() {
            @Override
            public void OnChanged(View v) {
                CheckIsUnique();
                readPreviousData();
                readPreviousAverage();
                CalculateConsumption();
            }
        });

        txtReadingVolume.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-advance: when Misc.isEditTextFilled reports that the volume field reached
                // its length, focus moves to the litre field, then to register 2, and the
                // consumption is only computed when there is no further field.
                if (Misc.isEditTextFilled(txtReadingVolume, getMaxLength(), s, start)) {
                    if( txtReadingLiter.getVisibility() == View.VISIBLE ) {
                        txtReadingLiter.requestFocus();
                    } else if( txtReading2.getVisibility() == View.VISIBLE ) {
                        txtReading2.requestFocus();
                    } else {
                        CalculatingConsumption(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtReadingLiter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The litre field uses digitsLiter as its full length; for example, with 3 litre
                // digits the third typed digit moves focus on.
                if (Misc.isEditTextFilled(txtReadingLiter, digitsLiter, s, start)) {
                    if( txtReading2.getVisibility() == View.VISIBLE ) {
                        txtReading2.requestFocus();
                    } else {
                        CalculatingConsumption(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtReading2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Misc.isEditTextFilled(txtReading2, getMaxLength(), s, start)) {
                    if( txtReading3.getVisibility() == View.VISIBLE ) {
                        txtReading3.requestFocus();
                    } else {
                        CalculatingConsumption(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtReading3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Misc.isEditTextFilled(txtReading3, getMaxLength(), s, start)) {
                    CalculatingConsumption(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Shared by all four reading fields, so leaving any of them recomputes the consumption
        // without hiding the keyboard.
        View.OnFocusChangeListener onFocusChangeTxt = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus ) {
                    if( v.getId() == txtReadingLiter.getId()) {
                        String Text = txtReadingLiter.getText().toString();
                        // A short litre entry is padded on the right with zeros, so with
                        // digitsLiter 3 the text "5" becomes "500", read as 500 rather than 5.
                        if (Text.length() > 0 && Text.length() < digitsLiter) {
                            txtReadingLiter.setText(GetReadingLitresTxt(Text));
                        }
                    }
                    CalculatingConsumption(false);
                }
            }
        };

        txtReadingVolume.setOnFocusChangeListener(onFocusChangeTxt);
        txtReadingLiter.setOnFocusChangeListener(onFocusChangeTxt);
        txtReading2.setOnFocusChangeListener(onFocusChangeTxt);
        txtReading3.setOnFocusChangeListener(onFocusChangeTxt);
	}

    /**
     * Full length of the volume field; in decimal mode it counts the integer digits, the decimal
     * digits and one separator, e.g. 5 + 3 + 1 = 9.
     */
    private int getMaxLength() {
        if( hydrometer.useDecimalInput() ) {
            return hydrometer.getDigitsVolume() + hydrometer.getDigitsDecimal() + 1;
        } else {
            return hydrometer.getDigitsVolume();
        }
    }

	/**
	 * Picks the info string resource by unitMeasure codes 2, 1 and 3 first, then by meter type 1,
	 * and uses the M3 text for all other cases; the string is opened as a URI with ACTION_VIEW.
	 */
	private Intent getIntentShowInfo() {
        int strRes;
		if (unitMeasure == 2) {
            strRes = R.string.infoGal;
        } else if (unitMeasure == 1) {
            strRes = R.string.infoFt3;
        } else if (unitMeasure == 3) {
            strRes = R.string.infokWh;
        } else if (hydrometer.getMeterType() == 1) {
            strRes = R.string.infoGas;
        }  else {
            strRes = R.string.infoM3;
        }

        Intent ghintent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(strRes)));
        // NO_HISTORY keeps the viewer out of the back stack.
        ghintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return ghintent;
	}

	/**
	 * Recuperar datos enviados
	 */
	private void SetArguments(Bundle bundle) {
		// Fecha
        TxtDate.setDate(bundle);

		// The previous reading is rebuilt only when the bundle carries "dblReadingPrev"; otherwise
		// readingPrevious keeps its value, which may be null.
		if (bundle.containsKey("dblReadingPrev")) {
            readingPrevious = new ReadingData();
            readingPrevious.reading = bundle.getDouble("dblReadingPrev");
            readingPrevious.reading2 = bundle.getDouble("dblReadingPrev2");
            readingPrevious.reading3 = bundle.getDouble("dblReadingPrev3");
            readingPrevious.data = new DateTime.Data(bundle, "Prev");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The date, the meter and the previous reading are saved here because
        // onRestoreInstanceState reads them back under the same keys through SetArguments.
        TxtDate.SaveInstanceState(outState);
        hydrometer.SaveData(outState);
        outState.putBoolean("ActionBarRefresh", RefreshActionBar);
		if (readingPrevious != null) {
            outState.putDouble("dblReadingPrev", readingPrevious.reading);
            outState.putDouble("dblReadingPrev2", readingPrevious.reading2);
            outState.putDouble("dblReadingPrev3", readingPrevious.reading3);
			readingPrevious.data.SaveInstanceState(outState, "Prev");
            if( readingPrevious.previousAverage != null ) {
                outState.putDouble(KEY_Average30, readingPrevious.previousAverage);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag and the previous reading, then recomputes the uniqueness tip and the
        // consumption texts, since onCreate skipped them when state was present.
        RefreshActionBar=savedInstanceState.getBoolean("ActionBarRefresh", false);
		SetArguments(savedInstanceState);
        if( readingPrevious != null ) {
            // Without the key the average is null; this keeps "no average" apart from a stored
            // 0.0.
            if( savedInstanceState.containsKey(KEY_Average30) ) {
                readingPrevious.previousAverage = savedInstanceState.getDouble(KEY_Average30);
            } else {
                readingPrevious.previousAverage = null;
            }
        }
        CheckIsUnique();
		CalculateConsumption();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case RESULT_SCAN1:
            case RESULT_SCAN2:
            case RESULT_SCAN3:
                onActivityResultScan(requestCode, resultCode, intent);
                break;
            case RESULT_WATERMETER:			// If save/Discard/Delete
                // Only an OK from the meter editor reloads the meter; the fresh arguments are
                // wrapped under "meters" before building a new Local.Hydrometer, then units, field
                // layout and consumption are refreshed in that order.
                if( resultCode == RESULT_OK ) {
                    RefreshActionBar = true;
                    Bundle bundleParent=new Bundle();
                    bundleParent.putBundle("meters", Local.getArgumentsMeter(hydrometer.getId(), this));
                    hydrometer = new Local.Hydrometer(bundleParent);
                    readDataMeter();
                    setTxtReadings();
                    CalculateConsumption();
                }
                break;
        }
    }

    /**
     * Derives unit, litre-digit count and unit label from the meter, then sets the header, the
     * register rows and the first caption; callers must run setTxtReadings afterwards so the
     * fields match the new digit counts.
     */
    private void readDataMeter() {
        //Read Form Meter Readings + Readings for History
        unitMeasure = hydrometer.GetUnitMeasure(ConsumptionDetailSave.this);
        digitsLiter = Local.GetDigitsLiter(unitMeasure);
        resUnitMeasure = hydrometer.GetResUnitReading(unitMeasure);
        TextView unitMeasureTV = findViewById(R.id.txtUnit);
        unitMeasureTV.setText(resUnitMeasure);
        // The separator between volume and litre fields is shown only for unit code 0 with split
        // input; other units show no separator.
        if (unitMeasure == 0 && !hydrometer.useDecimalInput()) {
            txtComma.setText(".");
        } else {
            txtComma.setText("");
        }
        TextView txtHydrometer = findViewById(R.id.txtHydrometer);
        txtHydrometer.setText(hydrometer.getName());
        Local.setTxtMeterDrawable(this, txtHydrometer, hydrometer.getMeterType());

        TextView txtHydrometerNumber = findViewById(R.id.txtHydrometerNumber);
        // A meter number makes the number line visible and gives the header block extra padding;
        // without one the line is removed from the layout.
        if (!sStrings.isEmpty(hydrometer.getNumber())) {
            txtHydrometerNumber.setText(hydrometer.getNumber());
            txtHydrometerNumber.setVisibility(View.VISIBLE);
            int paddingV = Misc.getPadding(this, 3);
            int paddingH = Misc.getPadding(this, 12);
            findViewById(R.id.layoutHydrometer).setPadding(paddingH, paddingV, paddingH, paddingV);
        } else {
            txtHydrometerNumber.setVisibility(View.GONE);
        }
        ViewCaption txtTitle = findViewById(R.id.txtMeterCaption);
        if (hydrometer.getMeterType() != 0) {
            txtTitle.setTitle(R.string.loc_meter);
        } else {
            txtTitle.setTitle(R.string.loc_meter_water);
        }

        // The rate count decides the register rows: 2 shows register 2, 3 or more shows registers
        // 2 and 3, and any count above 1 numbers the first caption as reading 1.
        int rates=hydrometer.getRates();
        tableRowReading2.setVisibility((rates >= 2) ? View.VISIBLE : View.GONE);
        tableRowReading3.setVisibility((rates >= 3) ? View.VISIBLE : View.GONE);
        if( rates > 1 ) {
            txtReadingCaption.setText(getCaptionReading(1));
        } else {
            txtReadingCaption.setText(getCaptionReading(0));
        }
    }

    /**
     * Sets the input rules of the reading fields; registers 2 and 3 copy the hint, filters and
     * input type from the volume field at the end, so the volume field must be set up first.
     */
    private void setTxtReadings() {
        if( hydrometer.useDecimalInput()) {
            // Decimal mode limits the text with DecimalDigitsInputFilter and hides the litre
            // field, so GetReading reads the single field as a double.
            txtReadingVolume.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(hydrometer.getDigitsVolume(), hydrometer.getDigitsDecimal()) });
            txtReadingVolume.setHint(hydrometer.getReadingInputDecimal(0.0));
            txtReadingVolume.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtReadingLiter.setVisibility(View.GONE);
            txtReadingLiter.setFocusable(false);
            txtReadingVolume.setEms(6);
        } else {
            // Split mode shows as many zeros as the field has digits as the hint and caps the
            // length at that count, e.g. "00000" for 5 volume digits.
            txtReadingVolume.setHint(sStrings.duplicate("0", hydrometer.getDigitsVolume()));
            txtReadingVolume.setFilters(new InputFilter[]{new InputFilter.LengthFilter(hydrometer.getDigitsVolume())});
            // With litre digits, the litre field gets its own length cap and colours per unit;
            // unit code 0 uses the m3 colours and other units the ft3 colours and background.
            if (digitsLiter != 0) {
                txtReadingLiter.setHint(sStrings.duplicate("0", digitsLiter));
                txtReadingLiter.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digitsLiter)});
                if( unitMeasure==0 ) {
                    txtReadingLiter.setHintTextColor(getResources().getColor(R.color.loc_hint_m3));
                    txtReadingLiter.setTextColor(getResources().getColor(R.color.loc_textColor_m3));
                } else {
                    txtReadingLiter.setHintTextColor(getResources().getColor(R.color.loc_hint_ft3));
                    txtReadingLiter.setTextColor(getResources().getColor(R.color.loc_textColor_ft3));
                    txtReadingLiter.setBackgroundResource(R.drawable.loc_edittextbox_ft3);
                }
                txtReadingLiter.setVisibility(View.VISIBLE);
                txtReadingLiter.setFocusableInTouchMode(true);
                txtReadingVolume.setMinEms(0);
                txtReadingVolume.setMaxEms(6);
            } else {
                txtReadingLiter.setVisibility(View.GONE);
                txtReadingLiter.setFocusable(false);
                txtReadingVolume.setEms(6);
            }
        }
        txtReading2.setHint(txtReadingVolume.getHint());
        txtReading3.setHint(txtReadingVolume.getHint());
        txtReading2.setFilters(txtReadingVolume.getFilters());
        txtReading3.setFilters(txtReadingVolume.getFilters());
        txtReading2.setInputType(txtReadingVolume.getInputType());
        txtReading3.setInputType(txtReadingVolume.getInputType());
    }

    /**
     * Index 0 gives the plain reading caption, and any other index adds a space and the number
     * after the caption text.
     */
    private String getCaptionReading(int index) {
        if( index == 0 ) {
            return sStrings.getSepString(this, R.string.loc_reading, " ");
        }
        return sStrings.getSepString(this, getString(R.string.loc_reading).concat(" ").concat(String.valueOf(index)), " ");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share and send are always shown; delete is hidden for new records because there is no
		// row yet.
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		menu.findItem(R.id.com_menu_share).setVisible(true);
		menu.findItem(R.id.com_menu_send).setVisible(true);

		MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
		if (isNewRecord) {
			deleteItem.setVisible(false);
		} else {
			deleteItem.setTitle(getString(R.string.com_menu_delete, getString(R.string.loc_reading)));
		}
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, INFO_ID, Menu.NONE, R.string.loc_reading_tip), 
				MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case INFO_ID:
            startActivity(getIntentShowInfo());
			return true;

		case R.id.com_menu_save:
			// Saving runs only after validation, which may also stop the save by showing a warning
			// dialog.
			if (ValidateRecord()) {
				SaveRecordDB();
			}
			return true;

		case R.id.com_menu_delete:
			DeletingRecord();
			return true;

		case R.id.com_menu_cancel:
			OnCancelClicked();
			return true;
		case R.id.com_menu_send:
			OpenRecords(IOFiles.OpenMethod.Send);
			return true;

		case R.id.com_menu_share:
			OpenRecords(IOFiles.OpenMethod.Share);
			return true;
		}
		return false;
	}

	/**
	 * Success result: the meter id and refresh flag from getIntentResult plus the row id, which
	 * after an insert is the new id.
	 */
	private void setResultOk() {
        Intent resultIntent = getIntentResult();
        resultIntent.putExtra("_id", mRowId);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

    private Intent getIntentResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ActionBarRefresh", RefreshActionBar);
        resultIntent.putExtra("idHydrometer", hydrometer.getId());
        return resultIntent;
    }

	private void setResultCanceled() {
		setResult(RESULT_CANCELED, getIntentResult());
		finish();
	}

	/**
	 * True gives the date text used in the delete confirmation; false gives the activity title
	 * joined with the meter name, used as the share title.
	 */
	private String getTitleRecord(boolean isDate) {
		if (isDate) {
			return TxtDate.toString();
		} else {
			return sStrings.getStringDot(getTitle().toString(), hydrometer.getName());
		}
	}

    /**
     * Builds an HTML summary in screen order: date, each visible register formatted with the unit
     * label, the previous-reading block built from the texts already shown on screen, then the
     * notes.
     */
    public void OpenRecords(IOFiles.OpenMethod openMethod) {
        HtmlShareBuilder html=new HtmlShareBuilder(this);
        html.addHeader(R.string.loc_meter, true);
        html.addItem(R.string.com_date, TxtDate.toString());
        html.addItemSpace(txtReadingCaption.getText().toString(),
            hydrometer.getReadingFormated(GetReading(), unitMeasure, false).concat(" ").concat(getString(resUnitMeasure)));

        if( tableRowReading2.getVisibility()==View.VISIBLE ) {
            html.addItemSpace(txtReadingCaption2.getText().toString(),
                hydrometer.getReadingFormated(GetReading2(), unitMeasure, false).concat(" ").concat(getString(resUnitMeasure)));
        }
        if( tableRowReading3.getVisibility()==View.VISIBLE ) {
            html.addItemSpace(txtReadingCaption3.getText().toString(),
                hydrometer.getReadingFormated(GetReading3(), unitMeasure, false).concat(" ").concat(getString(resUnitMeasure)));
        }
        // These texts come from CalculateConsumption, so the share content matches what the user
        // sees, including hidden fields whose text was cleared.
        html.addHeader(R.string.loc_reading_prev, txtReadingPrev.getText().toString(),
            txtConsumption.getText().toString().concat( txtDays.getText().toString() ),
            txtAverage.getText().toString(), txtAveragePrevious.getText().toString(),
            txtVariation.getText().toString());

		html.addHeaderNotes(TxtNotes.getText().toString());

		html.OpenRecords(openMethod, getTitleRecord(false));
	}

	private void DeletingRecord() {
		// The record is deleted only after the user confirms; the activity finishes with RESULT_OK
		// only if the row was removed.
		Misc.DeletingRecord(this, getTitleRecord(true), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (DeleteRecord()) {
                    setResult(RESULT_OK);
					finish();
				}
			}
		});

	}

	private boolean DeleteRecord() {
        // Any exception is shown to the user and counted as a failed delete; the adapter is closed
        // in every case.
        DbAdapter dbHelper = new DbAdapter(this, false, hydrometer);
		try {
			dbHelper.open();
			return dbHelper.deleteReading(mRowId);
		} catch (Exception e) {
			Message.ShowError(e, this);
			return false;
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Guardar Saving normally
	 */
	private void SaveRecordDB() {
		// A failed save keeps the activity open and shows a not-saved message so the user can
		// retry.
		if (SaveRecord()) {
			setResultOk();
		} else {
			Message.ShowNotSavedMessage(this);
		}
	}

	/**
	 * Builds the column values from the date, the main reading, the optional registers (null when
	 * the meter lacks them) and the notes, then inserts or updates by isNewRecord.
	 */
	private boolean SaveRecord() {
        DbAdapter dbHelper = new DbAdapter(this, false, hydrometer);
		try {
			dbHelper.open();
            ContentValues contentValues = dbHelper.GetValuesReading(TxtDate.GetDate(), GetReading(),
                GetReading2Null(), GetReading3Null(), TxtNotes.getText().toString());
			if (isNewRecord) {
				// createReading's id is stored in mRowId, and -1 means the insert failed; the
				// method then falls through to false.
				mRowId = dbHelper.createReading(contentValues);
				if (mRowId != -1) {
					return true;
				}
			} else {
				return dbHelper.updateReading(mRowId, contentValues);
			}
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			dbHelper.close();
		}
		return false;
	}

    /**
     * Decimal mode reads the field as a double; split mode multiplies the integer volume by the
     * factor from Local.GetDecimalLiters and adds the litre text after right-padding it to
     * digitsLiter digits.
     */
    private double GetReading() {
        if( hydrometer.useDecimalInput() ) {
            return Misc.GetDouble(txtReadingVolume);
        } else {
            return (Misc.GetInt(txtReadingVolume) * Local.GetDecimalLiters(digitsLiter) + Misc.GetInt(GetReadingLitresTxt(txtReadingLiter.getText().toString(), digitsLiter)));
        }
    }

    private boolean hasReading2() {
        return hydrometer.hasReading2();
    }

    private boolean hasReading3() {
        return hydrometer.hasReading3();
    }

    private double GetReading2() {
        return Misc.GetDouble(txtReading2);
    }

    /**
     * The nullable forms send null to the database for registers the meter does not have, so their
     * columns stay empty.
     */
    private Double GetReading2Null() {
        if( hasReading2() ) {
            return GetReading2();
        }
        return null;
    }

    private double GetReading3() {
        return Misc.GetDouble(txtReading3);
    }

    private Double GetReading3Null() {
        if( hasReading3() ) {
            return GetReading3();
        }
        return null;
    }

    private String GetReadingLitresTxt(String ReadingLitres) {
        return GetReadingLitresTxt(ReadingLitres, digitsLiter);
    }

    /**
     * Pads on the right with zeros up to digitsLiters characters, e.g. ("42", 3) gives "420"; a
     * text already that long or longer gets no zeros.
     */
    public static String GetReadingLitresTxt(String ReadingLitres, int digitsLiters) {
        return ReadingLitres.concat(sStrings.duplicate("0",digitsLiters - ReadingLitres.length()));
    }

	/**
	 * Validacion de datos
	 */
	private boolean ValidateRecord() {
		// Resetear errores.
		CalculateConsumption();

        Boolean cancel = false;
        txtReadingVolume.setError(null);
        txtReading2.setError(null);
        txtReading3.setError(null);

        // The last argument tells ValidateRequired whether no earlier check has failed yet; each
        // later check passes the updated flag.
        cancel=!Misc.ValidateRequired(txtReadingVolume, this, !cancel);

        if( hasReading2() && !Misc.ValidateRequired(txtReading2, this, !cancel) ) { cancel=true; }
        if( hasReading3() && !Misc.ValidateRequired(txtReading3, this, !cancel) ) { cancel=true; }

        // The date is checked after the readings, and uniqueness only when every field check
        // passed, because it needs a valid date.
        if (!TxtDate.Validate(!cancel, true)) { cancel = true; }

        //checking that the reading has not been entered for that day
		if (!cancel) {
			if (!IsUnique()) {
				TxtDate.requestFocus();
				TxtDate.setError(getString(R.string.loc_reading_notUnique));
				cancel = true;
			}
		}

		// Consumption alerts run only for new readings; editing an old record never triggers them.
		if (!cancel && isNewRecord) {
			if (!ValidateAlerts()) {
				cancel = true;
			}
		}

		return !cancel;
	}

	/**
	 * Asks the database whether another reading exists for the chosen date, excluding the current
	 * row so an edited record does not clash with itself; exceptions are not caught here.
	 */
	private boolean IsUnique() {
		DbAdapter dbHelper = new DbAdapter(this, true, hydrometer);
		try {
			dbHelper.open();
			return dbHelper.isUniqueReading(TxtDate.GetDate(), mRowId);
		} finally {
			dbHelper.close();
		}
	}

	// check that the reading has not been entered for that day
	private void CheckIsUnique() {
		TxtDate.setError(null);
		CheckIsUnique(IsUnique());
	}

	/**
	 * A unique date shows the plain hint: empty for meter types other than 0, and otherwise the m3
	 * or ft3 tip by unit code 0; a duplicate shows the not-unique warning in the warning colour.
	 */
	private void CheckIsUnique(boolean isUnique) {
		if (isUnique) {		//Change message
            txtTip.setTextColor(getResources().getColor(R.color.com_tertiary_text_dark));
            if( hydrometer.getMeterType()!=0 ) {
                txtTip.setText("");
            } else if (unitMeasure == 0) {
				txtTip.setText(R.string.loc_tip_m3);
			} else {
				txtTip.setText(R.string.loc_tip_ft3);
			}
		} else {
			txtTip.setTextColor(getResources().getColor(R.color.com_warning_color));
			txtTip.setText(R.string.loc_reading_notUnique);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through the same discard check as the cancel menu item.
		case KeyEvent.KEYCODE_BACK:
			return OnCancelClicked();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With unsaved changes a Yes/No dialog decides, and the method returns false while the dialog
	 * is open; without changes it finishes at once and returns true.
	 */
	private boolean OnCancelClicked() {
		if (HasDataChanged()) {
			new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(Misc.GetIconWaning(this))
					.setMessage(R.string.com_cancelRecord_2)
					.setPositiveButton(R.string.com_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResultCanceled();
						}
					}).setNegativeButton(R.string.com_no, null).show();
            return false;
		}
		setResultCanceled();
        return true;
	}

	public boolean HasDataChanged() {
		// Compares against what the form started with: the default date, the "dblReading" extra
		// (0.0 for a new record) and the "Notes" extra; registers 2 and 3 are not compared.
		return !(TxtDate.GetDate().equal(getDefaultDate()))
                || GetReading() != arguments.getDouble("dblReading")
                || HasChanged(TxtNotes, "Notes") ;
	}

    private DateTime.Data getDefaultDate() {
        DateTime.Data date = new DateTime.Data(arguments);
        // An empty passed date, or one in the current month, becomes today; any other month keeps
        // the passed date.
        if (date.IsEmpty() || date.equalMonthYear(DateTime.Today())) {	//date = monthSelected
            date = DateTime.Today();
        }
        return date;
    }

	/**
	 * Validar si un campo de texto ha sido o no modificado
	 */
	private boolean HasChanged(EditText control, String Key) {
        // A missing extra counts as an empty string, so an empty field against a missing key is
        // not a change.
        String Value1 = control.getText().toString();
		String Value2 = sStrings.getStringNotNull(arguments.getString(Key));
		return !sStrings.equals(Value1, Value2);
	}

	/**
	 * Recomputes only when a previous reading exists and the result is non-negative or at most
	 * -1000, so values between those bounds leave the shown texts unchanged; the keyboard is
	 * hidden only when asked.
	 */
	private void CalculatingConsumption(boolean hideKeyboard) {
        if( readingPrevious!=null ) {
            double consumption=GetConsumption(readingPrevious);
            if (consumption >= 0 || consumption<=-1000.0) {		//Only calculate when reading is minor
                CalculateConsumption();
            }
        }
		if( hideKeyboard ) {
            Misc.hideKeyboard(this);
        }
	}

	/**
	 * Clears every result view first so that results from an earlier input never stay visible,
	 * then rebuilds them from readingPrevious and the current fields.
	 */
	private void CalculateConsumption() {
        variation = null;

        txtDays.setVisibility(View.GONE);
        txtAverage.setVisibility(View.GONE);
        txtVariation.setVisibility(View.GONE);
        txtConsumption.setVisibility(View.GONE);

        txtDays.setText("");
        txtAverage.setText("");
        txtVariation.setText("");
        txtConsumption.setText("");

        if (readingPrevious == null) {
			// No previous readings
			txtReadingPrev.setText(R.string.loc_readingfirst);
		} else {
			// The previous reading text lists register values separated by " | " for each register
			// the meter has, followed by one unit label.
			StringBuilder prevReading=new StringBuilder();
            prevReading.append(hydrometer.getReadingFormated(readingPrevious.reading, unitMeasure, false));
            if( hasReading2() ) {
                prevReading.append(" | ").append(hydrometer.getReadingFormated(readingPrevious.reading2, unitMeasure, false));
            }
            if( hasReading3() ) {
                prevReading.append(" | ").append(hydrometer.getReadingFormated(readingPrevious.reading3, unitMeasure, false));
            }
			prevReading.append(" ").append(getString(resUnitMeasure));
			txtReadingPrev.setText(sStrings.getSepString(this, R.string.loc_reading, prevReading.toString()));

            // Consumption is shown only when the volume or litre field has text; an empty form
            // still shows the previous reading and average.
            if( !sStrings.isEmpty(txtReadingVolume) || !sStrings.isEmpty(txtReadingLiter) ) {
                double dblConsumption = GetConsumption(readingPrevious);
                String strConsumption = hydrometer.GetConsumptionStringResUnit(this, dblConsumption, unitMeasure);

                // For more than one day, the total is turned into a daily value, e.g. 60 over 20
                // days gives 3 per day, which is also what CalculateConsumption2 compares; for one
                // day or less the total itself is compared.
                int days=hydrometer.countDays(readingPrevious.data, TxtDate.GetDate());
                if (days > 1) {
                    dblConsumption = dblConsumption / days;
                    txtAverage.setVisibility(View.VISIBLE);
                    txtAverage.setText(sStrings.getSepString(this, R.string.loc_average_diary,
                            hydrometer.GetAverageStringResUnit(this, dblConsumption, unitMeasure)));
                    txtDays.setVisibility(View.VISIBLE);
                    txtDays.setText(" (".concat(String.valueOf(days))
                            .concat(" ")
                            .concat(getString(R.string.loc_days_plural).toLowerCase())
                            .concat(") "));
                } else {
                    txtAverage.setVisibility(View.GONE);
                }

                txtConsumption.setVisibility(View.VISIBLE);
                txtConsumption.setText(sStrings.getSepString(this, R.string.loc_consumption, strConsumption));

                CalculateConsumption2(dblConsumption);
            }
        }
        CalculateConsumption3();
    }

    /**
     * Variation is the percent difference from the previous daily average, rounded to one decimal:
     * 12 against an average of 10 gives ((12 / 10) - 1) * 100 = 20.0; a zero average leaves it
     * null to avoid dividing by zero.
     */
    private void CalculateConsumption2(double consumptionDay) {
        if (readingPrevious != null && readingPrevious.previousAverage != null) {
            if (readingPrevious.hasAverage() && readingPrevious.previousAverage != 0) {
                variation = Misc.Round(((consumptionDay / readingPrevious.previousAverage) - 1) * 100, 1);
                txtVariation.setText(sStrings.getSepString(this, R.string.loc_variation, Local.GetVariationString(variation)));
                txtVariation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The previous average is shown whenever it exists, even when no current reading has been
     * typed.
     */
    private void CalculateConsumption3() {
        if (readingPrevious != null && readingPrevious.previousAverage != null) {
            txtAveragePrevious.setVisibility(View.VISIBLE);
            txtAveragePrevious.setText(sStrings.getSepString(this, R.string.loc_average_previous,
                    hydrometer.GetAverageStringResUnit(this, readingPrevious.previousAverage, unitMeasure)));
        } else {
            txtAveragePrevious.setVisibility(View.GONE);
            txtAveragePrevious.setText("");
        }
    }

    /**
     * Sums Local.GetConsumptionX over the main reading and each register the meter has, current
     * value first and previous value second.
     */
    private double GetConsumption(ReadingData rData) {
        double consumption = Local.GetConsumptionX(GetReading(), rData.reading);
        if( hasReading2() ) {
            consumption += Local.GetConsumptionX(GetReading2(), rData.reading2);
        }
        if( hasReading3() ) {
            consumption += Local.GetConsumptionX(GetReading3(), rData.reading3);
        }
        return consumption;
    }

    /**
	 * Retrieve last change reading or previous reading
	 */
	private void readPreviousData() {
		readingPrevious=getPreviousReadingData(TxtDate.GetDate(), mRowId);
	}

    /**
     * Computes the daily average of the interval before the previous reading: its value minus the
     * reading before it, divided by the days between them, e.g. 30 over 10 days gives 3.0; with
     * zero days it stays null.
     */
    private void readPreviousAverage() {
        if( readingPrevious!=null ) {
            readingPrevious.previousAverage=null;
            // Passing -1 excludes no row, so the query depends only on the previous reading's
            // date.
            ReadingData rData = getPreviousReadingData(readingPrevious.data, -1);
            if( rData != null ) {
                double consumption = Local.GetConsumptionX(readingPrevious.reading, rData.reading);
                if( hasReading2() ) {
                    consumption += Local.GetConsumptionX(readingPrevious.reading2, rData.reading2);
                }
                if( hasReading3() ) {
                    consumption += Local.GetConsumptionX(readingPrevious.reading3, rData.reading3);
                }
                int days = hydrometer.countDays(rData.data, readingPrevious.data);
                if (days != 0) {
                    readingPrevious.previousAverage = consumption / days;
                }
            }
        }
    }

	/**
	 * Reads the first row that fetchReadingLast returns for the date into a new ReadingData; no
	 * row or an error (shown to the user) gives null, and the cursor and adapter are closed in all
	 * cases.
	 */
	private ReadingData getPreviousReadingData(DateTime.Data data, long exludedRowId) {
        DbAdapter dbHelper = new DbAdapter(this, true, hydrometer);
        ReadingData readingData = null;
        Cursor consumptionPreviousC = null;
		try {
			dbHelper.open();
			// REtrieving last data
			consumptionPreviousC = dbHelper.fetchReadingLast(data, exludedRowId);
			if (consumptionPreviousC != null && consumptionPreviousC.moveToFirst()) {
                readingData = new ReadingData();
                readingData.reading = consumptionPreviousC.getDouble(consumptionPreviousC.getColumnIndex("dblReading"));
                readingData.reading2 = consumptionPreviousC.getDouble(consumptionPreviousC.getColumnIndex("dblReading2"));
                readingData.reading3 = consumptionPreviousC.getDouble(consumptionPreviousC.getColumnIndex("dblReading3"));
                readingData.data = new DateTime.Data(consumptionPreviousC);
			}
		} catch (Exception e) {
			Message.ShowError(e, this);
		} finally {
			if (consumptionPreviousC != null) {
				consumptionPreviousC.close();
			}
			dbHelper.close();
		}
        return readingData;
	}

    /**
     * Checks the level-2 limits before the level-1 limits, so the stronger warning wins: with a
     * level-2 below limit of 30 and a variation of -35.0, -30 >= -35 shows that alert and stops
     * the save.
     */
    private boolean ValidateAlerts() {
		try {
			if (variation != null) {
				if (hydrometer.getWarning2BelowEnabled() 
						&& -hydrometer.getWarning2BelowPercent()>=variation) {
					ShowAlert(R.string.loc_warning_2, false, true);
					return false;
				} else if (hydrometer.getWarning2AboveEnabled() 
						&& hydrometer.getWarning2AbovePercent()<=variation) {
					ShowAlert(R.string.loc_warning_2, true, true);
					return false;
				} else if (hydrometer.getWarning1BelowEnabled() 
						&& -hydrometer.getWarning1BelowPercent()>=variation) {
					ShowAlert(R.string.loc_warning_1, false, false);
					return false;
				} else if (hydrometer.getWarning1AboveEnabled() 
						&& hydrometer.getWarning1AbovePercent()<=variation) {
					ShowAlert(R.string.loc_warning_1, true, false);
					return false;
				} else if (hydrometer.getWarning2AboveEnabled()
						&& -hydrometer.getWarning2AbovePercent()>=variation) {
					Message.ShowMessageShort(this, R.string.loc_congratulation_2);
				} else if (hydrometer.getWarning1AboveEnabled() 
						&& -hydrometer.getWarning1AbovePercent()>=variation) {
					Message.ShowMessageShort(this, R.string.loc_congratulation_1);
				}
			}
            return true;
		} catch (Exception e) {
			Message.ShowError(e, this);
		}
        return false;
	}
	
	/**
	 * Builds the above or below message with the variation as a percent, e.g. "20.0%", and adds
	 * the extra level-2 line when alert2 is set.
	 */
	private void ShowAlert(int title, boolean isAbove, boolean alert2) {
		String alertMessage = null;
		if (isAbove) {
			alertMessage = getString(R.string.loc_warning_above_message,
                String.valueOf(variation).concat("%"));
		} else {
			alertMessage = getString(R.string.loc_warning_below_message,
                String.valueOf(variation).concat("%"));
		}
		if (alert2) {
			alertMessage = sStrings.getStringLineBreak(alertMessage, 
					getString(R.string.loc_warning_message_2));
		}
		new AlertDialog.Builder(this).setTitle(title).setIcon(Misc.GetIconWaning(this))
				.setMessage(alertMessage)
				.setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            // OK saves at once through SaveRecordDB without running validation
                            // again; Cancel just closes the dialog and keeps the form.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SaveRecordDB();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null).show();
	}
    
    private void setButtonsScan() {
        ImageButton btnScan = findViewById(R.id.btnScan);
        ImageButton btnScan2 = findViewById(R.id.btnScan2);
        ImageButton btnScan3 = findViewById(R.id.btnScan3);
        // Without a camera all three scan buttons are hidden; with one, the same listener serves
        // all three and the clicked view decides the target field.
        if( Local.hasHardwareCamera(this) ) {
            View.OnClickListener listenerOpenScan = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Activity activity = ConsumptionDetailSave.this;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The scan warning appears until the user chooses not to be asked again under
                    // "ScanReading"; either path ends in StartingScanActivity with the clicked
                    // button.
                    if (!preferences.getBoolean("ScanReading", false)) {
                        String warning = sStrings.getStringLineBreak(
                            sStrings.getStringSpace(activity, R.string.loc_scanWarning_1,
                                R.string.loc_scanWarning_2, R.string.loc_scanWarning_3),
                            " ",
                            activity.getString(R.string.com_continue_2)
                        );
                        Misc.ShowDialogDontAskAgain(ConsumptionDetailSave.this,
                            Misc.GetIconWaning(ConsumptionDetailSave.this),
                            R.string.com_Warning_2,
                            warning,
                            "ScanReading", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    StartingScanActivity(view);
                                }
                            });
                    } else {
                        StartingScanActivity(view);
                    }
                }
            };

            btnScan.setOnClickListener(listenerOpenScan);
            btnScan2.setOnClickListener(listenerOpenScan);
            btnScan3.setOnClickListener(listenerOpenScan);
        } else {
            btnScan.setVisibility(View.GONE);
            btnScan2.setVisibility(View.GONE);
            btnScan3.setVisibility(View.GONE);
        }
    }

    private void StartingScanActivity(View view) {
        // Maps the clicked button to its request code, with button 1 as the default, and passes a
        // scan key made from the meter id.
        int resID=RESULT_SCAN1;
        if( view.getId()==R.id.btnScan2 ) {
            resID=RESULT_SCAN2;
        } else if( view.getId()==R.id.btnScan3 ) {
            resID=RESULT_SCAN3;
        }
        Scanner.StartingScanActivity(ConsumptionDetailSave.this, "meter" + hydrometer.getId(), resID, true);
    }

    private void onActivityResultScan(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans change nothing; each successful scan ends with a full consumption
        // recalculation.
        if (resultCode == RESULT_OK) {
            String barcode = intent.getStringExtra("Result");
            switch (requestCode) {
                case RESULT_SCAN1:
                    txtReadingVolume.getText().clear();
                    txtReadingLiter.getText().clear();
                    // Decimal mode puts the scanned text in as it is; split mode first turns
                    // commas into dots and splits at the dot, so "123,45" becomes volume "123" and
                    // litres "45".
                    if( hydrometer.useDecimalInput() ) {
                        txtReadingVolume.setText(barcode);
                    } else {
                        barcode = barcode.replace(",",".");
                        String[] Readings = barcode.split("\\.");
                        if (Readings.length > 1) {
                            txtReadingVolume.setText(Readings[0]);
                            txtReadingLiter.setText(Readings[1]);
                        } else {
                            // Text without a separator is split by length; with 5 volume digits
                            // and 3 litre digits, "1234" fills only the volume and "12345678"
                            // becomes "12345" and "678".
                            if (barcode.length() <= hydrometer.getDigitsVolume()) {
                                txtReadingVolume.setText(barcode);
                            } else if (barcode.length() <= hydrometer.getDigitsVolume() + digitsLiter) {
                                txtReadingVolume.setText(barcode.substring(0, hydrometer.getDigitsVolume()));
                                txtReadingLiter.setText(barcode.substring(hydrometer.getDigitsVolume()));
                            } else {
                                // Longer text is matched against the previous reading to find
                                // where the meter value starts; if no match is found, or too few
                                // characters follow, the fields stay empty.
                                int pos=checkWithPreviousReading(barcode);
                                if( pos >=0 ) {
                                    int l1=pos + hydrometer.getDigitsVolume();
                                    if( l1 < barcode.length()) {
                                        txtReadingVolume.setText(barcode.substring(pos, l1));
                                        txtReadingLiter.setText(barcode.substring(l1));
                                    }
                                }
                            }
                        }
                    }
                    break;
                case RESULT_SCAN2:
                    // Registers 2 and 3 receive the scanned text unchanged; only the main reading
                    // is split into parts.
                    txtReading2.setText(barcode);
                    break;
                case RESULT_SCAN3:
                    txtReading3.setText(barcode);
                    break;
            }
            CalculateConsumption();
        }
    }

    /**
     * Searches the scanned text for the longest prefix of the previous reading's volume text, down
     * to 3 characters: with previous "12345" and scan "9912345678", "12345" is found at index 2;
     * with no previous reading or no match it returns -1.
     */
    private int checkWithPreviousReading(String barcode) {
        if( readingPrevious != null ) {
            String reading = hydrometer.getReadingInputVolume(digitsLiter, readingPrevious.reading);
            for (int i = (reading.length()); i > 2; --i) {
                int pos = barcode.indexOf(reading.substring(0, i));
                if (pos >= 0) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * Last stored reading before the form date, plus its daily average; null when there is none,
     * which hides consumption, variation and average and shows the first-reading text.
     */
    private ReadingData readingPrevious;

    /**
     * Register values and date of one stored reading; previousAverage stays null unless
     * readPreviousAverage or a restored state sets it.
     */
    private class ReadingData {
        private double reading;
        private double reading2;
        private double reading3;
        private DateTime.Data data;

        Double previousAverage;

        private boolean hasAverage() {
            return previousAverage != null;
        }
    }

    /**
     * Lets only text that fits the meter's integer and decimal digit counts reach the decimal
     * reading field.
     */
    private static class DecimalDigitsInputFilter implements InputFilter {

        private final Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Accepts up to digitsBeforeZero digits, optionally followed by a dot and up to
            // digitsAfterZero digits; the empty string and a lone dot also match, so the field can
            // be cleared or start with the dot.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0,"
                + (digitsAfterZero) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the full text as it would be after the edit, kept text before plus new text
            // plus kept text after, because only the whole result can be checked against the
            // pattern.
            String stringChecked=source.subSequence(start, end).toString();
            stringChecked = dest.subSequence(0, dstart).toString() + stringChecked + dest.subSequence(dend, dest.length()).toString();
            Matcher matcher = mPattern.matcher(stringChecked);
            if(matcher.matches()) {
                return null;
            }
            // Null accepts the edit; on rejection, a deletion (empty source) puts back the removed
            // characters, and an insertion is replaced by nothing, so with 5 and 2 digits typing
            // "6" after "123.45" is dropped.
            return TextUtils.isEmpty(source) ? dest.subSequence(dstart, dend) : "";
        }
    }
}
