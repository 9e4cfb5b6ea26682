/*
 * Maps each column of a cursor's current row to a numeric type code, and offers checked-count
 * helpers for a ListView. getColsType delegates each column to getColType. getColsType1 applies
 * the same rules, except that float columns always keep FIELD_TYPE_FLOAT.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.ListView;

public class Misc11 {
	protected static int getCheckedItemCount(ListView listView) {
		return listView.getCheckedItemCount();
	}

	protected static boolean AtLeastOneChecked(ListView listView) {
		return listView.getCheckedItemCount() > 0;
	}

	/**
	 * Cursor.getType reports the value stored in the current row, so the cursor must sit on a row.
	 * A column that is null there gets FIELD_TYPE_NULL even if other rows hold numbers.
	 */
	public static int[] getColsType1(Cursor cursor) {
		String[] names = cursor.getColumnNames();
		int[] cols = new int[cursor.getColumnCount()];
		int type, j;

		for (String name: names) {
			j = cursor.getColumnIndex(name);
			type = cursor.getType(j);

			switch (type) {
				case Cursor.FIELD_TYPE_NULL:
					cols[j] = type;
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					switch (name) {
						case "_id":
							cols[j] = 8;
							break;
						case "Disabled":
							cols[j] = 1;
							break;
						default:
							if(name.startsWith("id"))
								cols[j] = 8;
							else
								cols[j] = 1;
							break;
					}
					break;
				case Cursor.FIELD_TYPE_FLOAT:
				case Cursor.FIELD_TYPE_STRING:
					cols[j] = type;
					break;
				default:
					cols[j] = -1;
					break;
			}
		}

		return cols;
	}


	public static int[] getColsType(Cursor cursor) {
		String[] names = cursor.getColumnNames();
		int[] cols = new int[cursor.getColumnCount()];
		int j;

		for (String name: names) {
			j = cursor.getColumnIndex(name);
			cols[j] = getColType(cursor, name, j);
		}

		return cols;
	}

	public static int getColType(Cursor cursor, String name, int j) {
		int type = cursor.getType(j);

		switch (type) {
			case Cursor.FIELD_TYPE_NULL:
				return type;
			// Integer columns named _id, or starting with lowercase id, give 8; all others give 1,
			// the FIELD_TYPE_INTEGER value. For example, idGroup gives 8 and Disabled gives 1.
			case Cursor.FIELD_TYPE_INTEGER:
				switch (name) {
					case "_id":
						return 8;
					case "Disabled":
						return 1;
					default:
						if(name.startsWith("id"))
							return 8;
						else
							return 1;
				}
			// Float columns starting with dbl give 9, as dblPrice does; others give 2, the
			// FIELD_TYPE_FLOAT value.
			case Cursor.FIELD_TYPE_FLOAT:
				if(name.startsWith("dbl"))
					return 9;
				else
					return 2;
			case Cursor.FIELD_TYPE_STRING:
				return type;
			default:
				return -1;
		}
	}

}
