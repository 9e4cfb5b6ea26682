/*
 * Shared base for the cursor adapters: it keeps the context for subclasses and turns list-based
 * column and view id mappings into the arrays SimpleCursorAdapter needs.
 */
package com.service.common.adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

public abstract class SimpleCursorAdapterBase extends SimpleCursorAdapter implements IndexKey {
    protected Context context;

    public SimpleCursorAdapterBase(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    public static String[] getArrayString(List<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Unboxes each entry in order; a null entry throws NullPointerException.
     */
    public static int[] getArrayInt(List<Integer> list) {
        int[] i_ret = new int[list.size()];
        int l_i = 0;
        for (Integer lI : list) {
            i_ret[l_i++] = lI;
        }
        return i_ret;
    }
}
