/*
 * Cursor adapter that also serves as a SectionIndexer, passing section queries to a LetterIndexer
 * built from the cursor, the index key column and the alphabet string resource. swapCursor and
 * setIndexKey keep the indexer on the current cursor and column.
 */
package com.service.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.service.common.LetterIndexer;
import com.service.common.R;

import java.util.List;

public class SimpleCursorAdapterIndex extends SimpleCursorAdapterBase implements SectionIndexer {
    private LetterIndexer mAlphabetIndexer;

    public SimpleCursorAdapterIndex(Context context, int layout, Cursor c, List<String> from, List<Integer> to,
                                    int flags, String indexKey) {
        this(context, layout, c, getArrayString(from), getArrayInt(to), flags, indexKey);
    }

    public SimpleCursorAdapterIndex(Context context, int layout, Cursor c, String[] from, int[] to,
                                    int flags, String indexKey) {
        super(context, layout, c, from, to, flags);
        mAlphabetIndexer = new LetterIndexer(c, indexKey, context.getString(R.string.com_alphabet));
    }

    /**
     * Points the indexer at the new cursor before the base class swaps it.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        mAlphabetIndexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public void setIndexKey(String colQuery) {
        mAlphabetIndexer.setIndexKey(colQuery);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    /**
     * Positions at or past the end map to section 0 without asking the indexer; with 10 rows,
     * position 10 gives 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        return getCount() <= position ? 0 : mAlphabetIndexer.getSectionForPosition(position);
    }
}
