/*
 * Cursor adapter built from list-based column and view mappings with no flags; it keeps no index,
 * so setIndexKey ignores the key.
 */
package com.service.common.adapters;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class SimpleCursorAdapterNormal extends SimpleCursorAdapterBase {
    public SimpleCursorAdapterNormal(Context context, int layout, Cursor c, List<String> from, List<Integer> to) {
        super(context, layout, c, getArrayString(from), getArrayInt(to), 0);
    }

    @Override
    public void setIndexKey(String colQuery) {
    }
}
