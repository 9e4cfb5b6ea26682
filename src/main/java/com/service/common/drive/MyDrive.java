/*
 * Backs up the app's database file to the hidden app-data space of a Google Drive account,
 * restores it from there, prunes old copies, and lets a file picker browse ordinary Drive folders
 * read-only. Each public operation first checks Play services and the network, then builds a Drive
 * client for the current account with one OAuth scope through connectDrive. It then runs the Drive
 * calls as Tasks on a single-thread executor, whose listeners update the UI. Shared state includes
 * driveService, which a connect call must build before any Drive request, the AutoSave flag read
 * by the upload path, and the restore progress dialog consulted by the download listeners. With no
 * network, a backup is written locally and a WorkManager job is queued to upload it later; sign-in
 * and consent screens report back to the host Activity under the public request codes.
 */
package com.service.common.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FileListActivity;
import com.service.common.FileListFragment;
import com.service.common.IOFiles.IOFiles;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.adapters.DbAdapterBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MyDrive {
    private static final String TAG = "ContentValues";
    /**
     * Drive's folder MIME type. getFilterQ always lets it through the picker filter and
     * getDriveFiles uses it to flag entries as folders, so the picker can descend into them.
     */
    private static final String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";
    public static final String ROOT_FOLDER = "root";
    /**
     * MIME types the picker accepts. It stays null until SetFilterTypeFile is called; while it is
     * null or empty, getFilterQ adds no type clause and every non-trashed child is listed.
     */
    private List<String> mimeTypeFiles;
    /**
     * Both formats are set in restoreFileFromDrive before any backup date is shown;
     * getModifiedDate dereferences them, so it is only usable after that call.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Page size for picker listings; getDriveFiles sends it only when paging is requested.
     */
    private static final int PageSize = 100;

    /**
     * Preference keys: the boolean enables the stored default account and the string holds it.
     * getDefaultAccount reads the string only when the boolean is true.
     */
    public static final String prefDBOnlineAccountDefault = "prefDBOnlineAccountDefault";
    public static final String prefAccounDefault = "prefAccounDefault";
    /**
     * Prefix of the local offline backup name, followed by the account name's part before '@' (see
     * getOfflineBackup).
     */
    public static final String BACKUP_PRE = "backup@";
    /**
     * Used twice: the restore listing shows at most this many recent backups, and
     * clearBackupsPrevious keeps this many newest files after each upload.
     */
    private final int MAX_BACKUP=8;

    /**
     * Request codes passed to startActivityForResult; the host Activity's result handling must
     * recognise them to resume the matching operation.
     */
    public  static final int REQUEST_AUTHORIZATION_AUTOBACKUP = 1009;
    public  static final int REQUEST_PLAY_SERVICES_RESOLUTION = 1010;

    public static final int REQUEST_AUTHORIZATION_PICK_FILE=1020;
    public static final int RESULT_PICK_FILE=1021;
    public static final int REQUEST_ACCOUNT_PICKER_DEFAULT = 1005;

    public static final int REQUEST_AUTHORIZATION_READ_FILE=1030;
    public static final int REQUEST_ACCOUNT_PICKER_RESTORE_FROM=1004;
    public static final int REQUEST_AUTHORIZATION_RESTORE_FROM=1007;
    public static final int REQUEST_AUTHORIZATION_AUTORESTORE_FROM=1008;

    public static final int REQUEST_ACCOUNT_PICKER_SAVE_TO=1003;
    public static final int REQUEST_AUTHORIZATION_SAVE_TO=1006;

    /**
     * Set by saveFileToDrive and read later on the executor thread by uploadBackupAsync,
     * GetLastBackupFile and the failure listener. A fresh instance leaves it false, so uploads
     * through uploadBackup(java.io.File) are handled as manual saves.
     */
    private boolean AutoSave;

    private String accountName;
    private Drive driveService;
    /**
     * Null when the instance is built through a Context constructor. The auth-recovery, progress
     * and restore paths call into it, so they need an instance built from an Activity.
     */
    private Activity mActivity;
    private Context context;

    /**
     * Passed to DbAdapterBase.RestoreBDFile after a download; only the Activity-and-callbacks
     * constructor sets it, otherwise null is passed.
     */
    private DbAdapterBase.RestoreCallbacks callbacks;

    /**
     * One worker thread runs every Drive Task, so requests from one instance execute one at a
     * time, in submission order, and never on the UI thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Description that is left out of the restore summary; any other description, such as the
     * brand and model written by GetFileDescription, is shown.
     */
    private static String BackupDescription="Backup";

    /**
     * Keeps the Activity both as the UI host and as the Context for resources, preferences and
     * Drive.
     */
    public MyDrive(Activity parentActivity, String account) {
        mActivity=parentActivity;
        this.context=parentActivity;
        accountName=account;
    }

    /**
     * Context-only form for callers without a screen: mActivity stays null, so only paths that
     * never touch it may be used.
     */
    public MyDrive(Context cx, String account) {
        this.context=cx;
        accountName=account;
    }

    /**
     * Uses the stored default account, which is an empty name when the default-account preference
     * is off.
     */
    public MyDrive(Activity parentActivity) {
        this(parentActivity, getDefaultAccount(parentActivity));
    }

    /**
     * Only constructor that sets callbacks, which a restore hands on after the download.
     */
    public MyDrive(Activity parentActivity, DbAdapterBase.RestoreCallbacks callbacks) {
        this(parentActivity);
        this.callbacks=callbacks;
    }

    public MyDrive(Context context) {
        this(context, getDefaultAccount(context));
    }

    /**
     * App-data scope reaches only the app's hidden Drive space, which is where backups live.
     */
    private boolean connectDriveAppData(Account account) {
        return connectDrive(account, DriveScopes.DRIVE_APPDATA);
    }

    private boolean connectDriveReadOnly(Account account) {
        return this.connectDrive(account, DriveScopes.DRIVE_READONLY);
    }

    /**
     * Builds the Drive client for one OAuth scope and stores it in driveService, replacing any
     * earlier client. On failure it shows the error and returns false, leaving driveService as it
     * was. Every Drive request in this class assumes a successful call here first. The application
     * name sent with requests is the app's label resource.
     */
    private boolean connectDrive(Account selectAccount, String scope) {
        try {
            Drive.Builder builder=new Drive.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),getCredential(selectAccount,scope));
            driveService = builder.setApplicationName(context.getString(context.getApplicationInfo().labelRes)).build();
            return true;
        } catch (ExceptionInInitializerError ex) {
            Message.ShowError(ex,context);
        } catch (Exception ex) {
            Message.ShowError(ex,context);
        }
        return false;
    }

    private GoogleAccountCredential getCredential(Account selectAccount, String scope){
        return getCredential(context, selectAccount, scope);
    }

    /**
     * Creates an OAuth2 credential restricted to the single given scope and bound to the account;
     * the token is fetched later, when a request executes, which is where
     * UserRecoverableAuthIOException can surface.
     */
    public static GoogleAccountCredential getCredential(Context mContext, Account selectAccount, String scope){
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(scope));
        credential.setSelectedAccount(selectAccount);
        return credential;
    }

    /**
     * Wraps the stored name as a Google-type account; the name is not checked against the device's
     * accounts here.
     */
    private Account getCurrentAccount(){
        return new Account(accountName, "com.google");
    }

    /**
     * Label naming the target account, appended to restore and save messages.
     */
    private String GetToastMyDrive(){
        return  "My App Drive (".concat(accountName).concat(")");
    }

    /**
     * Returns the saved account only when prefDBOnlineAccountDefault is true; otherwise, or when
     * nothing was saved, it returns an empty name.
     */
    public static String getDefaultAccount(Context context){
        SharedPreferences prefDBOnline =  PreferenceManager.getDefaultSharedPreferences(context);
        if (prefDBOnline.getBoolean(prefDBOnlineAccountDefault, false))
            return prefDBOnline.getString(prefAccounDefault, "");
        return "";
    }

    /**
     * Account-picker intents for the two scopes this class uses: app data for backups and
     * read-only for the file picker.
     */
    public static Intent GetChooseAccountIntentAppData(Context context) {
        return GetChooseAccountIntent(context, DriveScopes.DRIVE_APPDATA);
    }

    public static Intent GetChooseAccountIntentReadonly(Context context) {
        return GetChooseAccountIntent(context, DriveScopes.DRIVE_READONLY);
    }

    /**
     * The sign-in options ask for the Drive scope and for the email, which readAccount later
     * returns. Signing out first makes the returned intent ask for an account again instead of
     * reusing the last signed-in one.
     */
    private static Intent GetChooseAccountIntent(Context context, String scope) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        mGoogleSignInClient.signOut();
        return mGoogleSignInClient.getSignInIntent();
    }
        
    /**
     * Starts Google sign-in pre-filled with the current account and the app-data scope; the result
     * returns to mActivity under requestCode.
     */
    private void requestAuthorization(int requestCode) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                .setAccountName(accountName)
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
        Intent intent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(intent, requestCode);
    }


    /**
     * A recoverable auth failure starts the consent screen the exception carries, returning under
     * requestCode so the caller can retry; any other error is only shown.
     */
    public void handleException(Exception exception, int requestCode) {
        if (exception instanceof UserRecoverableAuthIOException) {
            handleExceptionAuth((UserRecoverableAuthIOException) exception, requestCode);
        } else {
            Message.ShowError(exception, context);
        }
    }

    /**
     * Needs mActivity, because the consent screen is launched for a result.
     */
    private void handleExceptionAuth(UserRecoverableAuthIOException exceptionAuth, int request) {
        mActivity.startActivityForResult( exceptionAuth.getIntent(), request);
    }

    /**
     * Turns a sign-in result intent into the account's email, or null when the task did not
     * succeed; the failure listener shows the sign-in error to the user.
     */
    public static String readAccount(final Context context, Intent data){
        GoogleSignIn.getLastSignedInAccount(context);

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Unable to sign in.", e);
                Message.ShowError(e,context);
            }
        });

        // The Task is read at once rather than waited on, so only a task that is already complete
        // and successful yields an account.
        GoogleSignInAccount account=task.isSuccessful() ? task.getResult() : null;

        if (account == null)
            return null;

        return account.getEmail();
    }

    private boolean checkPlayServices(){
        return  checkPlayServices(context, mActivity);
    }

    /**
     * Public entry for callers that hold an Activity, which serves both as Context and as dialog
     * host.
     */
    public static boolean checkPlayServices(Activity context){
        return checkPlayServices(context, context);
    }

    /**
     * Returns true only when Play services report SUCCESS. With an Activity present and a
     * user-resolvable code, Google's error dialog is shown, its result returns under
     * REQUEST_PLAY_SERVICES_RESOLUTION, and no message follows. With no Activity, an unresolvable
     * code, or an exception while showing the dialog, a long message is shown instead.
     */
    private static boolean checkPlayServices(Context cx, Activity activity){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api!=null) {
            int code = api.isGooglePlayServicesAvailable(cx);
            if (code == ConnectionResult.SUCCESS)
                return true;
            try {
                if (activity != null && api.isUserResolvableError(code)) {
                    api.getErrorDialog(activity, code, REQUEST_PLAY_SERVICES_RESOLUTION)
                            .show();
                    return false;
                }
            } catch (Exception ex) {
            }
        }
        Message.ShowMessageLong(cx, "Latest version of Google Play Service not found!");
        return false;
    }

    //region restore file
    public void restoreFileFromDrive() {
        // Restores with the progress dialog, which also adds an OK step before the database is
        // replaced.
        this.restoreFileFromDrive(true);
    }

    /**
     * Runs the Play-services check, the network check, the optional progress dialog, the app-data
     * connection, then the backup listing on the executor. With openProgressDlg false and no
     * earlier dialog, ProgressDlg stays null and the chosen backup is restored as soon as it
     * downloads, without confirmation.
     */
    public void restoreFileFromDrive(boolean openProgressDlg) {
        try {
            if(!checkPlayServices())
                return;

            if (Misc.IsNetworkConnected(context, true)) {
                if (openProgressDlg)
                    OpenProgressDlg();

                if (connectDriveAppData(getCurrentAccount())) {
                    // Prepared here because getModifiedDate, used by the picker rows and the
                    // completion summary, reads them.
                    dateFormat = DateTime.getSimpleDateFormat(context);
                    timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                    getBackupsLast().addOnSuccessListener(new OnSuccessListener<FileList>() {
                        @Override
                        public void onSuccess(FileList files) {
                            // Zero backups gives a message and closes the dialog; several let the
                            // user choose; exactly one is downloaded directly.
                            if (files == null || files.getFiles().size() == 0) {
                                Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_BackupNotFound_2), GetToastMyDrive(), context.getString(R.string.com_try_again_later)));
                                CloseProgressDlg();
                            } else if (files.getFiles().size() > 1) {
                                showDialogBackupFiles(files.getFiles());
                            } else {
                                downloadBackupFile(files.getFiles().get(0));
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            CloseProgressDlg();
                            // An auth failure returns under REQUEST_AUTHORIZATION_RESTORE_FROM so
                            // the host can start the restore again after consent.
                            handleException(e, REQUEST_AUTHORIZATION_RESTORE_FROM);
                        }
                    });
                }

            }
        } catch (Exception ex) {
            Message.ShowError(ex, context);
        }
    }

    /**
     * Lists up to MAX_BACKUP app-data files, newest first, requesting only the fields the picker
     * and the summary display.
     */
    private Task<FileList> getBackupsLast(){
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                FileList files = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("files(id, description,size,modifiedTime)")
                        .setPageSize(MAX_BACKUP)
                        .setOrderBy("modifiedTime desc")
                        .execute();

                return files;
            }
        });
    }

    /**
     * Downloads one backup into memory, then either restores it at once (no progress dialog) or
     * waits for the user to press OK in the progress dialog. A progress listener is attached only
     * when that dialog exists.
     */
    private void downloadBackupFile(final File file){
      final  MediaHttpDownloaderProgressListener listener = ProgressDlg != null ? new MediaHttpDownloaderProgressListener() {
            @Override
            public void progressChanged(final MediaHttpDownloader downloader) {
                // The downloader reports from the executor thread, so dialog updates are moved to
                // the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (downloader.getDownloadState()) {
                            case MEDIA_IN_PROGRESS:
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // getProgress is a fraction from 0 to 1, so 0.42 becomes
                                        // 42 on the dialog's 0 to 100 scale.
                                        ProgressDlg.setProgress((int) (downloader.getProgress() * 100));
                                    }
                                });
                                break;
                            case MEDIA_COMPLETE:
                                // Completion text: a heading, the description when it is not the
                                // generic one, the modified date and time, and the human-readable
                                // size.
                                StringBuilder sb = new StringBuilder(context.getString(R.string.com_PrefDBRestoreSummary));
                                sb.append(context.getString(R.string.com_sep));
                                if (!sStrings.equals(file.getDescription(), BackupDescription)) {
                                    sb.append("\n   • ");
                                    sb.append(file.getDescription());
                                }
                                sb.append("\n   • ").append(getModifiedDate(file.getModifiedTime(), false)).append("\n   • ").append(IOFiles.humanReadableByteCount(file.getSize(), true));

                                // Forced to 100 because the last progress report may fall short of
                                // the end.
                                ProgressDlg.setProgress(100);
                                ProgressDlg.setMessage(sb.toString());
                                break;
                        }
                    }
                });
            }
        } : null;

        try {
            if(Misc.IsNetworkConnected(context, true)) {
                final Drive.Files.Get  request = driveService.files().get(file.getId());
                // The chunk size is tuned to the file's size before the request runs; see
                // getChunkSize.
                request.getMediaHttpDownloader()
                        .setChunkSize(getChunkSize(file))
                        .setProgressListener(listener);

                downloadBackup(request).addOnSuccessListener(new OnSuccessListener<ByteArrayOutputStream>() {
                    @Override
                    public void onSuccess(final ByteArrayOutputStream stream) {
                        // No dialog means no one to confirm, so the restore starts as soon as the
                        // bytes arrive.
                        if(ProgressDlg==null)
                            CopyFile(stream);
                        else{
                            //Set listener here to stop close dialog
                            Button btnOkey = ProgressDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                            // OK was hidden when the dialog opened; showing it now turns the
                            // restore into a step the user confirms.
                            btnOkey.setVisibility(View.VISIBLE);
                            btnOkey.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CopyFile(stream);
                                    CloseProgressDlg();
                                }
                            });

                            // Cancel now releases the downloaded stream without restoring, then
                            // closes the dialog.
                            ProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    IOFiles.closeQuietly(stream);
                                    CloseProgressDlg();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Download errors close the dialog before the error is shown, so the user
                        // is not left on a stuck progress bar.
                        CloseProgressDlg();
                        Message.ShowError(e, context);
                    }
                });
            }
        }catch (Exception ex){
            CloseProgressDlg();
            Message.ShowError(ex, context);
        }
    }

    // Chunk size grows with the file size
    private int getChunkSize(@NonNull File file){
        long chunk=0;

        long size=file.getSize();

        if(size<=0.1*1024*1024){
            return 32*1024*1024;
        }else if(size<=256*1024){
            chunk=size/2;
        }else if(size<=512*1024){
            chunk=size/3;
        }else if(size<=1024*1024){
            chunk=size/4;
        }else if(size<=2048*1024){
            chunk=size/6;
        }else  {
            return (int) (0.4*1024*1024);
        }

        return (int)chunk + 1;
    }

    /**
     * Builds the get request on the executor thread and downloads the whole file into a memory
     * buffer; unlike the request-based overload, no chunk size is set.
     */
    private Task<ByteArrayOutputStream> downloadBackup(final File file, final MediaHttpDownloaderProgressListener listener){
        return Tasks.call(mExecutor, new Callable<ByteArrayOutputStream>() {
            @Override
            public ByteArrayOutputStream call() throws Exception {
                Drive.Files.Get  request = driveService.files().get(file.getId());
                request.getMediaHttpDownloader().setProgressListener(listener);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                request.executeMediaAndDownloadTo(stream);
                return stream;
            }
        });
    }

    /**
     * Runs an already-configured request on the executor. The whole file is held in memory in the
     * returned stream, and a failure completes the Task with the exception.
     */
    private Task<ByteArrayOutputStream> downloadBackup(final Drive.Files.Get  request){
        return Tasks.call(mExecutor, new Callable<ByteArrayOutputStream>() {
            @Override
            public ByteArrayOutputStream call() throws Exception {
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                request.executeMediaAndDownloadTo(file);

                return file;
            }
        });
    }

    /**
     * Hands the downloaded bytes to DbAdapterBase.RestoreBDFile with mActivity and callbacks. The
     * stream is closed only after a restore that did not throw.
     */
    private void CopyFile(ByteArrayOutputStream file) {
        try {
            DbAdapterBase.RestoreBDFile(this.mActivity, callbacks, file);
            IOFiles.closeQuietly(file);
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
    }

    /**
     * Lists backups with the description over the date and size. Choosing one downloads it while
     * the progress dialog opened earlier stays up behind. The list is not cancelable, so Cancel is
     * the only exit and it also closes the progress dialog. Nothing is shown once the activity is
     * finishing.
     */
    private void showDialogBackupFiles(final List<File> files){
        ArrayAdapter<File> adapter = new ArrayAdapter<File>(context, R.layout.com_simple_list_item_2, android.R.id.text1, files) {
            @NonNull
            @Override
            public View getView(int position, View convertView,  @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text1 = v.findViewById(android.R.id.text1);
                TextView text2 = v.findViewById(android.R.id.text2);
                File file=files.get(position);
                text1.setText(file.getDescription());
                // Second row, e.g. the date, ' • ', the time, then the size in brackets.
                text2.setText(new StringBuilder(getModifiedDate(file.getModifiedTime(), true)).append("   (").append(IOFiles.humanReadableByteCount(file.getSize(), true)).append(")"));
                return v;
            }
        };

        if(!isActivityFinished())
            new AlertDialog.Builder(context)
                    .setIcon(Misc.GetIconDownload(context))
                    .setTitle(R.string.com_prefDBOnlineCategory_2)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadBackupFile(files.get(which));
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CloseProgressDlg();
                        }
                    })
                    .show();
    }

    /**
     * Converts Drive's timestamp, taken in milliseconds through getValue, into a Date for the
     * local formats.
     */
    private String getModifiedDate(com.google.api.client.util.DateTime dateTime, boolean bullet){
        return getModifiedDate(new Date(dateTime.getValue()), bullet);
    }

    /**
     * bullet=true joins date and time with ' • ' for list rows; false joins them with a comma for
     * the summary text.
     */
    private String getModifiedDate(Date date, boolean bullet){
        if(bullet)
            return dateFormat.format(date).concat("  •  ").concat(timeFormat.format(date));
        else
            return dateFormat.format(date).concat(",  ").concat(timeFormat.format(date));
    }

    /**
     * Restore progress dialog. When it is non-null, downloadBackupFile takes its
     * confirm-before-restore path. It is dismissed but never reset to null.
     */
    private ProgressDialog ProgressDlg;

    /**
     * Any earlier dialog is dismissed first, so only one is visible.
     */
    private void OpenProgressDlg() {
        CloseProgressDlg();

        ProgressDlg = new ProgressDialog(context);
        ProgressDlg.setCancelable(false);
        ProgressDlg.setIcon( Misc.GetIconDownload(context));
        ProgressDlg.setTitle(R.string.com_prefDBOnlineCategory_2);
        ProgressDlg.setMessage(context.getString(R.string.com_Downloading));
        ProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ProgressDlg.setProgress(0);
        // Progress is set in whole percent, matching the 0 to 100 values the download listener
        // computes.
        ProgressDlg.setMax(100);
        //I set the ok button here to show later the success message
        ProgressDlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        // During the download Cancel only closes the dialog; once the download succeeds,
        // downloadBackupFile replaces this handler.
        ProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloseProgressDlg();
            }
        });
        ProgressDlg.show();

        // Buttons exist only after show(), so hiding OK must come after it; the button reappears
        // when the download succeeds.
        Button btnOkey=ProgressDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOkey.setVisibility(View.GONE);
    }

    private void CloseProgressDlg() {
        // Dismissal is skipped while the activity is finishing, so a window that is being torn
        // down is left alone.
        if (ProgressDlg != null && ProgressDlg.isShowing() && !isActivityFinished()) {
            ProgressDlg.dismiss();
        }
    }
    //endregion

    private boolean isActivityFinished(){
        return Misc.isActivityFinished(mActivity);
    };

    //region backup file
    public void saveFileToDrive(boolean autoSave) {
        // When online, uploads on the executor, then deletes any offline copy, confirms manual
        // saves and trims old backups. When offline, writes a local backup and queues an upload
        // for when a network appears.
        if(!checkPlayServices())
            return;

        AutoSave=autoSave;
        if (Misc.IsNetworkConnected(context, false)) {
            if(connectDriveAppData(getCurrentAccount())) {
                uploadBackup().addOnSuccessListener(new OnSuccessListener<File>() {
                    @Override
                    public void onSuccess(File file) {
                        Log.i(TAG, "Backup drive Success!");
                        // A successful upload makes any pending offline copy redundant.
                        IOFiles.DeleteFile(context, getOfflineBackup());
                        if (!AutoSave)
                            Message.ShowMessageShort(context, sStrings.getStringLineBreak(context.getString(R.string.com_BackupSaved_2), GetToastMyDrive()));
                        clearBackupsPrevious();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Other errors are logged and explained. An auth error during a manual
                        // save opens the consent screen under REQUEST_AUTHORIZATION_SAVE_TO.
                        // During an automatic save there is no user to ask, so the auto-backup
                        // preference is switched off instead.
                        if (!(e instanceof UserRecoverableAuthIOException)) {
                            Message.LogError(e);
                            ShowMessageError(e);
                        } else {
                            if (!AutoSave)
                                handleExceptionAuth((UserRecoverableAuthIOException) e, REQUEST_AUTHORIZATION_SAVE_TO);
                            else {
                                Message.ShowMessageShort(context, sStrings.getStringLineBreak(context.getString(R.string.com_PrefDBOnlineBackupAutoDisabled), e.getMessage()));
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putBoolean("prefDBOnlineBackupAuto", false);
                                editor.commit();
                            }
                        }
                    }
                });
            }
        } else {
            saveBackupOffline();
        }
    }

    /**
     * Chooses the most specific text: the quota message when the first error reason is
     * storageQuotaExceeded, else the 'message' field of the JSON error, else the exception's own
     * message.
     */
    private void ShowMessageError(@NonNull Exception e){
        String msg=null;
        if(e instanceof GoogleJsonResponseException){
            GoogleJsonError error = ((GoogleJsonResponseException)e).getDetails();
            if(error!=null){
                List<GoogleJsonError.ErrorInfo> errors=error.getErrors();
                    if(errors!=null && errors.size()>0){
                        GoogleJsonError.ErrorInfo errorInfo=errors.get(0);
                        Object reason=errorInfo.get("reason");
                        if(reason!=null &&  reason instanceof String)
                            if(sStrings.equals((String)reason, "storageQuotaExceeded"))
                                msg=sStrings.getStringLineBreak(context, R.string.com_BackupFailed_storageQuotaExceeded1, R.string.com_BackupFailed_storageQuotaExceeded2);
                    }
                if(sStrings.isEmpty(msg)) {
                    Object message = error.get("message");
                    if (message instanceof String)
                        msg = (String) message;
                }
            }
        }
        if(sStrings.isEmpty(msg))
            msg=e.getMessage();

        Message.ShowMessageLong(context, sStrings.getStringLineBreak(sStrings.addSep(context, R.string.com_BackupFailed), msg));
    }

    /**
     * Uploads the database file from DbAdapterBase.GetDataBaseFile on the executor thread.
     */
    private Task<File> uploadBackup(){
        return Tasks.call(mExecutor, new Callable<File>() {
            @Override
            public File call() throws Exception {
                java.io.File fileLocal= DbAdapterBase.GetDataBaseFile(context);
                return uploadBackupAsync(fileLocal);
            }
        });
    }

    /**
     * Either overwrites a recent backup or creates a new one, so frequent saves do not pile up
     * files. The MIME type is 'application/' plus the app's backup extension. Manual saves carry
     * the app property AutoSave=false, which the automatic-save query in GetLastBackupFile
     * excludes.
     */
    private File uploadBackupAsync(java.io.File fileLocal) throws IOException {
        // Upload new file with contents of db.
        String mimeType = "application/".concat(((MyApplication) context.getApplicationContext()).getBackupExtension());
        FileContent mediaContent = new FileContent(mimeType, fileLocal);

        File lastBackup=GetLastBackupFile();

        if(lastBackup==null) {
            // New files go in appDataFolder, named after the local database file and described
            // with the device brand and model.
            File fileMetadata = new File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(fileLocal.getName());
            fileMetadata.setDescription(GetFileDescription());
            if(!AutoSave){
                Map<String, String> appProperties = new HashMap<>();
                appProperties.put("AutoSave", String.valueOf(AutoSave));
                fileMetadata.setAppProperties(appProperties);
            }

            return driveService.files().create(fileMetadata, mediaContent).execute();
        }else{
            File fileMetadata = new File();
            // The update sends only a fresh modified time, plus the tag for manual saves; name and
            // description stay as they were.
            fileMetadata.setModifiedTime(new com.google.api.client.util.DateTime(System.currentTimeMillis()));
            if(!AutoSave) {
                Map<String, String> appProperties = new HashMap<>();
                appProperties.put("AutoSave", String.valueOf(AutoSave));
                fileMetadata.setAppProperties(appProperties);
            }
            return driveService.files().update( lastBackup.getId(), fileMetadata, mediaContent).execute();
        }
    }

    /**
     * Returns the newest app-data backup modified since the start of the current time window, or
     * null. The time is floored to a multiple of the window counted from the Unix epoch: with 3
     * hours (10,800,000 ms), a save at 14:20 UTC reuses any backup made since 12:00 UTC. Manual
     * saves use 1-minute windows. Automatic saves also skip files tagged AutoSave=false.
     */
    private File GetLastBackupFile() throws IOException {
        //create query -- last backup
        int TIME_BACKUP ;
        String Qae="";
        if(AutoSave) {
            TIME_BACKUP = 3 * 60 * 60 * 1000;// 3 hours
            Qae=" And Not appProperties has { key='AutoSave' and value='false' }";
        }else{
            TIME_BACKUP = 1 * 60 * 1000;// 1 minute
        }

        long time=System.currentTimeMillis();
        time=(time / TIME_BACKUP) * TIME_BACKUP;
        com.google.api.client.util.DateTime date =new com.google.api.client.util.DateTime(time);

        FileList file = driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id, description,size,modifiedTime)")
                .setPageSize(1)
                .setQ("modifiedTime >= '" + date.toStringRfc3339() + "' "+Qae)
                .setOrderBy("modifiedTime desc")
                .execute();
        return file.getFiles().isEmpty() ? null : file.getFiles().get(0);
    }

    /**
     * Writes the database to the account's offline backup file, then schedules its upload.
     */
    private void saveBackupOffline() {
        DbAdapterBase.BackupFile(context, true,false, getOfflineBackup());
        setWorkManagerSendBackup();
    }

    /**
     * Cancelling earlier jobs tagged 'Backup' leaves a single pending upload, and UploadWorker
     * runs only while a network is connected.
     */
    private void setWorkManagerSendBackup(){
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag("Backup");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(constraints)
                .addTag("Backup")
                .build();
        workManager.enqueue(workRequest);
    }

    /**
     * Blocking variant that uploads a given file on the calling thread and deletes it afterwards.
     * It returns true whenever the Drive connection succeeds, even if the file is absent. An
     * IOException from the upload is logged, leaves the file in place and yields false. AutoSave
     * is false unless saveFileToDrive ran on this instance, so this counts as a manual save.
     */
    public boolean uploadBackup(java.io.File backup){
        try {
            if(!checkPlayServices())
                return false;
            if(connectDriveAppData(getCurrentAccount())) {
                if(backup.exists()) {
                    uploadBackupAsync(backup);
                    IOFiles.DeleteFile(context, backup); //delete file
                }
                return true;
            }
        } catch (IOException e) {
            Message.LogError(e);
        }
        return false;
    }

    /**
     * Local backup in app-private storage, named BACKUP_PRE plus the account name up to its first
     * '@'; every offline save for one account uses this same path.
     */
    public java.io.File getOfflineBackup() {
        String backupName = BACKUP_PRE.concat(accountName.split("@")[0]);
        return new java.io.File(context.getFilesDir(), backupName);

    }

    /**
     * Description written on new backups: the brand and the model joined by ' - '.
     */
    private String GetFileDescription(){
        return Build.BRAND.concat(" - ").concat(Build.MODEL);
    }
    //endregion

    //region clear file
    public void clearBackup(){
        // Deletes every app-data backup for the current account and then reports one of four
        // outcomes: none found, all deleted, all failed, or the number of failures.
        try {
            if(!checkPlayServices())
                return;
            if (Misc.IsNetworkConnected(context, true)) {
                if(connectDriveAppData(getCurrentAccount())){
                    Message.ShowMessageShort(context, R.string.com_drive_Connecting);
                    deleteAllBackups().addOnSuccessListener(new OnSuccessListener<ResutDeleteFiles>() {
                        @Override
                        public void onSuccess(ResutDeleteFiles result) {
                            if (result.totalFiles == 0)
                                Message.ShowMessageShort(context, R.string.com_NoBackupFound_2);
                            else if (result.totalSuccess==result.totalFiles)
                                Message.ShowMessageShort(context, R.string.com_Success);
                            else if (result.totalFailed==result.totalFiles)
                                Message.ShowMessageShort(context, R.string.com_Canceled);
                            else
                                Message.ShowMessageShort(context, sStrings.getStringLineBreak(context.getString(R.string.com_error),
                                            context.getResources().getQuantityString(R.plurals.plurals_delete_Failed, (int) result.totalFailed, result.totalFailed)));
                            }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Message.ShowError(e,context);
                        }
                    });
                }
            }
        }catch (Exception ex){
            Message.ShowError(ex, context);
        }
    }

    /**
     * Each delete is tried on its own; a failure is logged and counted without stopping the rest,
     * so totalSuccess plus totalFailed equals totalFiles.
     */
    private Task<ResutDeleteFiles> deleteAllBackups(){
        return Tasks.call(mExecutor, new Callable<ResutDeleteFiles>() {
            @Override
            public ResutDeleteFiles call() throws Exception {
                ResutDeleteFiles result = new ResutDeleteFiles();
                result.totalSuccess = 0;
                result.totalFailed = 0;
                result.totalFiles = 0;

                FileList files=getFileListBackupsAll();
                if(files != null && files.getFiles().size() > 0) {
                    result.totalFiles = files.getFiles().size();
                    for (File file : files.getFiles()) {
                        try {
                            driveService.files().delete(file.getId()).execute();
                            result.totalSuccess++;
                        } catch (Exception ex) {
                            Message.LogError(ex);
                            result.totalFailed++;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Lists app-data file ids oldest first. No page size is set, so the result is a single page of
     * the API's default size.
     */
    private FileList getFileListBackupsAll()throws IOException {
        return driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id)")
                .setOrderBy("modifiedTime")
                .execute();
    }

    /**
     * Keeps the MAX_BACKUP newest backups. With 11 files, max is 3 and the three oldest (indexes 0
     * to 2) are deleted. With 8 or fewer, max is zero or negative and nothing is deleted. A failed
     * delete ends the loop and fails the Task.
     */
    private Task<Integer> clearBackupsPrevious(){
        return Tasks.call(mExecutor, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                FileList files=getFileListBackupsAll();
                int count=0;

                int max=files.getFiles().size()-MAX_BACKUP; //Maximum number of file keep

                for(int i=0; i<max ;i++){
                    driveService.files().delete(files.getFiles().get(i).getId()).execute();
                    count++;
                }
                return count;
            }
        });
    }

    /**
     * Counters filled by deleteAllBackups; clearBackup compares them to pick its message.
     */
    private class ResutDeleteFiles{
        int totalSuccess;
        int totalFailed;
        int totalFiles;
    }

    //endregion

    //region Autobackup
    public void AutoBackupCheck(final CheckBoxPreference chkBox) {
        // Checks that the app-data space is reachable before automatic backup is enabled. Success
        // ticks the checkbox; failure re-enables it and, for auth errors, opens the consent screen
        // under REQUEST_AUTHORIZATION_AUTOBACKUP. The early return after the Task starts leaves
        // the trailing failure call for the offline, connection-failure and exception cases.
        try {
            if(!checkPlayServices()) {
                setAutoBackupFailed(chkBox);
                return;
            }

            if (Misc.IsNetworkConnected(context, true)) {
                if (connectDriveAppData(getCurrentAccount())) {
                    getBackupTest().addOnSuccessListener(new OnSuccessListener<FileList>() {
                        @Override
                        public void onSuccess(FileList files) {
                            setAutoBackupSuccess(chkBox);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            setAutoBackupFailed(chkBox);
                            handleException(e, REQUEST_AUTHORIZATION_AUTOBACKUP);
                        }
                    });
                    return ;
                }
            }
        } catch (Exception ex) {
            Message.ShowError(ex, context);
        }

        setAutoBackupFailed(chkBox);
    }

    /**
     * Lightest reachability probe: lists at most one app-data id.
     */
    private Task<FileList> getBackupTest(){
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                FileList files = driveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("files(id)")
                        .setPageSize(1)
                        .execute();
                return files;
            }
        });
    }

    /**
     * Re-enables the preference without ticking it, so the user can try again.
     */
    private void setAutoBackupFailed(CheckBoxPreference chkBox){
        chkBox.setEnabled(true);
        chkBox.setSummaryOff(R.string.com_summaryOff_2);
    }

    /**
     * Ticks the box only after Drive answered, so automatic backup is never left on for an
     * unreachable account.
     */
    private void setAutoBackupSuccess(CheckBoxPreference chkBox){
        chkBox.setEnabled(true);
        chkBox.setChecked(true);
        chkBox.setSummaryOff(R.string.com_summaryOff_2);
    }
    //endregion

    //region Drive startActivityForResult
    public static class DriveFileInfo{
        /**
         * Filled by getDriveFileInfo; success is true only when the file's metadata was read.
         */
        public String id;
        public String title;
        public boolean success;
        public String link=null;//getWebViewLink
        public int fileType=-2; //IOFiles.getFilterTypeFile
    }

    /**
     * Reads the name, view link and MIME type in a blocking call on the calling thread, so it has
     * to run off the UI thread and after connectDriveReadOnly. Failures never throw: title then
     * holds a localized reason (no internet, permission denied, not found for HTTP 404, or a
     * general file error) and success stays false.
     */
    public DriveFileInfo getDriveFileInfo(String id){
        DriveFileInfo info=new DriveFileInfo();
        info.id=id;
        info.success=false;
        try {
            if(Misc.IsNetworkConnected(context, false)) {
                File file=driveService.files().get(id).setFields("name, webContentLink, webViewLink, mimeType").execute();
                if(file!=null) {
                    info.title = file.getName();
                    info.link=file.getWebViewLink();
                    info.fileType=IOFiles.getFilterTypeFile(file.getMimeType());
                    info.success=true;
                }else
                    info.title = context.getString(R.string.com_FileNotFound_2);
            }else
                info.title = context.getString(R.string.com_NoInternet);
        } catch (UserRecoverableAuthIOException exception) {
            info.title = context.getString(R.string.com_PermissionDenied_2);
        } catch (GoogleJsonResponseException exception){
            if(exception.getStatusCode()==404)
                info.title = context.getString(R.string.com_FileNotFound_2);
            else
                info.title = context.getString(R.string.com_errorFile);
        } catch (Exception ex){
            Message.LogError(ex);
            info.title = context.getString(R.string.com_errorFile);
        }
        return info;
    }

    /**
     * Opens the file's content as a stream on the calling thread. It returns null when offline or
     * on any error, including OutOfMemoryError, after telling the user.
     */
    public InputStream getInputStream(DriveFileInfo info){
        try {
            if(Misc.IsNetworkConnected(context, true)) {
                return driveService.files().get(info.id).executeMediaAsInputStream();
            }
        }catch (OutOfMemoryError ex){
            Message.ShowMessageShort(context, R.string.com_OutOfMemory);
        }catch (Exception ex){
            Message.ShowError(ex, context);
        } catch (Error ex){
            Message.ShowError(ex, context);
        }
        return null;
    }

    public boolean connectDriveReadOnly(){
        return this.connectDriveReadOnly(getCurrentAccount());
    }

    /**
     * Switches the stored account before connecting, so later calls on this instance use it too.
     */
    public boolean connectDriveReadOnly(String account){
        accountName=account;
        return this.connectDriveReadOnly();
    }

    /**
     * Rebuilds the accepted MIME types from bit flags: 2 images, 4 application/vnd.ms-excel, 8
     * PDF, 16 KML, 32 text/dat and octet-stream, 64 XLSX, 128 text/xml, 256 EPUB, 512
     * octet-stream. For example, 10 is 2|8, giving the six image types plus PDF. With both 32 and
     * 512 set, octet-stream appears twice, which only repeats a clause in the query. Zero leaves
     * an empty list, which getFilterQ treats as no filter.
     */
    public void SetFilterTypeFile(int filterTypeFile) {
        mimeTypeFiles = new ArrayList<>();
        if ((filterTypeFile & 2) == 2) {
            mimeTypeFiles.add("image/jpeg");
            mimeTypeFiles.add("image/png");
            mimeTypeFiles.add("image/gif");
            mimeTypeFiles.add("image/bmp");
            mimeTypeFiles.add("image/jpg");
            mimeTypeFiles.add("image/webp");
        }

        if ((filterTypeFile & 64) == 64)
            mimeTypeFiles.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        if ((filterTypeFile & 4) == 4)
            mimeTypeFiles.add("application/vnd.ms-excel");

        if ((filterTypeFile & 8) == 8)
            mimeTypeFiles.add("application/pdf");

        if ((filterTypeFile & 16) == 16)
            mimeTypeFiles.add("application/vnd.google-earth.kml+xml");

        if ((filterTypeFile & 128) == 128)
            mimeTypeFiles.add("text/xml");

        if ((filterTypeFile & 256) == 256)
            mimeTypeFiles.add("application/epub+zip");

        if ((filterTypeFile & 512) == 512)
            mimeTypeFiles.add("application/octet-stream");

        if ((filterTypeFile & 32) == 32) {
            mimeTypeFiles.add("text/dat");
            mimeTypeFiles.add("application/octet-stream");
        }
    }

    /**
     * Opens the picker activity in Drive mode with filter 10 (images and PDF); the chosen file
     * returns under RESULT_PICK_FILE.
     */
    public static void pickFileImageFromDrive(Activity context){
        try {
            if (checkPlayServices(context, context) && Misc.IsNetworkConnected(context, true)) {
                Intent intent = new Intent(context, FileListActivity.class);
                intent.putExtra("usingDrive", true);
                intent.putExtra("FilterTypeFile", 10);
                context.startActivityForResult(intent, MyDrive.RESULT_PICK_FILE);
            }
        } catch (Exception ex) {
            Message.ShowError(ex, context);
        }
    }

    /**
     * Builds the Drive search for the children of one folder. With filter 10 and id 'root' the
     * result reads " trashed=false  and 'root' in parents and
     * (mimeType='application/vnd.google-apps.folder' or mimeType = 'image/jpeg' ... or mimeType =
     * 'application/pdf')". Folders always pass, so the user can keep navigating.
     */
    private String getFilterQ(String id){
        StringBuilder builder=new StringBuilder(" trashed=false ");
        builder.append(" and '").append(id).append("' in parents");

        if(mimeTypeFiles!=null && !mimeTypeFiles.isEmpty()){
            builder.append(" and (mimeType='").append(MIMETYPE_FOLDER).append("'");
            for(String types:mimeTypeFiles){
                builder.append(" or ").append("mimeType = '").append(types).append("'");
            }
            builder.append(")");
        }

        String str=builder.toString();

        return str;
    }

    /**
     * One page of picker entries, plus the token for the next page; the token is null when there
     * is no next page or paging is off.
     */
    public class Result {
        public String  pageToken;
        public List<FileListFragment.FileItem> listItens;
    }

    public Task<Result> getTaskDriveFiles(final FileListFragment.FileItem parent, final String globalId, final String pageToken, final boolean paging) {
        return getDriveFiles(parent, globalId, pageToken, paging);
    }

    /**
     * Lists one folder on the executor, folders first and then by name. On the first page of any
     * folder other than ROOT_FOLDER, an entry built from parent alone comes first; later pages
     * omit it, so it appears only once per folder.
     */
    private Task<Result> getDriveFiles(final FileListFragment.FileItem parent, final String globalId, final String pageToken, final boolean paging){
        return Tasks.call(mExecutor, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                Drive.Files.List request =  driveService.files().list()
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
                        .setQ(getFilterQ(globalId))
                        .setOrderBy("folder, name");

                // Without paging, no page size is sent and any next-page token is ignored, so only
                // the first page of results comes back.
                if(paging) {
                    request.setPageSize(PageSize);
                    if (pageToken != null)
                        request.setPageToken(pageToken);
                }

                FileList files = request.execute();

                Result result=new Result();
                result.listItens=new ArrayList<>();

                if((!paging || pageToken==null) && !sStrings.equals(globalId, ROOT_FOLDER))
                    result.listItens.add(new FileListFragment.FileItem(parent));

                if(paging)
                    result.pageToken=files.getNextPageToken();

                for (File file : files.getFiles()) {
                    // Files without a size, such as folders, get 0.
                    long size = file.getSize()!=null ? file.getSize().longValue() :0;
                    result.listItens.add(new FileListFragment.FileItem(file.getId(), file.getName(), file.getModifiedTime().getValue(), size, sStrings.equals(file.getMimeType(), MIMETYPE_FOLDER), parent));
                }

                // A next-page token means more follow, so a "load more" entry is appended. pageToken
                // carries the position to resume from.
                if (paging && result.pageToken != null)
                    result.listItens.add(new FileListFragment.FileItem(parent, true));

                return result;
            }
        });
    }
    //endregion
}
