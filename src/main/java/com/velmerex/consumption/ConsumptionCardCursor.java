/*
 * Presents a list of consumption card records as a read-only cursor with seven fixed columns, so
 * each record can be read through the standard typed getters. The column constants are the indexes
 * of the names added in the constructor and the cases in every getter, and the inherited position
 * picks the current record from the list. isNull reports Average or Variation as null when the
 * record's value is missing, and getString, getFloat and getDouble check it before reading.
 * Integer columns are served by getInt and getLong, decimal columns by getFloat and getDouble, and
 * getString serves all seven.
 */
package com.velmerex.consumption;

import android.database.CharArrayBuffer;

import com.service.common.sql.CursorList;

import java.util.ArrayList;
import java.util.List;

public class ConsumptionCardCursor extends CursorList
{
    /**
     * Same list handed to the superclass; every getter indexes it with the inherited position, so
     * cursor rows follow list order.
     */
    private List<DbAdapter.ConsumptionCardData> cards;

    /**
     * Column indexes; they must match the order in which the constructor adds names and the
     * mapping in getType, or a name would point at the wrong value.
     */
    private static final int colRowId = 0;
    private static final int colYear = 1;
    private static final int colMonth = 2;
    private static final int colConsumption = 3;
    private static final int colReadings = 4;
    private static final int colAverage = 5;
    private static final int colVariation = 6;


    public ConsumptionCardCursor(List<DbAdapter.ConsumptionCardData> cards)
    {
        super(cards);
        this.cards = cards;

        // Names are added in index order, so "_id" lands at index 0 and "Variation" at index 6.
        columnsNames = new ArrayList<>();
        columnsNames.add("_id");
        columnsNames.add("Year");
        columnsNames.add("Month");
        columnsNames.add("Consumption");
        columnsNames.add("Readings");
        columnsNames.add("Average");
        columnsNames.add("Variation");
    }


    @Override
    public byte[] getBlob(int columnIndex)
    {
        // Every column, valid or not, yields an empty array.
        return new byte[0];
    }

    @Override
    public String getString(int columnIndex)
    {
        // Stays null when isNull is true or the index is not one of the seven columns; for
        // example, a record with no average returns null for column 5, and month 7 returns "7" for
        // both column 0 and column 2.
        String value = null;
        if (!isNull(columnIndex))
            switch (columnIndex)
            {
                case colYear:
                    value = String.valueOf(cards.get(position).optionDates.mData.Year);
                    break;

                // the row id is reported as the month
                case colRowId:
                case colMonth:
                    value = String.valueOf(cards.get(position).optionDates.mData.Month);
                    break;

                case colConsumption:
                    value = String.valueOf(cards.get(position).getConsumption());
                    break;

                case colReadings:
                    value = String.valueOf(cards.get(position).readings);
                    break;

                case colAverage:
                    value = String.valueOf(cards.get(position).average);
                    break;

                case colVariation:
                    value = String.valueOf(cards.get(position).variation);
                    break;

                default:
                    break;
            }
        return value;
    }

    @Override
    public short getShort(int columnIndex)
    {
        // Every column reads as 0.
        return (short)0;
    }

    @Override
    public int getInt(int columnIndex)
    {
        // Only the row id, month, year and readings columns are mapped, so consumption, average
        // and variation read as 0 here even when set, as does any unknown index.
        int value = 0;
        switch (columnIndex)
        {
            case colRowId:
            case colMonth:
                value = cards.get(position).optionDates.mData.Month;
                break;

            case colYear:
                value = cards.get(position).optionDates.mData.Year;
                break;

            case colReadings:
                value = cards.get(position).readings;
                break;

            default:
                break;
        }
        return value;
    }

    @Override
    public long getLong(int columnIndex)
    {
        // Same column mapping as getInt, widened to long.
        long value = 0;
        switch (columnIndex)
        {
            case colRowId:
            case colMonth:
                value = cards.get(position).optionDates.mData.Month;
                break;
            case colYear:
                value = cards.get(position).optionDates.mData.Year;
                break;

            case colReadings:
                value = cards.get(position).readings;
                break;

            default:
                break;
        }
        return value;
    }

    @Override
    public float getFloat(int columnIndex)
    {
        // Only the three decimal columns are mapped, so integer columns and unknown indexes read
        // as 0, and a null average or variation also reads as 0.
        float value = 0;
        if (!isNull(columnIndex))
            switch (columnIndex)
            {
                case colConsumption:
                    value = (float)cards.get(position).getConsumption();
                    break;

                case colAverage:
                    if (cards.get(position).average != null)
                        value = cards.get(position).average.floatValue();
                    break;

                case colVariation:
                    if (cards.get(position).variation != null)
                        value = cards.get(position).variation.floatValue();
                    break;

                default:
                    break;
            }
        return value;
    }

    @Override
    public double getDouble(int columnIndex)
    {
        // Same mapping as getFloat, kept at double precision.
        double value = 0;
        if (!isNull(columnIndex))
            switch (columnIndex)
            {
                case colConsumption:
                    value = cards.get(position).getConsumption();
                    break;

                case colAverage:
                    if (cards.get(position).average != null)
                        value = cards.get(position).average.doubleValue();
                    break;

                case colVariation:
                    if (cards.get(position).variation != null)
                        value = cards.get(position).variation.doubleValue();
                    break;

                default:
                    break;
            }
        return value;
    }

    @Override
    public int getType(int columnIndex)
    {
        // Types are fixed per column and do not consult isNull, so a missing average still reports
        // FIELD_TYPE_FLOAT; any index outside 0 to 6 reports FIELD_TYPE_NULL.
        int type;
        switch (columnIndex)
        {
            case colRowId:
            case colYear:
            case colMonth:
            case colReadings:
                type = FIELD_TYPE_INTEGER;
                break;

            case colConsumption:
            case colAverage:
            case colVariation:
                type = FIELD_TYPE_FLOAT;
                break;

            default:
                type = FIELD_TYPE_NULL;
                break;
        }
        return type;
    }

    @Override
    public boolean isNull(int columnIndex)
    {
        // Only Average and Variation can be null; every other index, including out-of-range ones,
        // reports not-null.
        boolean value = false;
        switch (columnIndex)
        {
            case colAverage:
                if (cards.get(position).average == null)
                    value = true;
                break;

            case colVariation:
                if (cards.get(position).variation == null)
                    value = true;
                break;

            default:
                break;
        }
        return value;
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
    {
    }
}
