/*
 * A base detail fragment that tracks the row it shows through rowId, where -1 means a new record,
 * and leaves loading to FillData in subclasses. After re-creation, rowId and keyTab come from the
 * saved state; otherwise rowId comes from the fragment arguments and keyTab stays 0. Both are
 * saved again under the same keys.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.fragment.app.Fragment;

public abstract class FragmentBaseDetail extends Fragment
{
	protected Context context;
	public long rowId;
	protected Bundle arguments;
	private static String KEY_KeyTab = "keyTab";
	public int keyTab;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = getActivity();

		if (savedInstanceState != null) {
			arguments = savedInstanceState;
			keyTab = savedInstanceState.getInt(KEY_KeyTab);
		}
		else {
			arguments = getArguments();
		}

		if (arguments == null)
			rowId = -1L;
		else
			rowId = arguments.getLong(BaseColumns._ID, -1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong(BaseColumns._ID, rowId);
		outState.putInt(KEY_KeyTab, keyTab);
	}


	public void Refresh()
	{
		Refresh(arguments);
	}

	/**
	 * With no bundle the current rowId is reloaded. A bundle lacking the _ID key gives -1, so
	 * isNewRecord then returns true.
	 */
	public void Refresh(Bundle args)
    {
        if(args != null)
            Refresh(args.getLong(BaseColumns._ID, -1L));
        else
            Refresh(rowId);
    }

	public void Refresh(long rowId)
    {
        this.rowId = rowId;
        FillData();
    }

	protected abstract void FillData();

	public Bundle getArgs() {
		return arguments;
	}

	protected boolean isNewRecord()
	{
		return rowId == -1L;
	}

}
