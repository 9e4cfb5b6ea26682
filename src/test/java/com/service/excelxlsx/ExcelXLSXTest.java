/*
 * These tests check the xlsx writer and reader in two ways. They compare the cell values and
 * styles read back, and they unzip the saved files with parts to compare their XML entries byte
 * for byte. The export tests run MeterListActivity menu items and open the file they produce
 * through the Uri in the intent the activity started. They then read cells at fixed row and column
 * positions, so any change to the export's layout moves these indexes.
 */
package com.service.excelxlsx;

import static com.service.common.preferences.SettingsTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.service.common.DateTime;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.Local;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A workbook written by Workbook.saveTo opens again with Workbook.open and reads back the same.
 * The Excel exports write a file to the export folder, announce it and share
 * it, and the file opens again with the rows and figures exported.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelXLSXTest {
	@Test
	public void savedWorkbookOpensWithSameSheetsCellsAndStyles() throws Exception {
		// The application context serves saveTo and the cache directory that holds the files.
		Context context = RuntimeEnvironment.getApplication();
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		// addStyle returns a CellFormat whose font, fill, alignment and number format are set
		// afterwards, and the reader must rebuild each of them.
		ExcelXLSX.Workbook.CellFormat bold = wb.addStyle();
		bold.font = wb.addFont();
		bold.font.bold = true;
		bold.font.size = 14;
		bold.fill = wb.addFill("#FF0000");
		bold.alignment = new ExcelXLSX.Workbook.Alignment(ExcelXLSX.Workbook.Alignment.HorizontalAlignment.Right);
		ExcelXLSX.Workbook.CellFormat number = wb.addStyle();
		number.numberFormat = wb.addNumberFormat("0.000");

		// Rows and cells are addressed by index: row 1 here and row 3 on the second sheet, with
		// columns counted from 0.
		ExcelXLSX.Workbook.Worksheet.Row row = wb.addWorksheet("Readings").addRow(1);
		row.addCell(0, "Kitchen").setStyle(bold);
		row.addCell(1, 1234.567).setStyle(number);
		row.addCell(2, 42);
		row.addCell(3, true);
		// The ampersand and angle brackets must be escaped on writing and restored on reading.
		wb.addWorksheet("Meters").addRow(3).addCell(1, "Gas & <Water>");
		File file = new File(context.getCacheDir(), "roundtrip.xlsx");
		assertTrue(wb.saveTo(context, file));

		ExcelXLSX.Workbook rb = new ExcelXLSX.Workbook();
		assertTrue(rb.open(file));
		assertEquals(2, rb.getWorksheetsCount());
		assertEquals("Readings", rb.getWorksheet(0).name);
		assertEquals("Meters", rb.getWorksheet(1).name);
		ExcelXLSX.Workbook.Worksheet.Row r = rb.getWorksheet(0).getRow(1);
		assertEquals("Kitchen", r.getValue(0, ""));
		// The double is compared with a tolerance of 1e-9.
		assertEquals(1234.567, r.getValue(1, 0D), 1e-9);
		assertEquals(42, r.getValue(2, 0));
		// The boolean true reads back as 1 through the int getter.
		assertEquals(1, r.getValue(3, 0));
		// Column 4 was never written.
		assertFalse(r.hasValue(4));
		assertEquals("Gas & <Water>", rb.getWorksheet(1).getRow(3).getValue(1, ""));
		ExcelXLSX.Workbook.CellFormat style = r.getStyleCell(0);
		assertTrue(style.font.bold);
		assertEquals(14, style.font.size);
		assertEquals(ExcelXLSX.Workbook.Alignment.HorizontalAlignment.Right, style.alignment.horizontal);
		// Only the number format's presence is checked here; its code is checked in styles.xml
		// below.
		assertNotNull(r.getStyleCell(1).numberFormat);

		// Saving what was read writes the same styles, sheet list and strings again: nothing (fill
		// colour, number format, font, alignment) is lost or altered on the way in.
		File again = new File(context.getCacheDir(), "roundtrip2.xlsx");
		assertTrue(rb.saveTo(context, again));
		// parts maps each zip entry name to its bytes, so parts of the two files are compared by
		// name.
		TreeMap<String, byte[]> first = parts(file), second = parts(again);
		for (String name : new String[]{"xl/styles.xml", "xl/workbook.xml", "xl/sharedStrings.xml"})
			assertArrayEquals(name, first.get(name), second.get(name));
		String styles = new String(second.get("xl/styles.xml"), "UTF-8");
		// The fill added as "#FF0000" must appear as "FFFF0000", and the number format keeps its
		// code 0.000.
		assertTrue(styles, styles.contains("FFFF0000") && styles.contains("formatCode=\"0.000\""));

		// Elements the reader keeps whole are written again in their place in the sheet's schema.
		String sheet = new String(first.get("xl/worksheets/sheet1.xml"), "UTF-8")
				.replace("<sheetViews", "<dimension ref=\"A1:D1\"/><sheetViews")
				.replace("</sheetData>", "</sheetData><conditionalFormatting sqref=\"B1\"><cfRule type=\"cellIs\" priority=\"1\" operator=\"greaterThan\"><formula>0</formula></cfRule></conditionalFormatting>")
				.replace("</worksheet>", "<headerFooter><oddHeader>Readings</oddHeader></headerFooter></worksheet>");
		// The edited sheet XML replaces the saved part, adding a dimension before sheetViews,
		// conditional formatting after sheetData and a header/footer at the end.
		first.put("xl/worksheets/sheet1.xml", sheet.getBytes("UTF-8"));
		// Rewrites the first file as a zip of every part, in the TreeMap's name order.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : first.keySet()) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(first.get(name));
			}
		}
		ExcelXLSX.Workbook kept = new ExcelXLSX.Workbook();
		// Opening and saving the edited file must carry the added elements through.
		assertTrue(kept.open(file) && kept.saveTo(context, again));
		sheet = new String(parts(again).get("xl/worksheets/sheet1.xml"), "UTF-8");
		// Finds where each element starts in the saved sheet.
		int[] at = new int[]{sheet.indexOf("<dimension"), sheet.indexOf("<sheetViews"), sheet.indexOf("</sheetData>"),
				sheet.indexOf("<conditionalFormatting"), sheet.indexOf("<pageMargins"), sheet.indexOf("<headerFooter")};
		// Each element must exist and come strictly before the next, in the order dimension,
		// sheetViews, end of sheetData, conditionalFormatting, pageMargins, headerFooter.
		for (int i = 1; i < at.length; i++)
			assertTrue(sheet, at[i - 1] >= 0 && at[i - 1] < at[i]);
	}

	@Test
	public void sharedReadingsExportOpensAgainWithItsFigures() throws Exception {
		MeterListActivity activity = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		DbAdapter db = new DbAdapter(activity, false);
		db.open();
		// Two meters share the name Main and differ in number, E1 and E2.
		long main = db.createMeter(db.GetValuesMeter("Main", "E1", 0, 0L, 0, Local.Hydrometer.METER_TYPE_ELECTRICITY, 5, 0, 1, 0, 0, 0, 0, null));
		db.createMeter(db.GetValuesMeter("Main", "E2", 0, 0L, 0, Local.Hydrometer.METER_TYPE_ELECTRICITY, 5, 0, 1, 0, 0, 0, 0, null));
		DateTime.Data today = DateTime.Today();
		// Readings of 1000 and 1250 on days 1 and 2 of this month; only the first has a note.
		db.importReading(new DateTime.Data(today.Year, today.Month, 1), 1000, null, null, main, "first");
		db.importReading(new DateTime.Data(today.Year, today.Month, 2), 1250, null, null, main, null);
		db.close();

		// Share readings, for this month as the date dialog offers. A new user is first asked to
		// allow notifications; once answered, the share runs again.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_readings));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first share does not export; it asks for the notification permission.
		assertTrue(nextStarted(activity).getAction().endsWith("REQUEST_PERMISSIONS"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The permission result is delivered by hand as granted (0 is PERMISSION_GRANTED).
		activity.onRequestPermissionsResult(8502, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
		// The date dialog shows again, and accepting it runs the export.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The next started intent is the share.
		Intent share = nextStarted(activity);

		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A toast and a notification announce the new file.
		assertEquals(activity.getString(R.string.com_newFile), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// The file is saved through a MediaStore insert whose relative path lies under Downloads.
		assertTrue(saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_DOWNLOADS));

		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		// The workbook is read back from the Uri passed as EXTRA_STREAM.
		assertTrue(wb.open(activity, (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
		assertEquals(3, wb.getWorksheetsCount());   // the first meter, Main and the second Main
		// A repeated sheet name gets the suffix _2.
		assertEquals("Main_2", wb.getWorksheet(2).name);
		ExcelXLSX.Workbook.Worksheet sheet = wb.getWorksheet(1);
		assertEquals("Main", sheet.name);
		assertEquals("Main (E1)", sheet.getRow(3).getValue(3, ""));
		// Readings are listed newest first, so row 6 holds day 2 and row 7 holds day 1.
		ExcelXLSX.Workbook.Worksheet.Row newest = sheet.getRow(6), oldest = sheet.getRow(7);
		// 1250 minus the 1000 before it gives the 250 checked next.
		assertEquals(1250, newest.getValue(1, 0D), 0);
		assertEquals(250, newest.getValue(2, 0D), 0);   // consumption since the reading before
		assertEquals(1000, oldest.getValue(1, 0D), 0);
		assertEquals("first", oldest.getValue(3, ""));
		// A total row follows the readings.
		assertEquals(activity.getString(R.string.loc_Total_2), sheet.getRow(8).getValue(0, ""));
	}

	@Test
	public void meterListExportWritesTitleCaptionsAndMeterTexts() throws Exception {
		MeterListActivity activity = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		// Granting the permission beforehand lets the export run without a prompt.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		DbAdapter db = new DbAdapter(activity, false);
		db.open();
		db.createMeter(db.GetValuesMeter("Main", "E1", 0, 0L, 0, Local.Hydrometer.METER_TYPE_ELECTRICITY, 5, 0, 2, 0, 0, 0, 0, "by the door"));
		db.close();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_meters));
		// This export opens the file with a VIEW intent instead of sharing it.
		Intent view = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		assertTrue(wb.open(activity, view.getData()));
		ExcelXLSX.Workbook.Worksheet sheet = wb.getWorksheet(0);
		// The title is in row 1 and the captions in row 5.
		assertEquals(activity.getString(R.string.loc_meter_list), sheet.getRow(1).getValue(0, ""));
		assertEquals(activity.getString(R.string.loc_meterType), sheet.getRow(5).getValue(2, ""));
		// Rows follow the caption row: the meter the app made on its first start, then Main.
		ExcelXLSX.Workbook.Worksheet.Row main = sheet.getRow(7);
		assertEquals("Main", main.getValue(0, ""));
		assertEquals("E1", main.getValue(1, ""));
		assertEquals(activity.getString(R.string.loc_meterType_electricity), main.getValue(2, ""));
		// The tariff is shown as text, in column 3.
		assertEquals(activity.getString(R.string.loc_tariff_dualRate), main.getValue(3, ""));
		assertEquals("by the door", main.getValue(5, ""));
		// A hidden value of -1 is what the test expects for a shown column.
		assertEquals(-1, sheet.Column(3).hidden);   // shown, as a meter has a tariff
	}

	/**
	 * Reads every entry of the zip fully into memory.
	 */
	private static TreeMap<String, byte[]> parts(File file) throws Exception {
		TreeMap<String, byte[]> parts = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			// Each getNextEntry positions the stream at that entry's data, so the reads below
			// return only that entry's bytes.
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
				parts.put(e.getName(), out.toByteArray());
			}
		}
		return parts;
	}
}
