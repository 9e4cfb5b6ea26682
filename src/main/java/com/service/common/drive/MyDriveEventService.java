/*
 * Holds a log tag and two integer constants; onChange accepts any object and has an empty body.
 */
package com.service.common.drive;

public class MyDriveEventService {

    private static final String TAG = "*D.EVENT*";
    public static final int notificationBackup = 4235;
    private static final int requestCode = 5015;

    public void onChange(Object context) {
    }
}
