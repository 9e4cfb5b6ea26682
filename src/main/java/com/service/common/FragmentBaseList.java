/*
 * Shows rows from a Cursor in a ListFragment, with the rows fed into a SimpleCursorAdapter that a
 * subclass hands to setAdapter from onReadyToSetAdapter. onCreate restores sort, search, group and
 * similar fields from saved state and passes the same bundle to loadParameters. onActivityCreated
 * sets up the ListView (choice mode, padding, a footer with the record count, a remembered list of
 * checked ids) and then calls onReadyToSetAdapter. StartLoader and Refresh run loader 0 through
 * lmCallbacks. onLoadFinished then swaps the cursor in, updates the footer, moves the selection to
 * a requested id and re-checks remembered ids. Clicks and context menus go to the host activity
 * through Callbacks or CallbacksSecondPane, and CursorHeader and OnScrollViewListener are helpers
 * used alongside.
 */
package com.service.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.base.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentBaseList extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Wraps a cursor and passes every Cursor call to it, adding only getHeaderCount so that counts
	 * can leave out placeholder rows whose _id is 0.
	 */
	public static class CursorHeader implements Cursor {

		private Cursor cursor;
		private int headerCount;

		/**
		 * The count is taken only when the first row has _id 0, and then every row with _id 0 is
		 * counted, wherever it is. Example: ids 0,0,5,7 give 2 and ids 5,0,0 give 0. The wrapped
		 * cursor is left moved, either on the first row or past the last one.
		 */
		public CursorHeader(Cursor cursor) {
			this.cursor = cursor;

			// verifica se ha records fittizi nel cursore (Header)
			headerCount = 0;
			if (cursor != null) {
				// Count records
				cursor.getCount();

				if (cursor.moveToFirst()) {
					int columnIndexId = cursor.getColumnIndex("_id");
					if (cursor.getLong(columnIndexId) == 0) {
						headerCount = 1;
						while (cursor.moveToNext()) {
							if (cursor.getLong(columnIndexId) == 0)
								headerCount++;
						}
					}
				}
			}

		}

		@Override
		public void close() {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			cursor.copyStringToBuffer(columnIndex, buffer);

		}

		@Override
		@Deprecated
		public void deactivate() {
			cursor.deactivate();

		}

		@Override
		public byte[] getBlob(int columnIndex) {
			return cursor.getBlob(columnIndex);
		}

		@Override
		public int getColumnCount() {
			return cursor.getColumnCount();
		}

		@Override
		public int getColumnIndex(String columnName) {
			return cursor.getColumnIndex(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			return cursor.getColumnIndexOrThrow(columnName);
		}

		@Override
		public String getColumnName(int columnIndex) {
			return cursor.getColumnName(columnIndex);
		}

		@Override
		public String[] getColumnNames() {
			return cursor.getColumnNames();
		}

		@Override
		public int getCount() {
			// Includes header rows; SetRecordsCount subtracts getHeaderCount to get the real
			// record count.
			return cursor.getCount();
		}

		/**
		 * @return headerCount
		 */
		public int getHeaderCount() {
			return headerCount;
		}

		@Override
		public double getDouble(int columnIndex) {
			return cursor.getDouble(columnIndex);
		}

		@Override
		public Bundle getExtras() {
			return cursor.getExtras();
		}

		@Override
		public float getFloat(int columnIndex) {
			return cursor.getFloat(columnIndex);
		}

		@Override
		public int getInt(int columnIndex) {
			return cursor.getInt(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) {
			return cursor.getLong(columnIndex);
		}

		@Override
		public Uri getNotificationUri() {
			return cursor.getNotificationUri();
		}

		@Override
		public int getPosition() {
			return cursor.getPosition();
		}

		@Override
		public short getShort(int columnIndex) {
			return cursor.getShort(columnIndex);
		}

		@Override
		public String getString(int columnIndex) {
			return cursor.getString(columnIndex);
		}

		@Override
		public int getType(int columnIndex) {
			return cursor.getType(columnIndex);
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return cursor.getWantsAllOnMoveCalls();
		}

		@Override
		public boolean isAfterLast() {
			return cursor.isAfterLast();
		}

		@Override
		public boolean isBeforeFirst() {
			return cursor.isBeforeFirst();
		}

		@Override
		public boolean isClosed() {
			return cursor.isClosed();
		}

		@Override
		public boolean isFirst() {
			return cursor.isFirst();
		}

		@Override
		public boolean isLast() {
			return cursor.isLast();
		}

		@Override
		public boolean isNull(int columnIndex) {
			return cursor.isNull(columnIndex);
		}

		@Override
		public boolean move(int offset) {
			return cursor.move(offset);
		}

		@Override
		public boolean moveToFirst() {
			return cursor.moveToFirst();
		}

		@Override
		public boolean moveToLast() {
			return cursor.moveToLast();
		}

		@Override
		public boolean moveToNext() {
			return cursor.moveToNext();
		}

		@Override
		public boolean moveToPosition(int position) {
			return cursor.moveToPosition(position);
		}

		@Override
		public boolean moveToPrevious() {
			return cursor.moveToPrevious();
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			cursor.registerContentObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			cursor.registerDataSetObserver(observer);
		}

		@Override
		@Deprecated
		public boolean requery() {
			return cursor.requery();
		}

		@Override
		public Bundle respond(Bundle extras) {
			return cursor.respond(extras);
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
			cursor.setNotificationUri(cr, uri);

		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			cursor.unregisterContentObserver(observer);

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			cursor.unregisterDataSetObserver(observer);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.database.Cursor#setExtras(android.os.Bundle)
		 */
		@Override
		public void setExtras(Bundle arg0) {
			cursor.setExtras(arg0);

		}

	}

	/**
	 * onAttach requires the host activity to implement this interface, and clicks and context
	 * menus on the list are forwarded to it.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Cursor cursor, View view, int position,
				boolean isFragment);

		/**
		 * Callback for when the ContextMenu is created in fragment
		 */
		public void onCreateContextMenuItem(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * CallbacksItemSelected and onCreateContextMenu use these methods instead when isPrimaryPane
	 * is false.
	 */
	public interface CallbacksSecondPane extends Callbacks {

		/**
		 * Callback for when an item has been selected for the second pane
		 */
		public void onItemSelectedSecondPane(Cursor cursor, View view,
				int position, boolean isFragment);

		/**
		 * Callback for when the ContextMenu is created for the second pane
		 */
		public void onCreateContextMenuItemSecondPane(ContextMenu menu,
				View view, ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * A dummy implementation of the {@link FragmentBaseList.Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Cursor cursor, View view, int position,
				boolean isFragment) {
		}

		@Override
		public void onCreateContextMenuItem(android.view.ContextMenu menu,
				View view, ContextMenu.ContextMenuInfo menuInfo) {
		}

	};

	/**
	 * The only loader this fragment runs; onLoadFinished ignores cursors from any other id.
	 */
	private static final int LOADER_ID = 0;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * These bundle keys are shared by saveParametersBase, onCreate and StartLoader, so a renamed
	 * key must change in all three places.
	 */
	protected static String KEY_Sort = "Sort";
	protected static String KEY_indexKey = "indexKey";
	protected static String KEY_Search = "Search";
	protected static String KEY_Group = "idGroup";
	protected static String KEY_ForMultiSelection = "ForMultiSelection";

	private static String KEY_KeyTab = "keyTab";

	public int keyTab;

	private Activity activity;
	protected Context mContext;

	protected ListView listView;
	private SimpleCursorAdapter mAdapter;
	protected int recordcount;

	/**
	 * Number of header views added through addHeaderView. It converts list positions to cursor
	 * rows, for example list position 3 with 1 header is cursor row 2.
	 */
	private int headersViewCount = 0;

	private View lineHeader;
	private View viewHeader;
	private TextView txtHeader;
	private TextView txtBottom;

	private OnScrollViewListener onScrollViewListener = null;

	/**
	 * A list position that counts header rows, set by clicks, by restored state and by
	 * onLoadFinished.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Holds the cursor row found by readCursorPosition until onLoadFinished converts it to a list
	 * position and resets it to INVALID_POSITION.
	 */
	private int mActivatedPositionAfterRefresh = ListView.INVALID_POSITION;

	protected String Sort = "";
	protected String indexKey = "";
	protected String Search = "";
	protected long idGroup = 0;
	protected boolean ForMultiSelection = false;
	protected boolean readRecordsCountEnabled = true;
	/**
	 * true se il LoaderManager e' stato gia' inizializzato (<br/>
	 * evita che al OnCreate venga rinizializzato (initLoader) e quindi rieseguito
	 * il Loader ad ogni rotate screen <br/>
	 * ( *Usare restartLoader (Misc.restartLoader) per eseguirlo manualmente*)
	 */
	private boolean LoaderInitied = false;

	/**
	 * Id to select when the next load finishes; 0 means none, and readCursorPosition sets it back
	 * to 0 after each attempt.
	 */
	private long checkId = 0;
	/**
	 * When true, onLoadFinished also sends the item-selected callback for the row found by
	 * checkId.
	 */
	private boolean UpdateFragment = false;
	protected boolean useFastScroll = false;
	protected boolean useTwoPanes;
	protected boolean isPrimaryPane;

	private final String KEY_IdsChecked = "idsChecked";
	/**
	 * Ids of checked rows in multi-selection mode, kept because positions shift between loads. It
	 * is created only when ForMultiSelection is set in onActivityCreated and stays null otherwise.
	 */
	private List<Long> idsChecked = null;

	protected Callbacks mCallbacks = sDummyCallbacks;


	private TextView txtEmpty = null;
	public int resTextEmptyList = R.string.com_emptylist_addRecord;
	/**
	 * -1 means no resource is chosen. loadTxtEmpty gives priority to textEmptyCurrent, then this
	 * resource, then resTextEmptyList.
	 */
	private int resTextEmptyCurrent = -1;
	private CharSequence textEmptyCurrent = null;

	public FragmentBaseList() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields come from the same activity; onActivityCreated later uses activity to get
		// the footer's inflater.
		mContext = activity = getActivity();

		// Only keys present in the bundle are restored, so missing ones keep their field defaults.
		// loadParameters runs only when there is saved state.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_Sort))
				Sort = savedInstanceState.getString(KEY_Sort);
			if (savedInstanceState.containsKey(KEY_Search))
				Search = savedInstanceState.getString(KEY_Search);
			if (savedInstanceState.containsKey(KEY_indexKey))
				indexKey = savedInstanceState.getString(KEY_indexKey);
			if (savedInstanceState.containsKey(KEY_Group))
				idGroup = savedInstanceState.getLong(KEY_Group);
			if (savedInstanceState.containsKey(KEY_ForMultiSelection))
				ForMultiSelection = savedInstanceState
						.getBoolean(KEY_ForMultiSelection);

			if (savedInstanceState.containsKey(KEY_KeyTab))
				keyTab = savedInstanceState.getInt(KEY_KeyTab);
			
			loadParameters(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without force, CancelLoader destroys the loader only while the LoaderManager reports
		// running loaders.
		CancelLoader();
		if (idsChecked != null) {
			idsChecked.clear();
			idsChecked = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Applying the empty text here means text chosen before the view existed is still shown.
		View rootView = inflater.inflate(R.layout.com_list_fragment, container,
				false);
		if (rootView != null)
			loadTxtEmpty(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = getListView();

		// useFastScroll and useTwoPanes must be set before this point, because they are read only
		// here.
		if (useFastScroll) {
			listView.setFastScrollEnabled(true);
		}

		// Single choice mode keeps the chosen row checked in the two-pane layout. Multi-selection
		// below replaces this mode because it runs later.
		if (useTwoPanes) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// add padding for larger screens (if in 2 column mode)
			int padding_2panes = (int) getResources().getDimension(
					R.dimen.com_list_margins_twoPanes);
			View listFragment = getView();
			if (listFragment != null)
				listFragment.setPadding(padding_2panes, 0, padding_2panes, 0);
		}

		registerForContextMenu(listView);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// Restores the checked and scrolled-to row from the saved list position.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		if (onScrollViewListener != null)
			listView.setOnScrollListener(onScrollViewListener);

		// bottom (footer)
		LayoutInflater li = (LayoutInflater) activity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added as not selectable. txtBottom is looked up only when
		// readRecordsCountEnabled is true, so otherwise SetRecordsCount does nothing and
		// recordcount stays 0.
		View footer = li.inflate(R.layout.com_row_bottom, null);
		if (readRecordsCountEnabled)
			txtBottom = footer.findViewById(R.id.txtBottom);
		listView.addFooterView(footer, null, false);

		// add idsChecked list view
		if (ForMultiSelection) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			idsChecked = new ArrayList<Long>();
			// Ids saved by onSaveInstanceState are put back into idsChecked; ReCheckListView
			// applies them once rows load.
			if (savedInstanceState != null) {
				long[] arrayIds = savedInstanceState
						.getLongArray(KEY_IdsChecked);
				addIdsToCheck(arrayIds);
			}

		}

		// The subclass is expected to call setAdapter here, which also sets lmCallbacks for the
		// loader.
		onReadyToSetAdapter();

		// Unchecks every row position that is checked at this point; checks come back from
		// idsChecked in ReCheckListView after each load.
		if (ForMultiSelection && getCheckedItemCount() > 0)
			setAllItemsChecked(false);


	}

	public boolean hasContext() {
		return (mContext != null);
	}

	/**
	 * Must run before StartLoader or Refresh, because those pass lmCallbacks, which is only
	 * assigned here. Errors are shown through Message.ShowError instead of being thrown.
	 */
	protected void setAdapter(SimpleCursorAdapter adapter) {
		try {
			mAdapter = adapter;

			setListAdapter(mAdapter);
			SetRecordsCount();
			lmCallbacks = this;
		} catch (Exception ex) {
			Message.ShowError(ex, mContext);
		}

	}

	/** Override me for set adapter. */
	protected void onReadyToSetAdapter() {
	}

	/**
	 * @return the headersViewCount
	 */
	public int getHeadersCount() {
		return headersViewCount;
	}

	/**
	 * recordcount is reset first, so it stays 0 whenever there is no footer text view. Example: 12
	 * adapter rows with 2 CursorHeader placeholders give 10, and the footer shows it; 3 or fewer
	 * rows hide the footer text.
	 */
	private void SetRecordsCount() {
		recordcount = 0;
		if (txtBottom != null) {
			int viewVisibility = View.VISIBLE;
			if (mAdapter == null)
				viewVisibility = View.INVISIBLE;
			else {
				Cursor cursor = mAdapter.getCursor();
				if (cursor == null)
					viewVisibility = View.INVISIBLE;
				else {

					recordcount = mAdapter.getCount();
					if (cursor instanceof CursorHeader) {
						CursorHeader cursorHeader = (CursorHeader) cursor;
						recordcount -= cursorHeader.getHeaderCount();
					}

					if (recordcount > 3)
						txtBottom
								.setText(activity
										.getResources()
										.getString(R.string.com_recordsCount,
												recordcount));
					else
						viewVisibility = View.INVISIBLE;
				}

			}
			txtBottom.setVisibility(viewVisibility);
		}

	}

	/** Call when FragmentList create View **/
	protected void loadTxtEmpty(View view) {
		// emptyView show on the middle of screen
		txtEmpty = view.findViewById(android.R.id.empty);
		// The empty text set by a plain text value wins over one set by a resource id, which wins
		// over the default resTextEmptyList.
		if (txtEmpty != null) {
			if (textEmptyCurrent != null)
				txtEmpty.setText(textEmptyCurrent);
			else {
				if (resTextEmptyCurrent != -1)
					txtEmpty.setText(resTextEmptyCurrent);
				else
					txtEmpty.setText(resTextEmptyList);

			}
		}
	}

	/**
	 * Set res for txtEmpty View
	 * 
	 * @param res
	 */
	private void setEmptyListText(int res) {
		// Clears the text value so that loadTxtEmpty picks this resource when the view is created
		// again.
		resTextEmptyCurrent = res;
		textEmptyCurrent = null;
		if (txtEmpty != null)
			txtEmpty.setText(res);
	}

	/**
	 * Set text for txtEmpty View
	 * 
	 * @param text
	 */
	private void setEmptyListText(CharSequence text) {
		resTextEmptyCurrent = -1;
		textEmptyCurrent = text;
		if (txtEmpty != null)
			txtEmpty.setText(text);
	}

	/**
	 * Hide txtEmpty View
	 */
	private void hideEmptyListText() {
		// Only the visibility changes; the setEmptyListText methods change text, not visibility,
		// so after this call the view stays gone.
		if (txtEmpty != null)
			txtEmpty.setVisibility(View.GONE);

	}

	/**
	 * Needs listView, so it works only after onActivityCreated. Each call adds one to
	 * headersViewCount, and viewHeader keeps the last header added.
	 */
	public void addHeaderView(View view) {
		listView.addHeaderView(view, null, false);
		headersViewCount++;
		viewHeader = view;
	}

	/**
	 * Add header row to listView
	 */
	public boolean addHeaderRowView() {
		return addTxtHeaderView(R.layout.com_row_header);
	}

	/**
	 * Add header list row to listView
	 */
	public boolean addHeaderListView() {
		return addTxtHeaderView(R.layout.com_header_list);
	}

	/**
	 * The first call inflates the layout and returns true, with its text and line hidden. Later
	 * calls return false and only re-add the remembered header when the list has none, without
	 * changing headersViewCount.
	 */
	private boolean addTxtHeaderView(int res) {
		if (txtHeader == null) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = li.inflate(res, null);
			txtHeader = header.findViewById(R.id.txtHeader);
			lineHeader = header.findViewById(R.id.lineHeader);

			addHeaderView(header);

			txtHeader.setVisibility(View.GONE);
			if (lineHeader != null)
				lineHeader.setVisibility(View.GONE);

			return true;
		} else {
			if (listView.getHeaderViewsCount() == 0)
				listView.addHeaderView(viewHeader, null, false);

			return false;
		}
	}

	/**
	 * Needs an earlier addHeaderRowView or addHeaderListView call so that txtHeader exists.
	 */
	public void setTxtHeaderVisible(boolean visible, String text) {
		if (visible) {
			txtHeader.setText(text);
			txtHeader.setVisibility(View.VISIBLE);
			if (lineHeader != null) {
				// The separator line shows only when SetRecordsCount has found at least one
				// record.
				int visibleLine = (recordcount > 0) ? View.VISIBLE : View.GONE;
				lineHeader.setVisibility(visibleLine);
			}
			getListView().setVisibility(View.VISIBLE);
		} else {
			txtHeader.setVisibility(View.GONE);
			if (lineHeader != null) {
				lineHeader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set to this fragment by setAdapter; stays null until then.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> lmCallbacks;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// The order matters: readCursorPosition moves the cursor while looking for checkId, so
			// it must run before swapCursor hands the cursor to the adapter.
			if (loader.getId() == LOADER_ID) {
				// Replaces the loading text that Refresh shows with the normal empty-list text.
				setEmptyListText(resTextEmptyList);
				if (cursor != null) {
					// has changed the cursor? reset position
					if (readCursorPosition(cursor))
						mActivatedPositionAfterRefresh = cursor.getPosition();

					mAdapter.swapCursor(cursor);
					SetRecordsCount();

					// call event onSwapCursorFinished
					onSwapCursorFinished(cursor);

					cursor.getCount();

					// se mActivatedPositionAfterRefresh ha valore diverso da
					// INVALID lo setto come selezionato, altrimenti lascia come
					// stato precedente (salvato in mActivatedPosition)
					if (mActivatedPositionAfterRefresh != ListView.INVALID_POSITION
							&& (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)) {
						// Converts a cursor row to a list position. Example: row 4 with 1 header
						// becomes position 5.
						mActivatedPositionAfterRefresh += headersViewCount;
						setActivatedPosition(mActivatedPositionAfterRefresh);

						// There is no row view here, so the callback receives null.
						if (UpdateFragment)
							CallbacksItemSelected(null, mActivatedPosition);
					}
					// Reset so the next load does not reuse a stale row.
					mActivatedPositionAfterRefresh = ListView.INVALID_POSITION;
					ReCheckListView();
				} else {
					// A null cursor empties the adapter.
					ClearCursor();
				}
			}
		} catch (Exception e) {
			Message.ShowError(e, mContext);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor so the list stops reading a cursor that the loader is
		// releasing.
		ClearCursor();
	}

	protected void ClearCursor() {
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}

	/**
	 * Called after swapCursor in mAdapter
	 */
	protected void onSwapCursorFinished(Cursor cursor) {

	}

	/**
	 * Read current parameters from Bundle and store in class vars
	 */
	public abstract void loadParameters(Bundle arguments);

	/**
	 * Save current parameters from class vars to Bundle
	 */
	public abstract void saveParameters(Bundle outState);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		// Replaces the do-nothing callbacks that apply while the fragment is not attached.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// In multiple-choice mode the ListView has already toggled this row's check state, so the
		// check below reads the new state.
		mActivatedPosition = position;

		// Notify the selected item
		CallbacksItemSelected(view, position);

		if (idsChecked != null) {
			if (listView.isItemChecked(position))
				idsChecked.add(id);
			else
				idsChecked.remove(id);
		}
	}

	protected void CallbacksItemSelected(View view, int position) {
		// isFragment is always true from here; the cursor is the adapter's cursor moved to the
		// clicked row.
		if (mCallbacks instanceof CallbacksSecondPane && !isPrimaryPane)
			((CallbacksSecondPane) mCallbacks).onItemSelectedSecondPane(
					getCurrentCursor(position), view, position, true);
		else
			mCallbacks.onItemSelected(getCurrentCursor(position), view,
					position, true);
	}

	/**
	 * Position is a list position that counts headers. CursorAdapter.getItem moves the shared
	 * adapter cursor to that row and returns it, so callers should read it before anything else
	 * moves it.
	 */
	public Cursor getCurrentCursor(int position) {
		ListAdapter adapter = getListAdapter();
		if (adapter == null)
			return null;

		return (Cursor) adapter.getItem(getPositionCursor(position));
	}

	/**
	 * Example: list position 3 with 2 headers is cursor row 1. Header positions give negative
	 * rows.
	 */
	private int getPositionCursor(int position) {
		return position - headersViewCount;
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Uses the same pane routing as CallbacksItemSelected.
		if (mCallbacks instanceof CallbacksSecondPane && !isPrimaryPane)
			((CallbacksSecondPane) mCallbacks)
					.onCreateContextMenuItemSecondPane(menu, view, menuInfo);
		else
			mCallbacks.onCreateContextMenuItem(menu, view, menuInfo);
	}

	public String GetCheckedListIds() {
		return Misc.GetCheckedListIds(listView);
	}

	public int getCheckedItemCount() {
		// Any failure inside Misc is shown to the user and reported as 0 checked items.
		try {
			return Misc.getCheckedItemCount(listView);
		} catch (Exception e) {
			Message.ShowError(e, mContext);
			return 0;
		}
	}

	public SparseBooleanArray getCheckedItemPositions() {
		return listView.getCheckedItemPositions();
	}

	/** Records count without fields header and optional Header Cursor */
	public int GetCount() {
		// Filled only by SetRecordsCount, so it is 0 when the footer count is disabled.
		return recordcount;
	}

	public Bundle getArgumentsList(View view) {
		return getArgumentsList(getPositionList(view));
	}

	public Bundle getArgumentsList(ContextMenu.ContextMenuInfo menuInfo) {
		// The cast relies on ListView's context menu info, whose position is a list position that
		// counts headers.
		return getArgumentsList(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
	}

	public Bundle getArgumentsList(int position) {
		Bundle arguments = null;
		// A negative position, such as INVALID_POSITION from getPositionForView for a view that is
		// not in the list, gives null.
		if (position >= 0) {
			Cursor c = getCurrentCursor(position);
			arguments = Misc.getArguments(c);
		}
		return arguments;
	}

	public int getPositionList(View view) {
		return getListView().getPositionForView(view);
	}

	public long getIdPosition(View view) {
		return listView.getItemIdAtPosition(getPositionList(view));
	}

	public View getViewByPosition(int pos) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			// listView.getAdapter includes header and footer views, so pos is a list position
			// here.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			// The child index is relative to the first visible position. Example: first visible 5
			// and pos 7 give child 2. Positions outside the visible range get a newly built view
			// from the adapter instead of the one on screen.
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when valid; onActivityCreated restores it through setActivatedPosition.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
		saveParametersBase(outState);
		// Saved as a long array; onActivityCreated reads it back only when multi-selection is on.
		if (idsChecked != null)
			outState.putLongArray(KEY_IdsChecked,
					Misc.toArrayLong(idsChecked));
	}

	/**
	 * Writes the same keys onCreate reads, then lets the subclass add its own through
	 * saveParameters.
	 */
	public void saveParametersBase(Bundle outState) {
		outState.putString(KEY_Sort, Sort);
		outState.putString(KEY_Search, Search);
		outState.putLong(KEY_Group, idGroup);
		outState.putString(KEY_indexKey, indexKey);
		outState.putBoolean(KEY_ForMultiSelection, ForMultiSelection);
		outState.putInt(KEY_KeyTab, keyTab);

		// Call in main Fragment
		saveParameters(outState);
	}

	/**
	 * Puts the same data into a fresh bundle, for example to use as loader arguments.
	 */
	protected Bundle GetParameters() {
		Bundle outState = new Bundle();
		saveParametersBase(outState);
		return outState;
	}

	public boolean isChoiceMultiple() {
		return (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
	}

	public void setChoiceMultiple(boolean active) {
		// Does nothing before the view exists; it does not create idsChecked, so ids are not
		// tracked when this is the only way multiple mode is turned on.
		if (listView != null)
			listView.setChoiceMode(active ? ListView.CHOICE_MODE_MULTIPLE
					: ListView.CHOICE_MODE_SINGLE);
	}

	public boolean isItemChecked(int position) {
		return listView.isItemChecked(position);
	}

	public void setItemChecked(int position, boolean isChecked) {
		if (listView != null)
			listView.setItemChecked(position, isChecked);
	}

	/**
	 * Set item/position checked and add/remove id from list if necessary
	 * different with using listView.setItemChecked
	 * 
	 * @param id
	 * @param position
	 * @param isChecked
	 */
	public void setItemChecked(long id, int position, boolean isChecked) {
		// Keeps idsChecked in line with the check state so that ReCheckListView restores this row
		// after a reload. Ids are tracked only when idsChecked exists.
		if (idsChecked != null) {
			if (isChecked)
				idsChecked.add(id);
			else
				idsChecked.remove(id);
		}
		setItemChecked(position, isChecked);
	}

	private void setActivatedPosition(int position) {
		setActivatedPosition(position, true);
	}

	private void setActivatedPosition(int position, boolean setAsChecked) {
		// INVALID_POSITION falls back to the position found after a refresh; if both are invalid,
		// nothing is checked.
		if (position != ListView.INVALID_POSITION) {
			mActivatedPosition = position;
		} else {
			mActivatedPosition = mActivatedPositionAfterRefresh;
		}

		if (mActivatedPosition != ListView.INVALID_POSITION) {
			listView.setItemChecked(mActivatedPosition, setAsChecked);
			// Also scrolls the list so the activated row is visible.
			listView.setSelection(mActivatedPosition);
		}
	}

	/** Select all item of current list */
	public void SelectAll() {
		setAllItemsChecked(true);
	}

	/** Unselect all item of current list */
	public void UnselectAll() {
		// Otherwise ReCheckListView checks the tapped rows again on the next load.
		setAllItemsChecked(false);
		// Otherwise ReCheckListView checks the tapped rows again on the next load.
		if (idsChecked != null)
			idsChecked.clear();
	}

	/** Unselect/select all item of current list */
	private void setAllItemsChecked(boolean setAsChecked) {
		// Covers only data rows. Example: 1 header, 10 rows and 1 footer give count 12, and
		// lastCount is 12 - 1 - 1 = 10, so positions 1 to 10 are changed.
		int lastCount = listView.getCount() - listView.getFooterViewsCount() - 1;
		for (int i = headersViewCount; i <= lastCount; i++) {
			listView.setItemChecked(i, setAsChecked);
		}
	}

	public void addIdsToCheck(long[] ids) {
		if (idsChecked != null && ids != null) {
			for (long id : ids) {
				// Ids of 0 or below are skipped, which matches the _id 0 used for CursorHeader
				// placeholder rows.
				if (id > 0)
					idsChecked.add(id);
			}
		}
	}

	/**
	 * Only adds checks and never removes them. It scans every list position and stops once as many
	 * rows are checked as there are remembered ids, for example after the third match for 3 ids.
	 */
	private void ReCheckListView() {
		if (idsChecked != null && !idsChecked.isEmpty()) {
			int i_checked = 0;
			for (int i = 0; i < listView.getCount(); i++) {
				long id = listView.getItemIdAtPosition(i);
				if (idsChecked.contains(id)) {
					listView.setItemChecked(i, true);
					i_checked++;
					if (i_checked == idsChecked.size())
						break;
				}
			}

		}
	}

	public void Unselect() {
		// In single mode, checking the invalid position clears the real checked row. The
		// remembered idsChecked are left alone, so they return on the next load.
		if (getListView().getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
			getListView().setItemChecked(ListView.INVALID_POSITION, true);
		else {
			getListView().clearChoices();
			// Asks for layout so the rows redraw without their checks.
			getListView().requestLayout();
		}
	}

	/**
	 * Select item with entered id on reFresh finished (On onLoadFinished
	 * method)
	 * 
	 * @param checkId
	 * @param isUpdateFragment
	 *            if true call onItemSelected/onItemSelectedSecondPane
	 */
	public void selectWhenFinish(long checkId, boolean isUpdateFragment) {
		// Used by the next onLoadFinished through readCursorPosition, which clears checkId whether
		// or not the id is found.
		this.checkId = checkId;
		UpdateFragment = isUpdateFragment;
	}

	/**
	 * Select item with entered id on reFresh finished
	 * (UpdateFragment = useTwoPanes)
	 * 
	 * @param checkId
	 */
	public void selectWhenFinish(long checkId) {
		selectWhenFinish(checkId, useTwoPanes);
	}

	/**
	 * Read cursor by checkId
	 * 
	 * @param cursor
	 */
	private boolean readCursorPosition(Cursor cursor) {
		// Returns true when onLoadFinished should take the cursor's position as the new selection.
		boolean hasChangedCursor = false;
		if (checkId > 0) {
			try {
				// When the activated row still holds checkId, the result is true only if it is
				// cursor row 0, so the current selection is kept. Example: position 3 with 1
				// header checks row 2; a match there returns false.
				int columnIndex = cursor.getColumnIndex("_id");
				// is the record still at the activated position?
				if (mActivatedPosition == ListView.INVALID_POSITION
						|| (!cursor.moveToPosition(mActivatedPosition
								- headersViewCount))
						|| cursor.getLong(columnIndex) != checkId) {
					// Full scan from the first row: a match returns true with the cursor left on
					// that row, and onLoadFinished reads that row's position.
					if (cursor.moveToFirst()) {
						do {
							if (cursor.getLong(columnIndex) == checkId) {
								hasChangedCursor = true;
								break;
							}
						}
						while (cursor.moveToNext());
						// not found: reset position before the first record
						if (!hasChangedCursor)
							cursor.moveToPosition(-1);

					}
				} else
					hasChangedCursor = (cursor.getPosition() == 0);
			} catch (Exception e) {
				Message.ShowError(e, mContext);
			} finally {
				// Cleared in every case so that a failed or missing match is not retried on later
				// loads.
				checkId = 0;
			}
		}
		return hasChangedCursor;
	}

	// ///////////////////////////////////////////////////////////////////////
	// **** LOADER
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Start Loader
	 * Setta Sort = bundle.getString(KEY_Sort)
	 * @param args
	 */
	protected void StartLoader(Bundle args) {
		// Runs only once per fragment instance; later loads go through Refresh. args must not be
		// null here, unlike in Refresh.
		if (!LoaderInitied) {
			LoaderInitied = true;
			Sort = args.getString(KEY_Sort);
			getLoaderManager().initLoader(LOADER_ID, args, lmCallbacks);
		}
	}

	/**
	 * Start Loader
	 * 
	 * @param forceReload
	 *            - da usare (check if not on loading) se il refresh pertiene un
	 *            args precedente a quello estratto dal metodo GetParameters()
	 * @param clearPreviousSelected
	 *            - Remove check from previous record
	 * @param args
	 */
	protected void Refresh(boolean forceReload, boolean clearPreviousSelected,
			Bundle args) {
		// Unchecks the previously activated row before the reload.
		if (clearPreviousSelected)
			listView.setItemChecked(mActivatedPosition, false);
		Refresh(forceReload, args);
	}

	/**
	 * Start Loader
	 * 
	 * @param forceReload
	 *            - da usare (check if not on loading) se il refresh pertiene un
	 *            args precedente a quello estratto dal metodo GetParameters()
	 * @param args
	 */
	protected void Refresh(boolean forceReload, Bundle args) {
		// The loading text stays until onLoadFinished puts back the normal empty text.
		setEmptyListText(R.string.com_loading);

		// Sort changes only when arguments are given.
		if (args != null)
			Sort = args.getString(KEY_Sort);

		Misc.restartLoader(this, LOADER_ID, args, lmCallbacks, forceReload);
	}

	/**
	 * Cancel loading (destroyLoader if hasRunningLoaders)
	 */
	public void CancelLoader() {
		CancelLoader(false);
	}

	/**
	 * Cancel loading (destroyLoader)
	 * 
	 * @param force
	 *            - if true Cancel loading without LoaderManager::hasRunningLoaders
	 *            check
	 */
	public void CancelLoader(boolean force) {
		// Without force, the loader is destroyed only while the LoaderManager reports running
		// loaders.
		LoaderManager manager = getLoaderManager();

		// check if loader is running
		if (force || manager.hasRunningLoaders())
			manager.destroyLoader(LOADER_ID);
	}

	protected void Filter(String filter, Bundle arguments) {
		// Reloads only when the search text actually changes; Search is updated before Refresh is
		// called.
		if (!Search.equals(filter)) {
			Search = filter;
			Refresh(false, arguments);
		}
	}

	/**
	 * Can be called before the view exists; onActivityCreated attaches the stored listener later.
	 */
	public void setOnScrollViewListener(OnScrollViewListener listener) {
		onScrollViewListener = listener;
		if (listView != null && onScrollViewListener != null)
			listView.setOnScrollListener(onScrollViewListener);
	}

	// ///////////////////////////////////////////////////////////////////////
	// **** OnScrollViewListener
	// ///////////////////////////////////////////////////////////////////////
	public static abstract class OnScrollViewListener implements
			AbsListView.OnScrollListener, ViewTreeObserver.OnScrollChangedListener {

		//listview
		private int previousVisible = 0;

		//onScroll
		boolean scrollUp = true;

		//onScrollChanged
		private int previousScrollY = 0; //onScrollChange
		/**
		 * Stays 0 until setScrollView is called, and onScrollChanged divides by it, so
		 * setScrollView must come first.
		 */
		private int marginY = 0;
		private ScrollView scrollView;
		
		public OnScrollViewListener() {}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}


		public abstract void onScrollUp();

		public abstract void onScrollDown();

		/**
		 * Set scrollView used by onScrollChanged
		 * @param context Activity.this context
		 * @param scrollView scrollView to follow
		 */
		public void setScrollView(Context context, ScrollView scrollView){
			marginY = Misc.getPadding(context, 32);
			this.scrollView = scrollView;
		}


		/**
		 * scrollUp starts true, so onScrollUp fires only after a scroll down. Example: first
		 * visible item 4 then 6 calls onScrollDown, 6 then 8 calls nothing, and 8 then 7 calls
		 * onScrollUp.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			//ListView
			if (firstVisibleItem < previousVisible) {
				if (!scrollUp) {
					scrollUp = true;
					onScrollUp();
				}
			} else if (firstVisibleItem > previousVisible) {
				if (scrollUp) {
					scrollUp = false;
					onScrollDown();
				}
			}
			previousVisible = firstVisibleItem;
		}


		/**
		 * Scroll of the scrollView set by setScrollView, rounded to marginY
		 */
		@Override
		public void onScrollChanged(){
			int scrollY =  scrollView.getScrollY();
			// Rounds down to a multiple of marginY so small movements inside one band cause no
			// call. Example: marginY 48 and scrollY 100 give 96.
			int adjustScroll = scrollY /marginY * marginY;

			if (adjustScroll < previousScrollY ) {
				//up
				if (!scrollUp) {
					scrollUp = true;
					onScrollUp();
					previousScrollY = adjustScroll;
				}
			}else if (adjustScroll > previousScrollY){
				//down
				if (scrollUp) {
					scrollUp = false;
					onScrollDown();
				}
			}
			previousScrollY = adjustScroll;
		}
	}
	
	
	/**
	 * Class for show and hide bottom View (disappear scrolling down and appear scrolling up)
	 */ 
	public static class OnScrollViewListenerBottom extends FragmentBaseList.OnScrollViewListener{
		/**
		 * Slides a view below the list out of sight when scrolling down and back when scrolling
		 * up.
		 */
		private View viewBottom;
		int invisibleY;
		
		/**
		 * The height read here is 0 if the view has not been laid out yet; getInvisibleY reads it
		 * again while it is still 0.
		 */
		public OnScrollViewListenerBottom(View viewBottom){
			this.viewBottom = viewBottom;
			setTopView();
		}
		
		private void setTopView(){
			invisibleY =  viewBottom.getHeight();
		}
	
		@Override
		public void onScrollUp() {
			// Cancels the running animation first so that a quick change of direction does not let
			// the old one finish.
			viewBottom.animate().cancel();
			viewBottom.animate().translationY( 0 );
		}
	
		@Override
		public void onScrollDown() {
			viewBottom.animate().cancel();
			// Moves the view down by its own height, off the bottom edge.
			viewBottom.animate().translationY( getInvisibleY() );
		}
		
		private int getInvisibleY(){
			if (invisibleY == 0)
				setTopView();
			return invisibleY;
		}
		
	}
}
