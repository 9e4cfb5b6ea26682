/*
 * Covers the export of translatable strings from the language settings page. The test opens the
 * page from the settings root, picks English as the source and the first offered language as the
 * target, and grants notification permission when it is asked for. It then opens the workbook
 * named by the resulting VIEW intent and checks its sheet name, its header row and one known
 * string. Pages are started from the recorded intents because Robolectric only records activity
 * launches and does not perform them.
 */
package com.service.common.preferences;

import static com.service.common.preferences.SettingsTest.nextStarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.service.common.R;
import com.service.excelxlsx.ExcelXLSX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language settings export the strings to translate as a workbook and share it. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePreferenceTest {
	@Test
	public void stringsExportWritesTranslationWorkbookAndSharesIt() throws Exception {
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class).setup().get();
		Preference item = settings.mPreference.findPreference("PREFS_LANGUAGES");
		// The click listener is called directly instead of tapping the row in the list.
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		// The intent the root recorded opens the language page.
		MainPreferencesBase page = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		// Translate from English (the list) to the first language offered (the dialog): Deutsch.
		ListPreference translate = (ListPreference) page.mPreference.findPreference("prefLanguageTranslate");
		// Choosing "en" as the source language opens the dialog of target languages.
		translate.getOnPreferenceChangeListener().onPreferenceChange(translate, "en");
		AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 is checked and confirmed, which picks the first language offered.
		to.getListView().setItemChecked(0, true);
		to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A new user is asked to allow notifications first; the answer runs the export again.
		assertTrue(nextStarted(page).getAction().endsWith("REQUEST_PERMISSIONS"));
		shadowOf(page.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED, and the callback is delivered
		// by hand since Robolectric does not send it.
		page.onRequestPermissionsResult(8502, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
		Intent view = nextStarted(page);

		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The first posted notification is expected to carry a share action.
		Notification shown = shadowOf(page.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(page.getString(R.string.com_menu_share), shown.actions[0].title.toString());
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		// open returns true only when the file at the intent's URI can be read as a workbook.
		assertTrue(wb.open(page, view.getData()));
		ExcelXLSX.Workbook.Worksheet sheet = wb.getWorksheet(0);
		assertEquals("Strings", sheet.name);
		// Row 1 is the header: the key column, then one column for each language.
		ExcelXLSX.Workbook.Worksheet.Row header = sheet.getRow(1);
		assertEquals("Key|en|de", header.getValue(0, "") + "|" + header.getValue(1, "") + "|" + header.getValue(2, ""));
		boolean found = false;
		for (ExcelXLSX.Workbook.Worksheet.Row row : sheet.getRows())
			found |= row.getValue(0, "").equals("com_newFile") && row.getValue(1, "").equals(page.getString(R.string.com_newFile));
		assertTrue(found);
	}
}
