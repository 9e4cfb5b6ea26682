/*
 * Runs the local database backup screen and finds where a backup lives. LoadPreferences ties each
 * preference to an action: back up, restore, send, auto-backup, pick a folder or pick a file.
 * Picker results come back through onActivityResult, and permission grants come back through
 * onRequestPermissionsResult, each keyed by a request code that starts the same action again. A
 * backup is located in this order: a document tree Uri saved in preferences, then MediaStore when
 * IOFiles.isMandatory(), otherwise a plain File. BackupResult carries whichever form was found.
 * Restoring confirms with a dialog, turns the source into a File, checks it opens as a database
 * with the app's table, and then hands it to DbAdapterBase.RestoreBDFile.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.adapters.DbAdapterBase;

import java.io.File;

public class LocalBDPreference extends PreferenceBase {

    /**
     * Holds a backup location either as a File (backupFile) or as a content Uri (backupUri);
     * whenever backupFile is set, the methods below use it and ignore the Uri, while pathUri and
     * date serve only the Uri form.
     */
    public static class BackupResult {

        public Uri backupUri;
        public File backupFile;
        public boolean fromMediaStore;
        String pathUri;
        long date;

        public BackupResult() {
        }

        /**
         * Used for a Uri the user picked; RestoringFile rejects the result when
         * IOFiles.getPathFileName leaves pathUri null.
         */
        public BackupResult(Context context, Uri backupUri) {
            this.backupUri = backupUri;
            pathUri = IOFiles.getPathFileName(context, backupUri);
        }

        /**
         * For a Uri, date is filled from the provider's last-modified value, from MediaStore
         * DATE_MODIFIED scaled to milliseconds, or from the current time when a new document is
         * created; it stays 0 when nothing was found.
         */
        public String GetDateTime() {
            if (backupFile != null)
                return DateTime.GetDateTime(backupFile.lastModified());
            return DateTime.GetDateTime(date);
        }

        /**
         * The Uri form counts as existing as soon as a Uri is set, with no read of its content, so
         * a freshly created empty document also counts.
         */
        public boolean exists() {
            if (backupFile != null)
                return backupFile.exists();
            return backupUri != null;
        }

        /**
         * Shows a "not found" message with getPath(), which is null for an empty Uri result.
         */
        public boolean existsBackup(Context context) {

            if (exists())
                return true;

            Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_BackupNotFound_2), getPath()));
            return false;
        }

        public String getPath() {
            if (backupFile != null)
                return backupFile.getAbsolutePath();
            return pathUri;
        }

        /**
         * A File is turned into a shareable Uri through IOFiles.UriFromFile, which may throw;
         * SendBackup catches that.
         */
        public Uri getUriFile(Context context) throws Exception {
            if (backupFile != null)
                return IOFiles.UriFromFile(context, backupFile);
            return backupUri;
        }

        /**
         * Only the File form goes through the storage read-permission check; the Uri form returns
         * true with no request.
         */
        public boolean CheckPermissionRead(Activity pref, int PERMISSION_BACKUP_REQUEST) {
            if (backupFile != null)
                return Misc.CheckPermissionReadStorage(pref, PERMISSION_BACKUP_REQUEST);
            return true;
        }
    }

    public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
    public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
    public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
    public static final String Key_Data = "data";
    /**
     * Permission request codes; onRequestPermissionsResult switches on them to run the action that
     * asked again.
     */
    public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
    public static final int PERMISSION_BACKUP_REQUEST = 3;
    public static final int PERMISSION_RESTORE_REQUEST = 4;
    public static final int PERMISSION_SEND_REQUEST = 5;
    /**
     * Activity request codes for the folder and file pickers; GET_FILE has the same value as
     * PERMISSION_BACKUP_REQUEST, but the two arrive through separate callbacks.
     */
    private static final int GET_FOLDER = 2;
    private static final int GET_FILE = 3;
    private static final String Backups = "backups";
    private static final String defaultBackupMimeType = "application/octet-stream";
    private PreferenceScreen prefBackupFolder;
    private PreferenceScreen prefDBLocalBackup;
    private PreferenceScreen prefDBLocalRestore;
    private CheckBoxPreference prefDBLocalBackupAuto;
    /**
     * Kept across recreation as a string under Key_Data by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private Uri data;

    /**
     * Both constructors call LoadPreferences after the base constructor, because it reads mContext
     * and mActivity and calls findPreference.
     */
    public LocalBDPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public LocalBDPreference(PreferenceFragment activity) {
        super(activity);
        LoadPreferences();
    }

    /**
     * Every lookup expects its key to be in the loaded preference hierarchy with the type it is
     * cast to.
     */
    private void LoadPreferences() {
        PreferenceScreen prefWarning = (PreferenceScreen) findPreference("prefDBLocalWarning");
        prefWarning.setSummary(sStrings.getStringSpace(mContext,
                R.string.com_PrefDBBackupWarning1,
                R.string.com_PrefDBBackupWarning2,
                R.string.com_PrefDBBackupWarning3));

        prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
        prefDBLocalBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                BackupFile();
                return true;
            }
        });

        prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
        prefDBLocalRestore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                // The restore target is looked up at click time with mustExists set, so a backup
                // made since the screen opened is found.
                RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, LocalBDPreference.GetRestoreUri(mActivity));
                return true;
            }
        });

        // Must run after prefDBLocalBackup and prefDBLocalRestore are assigned, since it sets both
        // summaries and enables or disables restore.
        SetSummaryBackup();

        PreferenceScreen prefSend = (PreferenceScreen) findPreference("prefDBLocalSend");
        prefSend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                SendBackup();
                return true;
            }
        });

        prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
        prefDBLocalBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Write permission is checked only when the box is being turned on; returning
                // false rejects the change, and a later grant for PERMISSION_AUTOBACKUP_REQUEST
                // ticks the box in onRequestPermissionsResult.
                if (newValue.equals(true))
                    if (!Misc.xCheckPermissionWriteStorage(mActivity, PERMISSION_AUTOBACKUP_REQUEST))
                        return false;

                backupManagerDataChanged();
                return true;
            }
        });

        prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
        // Needs prefBackupFolder assigned on the line above.
        SetSummaryBackupFolder();
        prefBackupFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                try {
                    // IOFiles builds the folder picker from both preference keys; the chosen
                    // folder arrives as GET_FOLDER and is stored by saveUriBackup.
                    startActivityForResult(IOFiles.getIntentPickFolderWrite(mContext,
                            KeyPrefDBLocalUriTree,
                            KeyPrefDBLocalFolder,
                            mContext.getString(R.string.com_prefDBLocalFolderTitle_2)), GET_FOLDER);
                } catch (Exception e) {
                    Message.ShowError(e, mActivity);
                }
                return true;
            }
        });

        PreferenceScreen prefSelectFile = (PreferenceScreen) findPreference("prefDBLocalSelectFile");
        prefSelectFile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    // Limits the picker to the two MIME types, one of them the type used when
                    // backups are created or shared.
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/message", defaultBackupMimeType});
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The prompt extra is added only on API 23 and up, and the starting folder
                    // only on API 26 and up; getPrefBackupTreeUri may be null when no tree is
                    // saved.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        intent.putExtra("android.provider.extra.PROMPT", mContext.getString(R.string.com_prefDBLocalCategory));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getPrefBackupTreeUri(mContext));

                    startActivityForResult(intent, GET_FILE);
                } catch (Exception e) {
                    Message.ShowError(e, mActivity);
                }
                return true;
            }
        });
    }

    /**
     * Shows the last backup time on the backup entry and the backup path on the restore entry;
     * restore stays disabled while GetRestoreUri finds nothing.
     */
    private void SetSummaryBackup() {

        String summ;
        String sumRestore;

        BackupResult uri = GetRestoreUri(mContext);

        if (uri.exists()) {
            summ = sStrings.getStringSpace(mContext.getString(R.string.com_PrefDBBackupSummaryUltima_2), uri.GetDateTime());
            sumRestore = uri.getPath();
            prefDBLocalRestore.setEnabled(true);
        } else {
            summ = mContext.getString(R.string.com_FileNotFound_2);
            sumRestore = summ;
            prefDBLocalRestore.setEnabled(false);
        }

        prefDBLocalBackup.setSummary(summ);
        prefDBLocalRestore.setSummary(sumRestore);
    }

    private void SetSummaryBackupFolder() {

        prefBackupFolder.setSummary(getSummaryTip(GetBackupPath(mContext), mContext.getString(R.string.com_prefDBLocalFolderTip_2)));
    }

    /**
     * An empty string means no folder was chosen, which makes GetBackupFolderFile use the default
     * folder.
     */
    private static String getPrefBackupFolder(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(KeyPrefDBLocalFolder, "");
    }

    private static Uri getPrefBackupTreeUri(Context context) {
        return IOFiles.getValidUri(context, getPrefBackupTreeString(context));
    }

    private static String getPrefBackupTreeString(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(KeyPrefDBLocalUriTree, "");
    }

    /**
     * Creates the folder as a side effect, so callers that only need a path still touch storage.
     */
    private static File GetBackupFolderFile(Context context) {

        File backupFolder;

        String backupPath = getPrefBackupFolder(context);
        if (sStrings.isEmpty(backupPath))
            backupFolder = GetBackupFolderDefault();
        else
            backupFolder = new File(backupPath);

        IOFiles.CreateFolderIfNotExist(backupFolder);

        return backupFolder;
    }

    /**
     * From API 19 the primary external storage is used; earlier versions try SECONDARY_STORAGE
     * first and fall back to primary when that variable is unset.
     */
    private static File GetBackupFolderDefault() {

        File file;

        if (Misc.sdkVersion() >= 19)
            file = GetBackupFolderDefaultExt();
        else {
            file = GetBackupFolderDefaultSd();
            if (file == null)
                file = GetBackupFolderDefaultExt();
        }

        return file;
    }

    @SuppressLint("SdCardPath")
    private static File GetBackupFolderDefaultSd() {
        final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
        String ExternalStorage = System.getenv(SECONDARY_STORAGE);
        if (ExternalStorage != null) {
            String[] folders = ExternalStorage.split(File.pathSeparator);
            if (folders.length > 0)
                return new File(folders[0], Backups);
        }

        return null;
    }

    private static File GetBackupFolderDefaultExt() {
        return new File(Environment.getExternalStorageDirectory(), Backups);
    }

    /**
     * Both the shown folder and the located backup depend on the new tree, so both summaries are
     * refreshed after the settings are written.
     */
    private void saveUriBackup(Intent intent) {

        saveSettingsFolderWrite(intent, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder);
        SetSummaryBackupFolder();
        SetSummaryBackup();
    }

    /**
     * Cancelled or failed picker results are ignored; errors while handling a result are shown
     * rather than thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK)
            try {
                switch (requestCode) {
                case GET_FILE:
                    RestoringFile(mActivity, data);
                    break;
                case GET_FOLDER:
                    saveUriBackup(data);
                    break;
                }
            } catch (Exception e) {
                Message.ShowError(e, mActivity);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Returns when ValidarPermissionResult rejects the result, so the actions below run only
        // for a result it accepts.
        if (!Misc.ValidarPermissionResult(mActivity, requestCode, grantResults))
            return;
        switch (requestCode) {
        case PERMISSION_BACKUP_REQUEST:
            BackupFile();
            break;
        case PERMISSION_AUTOBACKUP_REQUEST:
            prefDBLocalBackupAuto.setChecked(true);
            break;
        case PERMISSION_RESTORE_REQUEST:
            // Looks up the restore target again rather than reusing the one shown in the
            // confirmation dialog.
            RestoreBackupFile(mActivity, requestCode);
            break;
        case PERMISSION_SEND_REQUEST:
            SendBackup();
            break;
        // This code belongs to a request made elsewhere for thumbnail updates and is handled here
        // because this screen receives the result.
        case 24219: // permission request for thumbnail updates
            DbAdapterBase.updateThumbnails(mContext);
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {

        if (data != null)
            state.putString(Key_Data, data.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        String sData = state.getString(Key_Data);
        if (!sStrings.isEmpty(sData))
            data = Uri.parse(sData);
    }

    /**
     * Runs with silence set, and refreshes the summaries only when DbAdapterBase.BackupFile
     * reports success.
     */
    private void BackupFile() {
        if (BackupFile(PERMISSION_BACKUP_REQUEST, true))
            SetSummaryBackup();
    }

    /**
     * The parameter hides the class constant of the same name, so callers can pass
     * PERMISSION_SEND_REQUEST and a grant leads back to SendBackup.
     */
    private boolean BackupFile(final int PERMISSION_BACKUP_REQUEST, boolean silence) {
        return DbAdapterBase.BackupFile(mActivity, PERMISSION_BACKUP_REQUEST, false, silence);
    }

    /**
     * Makes a fresh backup (not silent), finds it with GetRestoreUri, and shares it through a
     * chooser that grants read access to the Uri.
     */
    private void SendBackup() {

        try {
            if (BackupFile(PERMISSION_SEND_REQUEST, false)) {
                BackupResult uri = GetRestoreUri(mContext);
                if (uri.existsBackup(mContext)) {
                    Uri backupUri = uri.getUriFile(mContext);

                    // The subject and title are the application's label.
                    String subject = mActivity.getText(mActivity.getApplicationInfo().labelRes).toString();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String type = IOFiles.getMimeType(mContext, backupUri);
                    // Falls back to application/octet-stream when IOFiles cannot tell the type.
                    intent.setType(type == null ? defaultBackupMimeType : type);
                    intent.putExtra(Intent.EXTRA_STREAM, backupUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TITLE, subject);

                    mContext.startActivity(Intent.createChooser(intent, subject));
                }
            }
        } catch (Exception e) {
            Message.ShowError(e, mContext);
        }
    }

    /**
     * Handles a file chosen in the picker; returns false when the intent has no Uri or the Uri
     * gives no path, and true once the confirmation dialog is shown.
     */
    public static boolean RestoringFile(final Activity activity, Intent data) {

        if (data == null || data.getData() == null)
            return false;

        final BackupResult backupRestore = new BackupResult(activity, data.getData());
        if (backupRestore.pathUri == null)
            return false;

        // The dialog listener uses the captured backupRestore, so the intent's Uri is no longer
        // needed.
        data.setData(null);

        new Builder(activity)
                .setIcon(Misc.GetIconWaning(activity))
                .setTitle(R.string.com_PrefDBRestoreTitle_2)
                .setMessage(getMessageRestoring(activity, backupRestore))
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes straight to the two-argument overload, which skips existsBackup and
                        // CheckPermissionRead; the Uri already came from the picker.
                        RestoreBackupFile(activity, backupRestore);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();

        return true;
    }

    /**
     * Shows a short "not found" message when the backup is missing; otherwise asks for
     * confirmation, and the checks run in the three-argument overload.
     */
    public static void RestoreFile(final Activity mActivity, final int PERMISSION_RESTORE_REQUEST, final BackupResult backupRestore) {

        if (!backupRestore.exists())
            Message.ShowMessageShort(mActivity, R.string.com_FileNotFound_2);
        else
            new Builder(mActivity)
                    .setIcon(Misc.GetIconWaning(mActivity))
                    .setTitle(R.string.com_PrefDBRestoreTitle_2)
                    .setMessage(getMessageRestoring(mActivity, backupRestore))
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RestoreBackupFile(mActivity, PERMISSION_RESTORE_REQUEST, backupRestore);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();
    }

    /**
     * The message puts the path on its own indented line between the two warning strings.
     */
    private static String getMessageRestoring(Context context, final BackupResult backupRestore) {
        return sStrings.getStringLineBreak(context.getString(R.string.com_BackupRestoring1_2), "  " + backupRestore.getPath(), " ",
                context.getString(R.string.com_BackupRestoring2_2));
    }

    /**
     * Public entry that looks up the restore target again; onRequestPermissionsResult uses it
     * after a read permission is granted.
     */
    public static void RestoreBackupFile(Activity activity, int PERMISSION_RESTORE_REQUEST) {

        RestoreBackupFile(activity, PERMISSION_RESTORE_REQUEST, GetRestoreUri(activity));
    }

    private static void RestoreBackupFile(Activity activity, int PERMISSION_RESTORE_REQUEST, BackupResult backupRestore) {
        try {
            // Returns early when either check fails; for this screen, a later grant with
            // PERMISSION_RESTORE_REQUEST comes back through the two-argument public overload.
            if (!backupRestore.existsBackup(activity) || !backupRestore.CheckPermissionRead(activity, PERMISSION_RESTORE_REQUEST))
                return;

            RestoreBackupFile(activity, backupRestore);
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }
    }

    /**
     * Returns true only when DbAdapterBase.RestoreBDFile does; a Uri is first turned into a File
     * by IOFiles.FileFromUti so it can be opened by SQLite.
     */
    private static boolean RestoreBackupFile(Activity activity, BackupResult backupRestore) {
        try {
            File infile;
            if (backupRestore.backupFile != null)
                infile = backupRestore.backupFile;
            else {
                if (backupRestore.backupUri == null)
                    return false;
                infile = IOFiles.FileFromUti(activity, backupRestore.backupUri);
            }

            if (verifyBackup(activity, infile))
                return DbAdapterBase.RestoreBDFile(activity, activity instanceof DbAdapterBase.RestoreCallbacks ? (DbAdapterBase.RestoreCallbacks) activity : null, infile);
            else
                Message.ShowMessageLong(activity, R.string.com_NoBackupFound_2);
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }

        return false;
    }

    /**
     * A file is accepted when it opens read-only and a one-row query of _id on the application's
     * unique table succeeds; an empty table still passes, because the cursor is non-null, while
     * any exception such as a missing table or a non-database file gives false.
     */
    private static boolean verifyBackup(Context context, File filename) {
        SQLiteDatabase db = null;
        Cursor curDatabase = null;
        try {
            String tablename = ((MyApplication) context.getApplicationContext()).getUniqueTableDatabase();
            db = SQLiteDatabase.openDatabase(filename.toString(), null, SQLiteDatabase.OPEN_READONLY);
            curDatabase = db.query(tablename, new String[] {"_id"}, null, null, null, null, null, "1");

            return curDatabase != null;
        } catch (Exception e) {
            return false;
        } finally {
            // The cursor and then the database are closed on every path, including the early
            // returns inside try.
            if (curDatabase != null)
                curDatabase.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Joins the database file name and the backup extension with a dot, so names "x.db" and "bak"
     * give "x.db.bak".
     */
    private static String GetDefaultBackupFileName(Context context) {

        MyApplication mainApp = (MyApplication) context.getApplicationContext();
        return mainApp.getFileDatabase().concat(".").concat(mainApp.getBackupExtension());
    }

    /**
     * Restoring looks up with mustExists set, so on the plain File path it falls back to the
     * default folder when the configured folder has no backup.
     */
    public static BackupResult GetRestoreUri(Context context) {

        return GetBackupUri(context, true);
    }

    /**
     * Used for writing: when the lookup finds nothing, it creates a new document in the saved tree
     * or, when that does not apply, inserts a MediaStore row; errors are shown and the partly
     * filled result is still returned.
     */
    public static BackupResult GetBackupUri(Context context) {

        BackupResult backupResult = GetBackupUri(context, false);

        try {
            if (!backupResult.exists()) {

                String filename = GetDefaultBackupFileName(context);

                if (IOFiles.isAvailableFolder()) {

                    Uri BackupTreeUri = getPrefBackupTreeUri(context);

                    if (BackupTreeUri != null) {
                        // Builds the Uri of the tree's root document, which is the parent passed
                        // to createDocument.
                        Uri BackupUri = DocumentsContract.buildDocumentUriUsingTree(BackupTreeUri, DocumentsContract.getTreeDocumentId(BackupTreeUri));

                        backupResult.backupUri = DocumentsContract.createDocument(context.getContentResolver(), BackupUri, defaultBackupMimeType, filename);

                        if (backupResult.backupUri != null)
                            backupResult.pathUri = IOFiles.getTreePath(backupResult.backupUri);

                        // Returns here even when createDocument gave null; backupUri then stays
                        // null and exists() is false.
                        backupResult.date = System.currentTimeMillis();
                        return backupResult;
                    }
                }

                if (IOFiles.isMandatory()) {
                    ContentValues values = IOFiles.getContentValues(context, filename,
                            sStrings.getSepString(context, R.string.loc_app_name, R.string.com_prefDBLocalCategory), null);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, defaultBackupMimeType);
                    // The size is taken from the current database file, which is what the backup
                    // will copy.
                    values.put(MediaStore.MediaColumns.SIZE, DbAdapterBase.GetDataBaseFile(context).length());
                    values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, getMediaStoreFolderBackup());

                    backupResult.backupUri = context.getContentResolver().insert(IOFiles.getMediaStoreContent(), values);

                    // With the names above this gives "Documents/backups/x.db.bak".
                    backupResult.pathUri = getMediaStoreFolderBackup() + File.separator + filename;
                    backupResult.date = System.currentTimeMillis();
                    backupResult.fromMediaStore = true;
                }
            }
        } catch (Exception e) {
            Message.ShowError(e, context);
        }

        return backupResult;
    }

    /**
     * Looks in the saved tree first, then MediaStore when mandatory, otherwise the folder on disk;
     * with mustExists false the File path sets backupFile even when the file is absent.
     */
    private static BackupResult GetBackupUri(Context context, boolean mustExists) {

        BackupResult backupResult = new BackupResult();

        String filename = GetDefaultBackupFileName(context);

        if (IOFiles.isAvailableFolder()) {

            Cursor cc = null;
            Uri BackupTreeUri = getPrefBackupTreeUri(context);

            if (BackupTreeUri != null)
                try {
                    // The loop compares each display name again, so the result does not depend on
                    // the provider applying the selection.
                    Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(BackupTreeUri, DocumentsContract.getTreeDocumentId(BackupTreeUri));

                    String[] colums = new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED};

                    String where = DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = ? ";
                    String[] whereVal = {filename};

                    cc = context.getContentResolver().query(uri, colums, where, whereVal, null);
                    if (cc != null) {
                        if (cc.moveToFirst()) {
                            final int id = cc.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                            final int name = cc.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                            final int lastModified = cc.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                            do {
                                String docName = cc.getString(name);
                                if (filename.equals(docName)) {

                                    backupResult.backupUri = DocumentsContract.buildDocumentUriUsingTree(BackupTreeUri, cc.getString(id));
                                    backupResult.pathUri = IOFiles.getTreePath(backupResult.backupUri);

                                    // Document providers report last-modified in milliseconds, so
                                    // no scaling is needed here, unlike the MediaStore branch.
                                    backupResult.date = cc.getLong(lastModified);

                                    return backupResult;
                                }
                            } while (cc.moveToNext());
                        }
                    }

                    // No match leaves backupUri null but keeps the folder path for messages, and
                    // returns without trying MediaStore or the file system.
                    backupResult.pathUri = IOFiles.getTreePath(BackupTreeUri);

                    return backupResult;

                } catch (SecurityException se) {
                    // After any error in the tree branch, control falls through to the MediaStore
                    // or File lookup below.
                    Message.ShowError(se, context);
                } catch (Exception e) {
                    Message.ShowError(e, context);
                } finally {
                    IOFiles.closeQuietly(cc);
                }
        }

        if (IOFiles.isMandatory()) {
            Cursor cursor = null;
            try {
                final String[] Projections = {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.RELATIVE_PATH,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DISPLAY_NAME};

                // Each dot becomes "%." in the LIKE pattern, so "x.db.bak" becomes "x%.db%.bak"
                // and also matches "x (1).db.bak"; only the first row is used.
                String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " Like '" + filename.replace(".", "%.") + "'";

                cursor = context.getContentResolver().query(IOFiles.getMediaStoreContent(), Projections, selection, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Columns are read by position in Projections: 0 id, 1 relative path, 2 date
                    // modified in seconds (times 1000 for milliseconds), 3 display name.
                    backupResult.backupUri = ContentUris.withAppendedId(IOFiles.getMediaStoreContent(), cursor.getInt(0));
                    backupResult.pathUri = cursor.getString(1) + cursor.getString(3);
                    backupResult.date = cursor.getLong(2) * 1000;
                    backupResult.fromMediaStore = true;
                }
            } catch (Exception e) {
                Message.ShowError(e, context);
            } finally {
                IOFiles.closeQuietly(cursor);
            }
        } else {

            // With mustExists set and no file in the configured folder, the default external
            // folder is used, whether or not the file exists there.
            File backupFile = new File(GetBackupFolderFile(context), filename);

            if (backupFile.exists() || !mustExists)
                backupResult.backupFile = backupFile;

            else
                backupResult.backupFile = new File(GetBackupFolderDefaultExt(), filename);
        }

        return backupResult;
    }

    @SuppressLint("InlinedApi")
    private static String getMediaStoreFolderBackup() {

        // Gives "Documents/backups" relative to shared storage, matching the MediaStore
        // RELATIVE_PATH used on insert.
        return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
    }

    /**
     * Uses the same priority as the lookup, tree then MediaStore then folder; the last branch
     * creates the folder when it is missing.
     */
    private static String GetBackupPath(Context context) {

        if (IOFiles.isAvailableFolder()) {
            Uri BackupTreeUri = getPrefBackupTreeUri(context);
            if (BackupTreeUri != null)
                return IOFiles.getTreePath(BackupTreeUri);
        }

        if (IOFiles.isMandatory()) {
            return getMediaStoreFolderBackup();
        }

        File backupFile = GetBackupFolderFile(context);

        return backupFile.getAbsolutePath();
    }
}
