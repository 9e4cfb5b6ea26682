package com.service.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

/**
 * A tab page that shows cards in a ScrollView, filled by loader 0 with the bundle of
 * GetParameters.
 */
public abstract class FragmentBaseCard extends Fragment {
	private static final int LOADER_ID = 0;
	private static String KEY_KeyTab = "keyTab";

	public int keyTab;
	protected Context context;
	/** Set by the sub-class before the loader starts. */
	protected LoaderManager.LoaderCallbacks lmCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		if (savedInstanceState != null) {
			keyTab = savedInstanceState.getInt(KEY_KeyTab);
			loadParameters(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveParametersBase(outState);
	}

	private void saveParametersBase(Bundle outState) {
		outState.putInt(KEY_KeyTab, keyTab);
		saveParameters(outState);
	}

	/**
	 * Read current parameters from Bundle and store in class vars
	 */
	public abstract void loadParameters(Bundle arguments);

	/**
	 * Save current parameters from class vars to Bundle
	 */
	public abstract void saveParameters(Bundle outState);

	protected Bundle GetParameters() {
		Bundle outState = new Bundle();
		saveParametersBase(outState);
		return outState;
	}

	/**
	 * Called from onCreateView. An existing loader hands its data again to the new views.
	 */
	@SuppressWarnings("unchecked")
	protected void StartLoader(Bundle args) {
		getLoaderManager().initLoader(LOADER_ID, args, lmCallbacks);
	}

	/**
	 * Reloads with new parameters.
	 */
	@SuppressWarnings("unchecked")
	public void Refresh(Bundle args) {
		Misc.restartLoader(this, LOADER_ID, args, lmCallbacks, false);
	}

	/**
	 * Called once the page's ScrollView exists; no listener follows its scrolling here.
	 */
	protected void onScrollViewCreated(View view, int scrollViewId) {
	}
}
