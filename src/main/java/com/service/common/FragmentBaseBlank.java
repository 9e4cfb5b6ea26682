package com.service.common;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * An empty tab page. It only carries its tab key, kept across recreation.
 */
public class FragmentBaseBlank extends Fragment {
	private static String KEY_KeyTab = "keyTab";
	public int keyTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			keyTab = savedInstanceState.getInt(KEY_KeyTab);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_KeyTab, keyTab);
	}
}
