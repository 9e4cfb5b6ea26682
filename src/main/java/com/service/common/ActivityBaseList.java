package com.service.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.service.common.adapters.DbAdapterBase;
import com.service.common.drive.MyDrive;
import com.service.common.security.ActionBarActivitySecurity;

/**
 * Base of the list screens. The sub-class sets the layout (Misc.PrepareActivity) after
 * super.onCreate; this class never calls setContentView.
 */
public abstract class ActivityBaseList extends ActionBarActivitySecurity implements FragmentBaseList.CallbacksSecondPane {

	protected boolean ForMultiSelection = false;
	protected boolean ForSelection = false;
	/** The current row, kept across recreation. */
	protected Bundle arguments;

	protected MenuItem menuSearch;
	protected SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ForMultiSelection = extras.getBoolean(Misc.KEY_ForMultiSelection, false);
			ForSelection = extras.getBoolean(Misc.KEY_ForSelection, false);
		}
		if (savedInstanceState != null)
			arguments = savedInstanceState.getBundle(Misc.STATE_ARGUMENTS);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(Misc.STATE_ARGUMENTS, arguments);
	}

	/**
	 * The list fragment of the layout. It becomes the primary pane, so its row taps and context
	 * menus go to onItemSelected / onCreateContextMenuItem. Null when the layout has none.
	 */
	protected FragmentBaseList getFragmentBaseList() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FragmentBaseList) {
				((FragmentBaseList) fragment).isPrimaryPane = true;
				return (FragmentBaseList) fragment;
			}
		}
		return null;
	}

	/**
	 * The layouts of this app have no second pane beside the list, so hiding it only drops the
	 * current row.
	 */
	public void setSecondPaneHide() {
		arguments = null;
	}

	/**
	 * Adds half the drawer width when asked, as getMarginCard does for cards.
	 */
	public float getMarginList(boolean includeDrawer) {
		float marginList = getMarginList();
		if (includeDrawer)
			marginList += getResources().getDimension(R.dimen.com_navigation_drawer_width) / 2;
		return marginList;
	}

	protected void setShowAsActionHasRoom(MenuItem item) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * R.id.menu_search must hold an androidx SearchView as its action view.
	 */
	protected void loadMenuSearch(Menu menu, myOnQueryTextListener queryListener) {
		menuSearch = menu.findItem(R.id.menu_search);
		searchView = (SearchView) menuSearch.getActionView();
		searchView.setOnQueryTextListener(queryListener);
	}

	/**
	 * Filter gets the text on every change and on submit, never null.
	 */
	public static abstract class myOnQueryTextListener implements SearchView.OnQueryTextListener {

		public abstract void Filter(String str);

		@Override
		public boolean onQueryTextChange(String newText) {
			Filter(newText == null ? "" : newText);
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			Filter(query == null ? "" : query);
			return true;
		}
	}

	/**
	 * Handles the restore and update items that a sub-class shows but leaves to this class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (id == R.id.menu_restore) {
			restoreFileFromDrive();
			return true;
		} else if (id == R.id.menu_app_update) {
			Misc.callUpdateApp(this);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Misc.RESULT_UPDATE_APP)
			Misc.onResultUpdateApp(this, resultCode);
		// Drive access was granted: try the restore again.
		else if (requestCode == MyDrive.REQUEST_AUTHORIZATION_RESTORE_FROM && resultCode == RESULT_OK)
			restoreFileFromDrive();
	}

	/** The screen is built again on the restored data. */
	private void restoreFileFromDrive() {
		new MyDrive(this, new DbAdapterBase.RestoreCallbacks() {
			@Override
			public void onBackupRestored() {
				recreate();
			}

			@Override
			public void onThumbnailsUpdated() {
			}
		}).restoreFileFromDrive();
	}
}
