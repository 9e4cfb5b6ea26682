/*
 * Robolectric tests that drive the meter list end to end. Each test seeds meters and readings
 * through DbAdapter and starts the list, or the multi-selection copy of the list that the list
 * itself launches. It then taps rows and the floating button, answers dialogs, and checks either
 * the database or the spreadsheet that a share or export hands on. The list is filled by loaders,
 * so waitList has to run after any change and before rows are read or tapped. sheet reads a shared
 * or exported file back as text and keeps only the first four cells of each row.
 */
package com.velmerex.consumption;

import static com.service.common.preferences.SettingsTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.service.common.DateTime;
import com.service.common.IOFiles.IOFiles;
import com.service.common.adapters.NavigationDrawerAdapter.NavDrawerItem;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.widgets.EditTextDate;
import com.service.excelxlsx.ExcelXLSX;

/** The meter list: readings from a row, multi-selection, groups, share and export. */
@RunWith(RobolectricTestRunner.class)
public class MeterListSelectTest {

	/**
	 * A null intent builds the activity without an explicit intent. A given intent, such as a pick
	 * request taken from another activity's queue, reaches the new instance. setup() runs the
	 * activity up to resumed.
	 */
	private static MeterListActivity start(Intent intent) {
		return (intent == null ? Robolectric.buildActivity(MeterListActivity.class)
				: Robolectric.buildActivity(MeterListActivity.class, intent)).setup().get();
	}

	private static MeterListFragment list(MeterListActivity a) {
		// The fragment is found by its tag, so this string must match the tag the activity adds
		// the list fragment under.
		return (MeterListFragment) a.getSupportFragmentManager().findFragmentByTag("MeterListFragment");
	}

	/** Runs the loaders until the list holds count meters, then lays the screen out. */
	private static ListView waitList(MeterListActivity a, int count) throws InterruptedException {
		MeterListFragment f = list(a);
		// Polls up to 500 times, 10 ms apart, so about five seconds at most. It drains the main
		// looper so loader results get delivered, and stops as soon as the count matches. If the
		// count never matches, the assert below fails with the last count.
		for (int i = 0; i < 500 && f.GetCount() != count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(count, f.GetCount());
		// Without a measure and layout pass the ListView creates no row views, so getChildAt in
		// tap and text would find nothing. The decor view is given a 1080 by 1920 screen.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		return f.getListView();
	}

	/** A new meter, not favourite, as the editor and the star leave it. */
	private static long addMeter(String name, int type) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication(), false);
		// Closing in finally keeps a failed insert from leaving the database open for the next
		// helper.
		try {
			db.open();
			long id = db.createMeter(name, type);
			db.updateMeter(id, 0);
			return id;
		} finally {
			db.close();
		}
	}

	private static void addReading(long meterId, DateTime.Data day, double reading) {
		Context c = RuntimeEnvironment.getApplication();
		// The reading adapter is built from the meter's own arguments, so the meter must already
		// exist when this is called.
		DbAdapter db = new DbAdapter(c, false, Local.getHydrometer(Local.getArgumentsMeter(meterId, c)));
		try {
			db.open();
			// A -1 id from createReading fails the test here, rather than later when the reading
			// is missing from a list or a sheet.
			assertTrue(db.createReading(db.GetValuesReading(day, reading, null, null, "")) != -1);
		} finally {
			db.close();
		}
	}

	/**
	 * The rows of the first sheet of the workbook that a share (ACTION_SEND) or an export
	 * (ACTION_VIEW) hands on, read back with Workbook.open; the file lies in the export folder.
	 */
	private static String sheet(Intent sent, String action) throws Exception {
		assertEquals(action, sent.getAction());
		Context c = RuntimeEnvironment.getApplication();
		// An export opens the file, so the URI is the intent's data. A share attaches the file, so
		// the URI is in EXTRA_STREAM.
		Uri uri = action.equals(Intent.ACTION_VIEW) ? sent.getData() : (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The MediaStore row of the file must report the same relative path as the app's write
		// folder. This shows the file landed in the export folder.
		try (Cursor file = c.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(file.moveToFirst());
			assertEquals(IOFiles.GetFolderWrite(c).getRelativePath(c), file.getString(0));
		}
		ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
		assertTrue(wb.open(c, uri));
		StringBuilder sb = new StringBuilder();
		// Each row becomes its first four cells, each followed by '|', and then a newline; an
		// empty cell adds "". For example, a row of Gas, empty, Gas gives "Gas||Gas|...". Callers
		// search for "\nGas|" so that the match holds only at the start of a row after the first.
		for (ExcelXLSX.Workbook.Worksheet.Row row : wb.getWorksheet(0).getRows()) {
			for (int i = 0; i < 4; i++)
				sb.append(row.getValue(i, "")).append('|');
			sb.append('\n');
		}
		return sb.toString();
	}

	private static Bundle meter(long id) {
		// Reads the meter back from the database. The result is null once the meter has been
		// deleted, which is what the delete checks assert.
		return Local.getArgumentsMeter(id, RuntimeEnvironment.getApplication());
	}

	private static void tap(ListView lv, int row) {
		// Callers count rows without headers, so the header count is added to get the list
		// position. The child index then subtracts the first visible position, because getChildAt
		// counts only views laid out on screen.
		int p = lv.getHeaderViewsCount() + row;
		lv.performItemClick(lv.getChildAt(p - lv.getFirstVisiblePosition()), p, lv.getItemIdAtPosition(p));
	}

	/** Confirm button, share menu entry with this id, then the warning's OK when one shows. */
	private static void choose(MeterListActivity m, int id) {
		// The floating button opens the action menu as an AlertDialog list of NavDrawerItem
		// entries, and any entry with the matching id is clicked.
		m.findViewById(R.id.fab).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((NavDrawerItem) items.getItem(i)).getId() == id)
				shadowOf(d).clickOnItem(i);
		ShadowLooper.idleMainLooper();
		// A confirmation shows up as a dialog newer than the menu, and its positive button is
		// pressed. If no new dialog appears, the latest dialog is still the menu, and nothing more
		// is clicked.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		if (warning != d)
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(ListView lv, int id) {
		// Reads a view inside the first meter row, the child just after the headers.
		return String.valueOf(((TextView) lv.getChildAt(lv.getHeaderViewsCount()).findViewById(id)).getText());
	}

	private static AlertDialog dialog() {
		// Draining the looper first makes sure a dialog posted by the last click is showing before
		// it is fetched.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks the meters at these rows in the multi-selection list that intent opens, and confirms. */
	private static void pickMeters(Activity caller, int... rows) throws Exception {
		// The caller must already have started the picker. Its intent is taken from the caller's
		// queue, and the multi-selection list it opens is expected to hold three meters.
		Intent pick = shadowOf(caller).getNextStartedActivity();
		MeterListActivity m = start(pick);
		ListView lv = waitList(m, 3);
		for (int row : rows)
			tap(lv, row);
		m.findViewById(R.id.fab).performClick();
		// Passing the picker's result code and intent to the caller's onActivityResult is what
		// lets the caller see the chosen meters.
		shadowOf(caller).receiveResult(pick, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
	}

	@Test
	public void plusAddsReadingAndRowOpensReadings() throws Exception {
		// A fresh database lists a single meter.
		MeterListActivity a = start(null);
		ListView lv = waitList(a, 1);
		// The add-reading button is found relative to the star: it is the sibling just before
		// BtnFavorite in the same parent.
		View star = lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.BtnFavorite);
		ViewGroup buttons = (ViewGroup) star.getParent();
		buttons.getChildAt(buttons.indexOfChild(star) - 1).performClick();
		Intent save = shadowOf(a).getNextStartedActivity();
		assertEquals(ConsumptionDetailSave.class.getName(), save.getComponent().getClassName());
		ConsumptionDetailSave s = Robolectric.buildActivity(ConsumptionDetailSave.class, save).setup().get();
		((EditText) s.findViewById(R.id.txtReadingVolume)).setText("123");
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The list reloads asynchronously after the result, so the loop below polls until the
		// row's reading text starts with the saved value.
		shadowOf(a).receiveResult(save, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		lv = waitList(a, 1);
		for (int i = 0; i < 500 && !text(lv, R.id.txtReading).startsWith("123"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			lv = waitList(a, 1);
		}
		assertTrue(text(lv, R.id.txtReading), text(lv, R.id.txtReading).startsWith("123"));

		// Tapping the row opens ConsumptionListActivity with the meter's bundle under "meters".
		// The only meter there has _id 1.
		tap(lv, 0);
		Intent readings = shadowOf(a).getNextStartedActivity();
		assertEquals(ConsumptionListActivity.class.getName(), readings.getComponent().getClassName());
		assertEquals(1L, readings.getBundleExtra("meters").getLong("_id"));
	}

	@Test
	public void multiSelectFavouriteShareExportDisableDelete() throws Exception {
		// With the default meter this makes three rows in name order: Gas, Home, Power. Rows 0 and
		// 2 are therefore Gas and Power.
		long gas = addMeter("Gas", 1), power = addMeter("Power", 2);
		// The notification permission is granted up front; without it, the first share asks for it
		// and shares nothing, as the last test shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MeterListActivity a = start(null);
		waitList(a, 3);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select));
		Intent pick = shadowOf(a).getNextStartedActivity();
		MeterListActivity m = start(pick);
		ListView lv = waitList(m, 3); // Gas, Home, Power
		// With nothing checked, the menu dialog never appears, so there is still no latest dialog.
		m.findViewById(R.id.fab).performClick(); // nothing checked: no action menu
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(lv, 0);
		tap(lv, 2);
		choose(m, R.id.menu_favorite);
		assertEquals(1, meter(gas).getInt("Favorite"));
		assertEquals(1, meter(power).getInt("Favorite"));

		choose(m, R.id.menu_share_meters);
		String shared = sheet(nextStarted(m), Intent.ACTION_SEND);
		assertTrue(shared, shared.contains("\nGas|") && shared.contains("\nPower|") && !shared.contains("\nHome|"));
		// Select all checks all three rows, so the export also writes Home.
		m.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_selectAll));
		choose(m, R.id.menu_export_meters);
		String exported = sheet(nextStarted(m), Intent.ACTION_VIEW);
		assertTrue(exported, exported.contains("\nGas|") && exported.contains("\nPower|") && exported.contains("\nHome|"));

		// Only Power, at row 2, is then checked. Saving disables it, so the list drops to two rows
		// and Gas becomes row 0 for the delete.
		m.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_unselectAll));
		tap(lv, 2);
		choose(m, R.id.com_menu_save);
		assertEquals(1, meter(power).getInt("Disabled"));
		lv = waitList(m, 2);
		tap(lv, 0);
		choose(m, R.id.com_menu_delete);
		assertNull(meter(gas));

		// Handing the picker's result back makes the first list reload. Power is disabled and Gas
		// is deleted, so only one row remains.
		shadowOf(a).receiveResult(pick, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		waitList(a, 1);
	}

	@Test
	public void groupsAddRenamePickAndDeleteFromMenuAndSettings() throws Exception {
		long gas = addMeter("Gas", 1), power = addMeter("Power", 2);
		MeterListActivity a = start(null);
		waitList(a, 3);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_groups));
		// The neutral button of the groups dialog opens the name input for a new group.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL); // new group
		AlertDialog input = dialog();
		((EditText) input.findViewById(R.id.txtInput)).setText("Kitchen");
		// BtnProc in the input dialog starts the picker, and pickMeters then checks Gas.
		input.findViewById(R.id.BtnProc).performClick();
		pickMeters(a, 0); // Gas
		press(input, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kitchen", meter(gas).getString("GroupDesc"));

		shadowOf(dialog()).clickOnItem(0); // the list opens again; rename Kitchen
		input = dialog();
		((EditText) input.findViewById(R.id.txtInput)).setText("Cellar");
		press(input, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Cellar", meter(gas).getString("GroupDesc"));

		// General settings: Settings, General, the groups entry.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent open = shadowOf(a).getNextStartedActivity();
		MainPreferencesBase root = Robolectric.buildActivity(MainPreferencesBase.class, open).setup().get();
		// The path runs through two preference screens: the root's General entry starts a second
		// MainPreferencesBase, whose groups entry opens the same group list as the menu.
		Preference general = root.mPreference.findPreference(MyApplication.ACTION_PREFS_GENERAL);
		general.getOnPreferenceClickListener().onPreferenceClick(general);
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(root).getNextStartedActivity()).setup().get();
		Preference groups = settings.mPreference.findPreference("prefConfGroupsMeter");
		groups.getOnPreferenceClickListener().onPreferenceClick(groups);
		shadowOf(dialog()).clickOnItem(0);
		// This edits the renamed group, which is now Cellar, and its picker adds Power at row 2.
		dialog().findViewById(R.id.BtnProc).performClick();
		pickMeters(settings, 2); // Power
		assertEquals("Cellar", meter(power).getString("GroupDesc"));

		shadowOf(dialog()).clickOnItem(0);
		// Deleting the group clears GroupDesc on both of its meters.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL); // delete
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(meter(gas).getString("GroupDesc"));
		assertNull(meter(power).getString("GroupDesc"));

		// Settings closed: the list's spinner no longer offers the deleted group.
		shadowOf(a).receiveResult(open, Activity.RESULT_CANCELED, null);
		// MeterListTest.idle waits until the reload caused by the settings result has finished,
		// before the spinner is read.
		MeterListTest.idle(a);
		android.widget.Spinner spinner = MeterListTest.groupSpinner(a);
		for (int i = 0; i < spinner.getCount(); i++)
			assertNotEquals("Cellar", ((com.service.common.Misc.GroupBase) spinner.getItemAtPosition(i)).Caption());
	}

	@Test
	public void shareAndExportListLastReadingsAndPeriod() throws Exception {
		long gas = addMeter("Gas", 1);
		DateTime.Data today = DateTime.Today(), lastYear = DateTime.Today();
		lastYear.addMonths(-12);
		addReading(gas, lastYear, 50000);
		addReading(gas, today, 75000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MeterListActivity a = start(null);
		waitList(a, 2);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_meters));
		String meters = sheet(nextStarted(a), Intent.ACTION_SEND);
		// Each meter row holds its name, an empty second cell and the type caption; Home is a
		// water meter.
		assertTrue(meters, meters.contains("\nGas||Gas|") && meters.contains("\nHome||Water|"));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_last_reading));
		String last = sheet(nextStarted(a), Intent.ACTION_VIEW);
		// Only the newest reading of each meter is listed, so the reading from a year back does
		// not show.
		assertTrue(last, last.contains("\nGas||75|"));
		// The period dialog starts on this month of this year.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_readings));
		// Accepting the default period keeps today's reading and leaves out the one twelve months
		// back.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		String period = sheet(nextStarted(a), Intent.ACTION_SEND);
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(period, period.contains("\n" + today.toString(c) + "|75|") && !period.contains(lastYear.toString(c)));
	}

	/**
	 * On a new device the first share asks for the notification permission and shares nothing
	 * yet; the answer (here a refusal) starts it again, and the period dialog keeps the interval
	 * chosen, so only the readings between those dates are written.
	 */
	@Test
	public void shareWaitsForNotificationAnswerAndIntervalLimitsReadings() throws Exception {
		long gas = addMeter("Gas", 1);
		DateTime.Data today = DateTime.Today(), lastYear = DateTime.Today();
		lastYear.addMonths(-12);
		addReading(gas, lastYear, 50000);
		addReading(gas, today, 75000);
		MeterListActivity a = start(null);
		waitList(a, 2);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_readings));
		AlertDialog dates = dialog();
		((EditTextDate) dates.findViewById(R.id.txtDateIni)).setDate(lastYear);
		((EditTextDate) dates.findViewById(R.id.txtDateEnd)).setDate(lastYear);
		press(dates, AlertDialog.BUTTON_POSITIVE);
		// The permission request follows the dialog's OK, so this polls up to 500 times, 10 ms
		// apart, until one is recorded.
		for (int i = 0; i < 500 && shadowOf(a).getLastRequestedPermission() == null; i++)
			Thread.sleep(10);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// The only activity started so far is the permission request. No share intent is queued
		// yet, as the next line checks.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(a).getAction());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A refusal still reopens the period dialog. The interval radio button stays checked and
		// the dates chosen are kept.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
		dates = dialog();
		assertTrue(((RadioButton) dates.findViewById(R.id.rdoInterval)).isChecked());
		press(dates, AlertDialog.BUTTON_POSITIVE);
		String period = sheet(nextStarted(a), Intent.ACTION_SEND);
		Context c = RuntimeEnvironment.getApplication();
		// Both dates are last year's day, so only that reading is written and today's is left out.
		assertTrue(period, period.contains("\n" + lastYear.toString(c) + "|50|") && !period.contains(today.toString(c)));
	}
}
