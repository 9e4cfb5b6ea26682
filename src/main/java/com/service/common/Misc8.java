/*
 * Checked-item helpers that take everything from ListView.getCheckedItemIds. The count and the
 * comma-joined string therefore reflect only the ids that call returns, in its order, and the
 * string is empty when nothing is checked.
 */
package com.service.common;

import android.widget.ListView;

public class Misc8 {
	protected static int getCheckedItemCount(ListView listView) {
	    return listView.getCheckedItemIds().length;
	}

	protected static boolean AtLeastOneChecked(ListView listView) {
	    return listView.getCheckedItemIds().length > 0;
	}

	protected static long[] getCheckedItemIds(ListView listView) {
		return listView.getCheckedItemIds();
	}


	protected static String GetCheckedListIds(ListView listView) {
		String CheckedListIds = "";
		for (long id: listView.getCheckedItemIds()) {
			CheckedListIds += "," + String.valueOf(id);
		}
		if (!CheckedListIds.isEmpty()) {
			CheckedListIds = CheckedListIds.substring(1);
		}

		return CheckedListIds;
	}
}
