/*
 * Specializes the autocomplete field for phone numbers by switching the input type to phone. When
 * READ_CONTACTS is granted, a cursor adapter suggests contacts whose number or name matches the
 * typed text and inserts the chosen number. Only the Activity constructor wires the search button
 * to PickPhone, which launches the system phone picker with request code PICK_CONTACT +
 * requestCodePlus; the activity handles the result.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.base.Message;
import com.service.common.Misc;

public class EditTextPhone extends EditTextAutoComplete
{
	public static final int PICK_CONTACT = 30005;
	private Activity activity;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Added to PICK_CONTACT so pickers started from different fields can return different request
	 * codes.
	 */
	public int requestCodePlus = 0;

	public EditTextPhone(Activity activity, AttributeSet attrs)
	{
		super(activity, attrs);
		this.activity = activity;
		if(LoadAdapter()) setOnClickSearchListener(new OnClickListener()
		{
			public void onClick(View view) { PickPhone(); }
		});
	}

	public EditTextPhone(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LoadAdapter();
	}

	public boolean PickPhone()
	{
		try
		{
			activity.startActivityForResult(getIntentPickPhone(), PICK_CONTACT + requestCodePlus);
			return true;
		} catch (Exception e){ Message.ShowError(e, activity); return false; }
	}

	public static Intent getIntentPickPhone(){ return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI); }

	/**
	 * Returns false only when the permission is missing below API 23, where permissions cannot be
	 * requested at runtime; the button is then hidden. From API 23 on, a missing permission still
	 * returns true and keeps the picker button.
	 */
	private boolean LoadAdapter()
	{
		TxtAutoComplete.setInputType(InputType.TYPE_CLASS_PHONE);
		if(Misc.hasPermission(mContext, Manifest.permission.READ_CONTACTS))
		{
			mAdapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_list_item_2, null, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
			mAdapter.setFilterQueryProvider(new FilterQueryProvider()
			{
				public Cursor runQuery(CharSequence text) { return getCursor(text); }
			});
			mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
			{
				@Override
				public CharSequence convertToString(Cursor cur) {
					// The string returned here is what replaces the typed text when a suggestion
					// is chosen, so selection fills in the number rather than the name.
					return cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
			});
			setAdapter(mAdapter);
		}
		else if (Build.VERSION.SDK_INT < 23)
		{
			hideButton();
			return false;
		}
		return true;
	}

	/**
	 * GLOB is case-sensitive, so both the filter and the display name are uppercased. The number
	 * must start with the text, while the name may contain it anywhere: "ann" gives "ANN*" and
	 * "*ANN*", matching a contact named Joanne.
	 */
	private Cursor getCursor(CharSequence text)
	{
		String filter = text.toString().toUpperCase();
		String[] selectionArgs = new String[] {filter+"*", "*"+filter+"*"};
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB ? OR UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") GLOB ?";
		return  mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
	}
}
