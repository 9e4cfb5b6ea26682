/*
 * Robolectric tests that write meters and readings straight into the database, open the readings
 * screen the way a user would (from the meter list, or from the launcher shortcut for the group
 * and drawer tests), and then drive the totals page, its bar chart, sharing, Excel export and
 * meter editing through menu clicks, taps and handed-back activity results. After every action,
 * idle drains the main looper so that loader results reach the views before anything is asserted.
 * openPower fills the fields power and lastMonth, which later assertions read, so tests that use
 * them call it first. Bars are located by mapping a chart x value to pixels through the axis
 * range.
 */
package com.velmerex.consumption;

import static com.service.common.preferences.SettingsTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.DateTime;
import com.service.common.NavigationDrawerFragment;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.preferences.SettingsTest;
import com.service.excelxlsx.ExcelXLSX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.locks.LockSupport;

/**
 * The totals card and its graph (drawn by the chart stand-in), sharing as text, Excel and the
 * meter's own menu, from the meter list onwards. The meter "Power" (electricity,
 * 0.5 a kWh) reads 80, 100 and 130 ten days apart: 100 on the last day of the month before last,
 * 130 on the 10th of last month. Last month is then 30 kWh over 10 days (3 a day, 15.00, 1.50 a
 * day); the month before had 2 a day, so the variation is +50%.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingsCardTest {
	/**
	 * The application context; each DbAdapter in these tests is opened on it, so setup writes and
	 * screen reads share one database.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Row id returned by createMeter. It is used to find the meter's row in the list and to read
	 * its stored settings back.
	 */
	private long power;
	/** The 1st of last month. */
	private final Calendar lastMonth = Calendar.getInstance();

	/**
	 * Seeds the meter and its readings, taps its row in the meter list, and returns the readings
	 * screen with the unit question already answered.
	 */
	private ConsumptionListActivity openPower() throws Exception {
		DbAdapter db = new DbAdapter(context, false);
		db.open();
		power = db.createMeter(db.GetValuesMeter("Power", "E-1", 0, 0L, 1, Local.Hydrometer.METER_TYPE_ELECTRICITY, 5, 0, 1,
				0.5f, 0, 0, 0, new Local.Week(), 0, 0, 0, 0, 0, null, 0, new Local.Week(), null));
		// Setting the day to 1 before stepping back a month makes lastMonth the 1st of last month
		// whatever today's date is.
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		lastMonth.add(Calendar.MONTH, -1);
		Calendar day = (Calendar) lastMonth.clone();
		// Starting 21 days before the 1st makes the three 10-day steps land on the 1st minus 11,
		// the 1st minus 1 (the last day of the month before) and the 1st plus 9 (the 10th).
		day.add(Calendar.DAY_OF_MONTH, -21);
		for (int reading : new int[]{80, 100, 130}) {
			day.add(Calendar.DAY_OF_MONTH, 10);
			// importReading reports success; asserting it stops a test from running on a
			// half-seeded meter.
			assertTrue(db.importReading(new DateTime.Data(day), reading, null, null, power, null));
		}
		db.close();

		// setup() takes the activity through create, start and resume, so its list loader has
		// begun before idle runs.
		MeterListActivity meters = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		idle();
		ListView rows = meters.findViewById(android.R.id.list);
		// Only the row whose id matches the seeded meter is clicked. The activity it starts is
		// recorded by the shadow, not launched.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemIdAtPosition(i) == power)
				rows.performItemClick(rows.getChildAt(i), i, power);
		// The recorded intent is built into a real activity, so the screen receives the same
		// extras the list passed.
		return (ConsumptionListActivity) answerWaterUnit(Robolectric.buildActivity(ConsumptionListActivity.class,
				shadowOf(meters).getNextStartedActivity()).setup().get());
	}

	/** The readings screen asks once for the water unit. */
	private static Activity answerWaterUnit(Activity activity) {
		// Idles first so the unit dialog is showing before it is looked up.
		idle();
		AlertDialog unit = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the first unit in the list; the positive button then confirms the choice.
		unit.getListView().performItemClick(null, 0, 0);
		unit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return activity;
	}

	/** Loaders read on threads of their own; gives them time to hand their data back. */
	private static void idle() {
		// Ten rounds of draining the main looper and sleeping 20 ms give background loaders about
		// 200 ms in total, and let callbacks they post run on the main thread.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			LockSupport.parkNanos(20_000_000);
		}
	}

	/**
	 * Pager positions used here: 0 is Detail, 1 the readings list and 2 the totals card with its
	 * graph.
	 */
	private static void page(Activity activity, int position) {
		((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
		idle();
	}

	/**
	 * The shadow routes the click to onOptionsItemSelected as a real menu tap would; idle lets any
	 * reload finish.
	 */
	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of a chooser around an ACTION_SEND. */
	private static String sharedText(Intent chooser) {
		// Fails unless the send intent is wrapped in a chooser, then returns the text carried by
		// the inner ACTION_SEND.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Converts a bar's x value into its on-screen rectangle, scaled linearly across the grid area.
	 * For example, with the axis running from -0.5 to 9.5 over 1000 px and a bar width of 0.8, bar
	 * 9 spans 910 to 990 px from the area's left edge. Vertically it covers the whole plot area.
	 */
	private static RectF barRect(BarChart chart, float x) {
		RectF area = chart.getRendererXAxis().getGridClippingRect();
		float min = chart.getXAxis().getAxisMinimum(), max = chart.getXAxis().getAxisMaximum();
		float half = chart.getData().getBarWidth() / 2;
		return new RectF(area.left + (x - half - min) / (max - min) * area.width(), area.top,
				area.left + (x + half - min) / (max - min) * area.width(), area.bottom);
	}

	private static void tapBar(BarChart chart, float x) {
		RectF bar = barRect(chart, x);
		// A point 2 px above the bottom of the plot lies inside any bar with a positive height,
		// whatever that height is.
		float px = bar.centerX(), py = bar.bottom - 2;
		// A down and an up at the same point and time read as a single tap to the chart's touch
		// handling, which selects the entry there.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
		idle();
	}

	/**
	 * Matches x exactly and throws AssertionError, so a missing bar fails the test with its x
	 * value.
	 */
	private static BarEntry bar(BarChart chart, float x) {
		for (BarEntry e : chart.getData().getDataSets().get(0).getEntries())
			if (e.getX() == x)
				return e;
		throw new AssertionError("no bar at " + x);
	}

	/** Last month's card, its daily bars drawn, a bar opens its reading. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void totalsCardShowsLastMonthAndItsGraphOpensTheReading() throws Exception {
		ConsumptionListActivity activity = openPower();
		page(activity, 2);
		// Going one period back from the current month shows last month.
		menu(activity, R.id.menu_previous);

		View card = activity.findViewById(R.id.ConsumptionCard);
		assertEquals("30", text(card, R.id.txtConsumption));
		assertEquals("kWh", text(card, R.id.txtUnit));
		assertEquals("$15.00", text(card, R.id.txtCost));
		// Only the reading of 130 on the 10th falls inside last month.
		assertEquals("Readings: 1", text(card, R.id.txtReadings));
		assertEquals("Daily average: 3 kWh", text(card, R.id.txtAverage));
		assertEquals("Daily cost: $1.50", text(card, R.id.txtAverageCost));
		assertEquals("Variation: +50.0%", text(card, R.id.txtVariation));

		// One bar of 3 for each of the ten days up to the reading, drawn in the data set's colour.
		BarChart chart = activity.findViewById(R.id.graph);
		BarDataSet set = chart.getData().getDataSets().get(0);
		// One entry for each day from the 1st to the 10th.
		assertEquals(10, set.getEntries().size());
		for (int day = 0; day < 10; day++)
			assertEquals(3f, bar(chart, day).getY(), 0);
		// Real pixels need the NATIVE graphics mode set on this test; the bitmap matches the
		// chart's laid-out size.
		Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(picture));
		RectF tenth = barRect(chart, 9);
		assertEquals(set.getColor(), picture.getPixel((int) tenth.centerX(), (int) tenth.bottom - 2));
		// Two pixels left of the tenth bar, in the gap between bars, nothing is painted, so the
		// pixel stays fully transparent (0).
		assertEquals(0, picture.getPixel((int) (tenth.left - 2), (int) tenth.bottom - 2));

		// x values are zero-based days, so 9 is the 10th, the day of the reading.
		tapBar(chart, 9);
		Intent reading = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConsumptionDetailSave.class.getName(), reading.getComponent().getClassName());
		assertEquals(130, reading.getDoubleExtra("dblReading", 0), 0);
		// The reading editor is opened on reading 130, with Day carrying the day of the month.
		assertEquals(10, reading.getIntExtra("Day", 0));
	}

	/** By month: the year's graph has a bar per month, and a tap opens that month. */
	@Test
	public void yearGraphBarOpensItsMonth() throws Exception {
		ConsumptionListActivity activity = openPower();
		page(activity, 2);
		((Spinner) ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0)).setSelection(7);
		idle();
		// When today is in January, last month belongs to the year before, so one step back is
		// needed.
		if (lastMonth.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR))
			menu(activity, R.id.menu_previous);
		View toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(String.valueOf(lastMonth.get(Calendar.YEAR)), text(toolbar, R.id.txtSubTitle));

		BarChart chart = activity.findViewById(R.id.graph);
		// Calendar months are zero-based and serve directly as bar x values, e.g. March is 2.
		int month = lastMonth.get(Calendar.MONTH);
		// 30 is the rise from 100 to 130, which lands in last month.
		assertEquals(30f, bar(chart, month).getY(), 0);
		tapBar(chart, month);
		// Tapping a month's bar switches the screen to that month, so the title becomes its name
		// and the card its total.
		assertEquals(DateTime.getMonth(activity, month), text(toolbar, R.id.txtTitle));
		assertEquals("30", text(activity.findViewById(R.id.ConsumptionCard), R.id.txtConsumption));
	}

	/** The Detail tab, the totals card and a reading go out as text. */
	@Test
	public void detailTotalsCardAndReadingAreSharedAsText() throws Exception {
		ConsumptionListActivity activity = openPower();
		menu(activity, R.id.com_menu_share);
		// Share (chooser) and send (plain ACTION_SEND) from the Detail tab carry the same text.
		assertEquals("Name\nPower\nE-1\n", sharedText(shadowOf(activity).getNextStartedActivity()));
		menu(activity, R.id.com_menu_send);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Name\nPower\nE-1\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		page(activity, 2);
		menu(activity, R.id.menu_previous);
		TextView share = activity.findViewById(R.id.btnShare);
		assertEquals("Share", share.getText().toString());
		share.performClick();
		// Only the tail is fixed; the text before the figures is not checked.
		assertTrue(sharedText(shadowOf(activity).getNextStartedActivity())
				.endsWith("\nConsumption: 30 kWh\nReadings: 1\nDaily average: 3 kWh\nVariation: +50.0%\n"));

		page(activity, 1);
		ListView rows = activity.findViewById(android.R.id.list);
		// The first row is the reading of 130, as the shared text below confirms.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		ConsumptionDetailSave reading = Robolectric.buildActivity(ConsumptionDetailSave.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		menu(reading, R.id.com_menu_share);
		String text = sharedText(shadowOf(reading).getNextStartedActivity());
		assertTrue(text, text.contains("Reading: 00130 kWh\n"));
		// The previous reading and the 10-day gap show that the share includes the consumption
		// since the last reading.
		assertTrue(text, text.contains("\nReading: 00100 kWh\nConsumption: 30 kwh (10 days)"));
		assertTrue(text, text.contains("\nDaily average: 3 kwh\nPrevious average: 2 kwh\nVariation: +50.0%\n"));
	}

	/** Last month's readings exported to Excel, after the notification question. */
	@Test
	public void periodReadingsAreExportedToExcel() throws Exception {
		ConsumptionListActivity activity = openPower();
		page(activity, 1);
		menu(activity, R.id.menu_previous);
		menu(activity, R.id.com_menu_export);
		// Export first asks for a permission, so the first started intent is the platform's
		// permission request.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity).getAction());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
		// 0 is PackageManager.PERMISSION_GRANTED; delivering the result lets the export go on.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});

		// The exported workbook is then opened with a view intent whose data points at the file.
		Intent view = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		ExcelXLSX.Workbook workbook = new ExcelXLSX.Workbook();
		assertTrue(workbook.open(activity, view.getData()));
		assertEquals(1, workbook.getWorksheetsCount());
		ExcelXLSX.Workbook.Worksheet sheet = workbook.getWorksheet(0);
		assertEquals("Power", sheet.name);
		assertEquals("Power (E-1)", sheet.getRow(3).getValue(3, ""));
		// Row 6 holds the reading of 130 and its consumption of 30; row 7 holds the total.
		assertEquals(130, sheet.getRow(6).getValue(1, 0D), 0);
		assertEquals(30, sheet.getRow(6).getValue(2, 0D), 0);
		assertEquals("Total", sheet.getRow(7).getValue(0, ""));
	}

	/** A group, grouped by meter, the e-mail carries one sheet per meter. */
	@Test
	public void groupGroupedByMeterIsSentWithASheetPerMeter() throws Exception {
		DbAdapter db = new DbAdapter(context, false);
		db.open();
		long flat = db.createGroupMeter("Flat");
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 1);
		String[] names = {"Kitchen", "Bath"};
		for (int m = 0; m < 2; m++) {
			long id = db.createMeter(db.GetValuesMeter(names[m], null, 0, flat, 1, Local.Hydrometer.METER_TYPE_ELECTRICITY, 5, 0, 1,
					0, 0, 0, 0, new Local.Week(), 0, 0, 0, 0, 0, null, 0, new Local.Week(), null));
			// Copying keeps first on the 1st while second moves to the 2nd.
			DateTime.Data first = new DateTime.Data(day), second = first.copy();
			second.addDays(1);
			// The second meter's readings are doubled: Bath goes 200 to 260, so 60 against
			// Kitchen's 30.
			db.importReading(first, 100 * (m + 1), null, null, id, null);
			db.importReading(second, 130 * (m + 1), null, null, id, null);
		}
		db.close();
		// The launcher shortcut of the first meter opens the readings screen with its drawer.
		ConsumptionListActivity activity = (ConsumptionListActivity) answerWaterUnit(SettingsTest.readingsFromShortcut());
		fromDrawer(activity, "Flat");
		page(activity, 0);
		menu(activity, R.id.menu_groupby);
		// The permission is granted before sending, so no permission request comes between the
		// menu click and the mail.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		menu(activity, R.id.com_menu_send);

		Intent mail = nextStarted(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		ExcelXLSX.Workbook workbook = new ExcelXLSX.Workbook();
		// The workbook travels as the mail's attachment stream rather than as intent data.
		assertTrue(workbook.open(activity, (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
		// Two sheets, Kitchen then Bath, in the order the meters were created.
		assertEquals(2, workbook.getWorksheetsCount());
		for (int m = 0; m < 2; m++) {
			ExcelXLSX.Workbook.Worksheet sheet = workbook.getWorksheet(m);
			assertEquals(names[m], sheet.name);
			assertEquals(130 * (m + 1), sheet.getRow(6).getValue(1, 0D), 0);
			assertEquals(30 * (m + 1), sheet.getRow(6).getValue(2, 0D), 0);
			// Row 7 holds each meter's older reading.
			assertEquals(100 * (m + 1), sheet.getRow(7).getValue(1, 0D), 0);
		}
	}

	private static NavigationDrawerFragment drawer(ConsumptionListActivity activity) {
		return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	private static void fromDrawer(ConsumptionListActivity activity, String title) {
		NavigationDrawerFragment drawer = drawer(activity);
		// Clicks every drawer item whose title matches, by the item's id; idle lets the screen
		// reload for the new pick.
		for (NavigationDrawerAdapter.NavDrawerItem item : drawer.getItems())
			if (title.equals(item.getTitle()))
				drawer.PerformItemClicked(item.getId());
		idle();
	}

	/**
	 * The meter's saved columns as a Bundle, or null once the meter is deleted (checked after
	 * Garden's removal).
	 */
	private Bundle stored(long meter) {
		return Local.getArgumentsMeter(meter, context);
	}

	/** Favourite, edit (the favourite kept, the new tariff priced), add, delete. */
	@Test
	public void meterIsMarkedEditedAddedAndDeletedFromItsScreen() throws Exception {
		ConsumptionListActivity activity = openPower();
		menu(activity, R.id.menu_favorite);
		assertEquals(0, stored(power).getInt("Favorite"));

		activity.findViewById(R.id.fabAction).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		MeterDetailSave editor = Robolectric.buildActivity(MeterDetailSave.class, edit).setup().get();
		// The editor shows the stored favourite state, unchecked.
		assertFalse(((CheckBox) editor.findViewById(R.id.chkFavorite)).isChecked());
		((EditText) editor.findViewById(R.id.txtName)).setText("Power 2");
		((EditText) editor.findViewById(R.id.txtRate1)).setText("1");
		menu(editor, R.id.com_menu_save);
		// Robolectric does not pass results between activities, so the editor's result is handed
		// to the readings screen by hand.
		shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertEquals("Power 2", text(activity.findViewById(R.id.container), R.id.txtName));
		// Editing the name and rate leaves the stored favourite flag untouched.
		assertEquals(0, stored(power).getInt("Favorite"));
		page(activity, 2);
		menu(activity, R.id.menu_previous);
		assertEquals("$30.00", text(activity.findViewById(R.id.ConsumptionCard), R.id.txtCost));

		page(activity, 0);
		menu(activity, R.id.com_menu_add);
		Intent add = shadowOf(activity).getNextStartedActivity();
		editor = Robolectric.buildActivity(MeterDetailSave.class, add).setup().get();
		((EditText) editor.findViewById(R.id.txtName)).setText("Garden");
		menu(editor, R.id.com_menu_save);
		shadowOf(activity).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		// The new meter's id comes back in the editor's result under "_id".
		long garden = shadowOf(editor).getResultIntent().getLongExtra("_id", 0);
		assertEquals("Garden", activity.getSupportActionBar().getSubtitle());
		// A meter added from the Power screen is stored with the electricity type.
		assertEquals(Local.Hydrometer.METER_TYPE_ELECTRICITY, stored(garden).getInt("MeterType"));

		// Delete acts on the meter now shown, Garden; confirming finishes the screen and leaves
		// Power 2 stored.
		menu(activity, R.id.com_menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertNull(stored(garden));
		assertEquals("Power 2", stored(power).getString("Name"));
	}

	/** A favourite added from the drawer is shown once; the meter picked next stays. */
	@Test
	public void addedMeterIsNotPickedAgainWhenSettingsClose() throws Exception {
		ConsumptionListActivity activity = (ConsumptionListActivity) answerWaterUnit(SettingsTest.readingsFromShortcut());
		// Title of the drawer item checked before anything is added, used to return to it later.
		String home = drawer(activity).getItemChecked().getTitle();
		// The add entry's title is the add string formatted with an empty argument.
		fromDrawer(activity, activity.getString(R.string.com_menu_add, ""));
		Intent add = shadowOf(activity).getNextStartedActivity();
		MeterDetailSave editor = Robolectric.buildActivity(MeterDetailSave.class, add).setup().get();
		((EditText) editor.findViewById(R.id.txtName)).setText("Garden");
		((CheckBox) editor.findViewById(R.id.chkFavorite)).setChecked(true);
		menu(editor, R.id.com_menu_save);
		shadowOf(activity).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		// The new favourite becomes the drawer's checked item once saved.
		assertEquals("Garden", drawer(activity).getItemChecked().getTitle());

		fromDrawer(activity, home);
		fromDrawer(activity, activity.getString(R.string.com_menu_settings_2));
		// Closing settings without a result must not bring Garden back as the checked item.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(home, drawer(activity).getItemChecked().getTitle());
	}
}
