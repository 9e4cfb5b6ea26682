/*
 * Shows a cursor whose rows with _id 0 act as section headers, drawn from a separate layout and
 * counted as a second view type. The adapter keeps its own reference to the current cursor and the
 * index of its _id column, set in the constructor and in swapCursor, and getCount and
 * getItemViewType read that reference. newView and getItemViewType both decide by the _id value,
 * and header rows are clickable only when headerEnabled is true.
 */
package com.service.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import com.service.base.Message;

import java.util.List;

public class SimpleCursorAdapterHeader extends SimpleCursorAdapterBase {
    public static final int HEADER_INDEX = 0;
    private int ROW_INDEX = 1;
    private int mLayoutHeader;
    private LayoutInflater mInflater;
    /**
     * Column index of _id in the tracked cursor; a null cursor leaves the previous value in place.
     */
    private int colId;
    private boolean headerEnabled;
    private Cursor mCursor;

    public SimpleCursorAdapterHeader(Context context, int layout, int layoutHeader,
                                     Cursor c, String[] from, int[] to, boolean headerEnabled) {
        super(context, layout, c, from, to, 0);
        setCursor(c);
        mInflater = LayoutInflater.from(context);
        mLayoutHeader = layoutHeader;
        this.headerEnabled = headerEnabled;
    }

    public SimpleCursorAdapterHeader(@NonNull Context context, int layout, int layoutHeader,
                                     Cursor c, @NonNull String[] from, @NonNull int[] to) {
        this(context, layout, layoutHeader, c, from, to, false);
    }

    public SimpleCursorAdapterHeader(@NonNull Context context, int layout, int layoutHeader,
                                     Cursor c, List<String> from, List<Integer> to) {
        this(context, layout, layoutHeader, c,
                getArrayString(from),
                getArrayInt(to));
    }

    public SimpleCursorAdapterHeader(@NonNull Context context, int layout, int layoutHeader,
                                     Cursor c, List<String> from, List<Integer> to, boolean headerEnabled) {
        this(context, layout, layoutHeader, c,
                getArrayString(from),
                getArrayInt(to),
                headerEnabled);
    }

    /**
     * Updates the tracked cursor and column index before the base class swaps, so getCount and the
     * header checks use the new cursor.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        setCursor(c);
        return super.swapCursor(c);
    }

    private void setCursor(Cursor c) {
        mCursor = c;
        if (c != null) {
            colId = c.getColumnIndex("_id");
        }
    }

    /**
     * The base class has already moved cursor to the row being built, so its _id decides between
     * the header layout and the normal one.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (IsHeader(cursor)) {
            return mInflater.inflate(mLayoutHeader, parent, false);
        } else {
            return super.newView(context, cursor, parent);
        }
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * A null cursor disables every row; an error while reading the row is shown to the user and
     * the row counts as disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        try {
            // Header rows are only clickable when headerEnabled is set
            return mCursor != null &&
                    (headerEnabled || getItemViewType(position) != HEADER_INDEX);
        } catch (Exception lE) {
            Message.ShowError(lE, context);
            return false;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return headerEnabled;
    }

    /**
     * Moves the tracked cursor to position and reads its _id, leaving the cursor there. A null
     * cursor, a position the cursor cannot reach, or an error all give HEADER_INDEX.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = HEADER_INDEX;
        try {
            if (mCursor != null) {
                if (mCursor.moveToPosition(position)) {
                    if (!IsHeader(mCursor)) {
                        viewType = ROW_INDEX;
                    }
                }
            }
        } catch (Exception lE) {
            Message.ShowError(lE, context);
        }
        return viewType;
    }

    private boolean IsHeader(Cursor cursor) {
        long recordId = cursor.getLong(colId);
        return IsHeader(recordId);
    }

    /**
     * Lets a context-menu handler skip header rows by the row id in menuInfo; anything other than
     * an AdapterContextMenuInfo makes the cast throw.
     */
    public static boolean IsHeader(ContextMenu.ContextMenuInfo menuInfo) {
        return IsHeader(((AdapterView.AdapterContextMenuInfo) menuInfo).id);
    }

    /**
     * An id of 0 marks a header; any other value, negative ones included, is a normal row.
     */
    public static boolean IsHeader(long recordId) {
        return recordId == 0;
    }

    /**
     * Two types, matching HEADER_INDEX 0 and ROW_INDEX 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header lists keep no index, so the key is ignored.
     */
    @Override
    public void setIndexKey(String indexKey) {
    }
}
