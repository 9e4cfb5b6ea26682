package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.service.common.DateTime;

/**
 * Field for a time of day typed in 24-hour form, such as "8", "830" or "8:30".
 */
public class EditTextHour extends EditText
{
	public EditTextHour(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
	}

	/**
	 * The text as "HH:mm", or null when it is empty or not a valid time.
	 */
	public String getHour() { return DateTime.GetHour(getText().toString(), getContext()); }
}
