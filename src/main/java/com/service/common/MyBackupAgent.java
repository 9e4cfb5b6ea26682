/*
 * Backup agent that registers helpers only when the backup manager is available. It always adds
 * one SharedPreferencesBackupHelper covering the default preferences and a set of named preference
 * files. It adds a database file and the security preferences only when shouldBackupDatabase
 * returns true. After a restore, it removes three keys from the restored default preferences.
 */
package com.service.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.service.base.Message;

public class MyBackupAgent extends BackupAgentHelper {

    /**
     * Name of the default preferences file; from API 24 the platform supplies it, and on earlier
     * versions the package name plus the _preferences suffix is used.
     */
    private String getPrefGroup() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return PreferenceManager.getDefaultSharedPreferencesName(this);
        else
            return getPackageName() + "_preferences"; //$NON-NLS-1$
    }

    public MyBackupAgent() {
        super();
    }

    @Override
    public void onCreate() {
        try {
            // Without the backup manager no helper is registered, so nothing is backed up or
            // restored.
            if (WrapBackupManager.IsAvailable()) {
                if (shouldBackupDatabase()){
                    String sharedPreferencesName = "dbs"; //$NON-NLS-1$
                    String[] files = new String[1];
                    // FileBackupHelper resolves paths against the files directory, so this
                    // relative path reaches the databases directory.
                    files[0] = "../databases/" + "datas"; //$NON-NLS-1$ //$NON-NLS-2$
                    BackupHelper backupHelper = new FileBackupHelper(this, files);
                    // Helper keys must stay stable, because restored data is routed to the helper
                    // registered under the same key.
                    addHelper(sharedPreferencesName, backupHelper);

                    sharedPreferencesName = "prefSecurity"; //$NON-NLS-1$
                    String [] keyPrefsSecurity = new String[2];
                    keyPrefsSecurity[0] = "PREF_SECURITY"; //$NON-NLS-1$
                    keyPrefsSecurity[1] = "PREF_DATARESET"; //$NON-NLS-1$
                    backupHelper = new SharedPreferencesBackupHelper(this, keyPrefsSecurity);
                    addHelper(sharedPreferencesName, backupHelper);
                }

                // Each entry is a SharedPreferences file name, and all of them are backed up under
                // the single prefhelper key; the files2x names are that prefix with a numeric
                // suffix appended.
                String[] prefs = new String[]{
                        getPrefGroup(),
                        "", //$NON-NLS-1$

                        "files2x", //$NON-NLS-1$
                        "files2x" + 0,//$NON-NLS-1$
                        "files2x" + -1,//$NON-NLS-1$
                        "files2x" + 2,//$NON-NLS-1$
                        "files2x" + 4, //$NON-NLS-1$
                        "files2x" + 8, //$NON-NLS-1$
                        "files2x" + 16, //$NON-NLS-1$
                        "files2x" + 128, //$NON-NLS-1$
                        "files2x" + 32, //$NON-NLS-1$
                        "files2x" + 256, //$NON-NLS-1$
                        "files2x" + 512, //$NON-NLS-1$
                        "files2x" + 64, //$NON-NLS-1$
                        "files2x" + 72//$NON-NLS-1$
                };

                BackupHelper backupHelper = new SharedPreferencesBackupHelper(this, prefs);
                addHelper("prefhelper", backupHelper); //$NON-NLS-1$
            }
        } catch (Exception e) {
            // Errors as well as exceptions are caught, so a failure while registering helpers is
            // reported instead of ending the agent.
            Message.ShowError(e, this);
        } catch (Error e) {
            Message.ShowError(e, this);
        }

    }

    //TODO to modify for shouldBackupDatabase = true
    private boolean shouldBackupDatabase() {
        return false;
    }


    @Override
    public void onRestoreFinished() {
        try {
            super.onRestoreFinished();

            Log.w("TAG **************", "onRestoreFinished: "); //$NON-NLS-1$ //$NON-NLS-2$

            // Removes the stored URI keys and the first-time notification flag from the restored
            // default preferences; apply writes the change asynchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("prefDBLocalUriTree"); //$NON-NLS-1$
            editor.remove("prefExportXlsUri"); //$NON-NLS-1$
            editor.remove("FirstTimeNotification"); //$NON-NLS-1$
            editor.apply();

            shouldBackupDatabase();
        } catch (Error e) {
            Message.ShowError(e, this);
        } catch (Exception e) {
            Message.ShowError(e, this);
        }
    }

}
