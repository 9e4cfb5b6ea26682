/*
 * Builds folder paths by joining fixed names onto the external storage root, instead of using the
 * platform's standard directory constants.
 */
package com.service.common.IOFiles;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class IOFiles7 {


    static public File getExternalFilesDir(Context context) //MUST BE CHECKED FOR EXTERNAL STORAGE WRITABLE
    {
        // The leading slash still yields a Service folder directly under the storage root, and
        // that folder is handed to CreateFolderIfNotExist before it is returned.
        File file = new File( Environment.getExternalStorageDirectory(), "/Service" );
        IOFiles.CreateFolderIfNotExist( file );
        return file;
    }

    static public File GetDownloadsFolder(Context context)
    {
        return new  File( Environment.getExternalStorageDirectory(), "/Download" );
    }




    static public File GetPicturesFolder(Context context)
    {
        return new File( Environment.getExternalStorageDirectory(), "/Pictures" );
    }


    static public File GetDocumentsFolder(Context context)
    {
        return new File( Environment.getExternalStorageDirectory(), "/Documents" );
    }

}
