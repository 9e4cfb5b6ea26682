/*
 * Lays out an EditText for digits, then a down button and an up button. Each button reads the
 * value with getValue, adds its step and writes it back with setValue, and that text change
 * reaches the change listener through the one TextWatcher.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.R;

/**
 * Whole-number field with buttons that step the value down and up by one. The change listener runs
 * on every edit of the text, typed or stepped.
 */
public class EditTextNumberUpDown extends LinearLayout
{
	private final EditText TxtNumber;
	private Misc.OnChangedListener onChangedListener = null;

	public EditTextNumberUpDown(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		TxtNumber = new EditText(context);
		// The keyboard offers no minus sign, yet the down button can still go below zero: from 0
		// it writes "-1".
		TxtNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		TxtNumber.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// Fires for typed edits and for setValue alike, so code that calls setValue is
			// notified too.
			public void afterTextChanged(Editable s) { if (onChangedListener != null) onChangedListener.OnChanged(EditTextNumberUpDown.this); }
		});
		addView(TxtNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		// Added in this order, the down button sits between the field and the up button.
		addButton(context, R.drawable.com_ic_chevron_down_button_32dp, -1);
		addButton(context, R.drawable.com_ic_chevron_up_button_32dp, 1);
	}

	private void addButton(Context context, int iconResId, final int step)
	{
		ImageButton button = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
		button.setImageResource(iconResId);
		button.setOnClickListener(new OnClickListener()
		{
			// An empty field steps from 0: up gives 1, down gives -1; from "7" down gives 6.
			public void onClick(View view) { setValue(getValue() + step); }
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Replaces the whole text, so the listener runs for the new value.
	 */
	public void setValue(int value) { TxtNumber.setText(String.valueOf(value)); }
	/**
	 * Empty or unreadable text reads as 0.
	 */
	public int getValue() { return Misc.GetInt(TxtNumber); }
	/**
	 * Tells an empty field from a typed "0", which getValue reads the same.
	 */
	public boolean isEmpty() { return sStrings.isEmpty(TxtNumber); }
	public void setOnChangedListener(Misc.OnChangedListener onChangedListener) { this.onChangedListener = onChangedListener; }
}
