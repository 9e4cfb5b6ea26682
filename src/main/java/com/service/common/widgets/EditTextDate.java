package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.R;

import java.text.FieldPosition;

/**
 * Date field: an EditText for typed dates with a button that opens the calendar dialog. Typed text
 * is parsed by DateTime.Data(String, Context) and shown in the user's date format once focus
 * leaves. The change listener runs whenever the date differs from the last one shown.
 */
public class EditTextDate extends LinearLayout
{
	private final Context mContext;
	private final EditText TxtDate;
	private DateTime.Data date = new DateTime.Data();
	private Misc.OnChangedListener onChangedListener = null;

	public EditTextDate(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		TxtDate = new EditText(context);
		TxtDate.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		TxtDate.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Unreadable text is left as typed, so Validate can still flag it.
				DateTime.Data typed = GetDate();
				if (!hasFocus && (!typed.IsEmpty() || sStrings.isEmpty(TxtDate))) setDate(typed);
			}
		});
		addView(TxtDate, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		ImageButton BtnCalendar = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
		BtnCalendar.setImageResource(android.R.drawable.ic_menu_today);
		BtnCalendar.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// An empty field opens the calendar on today.
				DateTime.Data typed = GetDate();
				DateTime.OpenCalendarioDialog(mContext, new DatePickerDialog.OnDateSetListener()
				{
					public void onDateSet(DatePicker picker, int year, int month, int day)
					{
						setDate(new DateTime.Data(year, month, day));
					}
				}, typed.IsEmpty() ? DateTime.Today() : typed);
			}
		});
		addView(BtnCalendar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Reads the text as it stands, so a date typed without leaving the field counts.
	 */
	public DateTime.Data GetDate() { return new DateTime.Data(TxtDate.getText().toString(), mContext); }

	public void setDate(DateTime.Data newDate)
	{
		TxtDate.setText(newDate.toString(mContext));
		if (!newDate.equal(date))
		{
			date = newDate.copy();
			if (onChangedListener != null) onChangedListener.OnChanged(this);
		}
	}
	/**
	 * Takes the text that toString gave, or any typed form that DateTime.Data can read.
	 */
	public void setDate(String text) { setDate(new DateTime.Data(text, mContext)); }
	public void setDate(Bundle bundle) { setDate(new DateTime.Data(bundle)); }
	public void SaveInstanceState(Bundle bundle) { GetDate().SaveInstanceState(bundle); }

	/**
	 * The date in the user's date format, or "" when empty.
	 */
	@Override
	public String toString() { return GetDate().toString(mContext); }

	public void setOnChangedListener(Misc.OnChangedListener onChangedListener) { this.onChangedListener = onChangedListener; }
	public void setError(CharSequence error) { TxtDate.setError(error); }

	/**
	 * Text that gives no date is invalid; an empty field fails only when required.
	 */
	public boolean Validate(boolean requestFocus, boolean required)
	{
		String error = null;
		if (!sStrings.isEmpty(TxtDate) && GetDate().IsEmpty()) error = mContext.getString(R.string.com_Invalid);
		else if (required && sStrings.isEmpty(TxtDate)) error = mContext.getString(R.string.com_Required);
		setError(error);
		if (error != null && requestFocus) TxtDate.requestFocus();
		return error == null;
	}

	/**
	 * Focuses the field with the day selected, so typing replaces it.
	 */
	public void requestFocusDay()
	{
		TxtDate.requestFocus();
		DateTime.Data current = GetDate();
		if (current.IsEmpty()) return;
		FieldPosition day = new FieldPosition(java.text.DateFormat.DATE_FIELD);
		String text = DateTime.getSimpleDateFormat(mContext).format(current.toCalendar().getTime(), new StringBuffer(), day).toString();
		if (text.equals(TxtDate.getText().toString())) TxtDate.setSelection(day.getBeginIndex(), day.getEndIndex());
	}
}
