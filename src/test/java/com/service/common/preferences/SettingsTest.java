/*
 * Robolectric tests of the settings pages and the stored display options, together with public
 * static helpers that other tests reuse, such as nextStarted in LanguagePreferenceTest. The
 * helpers start activities from the intents Robolectric recorded and idle the main looper after
 * each step, so that work posted by a click runs before the next assertion. The usual path is a
 * screen's settings menu, then next(list) for the root, tap on an entry, and next(root) for the
 * page. Results flow back up through returnResult, because Robolectric does not deliver them on
 * its own.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.service.common.FragmentBaseList;
import com.service.common.Misc;
import com.service.common.NavigationDrawerFragment;
import com.service.common.adapters.NavigationDrawerAdapter;
import com.service.common.DateTime;
import com.velmerex.consumption.ConsumptionDetailSave;
import com.velmerex.consumption.ConsumptionListActivity;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.Local;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.MyApplication;
import com.velmerex.consumption.R;
import com.velmerex.consumption.preferences.GeneralPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * setup creates, starts and resumes the activity, and idling afterwards runs anything it
	 * posted. Tests pass a null intent for a plain launch.
	 */
	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The settings page that the activity started last. */
	public static MainPreferencesBase next(Activity from) {
		// getNextStartedActivity consumes the recorded launch, and the assertion fails if that
		// launch targeted any class other than the settings activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(MainPreferencesBase.class.getName(), i.getComponent().getClassName());
		return start(MainPreferencesBase.class, i);
	}

	/** Taps the entry with this key (or title) in the page's list. */
	public static void tap(MainPreferencesBase page, String key) {
		android.widget.ListView lv = page.mPreference.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (key.equals(((Preference) lv.getItemAtPosition(i)).getKey()) || key.equals(String.valueOf(((Preference) lv.getItemAtPosition(i)).getTitle()))) {
				lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		// The key that was not found becomes the failure message.
		fail(key);
	}

	/** Taps the entry key on the page, then its list item index, as a user picks from a list. */
	public static void pick(MainPreferencesBase page, String key, int index) {
		tap(page, key);
		// The dialog opened by the tap is the latest one, and clickOnItem selects the row at
		// index.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/** Hands the finished child's result to its caller. */
	public static void returnResult(Activity child, Activity caller, int requestCode) {
		// The child's recorded result code and intent are passed to the caller as-is.
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Walks nested groups recursively and fails, using the key as the message, on any preference
	 * whose title is null or empty.
	 */
	static void assertTitles(PreferenceGroup g) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			assertTrue(p.getKey(), p.getTitle() != null && p.getTitle().length() > 0);
			if (p instanceof PreferenceGroup) assertTitles((PreferenceGroup) p);
		}
	}

	@Test
	public void settingsOpenFromListAndDrawer_pagesOpen_languageRestartsCaller() {
		MeterListActivity list = start(MeterListActivity.class, null);
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = next(list);
		PreferenceScreen ps = root.mPreference.getPreferenceScreen();
		// The root lists 7 entries, and each opens a page whose intent action equals the entry's
		// key.
		assertEquals(7, ps.getPreferenceCount());
		for (int i = 0; i < ps.getPreferenceCount(); i++) {
			tap(root, ps.getPreference(i).getKey());
			MainPreferencesBase page = next(root);
			assertEquals(ps.getPreference(i).getKey(), page.getIntent().getAction());
			assertTrue(page.mPreference.getPreferenceScreen().getPreferenceCount() > 0);
			assertTitles(page.mPreference.getPreferenceScreen());
			page.onBackPressed();
			assertTrue(page.isFinishing());
		}

		// A new language restarts the page, the settings root and the meter list.
		tap(root, "PREFS_LANGUAGES");
		MainPreferencesBase language = next(root);
		pick(language, LanguagePreference.KeyPrefConflanguage, 1);
		assertTrue(language.isFinishing());
		// Choosing a language restarts the page with the same intent that opened it.
		assertEquals(language.getIntent(), shadowOf(language).getNextStartedActivity());
		// The result travels up from the page to the root and then from the root to the meter
		// list, and each step finishes the receiver; the list then relaunches itself.
		returnResult(language, root, PreferenceBase.RESULT_INTENT_PREFERENCE);
		assertTrue(root.isFinishing());
		returnResult(root, list, Misc.OPCOES_CONFIG);
		assertTrue(list.isFinishing());
		assertEquals(MeterListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The readings screen's drawer opens Settings too.
		ConsumptionListActivity readings = start(ConsumptionListActivity.class, null);
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) readings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		for (NavigationDrawerAdapter.NavDrawerItem item : drawer.getItems())
			if (readings.getString(R.string.com_menu_settings_2).equals(item.getTitle()))
				drawer.PerformItemClicked(item.getId());
		// Settings opened from the drawer start the root page with no action.
		assertNull(next(readings).getIntent().getAction());
	}

	/** Taps the row of the named meter in the meter list, which opens that meter's readings. */
	public static ConsumptionListActivity openMeter(MeterListActivity list, String name) {
		for (androidx.fragment.app.Fragment f : list.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentBaseList) {
				android.widget.ListView lv = ((FragmentBaseList) f).getListView();
				// Rows are matched through the cursor's "Name" column, and each matching row is
				// clicked; the readings screen is then started from the launch it recorded.
				for (int i = 0; i < lv.getCount(); i++)
					if (lv.getItemAtPosition(i) instanceof Cursor && name.equals(((Cursor) lv.getItemAtPosition(i)).getString(((Cursor) lv.getItemAtPosition(i)).getColumnIndex("Name"))))
						lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
			}
		return start(ConsumptionListActivity.class, shadowOf(list).getNextStartedActivity());
	}

	/** Every text shown under the view. */
	public static String texts(android.view.View v) {
		// Views that are not VISIBLE contribute nothing, and a TextView contributes its text plus
		// a newline; for example, a group holding a visible "A" and a hidden "B" gives "A\n".
		if (v.getVisibility() != android.view.View.VISIBLE) return "";
		if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void languageAndDisplay_themeDateFormatFirstDayHour() {
		Context context = RuntimeEnvironment.getApplication();
		MeterListActivity list = start(MeterListActivity.class, null);
		DbAdapter db = new DbAdapter(context, false);
		db.open();
		// The month argument is zero-based, which is why the date appears later as 2025/01/15.
		assertTrue(db.importReading(new DateTime.Data(2025, 0, 15), 12, null, null, 1, null));
		// The monthly reminder at "13:05" is what the readings screen shows as "at 1:05 PM" once
		// the 12-hour format is chosen.
		assertTrue(db.updateMeter(1, db.GetValuesMeter("Home", null, 0, 0L, 0, 0, 5, 0, 1, 0, 0, 0, 0, new Local.Week(), 0, 0, 0, 0,
				DbAdapter.reminder_monthly, "13:05", 1, new Local.Week(), null)));
		db.close();
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = next(list);
		tap(root, "PREFS_LANGUAGES");
		MainPreferencesBase page = next(root);
		// Option 2 of the theme is Dark, option 2 of the date format gives yyyy/MM/dd as asserted
		// below, and option 0 of the first day gives Sunday.
		pick(page, "prefConfTheme", 2);
		pick(page, "prefDateFormat", 2);
		pick(page, "prefDateFirstDay", 0);
		// Setting the device to 24-hour shows that the 12-hour choice overrides the device
		// setting.
		android.provider.Settings.System.putString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
		pick(page, "prefHourFormat", 1); // 12H over the device's 24H
		assertEquals("Dark", page.mPreference.findPreference("prefConfTheme").getSummary());
		assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(context.getSystemService(UiModeManager.class)).getApplicationNightMode());

		list = start(MeterListActivity.class, null);
		assertTrue(texts(list.getWindow().getDecorView()).contains("2025/01/15"));
		ConsumptionListActivity readings = openMeter(list, "Home");
		assertTrue(texts(readings.getWindow().getDecorView()).contains("at 1:05 PM"));
		readings.findViewById(R.id.fabAdd).performClick();
		Activity save = start(ConsumptionDetailSave.class, shadowOf(readings).getNextStartedActivity());
		android.view.ViewGroup date = save.findViewById(R.id.txtDate);
		// The date field's first child shows the date in the chosen four-digit-year pattern.
		assertTrue(((android.widget.TextView) date.getChildAt(0)).getText().toString().matches("\\d{4}/\\d{2}/\\d{2}"));
		date.getChildAt(1).performClick();
		android.widget.DatePicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datePicker);
		assertEquals(java.util.Calendar.SUNDAY, picker.getFirstDayOfWeek());
	}

	@Test
	public void storedDisplayValues_patternsAndFallbacks() {
		Context context = RuntimeEnvironment.getApplication();
		// With nothing stored, the pattern is null, meaning the system format, and the week starts
		// on Monday.
		assertNull(LanguagePreference.getDateFormatPattern(context)); // the system's format
		assertEquals(java.util.Calendar.MONDAY, LanguagePreference.getFirstDayOfWeek(context));
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "3")
				.putString("prefDateFirstDay", "9").putString("prefHourFormat", "7").commit();
		// A stored "3" maps to MM/dd/yyyy, while an unknown first-day value such as "9" falls back
		// to Monday.
		assertEquals("MM/dd/yyyy", LanguagePreference.getDateFormatPattern(context));
		assertEquals(java.util.Calendar.MONDAY, LanguagePreference.getFirstDayOfWeek(context));
		assertFalse(LanguagePreference.UseFormat12H(context)); // an unknown hour format is 24H
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "9").commit();
		// An unknown date-format value such as "9" falls back to null, the system format.
		assertNull(LanguagePreference.getDateFormatPattern(context));
	}

	@Test
	public void general_unitsInReadings_groups_shortcut() {
		Context context = RuntimeEnvironment.getApplication();
		MeterListActivity list = start(MeterListActivity.class, null);
		DbAdapter db = new DbAdapter(context, false);
		db.open();
		db.createMeter("Stove", Local.Hydrometer.METER_TYPE_GAS);
		db.close();
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = next(list);
		tap(root, MyApplication.ACTION_PREFS_GENERAL);
		MainPreferencesBase page = next(root);
		// Option 2 of the water unit is gallons, as the summary check confirms, and option 1 of
		// the gas unit shows readings in ft³.
		pick(page, GeneralPreference.Key_prefConfUnitWater, 2);
		pick(page, GeneralPreference.Key_prefConfUnitGas, 1);
		assertEquals("Gallons (gal)", page.mPreference.findPreference(GeneralPreference.Key_prefConfUnitWater).getSummary());

		tap(page, "prefConfGroupsMeter");
		// The neutral button of the groups dialog opens a text input for a new group name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.TextView) input.findViewById(R.id.txtInput)).setText("Basement");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After confirming, the groups dialog lists the new name.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Basement"));

		// The launcher's install permission is a normal one: the device grants it on install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
		// Pinning must be reported as supported, or the shortcut entry would have nothing to pin.
		shadowOf(context.getSystemService(android.content.pm.ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
		tap(page, "prefConfMetersShortcut");
		Intent shortcut = context.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
		assertEquals(MeterListActivity.class.getName(), shortcut.getComponent().getClassName());

		list = start(MeterListActivity.class, null);
		// Each meter's dial shows the unit chosen for its type: gal for the Home meter and ft³ for
		// the gas meter.
		assertTrue(texts(openMeter(list, "Home").getWindow().getDecorView()).contains("Dial: 00000000 gal"));
		assertTrue(texts(openMeter(list, "Stove").getWindow().getDecorView()).contains("Dial: 0000000 ft³"));
	}

	@Test
	public void about_entriesOpenTheirIntents_subscriptions() throws Exception {
		MeterListActivity list = start(MeterListActivity.class, null);
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = next(list);
		tap(root, PreferenceBase.ACTION_PREFS_ABOUT);
		MainPreferencesBase page = next(root);
		// The About version summary equals the installed package's versionName.
		assertEquals(page.getPackageManager().getPackageInfo(page.getPackageName(), 0).versionName,
				page.mPreference.findPreference("PrefAboutVersion").getSummary());
		// Each pair names an entry and the action it should start; the last entry is found by its
		// title, since tap matches titles too.
		String[][] opens = {{"PrefSupportDeveloper", Intent.ACTION_SENDTO}, {"PrefAboutDeveloper", Intent.ACTION_SENDTO},
				{"PrefAboutVideos", Intent.ACTION_VIEW}, {"PrefAboutRate", Intent.ACTION_VIEW}, {"PrefAboutRecommend", Intent.ACTION_CHOOSER},
				{"PrefAboutPrivacyPolicy", Intent.ACTION_VIEW}, {page.getString(R.string.ads_Subscription_plural), Intent.ACTION_VIEW}};
		for (String[] entry : opens) {
			tap(page, entry[0]);
			// The entry's name serves as the failure message, so a mismatch shows which entry
			// failed.
			assertEquals(entry[0], entry[1], shadowOf(page).getNextStartedActivity().getAction());
		}
		tap(page, "PrefAboutVersionWhatsNew");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Fixes and improvements."));
	}

	@Test
	public void adsBanner_unpaidAsksForAnAd() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MeterListActivity list = start(MeterListActivity.class, launch);
		// Without a purchase, the app asks for an ad and the load fails, leaving the banner
		// container empty.
		assertTrue(logged("onInitializationComplete: adView.loadAd"));
		assertTrue(logged("adView.setAdListener: onAdFailedToLoad"));
		assertEquals(0, ((android.view.ViewGroup) list.findViewById(R.id.viewBotton)).getChildCount());
	}

	@Test
	@Config(shadows = com.android.billingclient.api.PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
	public void adsBanner_paidDoesNotAsk() {
		assertFalse(removeAdsItem(readingsFromShortcut()).getVisible());
		assertFalse(logged("AddBanner: checkConsentInfo"));
		assertFalse(logged("onInitializationComplete: adView.loadAd"));
	}

	@Test
	public void removeAds_drawerListsTheSubscriptionsAndTheStoreSellsNothing() {
		ConsumptionListActivity readings = readingsFromShortcut();
		NavigationDrawerAdapter.NavDrawerItem removeAds = removeAdsItem(readings);
		assertTrue(removeAds.getVisible());
		((NavigationDrawerFragment) readings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer))
				.PerformItemClicked(removeAds.getId());
		ShadowLooper.idleMainLooper();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// A TreeSet sorts the titles as strings, so the store's order does not matter; "12 months"
		// sorts before "3 months".
		java.util.Set<String> titles = new java.util.TreeSet<>();
		for (int i = 0; i < offer.getListView().getAdapter().getCount(); i++)
			titles.add(((com.android.billingclient.api.ProductDetails) offer.getListView().getAdapter().getItem(i)).getTitle());
		assertEquals("[1 month, 12 months, 3 months, 6 months]", titles.toString());
		shadowOf(offer).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// Buying with no billing service shows this toast, and a later launch still requests ads.
		assertEquals("Billing is not available on this device", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Clearing the log ensures that logged() sees only what the next launch writes.
		ShadowLog.clear();
		readingsFromShortcut();
		assertTrue(logged("onInitializationComplete: adView.loadAd"));
	}

	/** The readings screen with its drawer, as the launcher shortcut of the first meter opens it. */
	public static ConsumptionListActivity readingsFromShortcut() {
		Context context = RuntimeEnvironment.getApplication();
		// The dynamic shortcuts are read after the meter list has started, and the first
		// shortcut's first intent opens the readings screen.
		start(MeterListActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		return start(ConsumptionListActivity.class,
				context.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().get(0).getIntents()[0]);
	}

	/**
	 * Finds the drawer item by its remove-ads title and fails if there is none.
	 */
	static NavigationDrawerAdapter.NavDrawerItem removeAdsItem(ConsumptionListActivity readings) {
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) readings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		for (NavigationDrawerAdapter.NavDrawerItem item : drawer.getItems())
			if (readings.getString(R.string.ads_remove).equals(item.getTitle()))
				return item;
		throw new AssertionError("no remove-ads item");
	}

	/** The activity that a worker thread starts, waiting for it on the main looper. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		// With 1000 tries of 10 ms each, the wait is bounded to about ten seconds; idling before
		// each check runs what the worker posted to the main thread.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing started");
	}

	static boolean logged(String message) {
		// Only log entries under the Ads tag are searched, and a message must match exactly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(com.service.ads.Ads.TAG))
			if (message.equals(item.msg)) return true;
		return false;
	}
}
