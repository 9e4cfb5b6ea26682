/*
 * Imports readings or meters from a sheet of a spreadsheet file chosen by the user.
 * getItemsToImport and getHowToImport describe both kinds, and the listener from GetImportListener
 * sends the chosen file, kind and sheet to importReadings or importMeters. Each import opens a
 * DbAdapter and, once the file opens, reads the sheet row by row. Each row that passes its checks
 * is imported, successes are counted and failures recorded on the shared ProgressImport, the
 * progress steps once per row, and the adapter is closed in finally. The base class's fileResult
 * is saved and restored with the instance state.
 */
package com.velmerex.consumption.preferences;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.excelxlsx.ExcelXLSX;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.Local;
import com.velmerex.consumption.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportPreference extends ImportPreferenceBase {

	public static final String IMPORT_READINGS = "IMPORT_READINGS_RM";
	public static final String IMPORT_METERS = "IMPORT_METERS_RM";

	/**
	 * Ids given to each ImportItem and switched on in the import listener to pick the import
	 * routine.
	 */
	public static final int ItemReadings = 0;
	public static final int ItemMeters = 1;

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
	}

	public ImportPreference(PreferenceFragment mFragment) {
		super(mFragment);
	}
	
	@Override
	public List<ImportItem> getItemsToImport() {
		List<ImportItem> items = new ArrayList<>();
		items.add(new ImportItem(ItemReadings, R.string.loc_reading_plural, IMPORT_READINGS));
		items.add(new ImportItem(ItemMeters, R.string.loc_meter_plural, IMPORT_METERS));
		return items;
	}
	
	@Override
	public List<iStringBuilder> getHowToImport() {
		List<iStringBuilder> howTo = new ArrayList<>();
		howTo.add(GetHowToReadings());
		howTo.add(GetHowToMeters());
		return howTo;
	}

	@Override
	public OnClickImportListener GetImportListener() {
		return new OnClickImportListener() {
			@Override
			public void onClick(IOFiles.FileResult inputFile, final int TypeFile, final int sheetSelected, final ProgressImport progress) {
				// Any other TypeFile matches no case, so nothing is imported.
				switch (TypeFile) {
				case ItemReadings:
						importReadings(mActivity, inputFile, sheetSelected, progress);					
					break;
				case ItemMeters:
					importMeters(mActivity, inputFile, sheetSelected, progress);
					break;
				}
			}
		};
	}
	
	/**
	 * Lists the readings sheet columns in order, which lines up with the column indexes 0 to 4
	 * that importReadings reads.
	 */
	private iStringBuilder GetHowToReadings() {
		iStringBuilder stringBuilder = new iStringBuilder(mContext);
		stringBuilder.appendTitle(R.string.loc_reading_plural).appendInfoLong(R.string.loc_import_reading);
		stringBuilder.appendColumn(R.string.com_date);
		stringBuilder.appendColumn(R.string.loc_reading_meter);
		stringBuilder.appendColumn(R.string.loc_meter);
		stringBuilder.appendInfo(R.string.com_name_2).appendInfoLong(R.string.loc_meter_import);
		stringBuilder.appendColumn(R.string.loc_meterType);
		stringBuilder.appendInfoLong(R.string.loc_meterType_import);
		stringBuilder.appendColumn(R.string.com_notes_2);
		return stringBuilder;
	}

	/**
	 * Lists the meters sheet columns in order, which lines up with the column indexes 0 to 5 that
	 * importMeters reads.
	 */
	private iStringBuilder GetHowToMeters() {
		iStringBuilder stringBuilder = new iStringBuilder(mContext);
		stringBuilder.appendTitle(R.string.loc_meter_plural).appendColumn(R.string.com_name_2);
		stringBuilder.appendColumn(R.string.com_number).appendInfo(R.string.com_import_uniqueNumber);
		stringBuilder.appendColumn(R.string.loc_meterType);
		stringBuilder.appendInfoLong(R.string.loc_meterType_import);
		stringBuilder.appendColumn(R.string.loc_meter_group_plural);
		stringBuilder.appendColumn(R.string.loc_Digits);
		stringBuilder.appendInfo(R.string.loc_Digits_import);
		stringBuilder.appendColumn(R.string.com_notes_2);
		return stringBuilder;
	}

	
	private static void importReadings(Context context, IOFiles.FileResult inputFile, final int sheetSelected, final ProgressImport progress) {
		final DbAdapter mDbHelper = new DbAdapter(context, false);
		// These values carry over from row to row: the meter is looked up only when column 2 or 3
		// changes. A row with an empty name reuses the previous row's meter, or id 0 if none was
		// found yet.
		String lastMeterName = "";
		int lastMeterNumber = 0;
		int nDigitsDecimal = 0;
		int nDigitsLiter = 3;
		long mIdMeter = 0;
		try {
			mDbHelper.open();
			ExcelXLSX.Workbook wb  = new ExcelXLSX.Workbook();
			if (inputFile.open(context, wb)) {
				Iterator<ExcelXLSX.Workbook.Worksheet.Row> itRow = wb.getWorksheetId(sheetSelected).getRows().iterator();
				while (itRow.hasNext()) {
					final ExcelXLSX.Workbook.Worksheet.Row row = itRow.next();
					DateTime.Data dateReading = getValueDate(context, row, 0);
					// Rows with no date in column 0 are skipped but still step the progress.
					if (!dateReading.IsEmpty()) {
						final String meterName = row.getValue(2, "");
						final int meterNumber = row.getValue(3, 0);

						// Prima di fare il controllo sul ID del medidore fare il controllo sul nome e numero
						if (!sStrings.isEmpty(meterName) && (!sStrings.equals(lastMeterName, meterName) || lastMeterNumber != meterNumber)) {
							// Recupero ID del contatore
							lastMeterName = row.getValue(2, "");
							// An existing meter supplies its id and DigitsDecimal. Otherwise a new
							// meter is created and nDigitsDecimal is reset to 0, so its readings
							// get scaled below.
							Cursor cur = mDbHelper.fetchMeter(meterName, meterNumber);
							if (cur != null && cur.isFirst()) {
								mIdMeter = cur.getLong(cur.getColumnIndex("_id"));
								nDigitsDecimal = cur.getInt(cur.getColumnIndex("DigitsDecimal"));
							} else {
								mIdMeter = mDbHelper.createMeter(meterName, meterNumber);
								nDigitsDecimal = 0;
							}
							if (cur != null)
								cur.close();
							// The scaling digits depend on the column 3 value, not on the meter
							// found.
							nDigitsLiter = Local.GetDigitsLiter(Local.Hydrometer.GetUnitMeasure(context, meterNumber));
							lastMeterNumber = meterNumber;
						}
						
						
						double valueReading = 0;
						Double value2 = null;
						Double value3 = null;
						// Column 1 may hold up to three values split on "|". For example,
						// "12.5|3|4" gives 12.5, 3 and 4, and any parts after the third are
						// ignored. An empty text value is read as a number instead, with 0 as the
						// default.
						String readings = row.getValue(1, "");
						if (!sStrings.isEmpty(readings)) {
							String[] values = readings.split("\\|");
							valueReading = Misc.GetDouble(values[0]);
							if (values.length > 1) {
								value2 = Misc.GetDouble(values[1]);
							}
							if (values.length > 2) {
								value3 = Misc.GetDouble(values[2]);
							}
						} else {
							valueReading = row.getValue(1, 0D);
						}
						
						// Conversione lettura
						if (nDigitsDecimal == 0) { // nDigitsDecimal è popolato solo se si sta aggiornando il contatore
							valueReading *= Local.GetDecimalLiters(nDigitsLiter);
							
							if (value2 != null)
								value2 *= Local.GetDecimalLiters(nDigitsLiter);
							if (value3 != null)
								value3 *= Local.GetDecimalLiters(nDigitsLiter);
						}

						// Column 4 is passed as the notes. A false result records the row as
						// failed instead of counting it.
						if (mDbHelper.importReading(dateReading, valueReading, value2, value3, mIdMeter, row.getValue(4, ""))) {
							progress.Imported++;
						} else {
							progress.addRowFailed(row);						
						}
					}
					progress.Performstep();
				}
			}
		} catch (Exception ex) {
			// The first exception ends the loop, so later rows are not read. Counts already
			// reached on progress remain.
			Message.ShowError(ex, context);
		} finally {
			mDbHelper.close();
		}
	}

	private static void importMeters(Context context, IOFiles.FileResult inputFile, final int sheetSelected, final ProgressImport progress) {
		DbAdapter mDbHelper = new DbAdapter(context, false);
		// Caches the group of the previous row, so the group is looked up only when the group name
		// changes.
		long mIdGroup = 0;
		String lastMeterNameGroup = "";
		try {
			mDbHelper.open();
			ExcelXLSX.Workbook wb  = new ExcelXLSX.Workbook();
			if (inputFile.open(context, wb)) {				
				Iterator<ExcelXLSX.Workbook.Worksheet.Row> itRow = wb.getWorksheetId(sheetSelected).getRows().iterator();
				while (itRow.hasNext()) {
					final ExcelXLSX.Workbook.Worksheet.Row row = itRow.next();
					final String meterName = row.getValue(0, "");
					if (!sStrings.isEmpty(meterName)) {
						//   Se viene indicato il nome del gruppo allora lo cerco
						String meterNameGroup = row.getValue(3, "");
						// An empty group name gives the meter group 0 and clears the cache, so the
						// next named group is looked up again.
						if (sStrings.isEmpty(meterNameGroup)) {
							mIdGroup = 0;
							lastMeterNameGroup = "";
						} else if (!lastMeterNameGroup.equals(meterNameGroup)) {
							// A result of 0 means no group was found, so a group with that name is
							// created.
							mIdGroup = mDbHelper.getIdGroup("meters_group", meterNameGroup);
							// Se non esiste il gruppo lo creo 
							if (mIdGroup == 0)
								mIdGroup = mDbHelper.createGroupMeter(meterNameGroup);
							lastMeterNameGroup = meterNameGroup;
						}
						
						// Columns 0 to 5 hold name, number, type id, group name, digits and notes.
						// The group name in column 3 is replaced by the resolved mIdGroup.
						if (mDbHelper.importMeter(
									meterName, row.getValue(1, ""),		// name and number
									row.getValue(2, 0), 	// Id type
									mIdGroup, 					// Id Group
									row.getValue(4, 0), 		// Digits
									row.getValue(5, ""))) {     // Notes
							progress.Imported++;
						} else {
							progress.addRowFailed(row);						
						}
					}
					progress.Performstep();
				}
			}
		} catch (Exception ex) {
			Message.ShowError(ex, context);
		} finally {
			mDbHelper.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Nothing is saved while fileResult is null.
		if (fileResult != null)
			fileResult.saveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// A new FileResult is always built from the bundle, even when nothing was saved into it.
		fileResult = new IOFiles.FileResult(state);
	}
}
