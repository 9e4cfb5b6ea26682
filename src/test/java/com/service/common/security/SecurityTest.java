/*
 * Drives the PIN and fingerprint lock under Robolectric the way a user does. A test opens settings
 * from the meter list and reaches the security page, taps a preference, then types digits on the
 * PIN screen that the page or the list started. pinScreen builds that screen from the intent its
 * opener started last and types on it through type and key. back then hands the screen's result to
 * its opener. waitForRetry holds the test until the wrong-PIN dialog closes. The lock timeout is
 * measured in real time, so the first test sleeps between its pause and resume calls.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import static com.service.common.preferences.SettingsTest.next;
import static com.service.common.preferences.SettingsTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	/** The PIN screen that from started last, with each PIN typed on its keys. */
	static ActivityController<AuthenticationActivity> pinScreen(Activity from, String... pins) {
		// The intent is only peeked, so it stays queued. back later pops it with
		// getNextStartedActivity and uses it as the request that the result answers.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the lifecycle up to resume, so the keyboard layout exists before any digit is
		// clicked.
		ActivityController<AuthenticationActivity> c = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup();
		// Each string is a separate entry with the looper idled after it. For example, "1234",
		// "1234" enters a new PIN and then its confirmation.
		for (String pin : pins) type(c.get(), pin);
		return c;
	}

	static void type(AuthenticationActivity auth, String pin) {
		// Each digit's button is found by its text inside the keyboard layout. If a digit has no
		// button, key returns null and the click throws.
		for (char digit : pin.toCharArray()) key((ViewGroup) auth.findViewById(R.id.LayoutKeyboard), String.valueOf(digit)).performClick();
		// Idling runs the work the clicks posted, so a complete PIN is checked before the next
		// entry starts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search through nested groups for a Button showing exactly this text.
	 */
	static View key(ViewGroup g, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			// contentEquals is used because getText returns a CharSequence, which need not be a
			// String.
			if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
			// The search recurses into rows of keys. A match is searched twice, once to test and
			// once to return it.
			if (v instanceof ViewGroup && key((ViewGroup) v, text) != null) return key((ViewGroup) v, text);
		}
		return null;
	}

	/** The PIN screen's result goes back to the screen that opened it. */
	static void back(Activity from, Activity auth) {
		assertTrue(auth.isFinishing());
		// Pops the intent that pinScreen peeked and delivers the PIN screen's result code and data
		// to from, as onActivityResult would receive them.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Goes through the settings menu item, then the security action on the main preferences page,
	 * and returns the page that action opens.
	 */
	static MainPreferencesBase securityPage(Activity list) {
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = next(list);
		tap(root, PreferenceBase.ACTION_PREFS_SECURITY);
		return next(root);
	}

	@Test
	public void pin_setTwice_askedOnResumeAfterTimeout_wrongRefusedWithGrowingDelay_removed() throws Exception {
		ActivityController<MeterListActivity> list = Robolectric.buildActivity(MeterListActivity.class).setup();
		MainPreferencesBase page = securityPage(list.get());
		assertNull(page.mPreference.findPreference("prefSecurityFingerprint")); // no sensor here
		// With no PIN set, tapping the PIN preference opens the screen that asks for a new PIN and
		// its confirmation.
		tap(page, SecurityPreference_PIN);
		back(page, pinScreen(page, "1234", "1234").get());
		assertTrue(((CheckBoxPreference) page.mPreference.findPreference(SecurityPreference_PIN)).isChecked());
		com.service.common.preferences.SettingsTest.pick(page, "prefSecurityTimeout", 0); // 1 s

		// Pausing and resuming the list counts as returning to the app, so the lock asks for the
		// PIN.
		list.pause().resume();
		ActivityController<AuthenticationActivity> auth = pinScreen(list.get(), "9999");
		// A wrong PIN leaves the screen open.
		assertFalse(auth.get().isFinishing());
		waitForRetry();
		Bundle state = new Bundle();
		auth.saveInstanceState(state);
		// After one wrong entry the saved retry delay is 3500 ms.
		assertEquals(3500, state.getInt("milliseconds"));
		type(auth.get(), "1234");
		back(list.get(), auth.get());
		// A resume straight after unlocking, within the 1 s timeout, starts nothing.
		list.pause().resume();
		assertNull(shadowOf(list.get()).peekNextStartedActivity());
		// Sleeping 2100 ms outlasts the timeout, so the next resume asks for the PIN again.
		Thread.sleep(2100);
		list.pause().resume();
		back(list.get(), pinScreen(list.get(), "1234").get());

		// Tapping the checked preference asks once for the current PIN and then removes it.
		tap(page, SecurityPreference_PIN);
		back(page, pinScreen(page, "1234").get());
		assertFalse(((CheckBoxPreference) page.mPreference.findPreference(SecurityPreference_PIN)).isChecked());
		assertFalse(AuthenticationActivity.hasPassword(page));
	}

	@Test
	public void fingerprintWhereTheDeviceHasOne_dataResetPinErasesTheData() {
		// The shadowed sensor reports hardware and one enrolled fingerprint, so the fingerprint
		// preference appears on the page.
		ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ActivityController<MeterListActivity> list = Robolectric.buildActivity(MeterListActivity.class).setup();
		MainPreferencesBase page = securityPage(list.get());
		assertNotNull(page.mPreference.findPreference("prefSecurityFingerprint"));
		tap(page, SecurityPreference_PIN);
		back(page, pinScreen(page, "1234", "1234").get());
		tap(page, "prefDataResetPin");
		// The data-reset PIN first asks for confirmation; the positive button leads to the PIN
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		back(page, pinScreen(page, "5555", "5555").get());
		assertTrue(((CheckBoxPreference) page.mPreference.findPreference("prefDataResetPin")).isChecked());
		// One meter exists before the reset.
		assertEquals(1, new DbAdapter(page, false).open().countMeters());

		list.pause().resume();
		// Entering the data-reset PIN at the lock erases the data instead of only unlocking.
		back(list.get(), pinScreen(list.get(), "5555").get());
		assertEquals(0, new DbAdapter(page, false).open().countMeters());
		assertFalse(AuthenticationActivity.hasPassword(page) || AuthenticationActivity.hasPasswordDataReset(page));
		assertTrue(list.get().isFinishing()); // and starts again on the erased data
		assertEquals(MeterListActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinRules_mismatchedConfirmationStartsOver_exitClosesTheCaller_backGoesHome() throws Exception {
		ActivityController<MeterListActivity> list = Robolectric.buildActivity(MeterListActivity.class).setup();
		MainPreferencesBase page = securityPage(list.get());
		tap(page, SecurityPreference_PIN);
		// The confirmation does not match the first entry, so nothing is stored.
		AuthenticationActivity define = pinScreen(page, "1234", "4321").get();
		// The mismatch shows the retry dialog, which must close before the prompt can be read.
		waitForRetry();
		TextView prompt = define.findViewById(R.id.txtInsertPin);
		assertEquals(define.getString(R.string.com_security_pin_new), prompt.getText().toString());
		assertFalse(define.isFinishing() || AuthenticationActivity.hasPassword(define));
		type(define, "2468");
		type(define, "2468");
		back(page, define);

		list.pause().resume();
		// The lock screen is opened without typing anything.
		AuthenticationActivity auth = pinScreen(list.get()).get();
		// Back does not return to the list; it starts the home screen.
		auth.onBackPressed();
		assertEquals(Intent.CATEGORY_HOME, shadowOf(auth).getNextStartedActivity().getCategories().iterator().next());
		// Exit finishes the lock screen, and its result makes the list finish too.
		auth.findViewById(R.id.btnExit).performClick();
		back(list.get(), auth);
		assertTrue(list.get().isFinishing());
	}

	/** A wrong PIN holds the keys for the delay, then clears them. */
	static void waitForRetry() throws InterruptedException {
		// Polls every 50 ms in real time, idling the looper each pass. The loop runs at least once
		// and ends when the latest dialog is no longer showing.
		do {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		} while (ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Key of the PIN checkbox preference.
	 */
	static final String SecurityPreference_PIN = "prefSecurityPin";
}
