/*
 * Exercises online backup and restore end to end through the online-backup settings page, the
 * meter list's restore menu and the readings screen's drawer, and checks the outcome as ".data"
 * files in a per-account folder under the app's files directory. Before each test, device()
 * registers a Google account on the device. chooseAccount must follow the click that opens the
 * account chooser, because it consumes the next activity started for a result. await polls a
 * condition while the main looper idles, and restoreDownloaded and pickBackup build on it to
 * finish a restore. Other steps such as enter, meters, settings, click, answer, toast, idle and
 * app are statically imported from BackupTest.
 */
package com.service.common.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.service.common.adapters.DbAdapterBase;
import com.service.common.adapters.NavigationDrawerAdapter.NavDrawerItem;
import com.velmerex.consumption.ConsumptionListActivity;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.service.common.preferences.BackupTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Online backups (Settings > Online backup, the restore menu and drawer items) on the Drive stand-in, signed in with a device account. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
	/**
	 * The same name appears in the chooser's reply and in the folder path that backups() lists, so
	 * both must stay in step.
	 */
	static final String ACCOUNT = "ana@gmail.com";

	@Before
	public void device() {
		// Without an account of type "com.google", the chooser that chooseAccount inspects would
		// have nothing to offer.
		shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	/** The account's backups in the Drive stand-in's folder. */
	static File[] backups() {
		// listFiles yields null when the account's folder does not exist yet, for example before
		// the first upload; the filter counts only names ending in ".data".
		File[] files = new File(app().getFilesDir(), "drive-standin/" + ACCOUNT).listFiles((dir, name) -> name.endsWith(".data"));
		// An empty array lets callers assert a length of 0 instead of handling null.
		return files == null ? new File[0] : files;
	}

	/** Lets the Drive calls (on their own thread) and the main thread run until done holds. */
	static <T> T await(Callable<T> done) throws Exception {
		// With 500 tries and a 10 ms sleep each, the wait is bounded to roughly five seconds plus
		// the time spent idling.
		for (int i = 0; i < 500; i++) {
			T result = done.call();
			// Any non-null result other than Boolean.FALSE ends the wait, so one helper serves
			// both boolean conditions and lookups: await(() -> backups().length == 1) returns TRUE
			// once a file exists, while a lookup returns the object it found.
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			// The sleep gives the background thread time to progress, and the idle that follows
			// runs whatever it posted to the main thread.
			Thread.sleep(10);
			idle();
		}
		// Failing with an AssertionError marks the test as failed rather than letting it hang.
		throw new AssertionError("timed out");
	}

	/** The sign-in: the platform's chooser of the device's Google accounts, answered with the account. */
	static void chooseAccount(Activity activity) {
		// This reads and consumes the activity request recorded by the previous click, so it has
		// to be called right after the click that starts sign-in.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", request.intent.getComponent().getClassName());
		assertArrayEquals(new String[] {"com.google"}, request.intent.getStringArrayExtra("allowableAccountTypes"));
		// The reply carries the account name and type extras that AccountManager defines for a
		// chosen account.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		idle();
	}

	/** The restore's progress dialog, with OK once the download is there. */
	static void restoreDownloaded() throws Exception {
		// A dialog counts only if it is a showing ProgressDialog whose positive button has become
		// visible; until then the lookup returns null and await keeps polling.
		ProgressDialog progress = await(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof ProgressDialog && dialog.isShowing()
						&& ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
					return (ProgressDialog) dialog;
			return null;
		});
		answer(progress, DialogInterface.BUTTON_POSITIVE);
	}

	/** The list of the newest backups, where the one at position is picked. */
	static void pickBackup(int count, int position) throws Exception {
		// count is the number of backups the list should offer, and position chooses the row to
		// restore before waiting for its download.
		ListView list = await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView());
		assertEquals(count, list.getCount());
		shadowOf(list).performItemClick(position);
		restoreDownloaded();
	}

	@Test
	public void signInBacksUpAndTheBackupRestores() throws Exception {
		enter("Garden");
		int garden = meters();
		MainPreferencesBase screen = settings("PREFS_ONLINEBD");
		click(screen, "prefDBOnlineBackup");
		chooseAccount(screen);
		// Only the toast's first line is compared, so any further lines of the message do not
		// matter.
		await(() -> app().getString(R.string.com_BackupSaved_2).equals(toast().split("\n")[0]));
		assertEquals(1, backups().length);

		// A meter entered after the backup has to be gone once the backup is restored, which is
		// why the meter count returns to the earlier value.
		enter("Kitchen");
		click(screen, "prefDBOnlineRestore");
		chooseAccount(screen);
		restoreDownloaded();
		assertEquals(garden, meters());
	}

	@Test
	public void defaultAccountAutomaticBackupRestoreMenuDrawerAndClear() throws Exception {
		enter("Garden");
		int garden = meters();
		MainPreferencesBase screen = settings("PREFS_ONLINEBD");
		click(screen, "prefDBOnlineAccountDefault");
		chooseAccount(screen);
		CheckBoxPreference automatic = (CheckBoxPreference) screen.mPreference.findPreference("prefDBOnlineBackupAuto");
		// The automatic-backup box turns on asynchronously after sign-in, so the test waits for
		// it.
		await(automatic::isChecked);
		click(screen, "prefDBOnlineRestoreMenu");
		click(screen, "prefDBOnlineBackup");
		// The manual backup made here becomes the first file in the account's folder.
		await(() -> backups().length == 1);

		// An automatic backup never overwrites a manual one.
		enter("Kitchen");
		// Advancing the main looper by two seconds lets the pending automatic backup run, and a
		// second file appears next to the manual one.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		await(() -> backups().length == 2);
		enter("Attic");

		MeterListActivity list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		idle();
		shadowOf(list).clickMenuItem(R.id.menu_restore);
		// Of the two rows, position 1 holds the manual backup from before Kitchen was entered, so
		// the meter count drops back to garden; restoring then destroys the meter list.
		pickBackup(2, 1);
		assertEquals(garden, meters());
		assertTrue(list.isDestroyed());

		ConsumptionListActivity readings = Robolectric.buildActivity(ConsumptionListActivity.class).setup().get();
		idle();
		ListView drawer = (ListView) readings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < drawer.getCount(); i++)
			if (app().getString(R.string.com_RestoreBackup).equals(((NavDrawerItem) drawer.getItemAtPosition(i)).getTitle()))
				drawer.performItemClick(null, i, 0);
		// Position 0 is the automatic backup taken after Kitchen, so restoring it gives garden + 1
		// meters, which also shows the list puts the newest backup first.
		pickBackup(2, 0);
		assertEquals(garden + 1, meters());

		click(screen, "prefDBOnlineBackupClear");
		// The clear action asks for confirmation first, and the positive answer deletes every file
		// in the folder.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> app().getString(R.string.com_Success).equals(toast()));
		assertEquals(0, backups().length);

		// Clicking the default-account entry again turns off automatic backup, disables the
		// restore-menu option and hides the list's restore item.
		click(screen, "prefDBOnlineAccountDefault");
		assertFalse(automatic.isChecked());
		assertFalse(screen.mPreference.findPreference("prefDBOnlineRestoreMenu").isEnabled());
		list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.menu_restore).isVisible());
	}

	@Test
	public void offlineBackupWaitsForTheNetwork() throws Exception {
		// The app's androidx-startup provider starts WorkManager when its process starts; Robolectric starts manifest
		// providers only on demand and keeps the process-wide WorkManager of an earlier test.
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		// Starting the provider under the authority "<package>.androidx-startup" initializes a
		// fresh WorkManager the way a real process start would.
		Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
		MainPreferencesBase screen = settings("PREFS_ONLINEBD");
		click(screen, "prefDBOnlineAccountDefault");
		chooseAccount(screen);
		await(((CheckBoxPreference) screen.mPreference.findPreference("prefDBOnlineBackupAuto"))::isChecked);
		ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
		// While the active network reports DISCONNECTED, the automatic backup has to wait instead
		// of uploading.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		enter("Garden");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// This file in the app's files directory holds the copy that is waiting to be uploaded; it
		// is removed once the upload succeeds.
		File waiting = new File(app().getFilesDir(), "backup@ana");
		assertTrue(waiting.exists());
		// The upload is the first WorkManager job tagged "Backup"; the callable is rerun on each
		// poll so it always reads the current state.
		Callable<WorkInfo.State> upload = () -> WorkManager.getInstance(app()).getWorkInfosByTag("Backup").get().get(0).getState();
		assertEquals(WorkInfo.State.ENQUEUED, upload.call());
		assertEquals(0, backups().length);

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Only a network that has NET_CAPABILITY_VALIDATED is offered as usable here.
		NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
		// The loop passes the new capabilities to each registered network callback, so listeners
		// learn that the network is back.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
			callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated);
		await(() -> upload.call() == WorkInfo.State.SUCCEEDED);
		assertFalse(waiting.exists());
		assertEquals(1, backups().length);
		// The uploaded file has to be byte-for-byte equal to the app's database file.
		assertArrayEquals(Files.readAllBytes(DbAdapterBase.GetDataBaseFile(app()).toPath()), Files.readAllBytes(backups()[0].toPath()));
	}
}
