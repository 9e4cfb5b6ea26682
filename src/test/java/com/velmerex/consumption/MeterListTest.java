/*
 * Robolectric tests of the meter list screen, started from the package's launch intent. The tests
 * drive the screen through the toolbar menu, the navigation drawer, the group spinner, row clicks,
 * long-press context menus and the meter editor. Static helpers, also used by MeterListSelectTest,
 * seed meters, groups and readings straight through DbAdapter. rows() then reads the list back as
 * names. Because loaders fill the list, actions are followed by idle(), which lays out the window
 * and pumps the main looper until no loader runs; without it, rows would show stale data.
 */
package com.velmerex.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.NavigationDrawerFragment;
import com.service.scannerdfm.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The meter list screen, each task from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MeterListTest {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static MeterListActivity start() {
		return startController().get();
	}

	static ActivityController<MeterListActivity> startController() {
		// The launch intent makes the activity start as it does from the launcher. The controller
		// is returned so that a test can pause, stop and destroy the instance.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<MeterListActivity> controller = Robolectric.buildActivity(MeterListActivity.class, launch).setup();
		idle(controller.get());
		return controller;
	}

	/** Lays the screen out and runs the main looper until the loaders of the screen have delivered. */
	static void idle(FragmentActivity activity) {
		// Stops after two passes in a row with no running loader in the activity or any of its
		// fragments, or after 1000 passes. Requiring two quiet passes means a loader started by
		// the results of the pass before is still waited for. The 4000-pixel height lets the test
		// lists lay out all their rows, so row() can find them as child views.
		for (int i = 0, quiet = 0; i < 1000 && quiet < 2; i++) {
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 4000);
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = LoaderManager.getInstance(activity).hasRunningLoaders();
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				running |= LoaderManager.getInstance(f).hasRunningLoaders();
			quiet = running ? 0 : quiet + 1;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without failing the test.
				return;
			}
		}
	}

	static ListView listView(FragmentActivity activity) {
		return ((MeterListFragment) activity.getSupportFragmentManager().findFragmentByTag("MeterListFragment")).getListView();
	}

	/** The rows listed, in list order: a meter's name, or "[group]" for a group header row. */
	static List<String> rows(FragmentActivity activity) {
		List<String> rows = new ArrayList<>();
		ListView list = listView(activity);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are not cursors are skipped, so list headers add nothing. A cursor row
			// with _id 0 is a group header and shows as "[Flat]" when its GroupDesc is Flat; any
			// other row shows as the meter's Name.
			if (item instanceof Cursor) {
				Cursor c = (Cursor) item;
				rows.add(c.getLong(c.getColumnIndex("_id")) == 0 ? "[" + c.getString(c.getColumnIndex("GroupDesc")) + "]"
						: c.getString(c.getColumnIndex("Name")));
			}
		}
		return rows;
	}

	@SafeVarargs
	static <T> List<T> list(T... items) {
		return Arrays.asList(items);
	}

	/** The row view of the meter named so, as the list shows it. */
	static View row(FragmentActivity activity, String name) {
		ListView list = listView(activity);
		// Only child views are searched, that is rows laid out on screen. This is why idle lays
		// the window out tall.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView txt = list.getChildAt(i).findViewById(R.id.txtName);
			if (txt != null && name.contentEquals(txt.getText()))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not shown");
	}

	/** The fast-scroll index of the list. */
	static SectionIndexer index(FragmentActivity activity) {
		// The list has header views, so its adapter is a HeaderViewListAdapter. The wrapped
		// adapter inside it is the section indexer.
		return (SectionIndexer) ((HeaderViewListAdapter) listView(activity).getAdapter()).getWrappedAdapter();
	}

	/** The row the fast-scroll letter leads to. */
	static int letter(FragmentActivity activity, String letter) {
		SectionIndexer index = index(activity);
		// A letter that is not among the sections gives indexOf -1, which is passed to
		// getPositionForSection as it is.
		return index.getPositionForSection(Arrays.asList(index.getSections()).indexOf(letter));
	}

	static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	static void clickMenu(FragmentActivity activity, int id) {
		// The item is looked up by id in the toolbar's menu. A missing id hands null to
		// onOptionsItemSelected.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
		idle(activity);
	}

	/** Long-presses the meter's row and picks the context menu entry with that title. */
	static void contextMenu(FragmentActivity activity, String name, String entry) {
		// The long press must be handled, or the assert fails. The context menu is an AlertDialog
		// list whose entries are matched by their string value.
		assertTrue(row(activity, name).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(dialog).clickOnItem(i);
				idle(activity);
				return;
			}
		throw new AssertionError(entry + " not in the context menu");
	}

	static void confirm(FragmentActivity activity) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(activity);
	}

	static void drawer(FragmentActivity activity, int id) {
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// The drawer fragment's view is itself the ListView. The position is looked up from the
		// id, and the id is passed as the clicked item's id.
		ListView items = (ListView) drawer.getView();
		int position = drawer.getItemPositionAtId(id);
		items.performItemClick(items.getChildAt(position), position, id);
		idle(activity);
	}

	static Spinner groupSpinner(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The group spinner has no id to find it by, so the first Spinner among the toolbar's
		// children is taken.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof Spinner)
				return (Spinner) toolbar.getChildAt(i);
		throw new AssertionError("no group spinner");
	}

	static void group(FragmentActivity activity, String caption) {
		Spinner spinner = groupSpinner(activity);
		for (int i = 0; i < spinner.getCount(); i++)
			if (caption.equals(((Misc.GroupBase) spinner.getItemAtPosition(i)).Caption())) {
				spinner.setSelection(i);
				idle(activity);
				return;
			}
		throw new AssertionError(caption + " not a group");
	}

	/** Opens the editor the list started, lets edit fill it, saves and hands the result back. */
	static void editor(FragmentActivity activity, java.util.function.Consumer<MeterDetailSave> edit) {
		// The list must already have started MeterDetailSave. The editor must be finishing after
		// save, so a form the editor refuses to save fails the test here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeterDetailSave.class.getName(), intent.getComponent().getClassName());
		MeterDetailSave editor = Robolectric.buildActivity(MeterDetailSave.class, intent).setup().get();
		edit.accept(editor);
		editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.com_menu_save));
		assertTrue(editor.isFinishing());
		shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle(activity);
	}

	static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static long meter(String name, String number, int meterType, long idGroup) {
		DbAdapter db = new DbAdapter(context(), false);
		try {
			db.open();
			// The tests pass 0 as idGroup for a meter outside any group.
			return db.createMeter(db.GetValuesMeter(name, number, 0, idGroup, 0, meterType, 5, 0, 1, 0, 0, 0, 0, null));
		} finally {
			db.close();
		}
	}

	static long reading(long idMeter, LocalDate day, double value) {
		DbAdapter db = new DbAdapter(context(), false, Local.getHydrometer(Local.getArgumentsMeter(idMeter, context())));
		try {
			db.open();
			// DateTime.Data takes a zero-based month, hence getMonthValue() - 1. For example, 15
			// March becomes (year, 2, 15).
			return db.createReading(db.GetValuesReading(new DateTime.Data(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()),
					value, null, null, null));
		} finally {
			db.close();
		}
	}

	static long groupMeters(String name) {
		DbAdapter db = new DbAdapter(context(), false);
		try {
			db.open();
			return db.createGroupMeter(name);
		} finally {
			db.close();
		}
	}

	static String home() {
		// This is the name of the one meter a fresh database lists.
		return context().getString(R.string.loc_home);
	}

	@Test
	public void startShowsDatabaseDrawerGroupsAndList() {
		MeterListActivity activity = start();
		assertEquals(list(home()), rows(activity));
		Spinner spinner = groupSpinner(activity);
		// The spinner opens on All and ends with Disabled. The drawer starts on ID_ALL, and its
		// last item is the with-month filter.
		assertEquals(context().getString(R.string.com_all), ((Misc.GroupBase) spinner.getSelectedItem()).Caption());
		assertEquals(context().getString(R.string.com_disabled),
				((Misc.GroupBase) spinner.getItemAtPosition(spinner.getCount() - 1)).Caption());
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		assertEquals(MeterListActivity.ID_ALL, drawer.getIdChecked());
		assertEquals(MeterListActivity.ID_TYPE_READING_WITH_MONTH,
				drawer.getItem(drawer.getCount() - 1).getId());
	}

	@Test
	public void drawerFilters() {
		LocalDate today = LocalDate.now();
		// Monday of the current ISO week sets the week bounds. Power's reading falls on that
		// Monday, and one of Stove's falls on the Sunday before it.
		LocalDate monday = today.with(java.time.DayOfWeek.MONDAY);
		long gas = meter("Gas", null, Local.Hydrometer.METER_TYPE_GAS, 0);
		long power = meter("Power", null, Local.Hydrometer.METER_TYPE_ELECTRICITY, 0);
		long stove = meter("Stove", null, Local.Hydrometer.METER_TYPE_GAS, 0);
		reading(gas, today, 10);
		reading(power, monday, 20); // the first day of this week
		reading(stove, monday.minusDays(1), 5); // the last day of last week
		// Stove's reading from 60 days back is outside day, week and month, so on its own it never
		// matches a filter.
		reading(stove, today.minusDays(60), 1);
		MeterListActivity activity = start();
		List<String> all = list("Gas", home(), "Power", "Stove");
		assertEquals(all, rows(activity));

		drawer(activity, MeterListActivity.ID_FAVORITE);
		assertEquals(list(home()), rows(activity));
		drawer(activity, MeterListActivity.ID_TYPE_WATER);
		assertEquals(list(home()), rows(activity));
		drawer(activity, MeterListActivity.ID_TYPE_GAS);
		assertEquals(list("Gas", "Stove"), rows(activity));
		drawer(activity, MeterListActivity.ID_TYPE_ELECTRICITY);
		assertEquals(list("Power"), rows(activity));

		// The expected lists depend on today. On a Monday, the day filter also holds Power. If
		// Monday lies in last month, Power is not in this month's list; Stove is in it only when
		// that Sunday shares today's month.
		List<String> day = monday.equals(today) ? list("Gas", "Power") : list("Gas");
		List<String> week = list("Gas", "Power");
		List<String> month = new ArrayList<>(list("Gas"));
		if (monday.getMonth() == today.getMonth())
			month.add("Power");
		if (monday.minusDays(1).getMonth() == today.getMonth())
			month.add("Stove");
		// Each pair is a with filter and its complement. The without list is all meters minus the
		// with list, and it keeps the name order.
		int[][] filters = { { MeterListActivity.ID_TYPE_READING_WITH_DAY, MeterListActivity.ID_TYPE_READING_WITHOUT_DAY },
				{ MeterListActivity.ID_TYPE_READING_WITH_WEEK, MeterListActivity.ID_TYPE_READING_WITHOUT_WEEK },
				{ MeterListActivity.ID_TYPE_READING_WITH_MONTH, MeterListActivity.ID_TYPE_READING_WITHOUT_MONTH } };
		List<List<String>> with = list(day, week, month);
		for (int i = 0; i < filters.length; i++) {
			drawer(activity, filters[i][0]);
			assertEquals(with.get(i), rows(activity));
			drawer(activity, filters[i][1]);
			List<String> without = new ArrayList<>(all);
			without.removeAll(with.get(i));
			assertEquals(without, rows(activity));
		}
		TextView caption = listView(activity).findViewById(R.id.txtHeader);
		assertEquals(View.VISIBLE, caption.getVisibility());
		// The caption reflects the last filter applied, which is the without-month one.
		assertEquals(context().getString(R.string.loc_reading_without) + " / " + context().getString(R.string.loc_reading_this_month),
				caption.getText().toString());

		drawer(activity, MeterListActivity.ID_ALL);
		assertEquals(all, rows(activity));
		assertEquals(View.GONE, caption.getVisibility());
	}

	// A group made in the meter editor is in the spinner as soon as the list is back.
	@Test
	public void groupSpinnerFilters() {
		long old = meter("Old", null, Local.Hydrometer.METER_TYPE_GAS, 0);
		DbAdapter db = new DbAdapter(context(), false);
		try {
			db.open();
			// Disabled before the start, Old appears only under the Disabled group.
			db.disableMeter(old);
		} finally {
			db.close();
		}
		MeterListActivity activity = start();
		activity.findViewById(R.id.fab).performClick();
		editor(activity, editor -> {
			text(editor, R.id.txtName, "Boiler");
			text(editor, R.id.txtDigitsVolume, "5");
			Spinner groups = editor.findViewById(R.id.spinnerGroup);
			groups.setSelection(groups.getCount() - 1); // New group
			idle(editor);
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) input.findViewById(R.id.txtInput)).setText("Flat");
			input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(editor);
		});
		// Boiler ends up in the new group Flat, and the spinner offers Flat as soon as the
		// editor's result is handled.
		assertEquals(list("Boiler", home()), rows(activity));
		group(activity, "Flat");
		assertEquals(list("Boiler"), rows(activity));
		group(activity, context().getString(R.string.com_Group_Without));
		assertEquals(list(home()), rows(activity));
		group(activity, context().getString(R.string.com_disabled));
		assertEquals(list("Old"), rows(activity));
		group(activity, context().getString(R.string.com_all));
		assertEquals(list("Boiler", home()), rows(activity));
	}

	@Test
	public void sortAndFastScroll() {
		long flat = groupMeters("Flat");
		// Zeta has number 1, is in Flat, and was read two days ago. Alpha has number 3, no group,
		// and was read today. Under the name sort, Z leads to row 2.
		long zeta = meter("Zeta", "1", Local.Hydrometer.METER_TYPE_GAS, flat);
		long alpha = meter("Alpha", "3", Local.Hydrometer.METER_TYPE_GAS, 0);
		reading(zeta, LocalDate.now().minusDays(2), 1);
		reading(alpha, LocalDate.now(), 1);
		MeterListActivity activity = start();
		assertEquals(list("Alpha", home(), "Zeta"), rows(activity));
		assertEquals(2, letter(activity, "Z"));

		clickMenu(activity, 3); // number
		assertEquals(list(home(), "Zeta", "Alpha"), rows(activity));
		// Sorting by number removes the fast-scroll letters, so the index has no sections.
		assertEquals(0, index(activity).getSections().length);
		clickMenu(activity, 3); // number, descending
		assertEquals(list("Alpha", "Zeta", home()), rows(activity));

		clickMenu(activity, 4); // group, with headers
		String without = context().getString(R.string.com_Group_Without);
		// The group sort inserts header rows, which rows() reports as "[name]".
		assertEquals(list("[Flat]", "Zeta", "[" + without + "]", "Alpha", home()), rows(activity));

		clickMenu(activity, 5); // last reading
		assertEquals(list(home(), "Zeta", "Alpha"), rows(activity));

		clickMenu(activity, 2); // name again: the letters come back
		assertEquals(list("Alpha", home(), "Zeta"), rows(activity));
		assertEquals(2, letter(activity, "Z"));
	}

	// The drawer filter, the group and the sort with its direction are kept to the next start.
	@Test
	public void choicesKeptToNextStart() {
		long flat = groupMeters("Flat");
		meter("Oven", "2", Local.Hydrometer.METER_TYPE_GAS, flat);
		meter("Stove", "1", Local.Hydrometer.METER_TYPE_GAS, flat);
		meter("Heater", "3", Local.Hydrometer.METER_TYPE_GAS, 0);
		ActivityController<MeterListActivity> first = startController();
		drawer(first.get(), MeterListActivity.ID_TYPE_GAS);
		group(first.get(), "Flat");
		clickMenu(first.get(), 3);
		clickMenu(first.get(), 3);
		// The gas filter and the Flat group leave Oven and Stove, in descending number order: 2,
		// then 1.
		assertEquals(list("Oven", "Stove"), rows(first.get()));
		// The first instance is fully destroyed, so the second start gets its choices only from
		// what was stored.
		first.pause().stop().destroy();

		MeterListActivity activity = start();
		assertEquals(list("Oven", "Stove"), rows(activity));
		assertEquals("Flat", ((Misc.GroupBase) groupSpinner(activity).getSelectedItem()).Caption());
		// The sort item is still checked, which shows the sort choice came back.
		assertTrue(menu(activity).findItem(3).isChecked());
	}

	@Test
	public void searchByNameOrNumber() {
		meter("Kitchen", "K-77", Local.Hydrometer.METER_TYPE_WATER, 0);
		meter("Garage", "G-12", Local.Hydrometer.METER_TYPE_GAS, 0);
		MeterListActivity activity = start();
		MenuItem search = menu(activity).findItem(R.id.menu_search);
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		// "kit" matches Kitchen by name regardless of case, and "G-1" matches Garage by its
		// number. Both a submitted and an unsubmitted query filter the list.
		view.setQuery("kit", false);
		idle(activity);
		assertEquals(list("Kitchen"), rows(activity));
		view.setQuery("G-1", true);
		idle(activity);
		assertEquals(list("Garage"), rows(activity));
		view.setQuery("", false);
		idle(activity);
		assertEquals(list("Garage", home(), "Kitchen"), rows(activity));
	}

	@Test
	public void addEditFavouriteDisableDeleteMeter() {
		MeterListActivity activity = start();
		activity.findViewById(R.id.fab).performClick();
		editor(activity, e -> {
			text(e, R.id.txtName, "Kitchen");
			text(e, R.id.txtNumber, "K-1");
		});
		assertEquals(list(home(), "Kitchen"), rows(activity));

		// The entry title is the edit string filled with the lower-cased word for a meter.
		contextMenu(activity, "Kitchen", context().getString(R.string.com_menu_edit,
				context().getString(R.string.loc_meter).toLowerCase()));
		editor(activity, e -> text(e, R.id.txtName, "Bathroom"));
		assertEquals(list("Bathroom", home()), rows(activity));

		// Tapping the type icon opens the same editor for that meter.
		row(activity, "Bathroom").findViewById(R.id.imageMeterType).performClick();
		editor(activity, e -> text(e, R.id.txtName, "Attic"));
		assertEquals(list("Attic", home()), rows(activity));

		row(activity, "Attic").findViewById(R.id.BtnFavorite).performClick();
		idle(activity);
		// Home's star is pressed as well; afterwards only Attic is a favourite.
		row(activity, home()).findViewById(R.id.BtnFavorite).performClick();
		idle(activity);
		drawer(activity, MeterListActivity.ID_FAVORITE);
		assertEquals(list("Attic"), rows(activity));
		drawer(activity, MeterListActivity.ID_ALL);

		// The meter is found by its number K-1, because its name changed twice.
		long id = Local.getArgumentsMeter("K-1", context()).getLong("_id");
		// A reading is added so the delete can be checked to remove the meter's readings too.
		long idReading = reading(id, LocalDate.now(), 12);
		contextMenu(activity, "Attic", context().getString(R.string.com_menu_disable,
				context().getString(R.string.loc_meter).toLowerCase()));
		confirm(activity);
		assertEquals(list(home()), rows(activity));

		group(activity, context().getString(R.string.com_disabled));
		assertEquals(list("Attic"), rows(activity));
		contextMenu(activity, "Attic", context().getString(R.string.com_menu_delete,
				context().getString(R.string.loc_meter).toLowerCase()));
		confirm(activity);
		// Once Attic is deleted, the Disabled group lists nothing.
		assertEquals(list(), rows(activity));
		assertEquals(null, Local.getArgumentsMeter(id, context()));
		assertNoReading(idReading);
	}

	static void assertNoReading(long idReading) {
		DbAdapter db = new DbAdapter(context(), true);
		try {
			db.open();
			// An empty cursor shows the reading row is gone.
			assertEquals(0, db.fetchReading(idReading).getCount());
		} finally {
			db.close();
		}
	}

	// A daily reminder (every weekday) arms the alarm for the next time
	@Test
	public void dailyReminderArmsAlarm() {
		MeterListActivity activity = start();
		activity.findViewById(R.id.fab).performClick();
		editor(activity, e -> {
			text(e, R.id.txtName, "Kitchen");
			((Spinner) e.findViewById(R.id.spinnerRemind)).setSelection(DbAdapter.reminder_weekly);
			for (int id : new int[] { R.id.chkMonday, R.id.chkTuesday, R.id.chkWednesday, R.id.chkThursday,
					R.id.chkFriday, R.id.chkSaturday, R.id.chkSunday })
				((CheckBox) e.findViewById(id)).setChecked(true);
			text(e, R.id.txtNumber, "K-9");
			text(e, R.id.txtRemindHours, "08:00");
		});
		long id = Local.getArgumentsMeter("K-9", context()).getLong("_id");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// The expected trigger is today at 08:00:00.000, or the same time tomorrow if that moment
		// has already passed.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 8);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (!next.after(Calendar.getInstance()))
			next.add(Calendar.DATE, 1);
		assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
		// FLAG_NO_CREATE returns only an existing PendingIntent, so this passes only if the editor
		// registered one for this meter and it is the one the alarm holds.
		assertEquals(MeterDetailSave.getPendingIntentRemind(context(), id, android.app.PendingIntent.FLAG_NO_CREATE),
				alarm.operation);
	}

	/** The device has a camera and the scanner module installed (the host's state, not the app's). */
	static void scannerDevice() throws Exception {
		// A camera feature plus the split name "scannerdfm" in the reinstalled package info make
		// the scan entry enabled.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
		info.splitNames = new String[] { "scannerdfm" };
		info.applicationInfo.splitNames = info.splitNames;
		shadowOf(context().getPackageManager()).installPackage(info);
	}

	@Test
	public void scanSearchesTheList() throws Exception {
		scannerDevice();
		meter("Kitchen", "K-77", Local.Hydrometer.METER_TYPE_WATER, 0);
		meter("Garage", "G-12", Local.Hydrometer.METER_TYPE_GAS, 0);
		MeterListActivity activity = start();
		assertTrue(menu(activity).findItem(R.id.menu_scan_add).isEnabled());
		clickMenu(activity, R.id.menu_scan_add);
		Intent scanIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.service.scannerdfm.ScanActivity", scanIntent.getComponent().getClassName());
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
		// The scan form is the first child of the content view; its first child is the text field
		// and its second is the submit button.
		ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("G-12");
		form.getChildAt(1).performClick();
		// The scan result fills the search query, which then filters the list to Garage.
		shadowOf(activity).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle(activity);
		assertEquals("G-12", ((SearchView) menu(activity).findItem(R.id.menu_search).getActionView()).getQuery().toString());
		assertEquals(list("Garage"), rows(activity));
	}

	// Restore and app update, when they show
	@Test
	public void restoreAndUpdateMenus() {
		MeterListActivity activity = start();
		assertFalse(menu(activity).findItem(R.id.menu_restore).isVisible());
		assertFalse(menu(activity).findItem(R.id.menu_app_update).isVisible());

		// The update flow ended without updating: the update item shows and opens the store.
		activity.onActivityResult(Misc.RESULT_UPDATE_APP, Activity.RESULT_CANCELED, null);
		assertTrue(menu(activity).findItem(R.id.menu_app_update).isVisible());
		clickMenu(activity, R.id.menu_app_update);
		Intent store = null;
		// Polls up to 200 idle rounds, because the store intent is started only after the click is
		// handled.
		for (int i = 0; i < 200 && store == null; i++) {
			idle(activity);
			store = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Misc.getIntentPlayStore(context().getPackageName()).getData(), store.getData());

		// With online backup on an account and the restore menu chosen, restore shows and reads that Drive.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("prefDBOnlineAccountDefault", true)
				.putString("prefAccounDefault", "me@example.com").putBoolean("prefDBOnlineRestoreMenu", true).commit();
		activity = start();
		assertTrue(menu(activity).findItem(R.id.menu_restore).isVisible());
		clickMenu(activity, R.id.menu_restore);
		// Polls until a toast shows. Its text must name the account stored above.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++)
			idle(activity);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("me@example.com"));
	}
}
