/*
 * Runs as a WorkManager job that scans the app's private files directory for names starting with
 * "backup@" and passes each one to MyDrive.uploadBackup, taking the account from the file name.
 * The job succeeds only when every matching file uploads or none exist.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.service.base.Message;

import java.io.File;

public class UploadWorker extends Worker {

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Result.failure() ends this work request; WorkManager does not retry it as it would for
        // Result.retry().
        if (sendBackupsOffline(getApplicationContext()))
            return ListenableWorker.Result.success();
        else
            return ListenableWorker.Result.failure();
    }

    public boolean sendBackupsOffline(Context context) {
        // Starts true, so an empty directory counts as success; a failed upload sets it false but
        // the loop still tries the rest.
        boolean hasBackups = true;
        try {
            File dir = context.getFilesDir();
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith("backup@")) {
                            if (!sendBackupOffline(context, file)) {
                                hasBackups = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop at the current file, shows the error and reports
            // failure.
            Message.ShowError(e, context);
            hasBackups = false;
        }
        return hasBackups;
    }

    private static boolean sendBackupOffline(Context context, File file) {
        // A file gone since the listing counts as uploaded.
        if (file.exists()) {
            // the account name is stored in the file name: backup@<account>@...
            String[] fileName = file.getName().split("@");
            return new MyDrive(context, fileName[1] + "@gmail.com").uploadBackup(file);
        } else
            return true;
    }
}
