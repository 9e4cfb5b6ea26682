/*
 * Wraps an AutoCompleteTextView and a search button in one inflated layout, and forwards text,
 * hint, input type, error and enabled state to the inner field. The button icon shows a search
 * glyph while the field is empty and a chevron otherwise. A button click on an empty field goes
 * straight to the owner's search listener; otherwise it opens a popup offering search, open and
 * clear. Besides the text, the widget tracks a selected row id, with hasChanged set by
 * changeToRowId and Modified set by typing since the last setText or Clear. onSaveInstance and
 * onRestore store these under keys suffixed with the view id, so each instance needs its own id to
 * avoid collisions.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.MyPopupMenu;
import com.service.common.R;

public class EditTextAutoComplete	extends RelativeLayout
{
	public AutoCompleteTextView TxtAutoComplete;
	private final ImageButton BtnSearch;
	private AutoCompleteTextView.Validator mValidator;
	/**
	 * Mirrors the icon currently chosen; setBtnIcon swaps the image only when this flips, so
	 * repeated edits on a non-empty field do not reload the drawable.
	 */
	private boolean useIconSearch = true;
	private OnLongClickListener onLongClickListener = null;
	private OnClickListener     onClickListener=null;
	/**
	 * Zero means no row is selected: ValidateRequired treats 0 as missing, and hasRowId needs a
	 * positive value.
	 */
	private long rowId = 0;
	public boolean hasChanged = false;
	private final String KEY_Id = "Id_";
	private final String KEY_Text = "Text_";
	private final String KEY_Changed = "Changed_";
	public Context mContext;
	/**
	 * Every text change sets this, including the change made by setText itself, which is why
	 * setText and Clear reset it afterwards; performValidation runs the validator only while it is
	 * true.
	 */
	public boolean Modified;

	public EditTextAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext=context;

		LayoutInflater.from(context).inflate(R.layout.com_autocompletetextview_search, this, true);

		TxtAutoComplete = findViewById(R.id.txtAutoComplete);
		BtnSearch = findViewById(R.id.BtnSearch);
		// A threshold of 1 starts filtering the suggestions after the first typed character.
		TxtAutoComplete.setThreshold(1);
		TxtAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Leaving the field runs the validator given to setValidator, which may replace
				// text it rejects.
				if(!hasFocus) ((AutoCompleteTextView) v).performValidation();
			}
		});

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_AutoCompleteView);
			// Keeps the inner field's own input type when the XML sets no inputType.
			TxtAutoComplete.setInputType(a.getInt(R.styleable.com_AutoCompleteView_android_inputType, TxtAutoComplete.getInputType()));
			TxtAutoComplete.setHint(a.getString(R.styleable.com_AutoCompleteView_android_hint));
			boolean enabled = a.getBoolean(R.styleable.com_AutoCompleteView_android_enabled, true);
			// Only a false value needs action, since the view starts enabled; this goes through
			// the override below so the button is disabled too.
			if (!enabled){ setEnabled(enabled); }
			a.recycle();
		}

		TxtAutoComplete.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { Modified = true; }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs after each edit, so clearing the text switches back to the search icon and
				// typing the first character switches to the chevron.
				setBtnIcon(sStrings.isEmpty(TxtAutoComplete.getText()));
			}
		});

		TxtAutoComplete.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					// Routing through searchPerformClick means the hardware search key does
					// nothing while the button is disabled or no search listener is set.
					searchPerformClick();
					return true;
				}
				return false;
			}
		});
	}

	private void setBtnIcon(boolean useIconSearch)
	{
		if(this.useIconSearch != useIconSearch)
		{
			this.useIconSearch = useIconSearch;
			BtnSearch.setImageResource(getImageResource());
		}
	}
	private int getImageResource(){ return useIconSearch ? R.drawable.com_ic_search_button_32dp : R.drawable.com_ic_chevron_down_button_32dp; }

	public void setAdapter(SimpleCursorAdapter adapter)
	{
		TxtAutoComplete.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	public void setValidator (AutoCompleteTextView.Validator validator)
	{
		mValidator = validator;
		TxtAutoComplete.setValidator(validator);
	}
	public void setHint(int resId){ TxtAutoComplete.setHint(resId);}
	public void setHint(CharSequence hint){ TxtAutoComplete.setHint(hint); }
	public void setInputType(int type){ TxtAutoComplete.setInputType(type); }
	public void setOnClickSearchListener(final OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
		BtnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(sStrings.isEmpty(TxtAutoComplete.getText())) searchPerformClick();
				else
				{
					// A fresh popup is built on every click, so the visibility of the open item
					// always reflects the current long-click listener.
					final MyPopupMenu popupMenu = new MyPopupMenu(mContext, BtnSearch, R.menu.com_button_search, Gravity.END);
					// The open item forwards to the long-click listener, so it is hidden when none
					// is registered.
					if(onLongClickListener ==null) popupMenu.getMenu().findItem(R.id.com_menu_open).setVisible(false);
					else popupMenu.getMenu().findItem(R.id.com_menu_open).setTitle(mContext.getString(R.string.com_menu_open,""));

					popupMenu.setOnMenuItemClickListener(new MyPopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							try{
								int itemId = item.getItemId();
								if(itemId == R.id.com_menu_search) searchPerformClick();
								else if (itemId == R.id.com_menu_open) onLongClickListener.onLongClick(BtnSearch);
								else if (itemId == R.id.com_menu_clear) TxtAutoComplete.getText().clear();
							}
							catch (Exception ex) { Message.ShowError(ex, mContext); }
							// Returning false leaves the click unconsumed for the popup's own
							// handling.
							return false;
						}
					});
					popupMenu.show();
				}
			}
		});
	}
	public void searchPerformClick()
	{
		// Both a listener and an enabled button are required; the search key and the popup's
		// search item share this check.
		if (onClickListener != null)
			if (BtnSearch.isEnabled())
				onClickListener.onClick(BtnSearch); // Send the click to the owner of the view
	}
	public void setOnLongClickSearchListener(OnLongClickListener onLongClickListener)
	{
		this.onLongClickListener = onLongClickListener;
		BtnSearch.setOnLongClickListener(onLongClickListener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		TxtAutoComplete.setOnItemClickListener(onItemClickListener);
	}
	public void hideButton() { BtnSearch.setVisibility(GONE); }
	/**
	 * Depends on setValidator having been called first, because it uses the stored validator
	 * directly.
	 */
	public boolean isValid(){ return mValidator.isValid(TxtAutoComplete.getText().toString()); }
	public int getBaseline() { return TxtAutoComplete.getBaseline(); }

	public EditText getTextView(){ return TxtAutoComplete; }

	/**
	 * Closes any suggestion list opened by the new text, then clears Modified because the text
	 * listener has just set it.
	 */
	public void setText(CharSequence text){ TxtAutoComplete.setText(text); TxtAutoComplete.dismissDropDown(); Modified =false; }
	public void Clear(){ TxtAutoComplete.setText(""); Modified = false;}
	public void dismissDropDown() { TxtAutoComplete.dismissDropDown(); }
	public void selectAll(){ TxtAutoComplete.selectAll(); }

	public CharSequence getText(){ return TxtAutoComplete.getText(); }
	public void setError(CharSequence error){ TxtAutoComplete.setError(error); }
	public boolean ValidateRequired(boolean requestFocus){ return ValidateRequired(requestFocus, getRowId()); }
	/**
	 * Checks only the row id, not the text: typing "Smith" without picking a suggestion leaves id
	 * 0 and yields the Required error.
	 */
	public boolean ValidateRequired(boolean requestFocus, long id)
	{
		if (id == 0)
		{
			setError(mContext.getString(R.string.com_Required));
			if (requestFocus) requestFocus();
		return false;
		} else
			setError(null);
		return true;
	}
	public boolean ValidateNotRequired(boolean requestFocus){ return ValidateNotRequired(requestFocus, getRowId()); }
	/**
	 * An empty field passes; text with id 0 fails as Invalid, and text with a nonzero id passes,
	 * which means the text must come from a chosen row.
	 */
	public boolean ValidateNotRequired(boolean requestFocus, long id)
	{
		if (id == 0 && !sStrings.isEmpty(TxtAutoComplete))
		{
			setError(mContext.getString(R.string.com_Invalid));
			if (requestFocus) requestFocus();
			return false;
		} 
		else 
			setError(null);
		return true;
	}
	/**
	 * Checks only that text is present, after the validator has had a chance to rewrite it; if the
	 * validator empties the field, the Required error follows.
	 */
	public boolean Validate(boolean requestFocus)
	{
		TxtAutoComplete.performValidation ();
		if (sStrings.isEmpty(TxtAutoComplete))
		{
			setError(mContext.getString(R.string.com_Required));
			if (requestFocus) requestFocus();
			return false;
		} else 
			setError(null);
		return true;
	}
	public View findFocus(){ return TxtAutoComplete.findFocus(); }
	public void performValidation() { if (Modified) TxtAutoComplete.performValidation (); }
	public boolean IsEmpty(){return sStrings.isEmpty(TxtAutoComplete); }

	@Override
	public void setEnabled(boolean enabled)
	{
		TxtAutoComplete.setEnabled(enabled);
		BtnSearch.setEnabled(enabled);
		Misc.setImageDrawable(mContext, BtnSearch, getImageResource(), enabled);
	}
	@Override
	public boolean isEnabled() { return TxtAutoComplete.isEnabled(); }

	public CharSequence getHint() {
		return TxtAutoComplete.getHint();
	}

	/**
	 * Loads a baseline id and clears hasChanged, unlike changeToRowId, which marks a real change.
	 */
	public void setRowId(long rowId) { this.rowId = rowId; hasChanged = false; }
	/**
	 * Equal ids leave hasChanged untouched: with rowId 5, changeToRowId(5) changes nothing, while
	 * changeToRowId(7) stores 7 and sets hasChanged.
	 */
	public void changeToRowId(long rowId) { if (this.rowId != rowId) {this.rowId = rowId; hasChanged = true;} }
	/**
	 * Marks hasChanged only if a row was selected before.
	 */
	public void clearRowId() {changeToRowId(0); }
	public long getRowId() {return this.rowId;}
	public boolean hasRowId() { return rowId > 0; }
	public void onSaveInstance(Bundle savedInstanceState)
	{
		savedInstanceState.putLong (KEY_Id + getId(), getRowId());
		savedInstanceState.putBoolean (KEY_Changed+ getId(), hasChanged);
		savedInstanceState.putString (KEY_Text+ getId(), getText().toString());
	}
	/**
	 * Order matters: setRowId clears hasChanged, so the saved flag is applied after it, and
	 * setText runs last, so Modified ends up false.
	 */
	public void onRestore(Bundle savedInstanceState)
	{
		setRowId(savedInstanceState.getLong(KEY_Id + getId(),0));
		hasChanged = savedInstanceState.getBoolean(KEY_Changed + getId(),false);
		setText(savedInstanceState.getString(KEY_Text + getId()));
	}

}
