/*
 * Checked-item helpers for a ListView that test every position with isItemChecked, plus a column
 * type mapping read straight from an SQLite cursor window. Each checked-item loop runs from the
 * last position to the first, so ids come out in descending position order. getColsType uses the
 * same integer and float codes as Misc11: 8 or 1 for integers, 9 or 2 for floats.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

import java.util.ArrayList;

public class Misc7 {
    protected static int getCheckedItemCount(ListView listView) {
        int checkedCount = 0;
        for (int i = listView.getCount() - 1; i >=0 ; i--) {
            if(listView.isItemChecked(i)) {
                checkedCount++;
            }
        }
        return checkedCount;
    }

    protected static boolean AtLeastOneChecked(ListView listView) {
        for (int i = listView.getCount() - 1; i >=0 ; i--) {
            if(listView.isItemChecked(i)) return true;
        }
        return false;
    }

    /**
     * Ids go into a list first because their count is unknown until the loop ends. They are then
     * copied into a primitive array of exactly that size.
     */
    protected static long[] getCheckedItemIds(ListView listView) {
        ArrayList<Long> arrayList = new ArrayList<>();
        for (int i = listView.getCount() - 1; i >=0 ; i--) {
            if(listView.isItemChecked(i)) {
                arrayList.add(listView.getItemIdAtPosition(i));
            }
        }

        long[] longArray = new long[arrayList.size()];
        int j = 0;
        for (long id:arrayList) {
            longArray[j] = id;
            j++;
        }
        return longArray;
    }


    /**
     * Each id is prefixed with a comma, and the leading comma is cut at the end. With positions 1
     * and 3 checked, holding ids 10 and 30, the loop builds ",30,10" and returns "30,10". With
     * nothing checked it returns an empty string.
     */
    protected static String GetCheckedListIds(ListView listView) {
        String CheckedListIds = "";
        long _id;
        for (int i = listView.getCount() - 1; i >=0 ; i--) {
            if(listView.isItemChecked(i)) {
                _id = listView.getItemIdAtPosition(i);
                CheckedListIds += "," + String.valueOf(_id);
            }
        }
        if (CheckedListIds.length() != 0) {
            CheckedListIds = CheckedListIds.substring(1);
        }

        return CheckedListIds;
    }


    public static int[] getColsType(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        int[] cols = new int[cursor.getColumnCount()];
        int colIndex;

        // The cast requires an SQLiteCursor, and any other Cursor throws ClassCastException. The
        // window is read at the cursor's current position, so the cursor must sit on a row that
        // window holds.
        CursorWindow win = ((SQLiteCursor) cursor).getWindow();
        int wi = cursor.getPosition();
        for (String name: names) {
            colIndex = cursor.getColumnIndex(name);

            // The checks run in the order null, string, long, float, blob, and the first match
            // sets the code. A column matching none of them keeps 0, the FIELD_TYPE_NULL value.
            if (win.isNull(wi, colIndex)) {
                cols[colIndex] = Cursor.FIELD_TYPE_NULL;
            }
            else if (win.isString(wi, colIndex)) {
                cols[colIndex] = Cursor.FIELD_TYPE_STRING;
            }
            else if (win.isLong(wi, colIndex)) {
                switch (name) {
                    case "_id":
                        cols[colIndex] = 8;
                        break;
                    case "Disabled":
                        cols[colIndex] = 1;
                        break;
                    default:
                        if(name.startsWith("id"))
                            cols[colIndex] = 8;
                        else
                            cols[colIndex] = 1;
                        break;
                }
            }
            else if (win.isFloat(wi, colIndex)) {
                if(name.startsWith("dbl"))
                    cols[colIndex] = 9;
                else
                    cols[colIndex] = 2;
            }
            else if (win.isBlob(wi, colIndex)) {
                cols[colIndex] = Cursor.FIELD_TYPE_BLOB;
            }
        }

        return cols;
    }



}
