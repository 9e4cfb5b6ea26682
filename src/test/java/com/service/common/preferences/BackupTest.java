/*
 * Robolectric tests that drive the app through its own screens to back up the meter database,
 * restore it, pick a folder or a file, open a backup sent from another app, run the backup agent
 * and answer an import broadcast. Two content providers play the roles of the device's MediaStore
 * files table and a documents app, so written backups land in real files that the tests can read
 * back. Each test counts meters with meters(): enter() adds one, and a restore is shown to work
 * when the count drops back to its value at backup time. The helpers idle the main looper after
 * each tap, so toasts, dialogs and results exist before the asserts run.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.widget.ListView;

import com.service.common.DateTime;
import com.service.common.adapters.DbAdapterBase;
import com.velmerex.consumption.ConsumptionListActivity;
import com.velmerex.consumption.DbAdapter;
import com.velmerex.consumption.MeterListActivity;
import com.velmerex.consumption.MyBackupAgentLocal;
import com.velmerex.consumption.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local backups (Settings > Local database), a backup opened from another app, the backup agent and the import request. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/** The device's MediaStore files table, which Robolectric lacks: rows in SQLite, contents under external storage. */
	public static class MediaStoreFiles extends ContentProvider {
		private SQLiteDatabase db;

		@Override public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
			// starts with an empty files table; all columns except _id are untyped.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data, _display_name, title, mime_type, _size, relative_path, date_added, date_modified, owner_package_name, is_favorite)");
			return true;
		}
		/**
		 * A URI whose last segment is a number addresses one row, and the caller's selection is
		 * then ignored; for example .../files/7 becomes "_id=7", while the bare files URI keeps
		 * the selection.
		 */
		private String where(Uri uri, String selection) {
			return uri.getLastPathSegment().matches("\\d+") ? "_id=" + ContentUris.parseId(uri) : selection;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("files", projection, where(uri, selection), args, null, null, order);
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			// The stored relative path gets a trailing slash, and _data is built from the external
			// storage folder plus that path plus the display name; for example "Documents/backups"
			// and "ReadingMeters.bca" give <external>/Documents/backups/ReadingMeters.bca, the
			// path the restore prompt shows.
			values.put("relative_path", values.getAsString("relative_path") + "/");
			values.put("_data", new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path") + values.getAsString("_display_name")).getPath());
			return ContentUris.withAppendedId(uri, db.insert("files", null, values));
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("files", values, where(uri, selection), args);
		}
		@Override public int delete(Uri uri, String selection, String[] args) {
			return db.delete("files", where(uri, selection), args);
		}
		@Override public String getType(Uri uri) {
			// The type is the first matching row's mime_type, or null when no row matches.
			try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}
		/**
		 * Throws FileNotFoundException for a URI with no row; otherwise it opens the path stored
		 * in _data.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
				if (!c.moveToFirst())
					throw new FileNotFoundException(uri.toString());
				File file = new File(c.getString(0));
				// A new entry's folder may not exist yet, so it is created before the file is
				// opened for writing.
				file.getParentFile().mkdirs();
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
			}
		}
	}

	/** A documents app's folder "root" (in its cache folder), as the folder picker hands it over through DocumentsContract. */
	public static class FolderDocuments extends ContentProvider {
		static final String AUTHORITY = "org.example.documents";

		/**
		 * A document id is a path under the cache folder; for example "root/ReadingMeters.bca"
		 * maps to <cache>/root/ReadingMeters.bca.
		 */
		private File file(Uri uri) {
			return new File(getContext().getCacheDir(), DocumentsContract.getDocumentId(uri));
		}
		@Override public boolean onCreate() {
			return new File(getContext().getCacheDir(), "root").mkdirs();
		}
		/**
		 * For a ".../children" URI there is one row per file in the folder, with id parent id +
		 * "/" + name; any other URI gives a single row for the document itself, since the empty
		 * name makes f the document's own file.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			boolean children = uri.getPath().endsWith("/children");
			for (String name : children ? file(uri).list() : new String[] {""}) {
				File f = new File(file(uri), name);
				Map<String, Object> row = new HashMap<>();
				row.put(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri) + (children ? "/" + name : ""));
				row.put(Document.COLUMN_DISPLAY_NAME, f.getName());
				row.put(Document.COLUMN_MIME_TYPE, getType(uri));
				row.put(Document.COLUMN_LAST_MODIFIED, f.lastModified());
				MatrixCursor.RowBuilder builder = c.newRow();
				// Cells are added in the order of the requested projection, and a requested column
				// this map lacks gets null.
				for (String column : projection)
					builder.add(row.get(column));
			}
			return c;
		}
		/** DocumentsContract.createDocument */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Every call is answered as createDocument, whatever the method: no file is made here,
			// only the child's URI is put into the returned bundle, and the file appears when
			// openFile opens it for writing.
			Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
			extras.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
					DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)));
			return extras;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public String getType(Uri uri) {
			return "application/octet-stream";
		}
		/**
		 * Documents are only listed, opened and created through call, so these changes do nothing.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
		@Override public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** The agent as the backup service creates it, keeping the helpers it registers. */
	public static class RecordingAgent extends MyBackupAgentLocal {
		final List<BackupHelper> helpers = new ArrayList<>();

		/**
		 * Each helper is recorded and then still registered with the base agent, so the agent runs
		 * unchanged.
		 */
		@Override public void addHelper(String keyPrefix, BackupHelper helper) {
			helpers.add(helper);
			super.addHelper(keyPrefix, helper);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs the tasks already posted to the main looper, so work started by a tap has finished
		// before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** A new meter with one reading, entered through DbAdapter as the import screen does. */
	static void enter(String meter) {
		DbAdapter db = new DbAdapter(app(), false);
		db.open();
		// The new meter's id from createMeter is passed straight to importReading, which gives it
		// one reading of 1234 on 15 January 2024.
		db.importReading(new DateTime.Data(2024, 1, 15), 1234, null, null, db.createMeter(meter, 0), null);
		db.close();
	}

	static int meters() {
		DbAdapter db = new DbAdapter(app(), true);
		db.open();
		// The database is closed in finally, after the count has been read.
		try {
			return db.countMeters();
		} finally {
			db.close();
		}
	}

	/** The app started as a launcher does, then Settings and the page with the given key. */
	static MainPreferencesBase settings(String page) {
		// setup() takes the list screen through its lifecycle; the Settings menu item then starts
		// the preferences screen, whose intent is rebuilt into a real activity, and a tap on the
		// page key opens the page the same way.
		MeterListActivity list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
		idle();
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		MainPreferencesBase root = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
		click(root, page);
		MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(root).getNextStartedActivity()).setup().get();
		idle();
		return screen;
	}

	/** A tap on the settings row with the given key. */
	static Preference click(MainPreferencesBase screen, String key) {
		idle();
		// Preference rows are the items of the preference screen's list view; a key not in the
		// list fails the test with that key as the message.
		ListView list = screen.mPreference.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Preference preference = (Preference) list.getItemAtPosition(i);
			if (key.equals(preference.getKey())) {
				list.performItemClick(null, i, 0);
				idle();
				return preference;
			}
		}
		throw new AssertionError(key);
	}

	static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The request a screen started for a result, answered as the picker would. */
	static void pick(Activity activity, String action, Uri picked) {
		// The oldest pending for-result request must have the given action; it is answered with
		// RESULT_OK and the picked URI as the result's data.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Before
	public void mediaStore() {
		// Registered before every test, so a backup written to shared storage goes into this
		// provider's table and files, and media() can find it.
		Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
	}

	@Test
	public void backUpRestoreAfterConfirmationAndSend() {
		enter("Garden");
		// For example, if garden is n, the second meter makes n + 1 and the restore must bring the
		// count back to n.
		int garden = meters();
		MainPreferencesBase screen = settings("PREFS_LOCALBD");
		Preference backup = click(screen, "prefDBLocalBackup");
		assertTrue(toast(), toast().startsWith(app().getString(R.string.com_BackupSaved_2)));
		assertTrue(backup.getSummary().toString().startsWith(app().getString(R.string.com_PrefDBBackupSummaryUltima_2)));

		enter("Kitchen");
		assertEquals(garden + 1, meters());
		click(screen, "prefDBLocalRestore");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must name the backup's place under shared storage before anything is
		// overwritten.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Documents/backups/ReadingMeters.bca"));
		answer(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.com_BackupRestored_2), toast());
		assertEquals(garden, meters());

		click(screen, "prefDBLocalSend");
		// Sending opens a chooser, whose wrapped ACTION_SEND intent is read from EXTRA_INTENT.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/octet-stream", send.getType());
		assertEquals(media("ReadingMeters.bca"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The MediaStore entry of a file in the shared storage, as a file manager finds it. */
	static Uri media(String name) {
		Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		// The file must already have a MediaStore row; its URI is the files URI with that row's
		// _id appended.
		try (Cursor c = app().getContentResolver().query(files, new String[] {"_id"}, "_display_name = ?", new String[] {name}, null)) {
			assertTrue(c.moveToFirst());
			return ContentUris.withAppendedId(files, c.getLong(0));
		}
	}

	@Test
	public void chosenFolderBacksUpThereAndChosenFileRestores() throws Exception {
		Robolectric.setupContentProvider(FolderDocuments.class, FolderDocuments.AUTHORITY);
		// A mounted, emulated primary volume rooted at the external storage folder is added to the
		// storage manager shadow before the folder is chosen.
		shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
				Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		enter("Garden");
		int garden = meters();
		MainPreferencesBase screen = settings("PREFS_LOCALBD");
		Preference folder = click(screen, "prefDBLocalFolder");
		Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "root");
		pick(screen, Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
		// The folder's summary begins with its document id "root".
		assertTrue(folder.getSummary().toString().startsWith("root"));

		click(screen, "prefDBLocalBackup");
		File copy = new File(app().getCacheDir(), "root/ReadingMeters.bca");
		// The backup in the chosen folder must be a byte-for-byte copy of the database file.
		assertArrayEquals(Files.readAllBytes(DbAdapterBase.GetDataBaseFile(app()).toPath()), Files.readAllBytes(copy.toPath()));

		enter("Kitchen");
		click(screen, "prefDBLocalSelectFile");
		// The file picker must open at the chosen folder.
		assertEquals(tree, shadowOf(screen).peekNextStartedActivityForResult().intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
		pick(screen, Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUriUsingTree(tree, "root/ReadingMeters.bca"));
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(garden, meters());
	}

	@Test
	public void automaticBackupFollowsAChangeOnlyWhileOn() {
		enter("Garden");
		// Two seconds of main-looper time after a change let the automatic backup run; restore
		// being enabled then shows that a backup exists without a manual one.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		int garden = meters();
		MainPreferencesBase screen = settings("PREFS_LOCALBD");
		assertTrue(screen.mPreference.findPreference("prefDBLocalRestore").isEnabled());

		// The tap turns the automatic backup off, so the switch was on before it; after the next
		// change no backup follows, and the restore brings back the earlier count.
		assertFalse(((CheckBoxPreference) click(screen, "prefDBLocalBackupAuto")).isChecked());
		enter("Kitchen");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		click(screen, "prefDBLocalRestore");
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(garden, meters());
	}

	@Test
	public void backupOpenedFromAnotherAppRestoresAfterConfirmation() {
		enter("Garden");
		int garden = meters();
		// The automatic backup after the first meter creates the ReadingMeters.bca entry that
		// media() looks up below.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		enter("Kitchen");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(media("ReadingMeters.bca"), "application/octet-stream").addCategory(Intent.CATEGORY_DEFAULT);
		// ACTION_VIEW on a backup file must resolve to the consumption list screen.
		assertEquals(ConsumptionListActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Robolectric.buildActivity(ConsumptionListActivity.class, view).setup();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app().getString(R.string.com_PrefDBRestoreTitle_2), shadowOf(confirm).getTitle());
		// While the dialog is open nothing has been restored yet.
		assertEquals(garden + 1, meters());
		answer(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(garden, meters());
	}

	@Test
	public void restoreRefusesWhatIsNoBackup() throws Exception {
		MainPreferencesBase screen = settings("PREFS_LOCALBD");
		click(screen, "prefDBLocalBackup");
		// With no meters entered, backing up shows the empty-database message and restore stays
		// disabled.
		assertEquals(app().getString(R.string.com_PrefDBBackupSummaryEmpty_2), toast());
		assertFalse(screen.mPreference.findPreference("prefDBLocalRestore").isEnabled());

		enter("Garden");
		int garden = meters();
		Robolectric.setupContentProvider(FolderDocuments.class, FolderDocuments.AUTHORITY);
		// The root folder exists once the documents provider has been set up in the line above.
		Files.write(new File(app().getCacheDir(), "root/notes.bca").toPath(), "not a database".getBytes());
		click(screen, "prefDBLocalSelectFile");
		pick(screen, Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUri(FolderDocuments.AUTHORITY, "root/notes.bca"));
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// A file that is not a database is refused with a message, and the meter count is
		// unchanged.
		assertEquals(app().getString(R.string.com_NoBackupFound_2), toast());
		assertEquals(garden, meters());

		click(screen, "prefDBLocalBackup");
		enter("Kitchen");
		click(screen, "prefDBLocalRestore");
		// Declining the confirmation keeps the newer meter.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(garden + 1, meters());
	}

	@Test
	public void backupAgentCoversTheSettingsFilesTheAppWrites() {
		// Both screens are opened first so the app writes its preference files before they are
		// listed.
		settings("PREFS_LOCALBD");
		Robolectric.buildActivity(ConsumptionListActivity.class).setup();
		idle();
		RecordingAgent agent = new RecordingAgent();
		BackupAgentController.of(agent).create();
		Set<String> listed = new HashSet<>();
		// Each SharedPreferencesBackupHelper's group names are read by reflection from its private
		// mPrefGroups field.
		for (BackupHelper helper : agent.helpers)
			if (helper instanceof SharedPreferencesBackupHelper)
				listed.addAll(Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
		// BackgroundApps holds this device's power-management prompt answers, which stay with the device
		listed.add("BackgroundApps");
		String[] written = new File(app().getDataDir(), "shared_prefs").list();
		// At least three files are required, so the loop below cannot pass on an empty folder.
		assertTrue(written.length >= 3);
		for (String file : written)
			assertTrue(file, listed.contains(file.replace(".xml", "")));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
		// A folder grant and a switched-off automatic backup are stored, as a restore from another
		// device might bring them.
		settings.edit().putString("prefDBLocalUriTree", "content://org.example.documents/tree/root").putBoolean("prefDBLocalBackupAuto", false).commit();
		// After a restore the folder grant is dropped and the automatic backup stays off, as the
		// default true is not returned.
		agent.onRestoreFinished();
		assertFalse(settings.contains("prefDBLocalUriTree"));
		assertFalse(settings.getBoolean("prefDBLocalBackupAuto", true));
	}

	@Test
	public void importRequestGetsAReadableCopyOfTheDatabase() throws Exception {
		enter("Garden");
		// FileProvider keeps the folders of the first app it served in a static cache, and each test has other folders
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		// The final receiver of the ordered broadcast stores its result code and result data here,
		// as an anonymous class can only write to an effectively final array.
		String[] answer = new String[2];
		app().sendOrderedBroadcast(new Intent("com.service.import").putExtra("fromPackage", "org.example.other"), null, new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				answer[0] = String.valueOf(getResultCode());
				answer[1] = getResultData();
			}
		}, null, 0, null, null);
		idle();
		assertEquals(String.valueOf(Activity.RESULT_OK), answer[0]);
		File copy = new File(app().getCacheDir(), "received.db");
		// The result data is a content URI whose stream is copied to a file that SQLite can open.
		InputStream in = app().getContentResolver().openInputStream(Uri.parse(answer[1]));
		Files.write(copy.toPath(), in.readAllBytes());
		try {
			in.close();
		} catch (RuntimeException e) {
			// Robolectric closes a ParcelFileDescriptor by reflection into java.io, which needs --add-opens on Java 17
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Meters are ordered by _id descending, so the first row is the one entered last.
		try (Cursor c = db.rawQuery("SELECT Name FROM meters ORDER BY _id DESC", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Garden", c.getString(0));
		} finally {
			db.close();
		}
	}
}
