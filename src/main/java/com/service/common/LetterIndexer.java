package com.service.common;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * AlphabetIndexer over a column named rather than numbered. Without a cursor, or when the column
 * is null or not in the cursor, there are no sections and every lookup gives 0.
 */
public class LetterIndexer extends AlphabetIndexer {
	private String columnName;

	public LetterIndexer(Cursor cursor, String columnName, String alphabet) {
		super(cursor, -1, alphabet);
		this.columnName = columnName;
		mColumnIndex = getColumnIndex(cursor);
	}

	@Override
	public void setCursor(Cursor cursor) {
		// Also clears the cached sections.
		super.setCursor(cursor);
		mColumnIndex = getColumnIndex(cursor);
	}

	public void setIndexKey(String columnName) {
		this.columnName = columnName;
		setCursor(mDataCursor);
	}

	private int getColumnIndex(Cursor cursor) {
		if (cursor == null || columnName == null)
			return -1;
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public Object[] getSections() {
		return mColumnIndex < 0 ? new String[0] : super.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mColumnIndex < 0 ? 0 : super.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mColumnIndex < 0 ? 0 : super.getSectionForPosition(position);
	}
}
