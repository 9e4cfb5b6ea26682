/*
 * Tests the settings import page end to end: each test builds an .xlsx with ExcelXLSX, pick saves
 * it to the cache and hands it back as the picker result, confirm accepts the sheet dialog and
 * waits for the import to finish, and table flattens the database into text for comparison. Sheets
 * named IMPORT_METERS and IMPORT_READINGS are matched and checked automatically; otherwise the
 * test checks ItemMeters or ItemReadings itself. Meter rows hold name, number, type, group, digits
 * and notes; reading rows hold a yyyymmdd date, value, meter name or number, type and notes.
 */
package com.velmerex.consumption.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;

import com.service.common.preferences.MainPreferencesBase;
import com.service.excelxlsx.ExcelXLSX;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings > Import reads meters and readings from an .xlsx made with ExcelXLSX. */
@RunWith(RobolectricTestRunner.class)
public class ImportPreferenceTest {
	@Test
	public void importsMatchedSheetsAndReportsUnreadableLine() throws Exception {
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class).setup().get();
		Preference item = settings.mPreference.findPreference("PREFS_IMPORT");
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		// Clicking the import item starts a second settings activity, and that started intent
		// opens the import page.
		MainPreferencesBase page = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		// Columns map as shown by the expected table: Boiler, number G7, type 1, group Cellar, 6
		// digits, notes "basement".
		row(wb.addWorksheet(ImportPreference.IMPORT_METERS), 1, "Boiler", "G7", 1, "Cellar", 6, "basement");
		ExcelXLSX.Workbook.Worksheet readings = wb.addWorksheet(ImportPreference.IMPORT_READINGS);
		row(readings, 1, "Date", "Reading", "Meter", "Type", "Notes");
		row(readings, 2, 20260105, 7.5, "", 1, "no meter named yet");
		row(readings, 3, 20260105, 1500.5, "Boiler", 1, "jan");
		// The date may also arrive as text.
		row(readings, 4, "20260205", 1600, "Boiler", 1, "feb");
		row(readings, 5, 20260105, 42, "Solar", 2, "");
		pick(page, wb);
		// Both sheets were matched by name and are offered checked.
		AlertDialog sheets = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, sheets.getListView().getCount());
		assertTrue(sheets.getListView().isItemChecked(0) && sheets.getListView().isItemChecked(1));
		confirm(sheets);

		String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(result, result.contains(page.getResources().getQuantityString(R.plurals.plurals_import_Result, 4, 4)));
		assertTrue(result, result.endsWith(page.getString(R.string.com_import_Failed_lines) + " 2"));
		// Months are stored from 0, so 20260105 shows as 2026-0-5. Boiler's 1500.5 is stored as
		// 1500500.0, while Solar, created from its reading alone with 5 digits, keeps 42.0.
		assertEquals("Boiler|G7|1|6|basement|Cellar|2026-0-5|1500500.0|jan\n" +
				"Boiler|G7|1|6|basement|Cellar|2026-1-5|1600000.0|feb\n" +
				"Solar|null|2|5|null|null|2026-0-5|42.0|null\n", table(page, "m.Name <> 'Home'"));
	}

	@Test
	public void sheetsChosenByHandUpdateExistingMetersAndReadings() throws Exception {
		MainPreferencesBase page = Robolectric.buildActivity(MainPreferencesBase.class, new Intent("PREFS_IMPORT")).setup().get();
		DbAdapter db = new DbAdapter(page, false);
		db.open();
		long kitchen = db.createMeter(db.GetValuesMeter("Kitchen", "K1", 1, 0L, 0, 0, 7, 2, 1, 0, 0, 0, 0, null));
		db.importReading(new com.service.common.DateTime.Data(2026, 0, 5), 100, null, null, kitchen, "old");
		db.close();

		// Sheet names that match nothing: the user says what the first sheet holds.
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		// Type and digits of 0 and an empty number and group; the expected table shows type 0
		// taken and the existing 7 digits kept.
		row(wb.addWorksheet("Sheet1"), 1, "Kitchen", "", 0, "", 0, "under the sink");
		pick(page, wb);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getListView().setItemChecked(ImportPreference.ItemMeters, true);
		confirm(choice);
		// Here the result arrives as a toast counting 1.
		assertEquals(page.getResources().getQuantityString(R.plurals.plurals_import_Result, 1, 1), ShadowToast.getTextOfLatestToast());

		wb = new ExcelXLSX.Workbook();
		// Date 20260105 is the same day as the existing reading, so that reading is replaced.
		row(wb.addWorksheet("Sheet1"), 1, 20260105, 123.45, "K1", 0, "new");   // found by its number
		pick(page, wb);
		choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getListView().setItemChecked(ImportPreference.ItemReadings, true);
		confirm(choice);

		// Updated, not added: enabled again, digits kept, notes set; the day's reading replaced,
		// unscaled as the meter has decimal digits.
		assertEquals("Kitchen|K1|0|7|under the sink|null|2026-0-5|123.45|new\n", table(page, "m.Name = 'Kitchen' AND m.Disabled = 0"));
	}

	/** A meter without a group between two of one group; a meter first named by a reading. */
	@Test
	public void groupAfterAMeterWithoutOneIsKeptAndNewMetersGetBothWarnings() throws Exception {
		MainPreferencesBase page = Robolectric.buildActivity(MainPreferencesBase.class, new Intent("PREFS_IMPORT")).setup().get();
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		ExcelXLSX.Workbook.Worksheet meters = wb.addWorksheet(ImportPreference.IMPORT_METERS);
		row(meters, 1, "Boiler", "B1", 1, "Cellar", 5, "");
		row(meters, 2, "Tap", "T1", 0, "", 5, "");
		row(meters, 3, "Pump", "P1", 0, "Cellar", 5, "");
		// Solar appears only in a reading, so it is created there and must get the default warning
		// limits checked below.
		row(wb.addWorksheet(ImportPreference.IMPORT_READINGS), 1, 20260105, 42, "Solar", 2, "");
		pick(page, wb);
		// Both sheets are matched by name, so OK can be pressed without changing the choice.
		confirm(ShadowAlertDialog.getLatestAlertDialog());

		assertEquals("Boiler|B1|1|5|null|Cellar|null|null|null\n" +
				"Pump|P1|0|5|null|Cellar|null|null|null\n" +
				"Tap|T1|0|5|null|null|null|null|null\n", table(page, "m.Number IS NOT NULL"));
		DbAdapter db = new DbAdapter(page, false);
		db.open();
		try (Cursor c = db.rawQuery("SELECT Warning1Above, Warning2Above FROM meters WHERE Name = 'Solar'", (String[]) null)) {
			assertTrue(c.moveToFirst());
			assertEquals(DbAdapter.warning1AboveDefault, c.getInt(0));
			assertEquals(DbAdapter.warning2AboveDefault, c.getInt(1));
		} finally {
			db.close();
		}
	}

	/** Picks the workbook, saved to a file, as the system picker hands it back. */
	private static void pick(MainPreferencesBase page, ExcelXLSX.Workbook wb) throws Exception {
		// Each pick overwrites the same cache file.
		File file = new File(page.getCacheDir(), "import.xlsx");
		wb.saveTo(page, file);
		Preference pick = page.mPreference.findPreference("prefImportTables");
		pick.getOnPreferenceClickListener().onPreferenceClick(pick);
		Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Answers the GET_CONTENT request as the system picker would, with the file's URI and
		// RESULT_OK.
		shadowOf(page).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
	}

	/** OK on the sheet dialog, then waits until the import's progress dialog closes. */
	private static void confirm(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Taken right after OK, the latest dialog is the import's progress dialog; polling gives
		// up after about 1000 × 10 ms ≈ 10 s.
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 1000 && progress.isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Cells take their column from their position in values; anything that is not a String or
	 * Integer is cast to Double, so a Long would throw.
	 */
	private static void row(ExcelXLSX.Workbook.Worksheet ws, int index, Object... values) {
		ExcelXLSX.Workbook.Worksheet.Row row = ws.addRow(index);
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof String) row.addCell(i, (String) values[i]);
			else if (values[i] instanceof Integer) row.addCell(i, (int) (Integer) values[i]);
			else row.addCell(i, (double) (Double) values[i]);
	}

	/**
	 * Each meter/reading pair becomes one "|"-joined line, ordered by meter name, then month.
	 * Float columns print through getDouble, e.g. 123.45, and SQL nulls print as "null". The where
	 * text is spliced into the SQL unchanged.
	 */
	private static String table(Activity activity, String where) {
		DbAdapter db = new DbAdapter(activity, false);
		db.open();
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT m.Name, m.Number, m.MeterType, m.DigitsVolume, m.Notes, g.Name, r.Year || '-' || r.Month || '-' || r.Day, r.dblReading, r.Notes" +
				" FROM meters m LEFT JOIN meters_group g ON g._id = m.idGroup LEFT JOIN readings r ON r.idHydrometer = m._id WHERE " + where + " ORDER BY m.Name, r.Month", (String[]) null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
				sb.append('\n');
			}
		} finally {
			db.close();
		}
		return sb.toString();
	}
}
