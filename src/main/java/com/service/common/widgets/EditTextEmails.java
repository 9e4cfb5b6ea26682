package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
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

/**
 * E-mail field whose suggestions come from contacts, matched by address or name, when
 * READ_CONTACTS is granted. The search button opens the e-mail picker.
 */
public class EditTextEmails extends EditTextAutoComplete
{
	/**
	 * The request code that Misc.xGetEmailFromIntent and its callers expect, offset by
	 * requestCodePlus as in EditTextPhone.
	 */
	public static final int PICK_EMAIL = 30003;
	private final Activity activity;
	public int requestCodePlus = 0;

	public EditTextEmails(Activity activity, AttributeSet attrs)
	{
		super(activity, attrs);
		this.activity = activity;
		// The picker is wired only when LoadAdapter returns true.
		if(LoadAdapter()) setOnClickSearchListener(new OnClickListener()
		{
			public void onClick(View view) { PickEmail(); }
		});
	}

	public boolean PickEmail()
	{
		try
		{
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), PICK_EMAIL + requestCodePlus);
			return true;
		} catch (Exception e){ Message.ShowError(e, activity); return false; }
	}

	private boolean LoadAdapter()
	{
		TxtAutoComplete.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if(Misc.hasPermission(mContext, Manifest.permission.READ_CONTACTS))
		{
			// Email.DISPLAY_NAME is the label of the address, so the contact's name comes from
			// Contacts.DISPLAY_NAME.
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_list_item_2, null, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
			mAdapter.setFilterQueryProvider(new FilterQueryProvider()
			{
				public Cursor runQuery(CharSequence text) { return getCursor(text); }
			});
			mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
			{
				@Override
				public CharSequence convertToString(Cursor cur) {
					return cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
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

	private Cursor getCursor(CharSequence text)
	{
		// As in EditTextPhone: GLOB is case-sensitive, so both sides are upper-cased. The address
		// must start with the text; the name may contain it anywhere.
		String filter = text.toString().toUpperCase();
		String[] selectionArgs = new String[] {filter+"*", "*"+filter+"*"};
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS};
		String selection = "UPPER(" + ContactsContract.CommonDataKinds.Email.ADDRESS + ") GLOB ? OR UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ?";
		return mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, selectionArgs, null);
	}
}
