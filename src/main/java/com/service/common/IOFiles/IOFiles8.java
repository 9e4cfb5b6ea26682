/*
 * Locates storage folders through platform APIs: the app's external files directory from the
 * context, and the shared Downloads and Pictures directories.
 */
package com.service.common.IOFiles;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class IOFiles8 {


    static public File getExternalFilesDir(Context context) //MUST BE CHECKED FOR EXTERNAL STORAGE WRITABLE
    {
        // Can be null when shared storage is not available, and callers receive it unchanged.
        File file = context.getExternalFilesDir("");
        return file;
    }

    static public File GetDownloadsFolder(Context context)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }


    static public File GetPicturesFolder(Context context)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

}
