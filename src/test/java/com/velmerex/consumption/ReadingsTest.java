package com.velmerex.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.DateTime;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.widgets.EditTextDate;
import com.service.scannerdfm.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The readings of a meter or a group (ConsumptionListActivity) and the
 * reading editor (ConsumptionDetailSave). Readings fall on days of the current month, so the
 * figures hold whatever the date: 100 on the 1st and 130 on the 11th give 30, 3 a day.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final DateTime.Data today = DateTime.Today();

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** The texts shown inside a view (by id, or the readings list for 0), after a layout pass. */
	private static List<String> texts(Activity a, int id) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		List<String> out = new ArrayList<>();
		collect(id == 0 ? list(a) : a.findViewById(id), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The readings shown in the list (the dial texts), top to bottom. */
	private static List<String> readings(Activity a) {
		return filter(texts(a, 0), "00");
	}

	private static List<String> filter(List<String> texts, String... keep) {
		List<String> out = new ArrayList<>();
		for (String s : texts)
			for (String k : keep)
				if (s.startsWith(k)) {
					out.add(s);
					break;
				}
		return out;
	}

	private static ListView list(Activity a) {
		for (Fragment f : ((ConsumptionListActivity) a).getSupportFragmentManager().getFragments())
			if (f instanceof ConsumptionFragmentList)
				return ((ConsumptionFragmentList) f).getListView();
		throw new AssertionError("no readings list");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The readings screen asks once for the water unit: cubic metres. */
	private static void answerUnit() throws InterruptedException {
		idle();
		AlertDialog d = dialog();
		if (d != null && d.isShowing()) {
			d.getListView().performItemClick(null, 0, 0);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	private DateTime.Data day(int d) {
		return new DateTime.Data(today.Year, today.Month, d);
	}

	private long meter(String name, long group, int type, int rates, int decimals) {
		DbAdapter db = new DbAdapter(app, false);
		try {
			db.open();
			return db.createMeter(db.GetValuesMeter(name, name.substring(0, 1) + "1", 0, group, 1, type, 5, decimals, rates,
					0, 0, 0, 0, new Local.Week(), 50, 0, 80, 0, 0, null, 0, new Local.Week(), null));
		} finally {
			db.close();
		}
	}

	/** Readings as the editor saves them: m³ meters count litres. */
	private void readings(long meterId, int... dayAndLitres) {
		DbAdapter db = new DbAdapter(app, false, Local.getHydrometer(Local.getArgumentsMeter(meterId, app)));
		try {
			db.open();
			for (int i = 0; i < dayAndLitres.length; i += 2)
				db.createReading(db.GetValuesReading(day(dayAndLitres[i]), dayAndLitres[i + 1], null, null, null));
		} finally {
			db.close();
		}
	}

	/** Group "Flat" with Kitchen (100 on the 1st, 130 on the 11th) and Bath (50 on the 2nd, 70 on the 6th). */
	private void flat() {
		DbAdapter db = new DbAdapter(app, false);
		long group;
		try {
			db.open();
			group = db.createGroupMeter("Flat");
		} finally {
			db.close();
		}
		readings(meter("Kitchen", group, 0, 1, 0), 1, 100000, 11, 130000);
		readings(meter("Bath", group, 0, 1, 0), 2, 50000, 6, 70000);
	}

	/** Taps the meter's row in the meter list: its readings open in one-meter mode. */
	private ConsumptionListActivity openMeter(String name) throws Exception {
		MeterListActivity m = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		idle();
		texts(m, android.R.id.content);
		ListView lv = ((MeterListFragment) m.getSupportFragmentManager().findFragmentByTag("MeterListFragment")).getListView();
		for (int p = lv.getHeaderViewsCount(); p < lv.getCount(); p++)
			if (lv.getItemAtPosition(p) instanceof Cursor
					&& name.equals(((Cursor) lv.getItemAtPosition(p)).getString(((Cursor) lv.getItemAtPosition(p)).getColumnIndex("Name"))))
				lv.performItemClick(lv.getChildAt(p), p, lv.getItemIdAtPosition(p));
		ConsumptionListActivity c = Robolectric.buildActivity(ConsumptionListActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		answerUnit();
		return c;
	}

	private ConsumptionListActivity openReadings(String name) throws Exception {
		ConsumptionListActivity c = openMeter(name);
		((ViewPager) c.findViewById(R.id.container)).setCurrentItem(1);
		idle();
		return c;
	}

	/** The launcher shortcut of a favourite opens the readings screen with its drawer. */
	private ConsumptionListActivity openShortcut() throws Exception {
		Intent intent = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntents()[0];
		ConsumptionListActivity c = Robolectric.buildActivity(ConsumptionListActivity.class, intent).setup().get();
		answerUnit();
		return c;
	}

	private static void clickDrawer(ConsumptionListActivity c, String title) throws InterruptedException {
		ListView drawer = (ListView) c.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		int p = 0;
		while (!title.equals(((NavigationDrawerAdapter.NavDrawerItem) drawer.getItemAtPosition(p)).getTitle()))
			p++;
		drawer.performItemClick(null, p, drawer.getItemIdAtPosition(p));
		idle();
	}

	/** Picks a period in the toolbar's spinner, as a tap does. */
	private static void period(ConsumptionListActivity c, int position) throws InterruptedException {
		spinner(c.findViewById(R.id.toolbar)).setSelection(position);
		texts(c, R.id.toolbar);
		idle();
	}

	private static Spinner spinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinner(((ViewGroup) v).getChildAt(i)) != null)
				return spinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private static void tapRow(ConsumptionListActivity c, String text) {
		ListView lv = list(c);
		texts(c, 0);
		for (int i = 0; i < lv.getChildCount(); i++) {
			List<String> row = new ArrayList<>();
			collect(lv.getChildAt(i), row);
			if (row.contains(text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, lv.getItemIdAtPosition(lv.getFirstVisiblePosition() + i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The next screen that the given one started, built and shown. */
	private static ConsumptionDetailSave editor(Activity from) throws InterruptedException {
		ConsumptionDetailSave s = Robolectric.buildActivity(ConsumptionDetailSave.class, shadowOf(from).getNextStartedActivity()).setup().get();
		idle();
		return s;
	}

	/** Types text key by key into a field, then moves on to the notes as a user does. */
	private static void type(Activity s, int id, String text) {
		EditText e = s.findViewById(id);
		e.requestFocus();
		e.getText().clear();
		for (char ch : text.toCharArray())
			if (e.hasFocus())
				e.append(String.valueOf(ch));
		s.findViewById(R.id.TxtNotes).requestFocus();
	}

	private ConsumptionDetailSave enter(ConsumptionDetailSave s, int day, String reading) {
		((EditTextDate) s.findViewById(R.id.txtDate)).setDate(day(day));
		type(s, R.id.txtReadingVolume, reading);
		return s;
	}

	/** Saves the reading and hands the editor's result back to the readings screen. */
	private static void save(Activity list, ConsumptionDetailSave s) throws InterruptedException {
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		idle();
		assertTrue(s.isFinishing());
		back(list, s);
	}

	private static void back(Activity list, Activity s) throws InterruptedException {
		shadowOf(list).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idle();
	}

	/** The device has a camera and the scanner's feature module installed. */
	private void scannerDevice() throws Exception {
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
		info.splitNames = new String[] {"scannerdfm"};
		info.applicationInfo.splitNames = info.splitNames;
	}

	/** The scanner reads text (typed here in place of the camera) and returns it to the screen. */
	private static Intent scan(Activity from, String read) throws InterruptedException {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(0)).setText(read);
		root.getChildAt(1).performClick();
		back(from, scan);
		return intent;
	}

	@Test
	public void opensMeterAndGroupReadingsAndSwitchesMeterFromDrawer() throws Exception {
		flat();
		ConsumptionListActivity one = openMeter("Kitchen");
		ViewPager pager = one.findViewById(R.id.container);
		assertEquals(Arrays.asList("Detail", "Readings", "Total"), Arrays.asList(pager.getAdapter().getPageTitle(0),
				pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(texts(one, R.id.container).contains("Kitchen"));
		assertEquals("Kitchen", one.getSupportActionBar().getSubtitle().toString());

		ConsumptionListActivity c = openShortcut();
		clickDrawer(c, "Flat");
		assertTrue(texts(c, 0).containsAll(Arrays.asList("Kitchen", "Bath", "00130", "00070")));
		clickDrawer(c, "Kitchen");
		assertEquals(Arrays.asList("00130", "00100"), readings(c));
	}

	@Test
	public void choosesPeriodStepsAndDrillsFromYearToMonth() throws Exception {
		readings(1, 1, 100000, 11, 130000);
		ConsumptionListActivity c = openReadings("Home");
		// Weekly: the week from last Monday holds those of the two readings that fall in it.
		LocalDate now = LocalDate.of(today.Year, today.Month + 1, today.Day);
		LocalDate monday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		List<String> week = new ArrayList<>();
		for (int d : new int[] {11, 1})
			if (!now.withDayOfMonth(d).isBefore(monday) && now.withDayOfMonth(d).isBefore(monday.plusDays(7)))
				week.add(d == 11 ? "00130" : "00100");
		period(c, 0);
		assertEquals(week, readings(c));
		// Monthly, bimonthly, quarterly and half-year all hold this month.
		for (int p : new int[] {1, 2, 3, 4}) {
			period(c, p);
			assertEquals(Arrays.asList("00130", "00100"), readings(c));
		}
		// Yearly lists months; last year is empty and next comes back.
		period(c, 7);
		assertTrue(texts(c, 0).contains("Readings: 2"));
		shadowOf(c).clickMenuItem(R.id.menu_previous);
		idle();
		assertTrue(texts(c, R.id.toolbar).contains(String.valueOf(today.Year - 1)));
		assertTrue(texts(c, 0).isEmpty());
		shadowOf(c).clickMenuItem(R.id.menu_next);
		idle();
		// Drill down from the month's row to that month, and back to the year.
		tapRow(c, "Readings: 2");
		idle();
		assertEquals(1, spinner(c.findViewById(R.id.toolbar)).getSelectedItemPosition());
		assertEquals(Arrays.asList("00130", "00100"), readings(c));
		c.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(7, spinner(c.findViewById(R.id.toolbar)).getSelectedItemPosition());
		assertTrue(texts(c, 0).contains("Readings: 2"));
		// Interval 1 from the dates dialog: the 5th to the 20th holds only the 11th.
		period(c, 5);
		AlertDialog dates = dialog();
		((EditTextDate) dates.findViewById(R.id.txtDateIni)).setDate(day(5));
		((EditTextDate) dates.findViewById(R.id.txtDateEnd)).setDate(day(20));
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("00130"), readings(c));
	}

	@Test
	public void listsGroupReadingsSortedAndGroupedByMeter() throws Exception {
		flat();
		ConsumptionListActivity c = openShortcut();
		clickDrawer(c, "Flat");
		((ViewPager) c.findViewById(R.id.container)).setCurrentItem(0);
		idle();
		// Newest first; each reading with its meter and its per-day average since the last one.
		assertEquals(Arrays.asList("Kitchen", "00130", "3.000", "x 10", "Bath", "00070", "5.000", "x 4", "Bath", "00050", "First reading",
				"Kitchen", "00100", "First reading"), filter(texts(c, 0), "Kitchen", "Bath", "00", "3.000", "5.000", "x ", "First"));
		// Sorting by date: oldest first, then newest first again.
		Menu menu = shadowOf(c).getOptionsMenu();
		c.onOptionsItemSelected(menu.findItem(ConsumptionListActivity.SORT_DATE_ID));
		idle();
		assertEquals(Arrays.asList("00100", "00050", "00070", "00130"), readings(c));
		c.onOptionsItemSelected(menu.findItem(ConsumptionListActivity.SORT_DATE_ID));
		idle();
		assertEquals(Arrays.asList("00130", "00070", "00050", "00100"), readings(c));
		// Grouped by meter: a header per meter; the count leaves the headers out.
		c.onOptionsItemSelected(menu.findItem(R.id.menu_groupby));
		idle();
		assertEquals(Arrays.asList("Kitchen", "00130", "00100", "Bath", "00070", "00050", "4 records"),
				filter(texts(c, 0), "Kitchen", "Bath", "00", "4 records"));
		// Over a quarter the month heads the meters.
		period(c, 3);
		String month = new SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().getTime());
		assertEquals(Arrays.asList(month, "Kitchen", "00130", "00100", month, "Bath", "00070", "00050", "4 records"),
				filter(texts(c, 0), month, "Kitchen", "Bath", "00", "4 records"));
	}

	@Test
	public void addsReadingsWithLiveFiguresAndWarning() throws Exception {
		ConsumptionListActivity c = openReadings("Home");
		c.findViewById(R.id.fabAdd).performClick();
		ConsumptionDetailSave s = enter(editor(c), 1, "100");
		assertEquals("First reading", text(s, R.id.txtReadingPrev));
		save(c, s);

		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 11, "130");
		type(s, R.id.TxtNotes, "checked");
		assertEquals("Reading: 00100 m³", text(s, R.id.txtReadingPrev));
		assertEquals("Consumption: 30.000 m³", text(s, R.id.txtConsumption));
		assertEquals(" (10 days) ", text(s, R.id.txtDays));
		assertEquals("Daily average: 3.000 m³", text(s, R.id.txtAverage));
		save(c, s);
		assertTrue(texts(c, 0).containsAll(Arrays.asList("00130", "3.000", "x 10", "checked", "00100", "First reading")));

		// 80 over the next 10 days is 8 a day, 166.7% above the 3 before: the serious warning.
		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 21, "210");
		assertEquals("Previous average: 3.000 m³", text(s, R.id.txtAveragePrevious));
		assertEquals("Variation: +166.7%", text(s, R.id.txtVariation));
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertFalse(s.isFinishing());
		assertEquals("Serious warning", shadowOf(dialog()).getTitle().toString());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("166.7%"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
		back(c, s);
		assertEquals(Arrays.asList("00210", "00130", "00100"), readings(c));
		assertTrue(texts(c, 0).contains("8.000"));
	}

	@Test
	public void addsReadingFromNotificationAndFromScan() throws Exception {
		scannerDevice();
		meter("Kitchen", 0, 0, 1, 0);
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.KEY_READING_NOTIFY).putExtra("idHydrometer", 1L));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Intent open = shadowOf(shadowOf(nm).getNotification(Local.getIdNotificationRemind(1L)).contentIntent).getSavedIntent();
		ConsumptionListActivity c = Robolectric.buildActivity(ConsumptionListActivity.class, open).setup().get();
		answerUnit();
		ConsumptionDetailSave s = enter(editor(c), 1, "100");
		assertEquals("Home", text(s, R.id.txtHydrometer));
		save(c, s);
		assertEquals(Arrays.asList("00100"), readings(c));

		// Long press on add: the scanned meter number (any case and spacing) picks the meter.
		c.findViewById(R.id.fab).performLongClick();
		scan(c, "k 1");
		assertEquals("Kitchen", text(editor(c), R.id.txtHydrometer));
	}

	@Test
	public void editsAndDeletesReadings() throws Exception {
		readings(1, 1, 100000, 11, 130000, 21, 190000);
		ConsumptionListActivity c = openReadings("Home");
		assertTrue(texts(c, 0).contains("6.000"));
		// Row tap edits; leaving with changes asks first.
		tapRow(c, "00190");
		ConsumptionDetailSave s = editor(c);
		assertEquals("00190", text(s, R.id.txtReadingVolume));
		type(s, R.id.txtReadingVolume, "170");
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Discard the changes?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(s.isFinishing());
		save(c, s);
		assertTrue(texts(c, 0).contains("4.000"));
		// Discarding keeps the saved reading.
		tapRow(c, "00170");
		s = editor(c);
		type(s, R.id.txtReadingVolume, "999");
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		// The row's context menu deletes it: 70 over 20 days is 3.5 a day.
		ListView lv = list(c);
		lv.getChildAt(1).performLongClick();
		AlertDialog menu = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Delete record", menu.getListView().getItemAtPosition(1).toString());
		shadowOf(menu).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("00170", "00100"), readings(c));
		assertTrue(texts(c, 0).contains("3.500"));
		// The reading screen's delete.
		tapRow(c, "00100");
		s = editor(c);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_delete));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
		back(c, s);
		assertEquals(Arrays.asList("00170"), readings(c));
		assertTrue(texts(c, 0).contains("First reading"));
	}

	@Test
	public void scansDigitsIntoReadingFields() throws Exception {
		scannerDevice();
		readings(1, 1, 100000);
		ConsumptionListActivity c = openReadings("Home");
		c.findViewById(R.id.fabAdd).performClick();
		ConsumptionDetailSave s = editor(c);
		((EditTextDate) s.findViewById(R.id.txtDate)).setDate(day(11));
		s.findViewById(R.id.btnScan).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(scan(s, "00130456").getBooleanExtra("onlyDigits", false));
		assertEquals("00130", text(s, R.id.txtReadingVolume));
		assertEquals("456", text(s, R.id.txtReadingLiter));
		assertEquals("Consumption: 30.456 m³", text(s, R.id.txtConsumption));
		// Extra digits around the dial: the previous reading shows where it starts.
		s.findViewById(R.id.btnScan).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		scan(s, "9900131789");
		assertEquals("00131", text(s, R.id.txtReadingVolume));
		assertEquals("789", text(s, R.id.txtReadingLiter));
		save(c, s);
		assertEquals(Arrays.asList("00131.789", "00100"), readings(c));
	}

	@Test
	public void readingRulesTariffsDecimalsOneADayAndWarningLevel() throws Exception {
		long power = meter("Power", 0, 2, 3, 0);
		meter("Gauge", 0, 1, 1, 2);
		readings(1, 1, 100000, 11, 130000);
		// Three tariff registers add up: 10 + 20 + 30 over 10 days.
		ConsumptionListActivity c = openReadings("Power");
		c.findViewById(R.id.fabAdd).performClick();
		ConsumptionDetailSave s = enter(editor(c), 1, "100");
		type(s, R.id.txtReading2, "200");
		type(s, R.id.txtReading3, "300");
		save(c, s);
		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 11, "110");
		type(s, R.id.txtReading2, "220");
		type(s, R.id.txtReading3, "330");
		assertEquals("Consumption: 60 kwh", text(s, R.id.txtConsumption));
		assertEquals("Daily average: 6 kwh", text(s, R.id.txtAverage));
		save(c, s);
		assertTrue(texts(c, 0).contains("00110 | 00220 | 00330"));
		// Decimal input keeps the meter's two decimals.
		c = openReadings("Gauge");
		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 1, "12.345");
		assertEquals("12.34", text(s, R.id.txtReadingVolume));
		save(c, s);
		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 11, "15.5");
		assertEquals("Consumption: 3.16 litres", text(s, R.id.txtConsumption));
		save(c, s);
		// One reading a day: a second one on the 11th is refused.
		c = openReadings("Home");
		c.findViewById(R.id.fabAdd).performClick();
		s = enter(editor(c), 11, "140");
		assertEquals("There is already a reading on this date.", text(s, R.id.txtTip));
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertFalse(s.isFinishing());
		// 48 over 10 days is 60% above 3 a day: the first warning level.
		enter(s, 21, "178");
		assertEquals("Variation: +60.0%", text(s, R.id.txtVariation));
		s.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		assertEquals("Warning", shadowOf(dialog()).getTitle().toString());
		assertFalse(s.isFinishing());
	}
}
