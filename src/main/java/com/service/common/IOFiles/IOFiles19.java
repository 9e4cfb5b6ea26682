/*
 * Returns the shared public Documents directory on external storage, looked up through the
 * platform's standard directory constant.
 */
package com.service.common.IOFiles;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class IOFiles19 {

    static public File GetDocumentsFolder(Context context)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

}
