/*
 * Handles file and storage work for the app. It copies between files, streams and content URIs,
 * checks read and write access with optional user alerts, and resolves names, paths and MIME types
 * for URIs. It also picks default export folders, writes a cursor into an XLSX workbook, and then
 * opens or shares the result through an intent or a notification. Chosen folders are kept in the
 * default SharedPreferences as either a tree URI string or a plain path, and the nested FileResult
 * wraps whichever applies. FileResult branches on API level (Lollipop for tree URIs, R for the
 * MediaStore route) to decide whether output goes to a document tree, a MediaStore entry or a
 * plain file. A typical export runs GetFolderWrite, CheckPermissionWriteStorage, writeExcel,
 * FileResult.saveTo and then a send method, and most failures are shown through Message and turned
 * into a false or null return instead of being thrown.
 */
package com.service.common.IOFiles;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.FileListActivity;
import com.service.common.Misc;
import com.service.common.Misc11;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.adapters.SimpleCursorAdapterHeader;
import com.service.common.preferences.PreferenceBase;
import com.service.common.support.MyNotification;
import com.service.excelxlsx.ExcelXLSX;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the only per-object state lives in FileResult instances, which record
 * the folder choice and the destination of the last save.
 */
public class IOFiles {
    /**
     * Writes the whole in-memory buffer into newfile once CanWrite accepts it. Returns true only
     * after writeTo completes, and every failure path shows a message and returns false.
     * alertMessageLongOnWrite only controls whether CanWrite explains a refusal to the user.
     */
    public static boolean CopyFile(ByteArrayOutputStream inputfile, File newfile, Context ctx, boolean alertMessageLongOnWrite) {
        FileOutputStream fos = null;
        try {
            if (CanWrite(newfile, ctx, alertMessageLongOnWrite)) {
                try {
                    fos = new FileOutputStream(newfile);
                    inputfile.writeTo(fos);
                    return true;
                } catch (FileNotFoundException e) {
                    // The FileOutputStream constructor reports a path that can't be opened (for
                    // example a missing parent folder) as FileNotFoundException, which is shown as
                    // a short message instead of a full error report.
                    Message.ShowMessageShort(ctx, R.string.com_FileNotFound_2);
                } catch (Exception e) {
                    Message.ShowError(e, ctx);
                } catch (Error e) {
                    Message.ShowError(e, ctx);
                } finally {
                    closeQuietly(fos);
                }
            }
            return false;
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Streams the input into newfile through the 1 KB CopyFile(InputStream, OutputStream) loop.
     * The caller keeps ownership of in, which is never closed here; only the output stream this
     * method opened is closed.
     */
    public static boolean CopyFile(InputStream in, File newfile, Context ctx, boolean alertMessageLongOnWrite) {
        FileOutputStream fos = null;
        try {
            if (CanWrite(newfile, ctx, alertMessageLongOnWrite)) {
                try {
                    fos = new FileOutputStream(newfile);
                    return CopyFile(in, fos);
                } catch (FileNotFoundException e) {
                    Message.ShowMessageShort(ctx, R.string.com_FileNotFound_2);
                } catch (Exception e) {
                    Message.ShowError(e, ctx);
                } catch (Error e) {
                    Message.ShowError(e, ctx);
                } finally {
                    closeQuietly(fos);
                }
            }
            return false;
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Copies one local file to another after checking that the source is readable and the
     * destination writable. It then hands both streams to the FileChannel-based private overload.
     * Both streams are closed in the finally block whatever the outcome.
     */
    public static boolean CopyFile(File source, File fileDest, Context context, boolean alertMessageLongOnWrite) {
        FileInputStream in = null;
        FileOutputStream fos = null;
        try {
            if (CanRead(source, context, alertMessageLongOnWrite)) {
                if (CanWrite(fileDest, context, alertMessageLongOnWrite)) {
                    try {
                        in = new FileInputStream(source);
                        fos = new FileOutputStream(fileDest);
                        // The private overload transfers through channels instead of the
                        // byte-buffer loop used for generic streams.
                        return CopyFile(in, fos, context);
                    } catch (FileNotFoundException e) {
                        Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
                    } catch (Exception e) {
                        Message.ShowError(e, context);
                    } catch (Error e) {
                        Message.ShowError(e, context);
                    }
                }
            }
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(fos);
        }
    }

    /**
     * Copies whatever the ContentResolver can open behind the URI into a local file. Only the
     * destination is checked beforehand because a URI has no File-level read test.
     */
    public static boolean CopyFile(Uri source, File fileDest, Context context, boolean alertMessageLongOnWrite) {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            if (CanWrite(fileDest, context, alertMessageLongOnWrite)) {
                try {
                    // openInputStream reports a document the provider can't find as
                    // FileNotFoundException, which ends in the short "not found" message.
                    inputStream = context.getContentResolver().openInputStream(source);
                    fos = new FileOutputStream(fileDest);
                    return CopyFile(inputStream, fos);
                } catch (FileNotFoundException ex) {
                    Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
                } catch (Exception ex) {
                    Message.ShowError(ex, context);
                } catch (Error e) {
                    Message.ShowError(e, context);
                }
            }
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fos);
        }
    }

    /**
     * Reverse direction, from a local file into a URI. If openOutputStream yields null, the
     * generic CopyFile sees it and returns false without copying anything.
     */
    public static boolean CopyFile(File fileSource, Uri dest, Context context, boolean alertMessageLongOnWrite) {
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            if (CanRead(fileSource, context, alertMessageLongOnWrite)) {
                try {
                    inputStream = new FileInputStream(fileSource);
                    outputStream = context.getContentResolver().openOutputStream(dest);
                    return CopyFile(inputStream, outputStream);
                } catch (FileNotFoundException ex) {
                    Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
                } catch (Exception ex) {
                    Message.ShowError(ex, context);
                } catch (Error e) {
                    Message.ShowError(e, context);
                }
            }
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. For example, a 2500-byte source takes reads of
     * 1024, 1024 and 452 bytes and then stops. Returns false without touching anything when either
     * stream is null. Neither stream is flushed or closed here, so callers own both, and an
     * IOException propagates to them.
     */
    public static boolean CopyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer;
        if (in != null && out != null) {
            buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return true;
        }
        return false;
    }

    /**
     * Copies by channel: transferFrom writes inChannel.size() bytes starting at destination
     * position 0. That position is the start of a file the caller has just truncated by opening it
     * with FileOutputStream.
     */
    private static boolean CopyFile(FileInputStream in, FileOutputStream out, Context context) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = in.getChannel();
            outChannel = out.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (FileNotFoundException e) {
            Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
        } catch (Exception e) {
            Message.ShowError(e, context);
        } finally {
            closeQuietly(inChannel);
            closeQuietly(outChannel);
        }
        return false;
    }

    /**
     * Get file extension without dot
     * return empty string if no extension found
     */
    public static String getExtension(String fileName) {
        // Uses the last dot, so "archive.tar.gz" gives "gz" and "name." gives an empty string.
        // Lowercasing makes comparisons such as matchType and getMimeType insensitive to the case
        // of the file name.
        if (fileName == null) return "";
        int i = fileName.lastIndexOf('.');
        if (i >= 0) return fileName.substring(i + 1).toLowerCase();
        return "";
    }

    /**
     * Get file name without extension
     * return fileName when there is no extension
     */
    public static String getFileNameWithoutExtension(String fileName) {
        // Cuts at the last dot, so "report.final.xlsx" becomes "report.final" and ".hidden"
        // becomes an empty string.
        int i = fileName.lastIndexOf('.');
        if (i >= 0) return fileName.substring(0, i);
        return fileName;
    }

    /**
     * Closes 'closeable', ignoring any exceptions. Does nothing
     * if 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Same contract as the Closeable overload, applied to file descriptors: null is ignored and
     * every Throwable from close is swallowed.
     */
    public static void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) return;
        try {
            parcelFileDescriptor.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Cursor overload; every query cursor in this class is closed through it in a finally block,
     * which still works when the query returned null.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * An existing file must itself be writable. The final answer then rests on the parent folder's
     * canWrite, whether or not the file exists, so a writable file inside a read-only folder is
     * refused. A bare name with no parent, such as "out.xlsx", is also refused. The optional long
     * message names whichever file or folder blocked the write.
     */
    public static boolean CanWrite(File file, Context context, boolean alertMessageLongOnWrite) {
        if (file == null) return false;
        if (file.exists() && !file.canWrite()) {
            if (alertMessageLongOnWrite)
                Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_CantWrite_2), file.getAbsolutePath()));
            return false;
        }
        File folder = file.getParentFile();
        if (folder != null) {
            if (folder.canWrite())
                return true;
            if (alertMessageLongOnWrite)
                Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_CantWrite_2), folder.getAbsolutePath()));
        }
        return false;
    }

    /**
     * Refuses only an existing document that reports no write access. A document that doesn't
     * exist yet is accepted, because creating it is left to the provider.
     */
    public static boolean CanWrite(DocumentFile file, Context context, boolean alertMessageLongOnWrite) {
        if (file == null) return false;
        if (file.exists() && !file.canWrite()) {
            if (alertMessageLongOnWrite)
                Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_CantWrite_2), getPathFileName(context, file.getUri())));
            return false;
        }
        return true;
    }

    /**
     * Returns true only for an existing, readable file. When an existing file can't be read, the
     * message tells a missing storage permission apart from a plain unreadable file. Despite its
     * name, the boolean parameter here switches the read alerts on or off.
     */
    public static boolean CanRead(File file, Context context, boolean alertMessageLongOnWrite) {
        if (file != null) {
            if (file.exists()) {
                if (file.canRead()) return true;
                if (!Misc.hasPermissionReadStorage(context)) {
                    if (alertMessageLongOnWrite)
                        Message.ShowMessageLong(context, R.string.com_PermissionExternalStorage);
                } else {
                    if (alertMessageLongOnWrite)
                        Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_CantRead_2), file.getAbsolutePath()));
                }
            } else {
                if (alertMessageLongOnWrite)
                    Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_FileNotFound_2), file.getAbsolutePath()));
            }
        } else {
            if (alertMessageLongOnWrite)
                Message.ShowMessageLong(context, R.string.com_FileNotFound_2);
        }
        return false;
    }

    /**
     * The DocumentFile variant only tests existence; provider read permission is not consulted.
     */
    private static boolean CanRead(DocumentFile file, Context context, boolean alertMessageLongOnWrite) {
        if (file != null) {
            if (file.exists()) {
                return true;
            } else {
                if (alertMessageLongOnWrite)
                    Message.ShowMessageLong(context, sStrings.getStringLineBreak(context.getString(R.string.com_FileNotFound_2), getPathFileName(context, file.getUri())));
            }
        } else {
            if (alertMessageLongOnWrite)
                Message.ShowMessageLong(context, R.string.com_FileNotFound_2);
        }
        return false;
    }

    /**
     * A null or missing file gives false with no message. Exceptions from delete, such as
     * SecurityException, are shown and also give false.
     */
    public static boolean DeleteFile(Context context, File file) {
        try {
            if (file != null && file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
        return false;
    }

    /**
     * Same rules for a FileResult, whose exists and delete branch between its URI and its path.
     */
    public static boolean DeleteFile(Context context, FileResult file) {
        try {
            if (file != null && file.exists(context)) {
                return file.delete(context);
            }
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
        return false;
    }

    /**
     * Derives the unit exponent from log(bytes)/log(unit), then scales and formats to one decimal.
     * For example, 1536 in binary mode gives exp 1, prefix "Ki" and 1536/1024 = 1.5, so "1.5 KiB";
     * in SI mode it gives "1.5 kB". Values below the unit print as raw bytes, for example "999 B".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Index exp-1 maps exponent 1 to k/K and 6 to E. The largest long is below 8 EiB, so exp
        // never goes past 6 and the charAt stays in range.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Builds a content URI through the FileProvider registered under the authority
     * "<packageName>.provider". FileProvider.getUriForFile throws IllegalArgumentException for
     * files outside that provider's configured roots, and this method lets it propagate.
     */
    public static Uri UriFromFile(Context context, File file) throws Exception {
        if (file == null) return null;
        final String authority = context.getApplicationInfo().packageName + ".provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * A "file" scheme URI maps straight to its path. Any other scheme is copied into a temporary
     * file, so callers get a readable File for content URIs at the cost of a full copy. Returns
     * null when that copy fails. The uri argument must not be null because its scheme is read
     * first.
     */
    public static File FileFromUti(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return getTempFile(context, uri);
    }

    private static File getTempFile(Context context, Uri uri) {
        try {
            // A null directory makes createTempFile use the default temporary directory.
            // deleteOnExit removes the copy only when the VM exits normally.
            File tempFile = File.createTempFile("temp", ".bk", null);
            tempFile.deleteOnExit();
            if (CopyFile(uri, tempFile, context, true))
                return tempFile;
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
        return null;
    }

    /**
     * For a tree URI the last path segment is the decoded document id, which summaries show in
     * place of a file path.
     */
    public static String getTreePath(Uri uri) {
        if (uri == null) return null;
        return uri.getLastPathSegment();
    }

    /**
     * Accepts the stored string only while the app still holds a persisted permission for exactly
     * that URI, compared with Uri.equals. A revoked or never-granted folder yields null, which the
     * folder helpers treat as "nothing chosen" and replace with a default.
     */
    public static Uri getValidUri(Context context, String uri) {
        if (!sStrings.isEmpty(uri)) {
            Uri newUri = Uri.parse(uri);
            for (UriPermission permissionTree : context.getContentResolver().getPersistedUriPermissions())
                if (permissionTree.getUri().equals(newUri))
                    return newUri;
        }
        return null;
    }

    /**
     * Tries three sources in order: a DISPLAY_NAME query for content URIs on API 26 and up, then
     * DocumentFile.getName, then the text after the last separator in the last path segment.
     * Exceptions in the first two are shown, but the fallback still runs. For example, a last
     * segment of "primary:Download/report.xlsx" falls back to "report.xlsx". Null is returned only
     * for a null URI or a missing last segment.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri != null) {
            try {
                if (sStrings.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
                    Cursor cursor = null;
                    try {
                        // Two columns are requested, but only column 0, the display name, is read.
                        cursor = getQueryContentResolver(context, uri, new String[]{OpenableColumns.DISPLAY_NAME, "document_id"});
                        if (cursor != null && cursor.moveToFirst())
                            return cursor.getString(0);
                    } finally {
                        closeQuietly(cursor);
                    }
                }
                DocumentFile filer = DocumentFile.fromSingleUri(context, uri);
                if (filer != null && filer.getName() != null)
                    return filer.getName();
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
        }
        if (uri != null) {
            String path = uri.getLastPathSegment();
            if (path != null) {
                String[] pathSplit = path.split(File.separator);
                if (pathSplit.length > 0)
                    return pathSplit[pathSplit.length - 1];
            }
        }
        return null;
    }

    /**
     * Produces a readable location for a URI. First it tries a MediaStore DATA or RELATIVE_PATH
     * value. Next it accepts a last segment that already holds both ":" and a separator. Otherwise
     * it rebuilds the path from the display name. Exceptions are shown and give null.
     */
    public static String getPathFileName(Context context, Uri uri) {
        if (uri != null) {
            try {
                String path = getFilePath(context, uri);
                if (path != null) return path;
                String documentPath = uri.getLastPathSegment();
                if (documentPath != null && documentPath.contains(":") && documentPath.contains(File.separator)) {
                    return documentPath;
                }

                DocumentFile fileInfo = DocumentFile.fromSingleUri(context, uri);
                if (fileInfo != null) path = fileInfo.getName();
                // When no name can be found, the localized "not found" text is returned instead of
                // null, so the result can always be displayed.
                if (sStrings.isEmpty(path))
                    return context.getString(R.string.com_FileNotFound_2);
                String prefix = "";
                String sUri = uri.getEncodedAuthority();
                if (sUri.equals("com.google.android.apps.docs.storage"))
                    prefix = "Drive";
                else if (sUri.contains("dropbox"))
                    prefix = "Dropbox";

                // Replaces the raw document id in the URI path with the display name and adds a
                // provider label chosen from the encoded authority. For example, path
                // "/document/abc123" with name "sheet.xlsx" becomes "/document/sheet.xlsx".
                return prefix + uri.getPath().replace(documentPath, path);
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
        }
        return null;
    }

    /**
     * Queries the URI for the legacy DATA column and RELATIVE_PATH. An absolute path wins when
     * column 0 is not null; otherwise the relative path is returned. A failed query or an empty
     * cursor gives null.
     */
    public static String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            if (uri != null) {
                try {
                    cursor = getQueryContentResolver(context, uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, "_id"});
                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                        if (!cursor.isNull(0))
                            return cursor.getString(0);
                        else
                            return cursor.getString(1);
                    }
                } catch (Exception e) {
                    Message.ShowError(e, context);
                }
            }
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Wraps ContentResolver.query so that a SecurityException quietly yields null. An
     * IllegalArgumentException is shown only when its message doesn't mention
     * FileNotFoundException, so missing documents stay silent.
     */
    private static Cursor getQueryContentResolver(Context context, Uri uri, String[] projection) {
        try {
            return context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SecurityException e) {
            // Permission denied
        } catch (IllegalArgumentException e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null || !errorMsg.contains(FileNotFoundException.class.getCanonicalName()))
                Message.ShowError(e, context);
        }
        return null;
    }

    /**
     * Limited to API 30 and up, where StorageVolume.getDirectory exists. Takes the part of the
     * document id after the last ":" and tries it under each volume's root directory. For example,
     * id "primary:Download/a.pdf" is tried as "<volume root>/Download/a.pdf". A candidate counts
     * only when both its last-modified time and its length equal the DocumentFile's, which rules
     * out a same-named file on another volume. No match gives null.
     */
    public static String FilePathFromUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            DocumentFile fileInfo = DocumentFile.fromSingleUri(context, uri);
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> lsStorage = sm.getStorageVolumes();
            if (lsStorage == null || lsStorage.isEmpty() || fileInfo == null)
                return null;

            String documentId = DocumentsContract.getDocumentId(uri);
            String documentPath = documentId.substring(documentId.lastIndexOf(':') + 1);
            for (StorageVolume volume : lsStorage) {
                String volumeDirectory = volume.getDirectory().getPath();
                File file = new File(volumeDirectory + File.separator + documentPath);
                if (file.exists()) {
                    if (file.lastModified() == fileInfo.lastModified() && file.length() == fileInfo.length()) {
                        return file.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
        return null;
    }

    /**
     * Returns the MIME type the provider reports through DocumentFile; it can be null for a null
     * URI or an unrecognised type.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri != null) {
            try {
                DocumentFile filer = DocumentFile.fromSingleUri(context, uri);
                if (filer != null)
                    return filer.getType();
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
        }
        return null;
    }

    /**
     * Uses the display name as the title too.
     */
    @SuppressWarnings("deprecation")
    public static ContentValues getContentValues(Context context, String fileName, String extension) {
        return getContentValues(context, fileName, fileName, extension);
    }

    @SuppressWarnings("deprecation")
    public static ContentValues getContentValues(Context context, String fileName, String title, String extension) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        if (!sStrings.isEmpty(extension)) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
        }
        return values;
    }

    /**
     * Chooses the helper by SDK level, IOFiles8 from API 8 and IOFiles7 below it;
     * GetPicturesFolder and GetDownloadFolderBase follow the same split.
     */
    @SuppressWarnings("deprecation")
    public static File getExternalFilesDir(Context context) {
        if (Misc.sdkVersion() >= 8)
            return IOFiles8.getExternalFilesDir(context);
        else return IOFiles7.getExternalFilesDir(context);
    }

    public static File GetPicturesFolder(Context context) {
        if (Misc.sdkVersion() >= 8)
            return IOFiles8.GetPicturesFolder(context);
        else return IOFiles7.GetPicturesFolder(context);
    }

    /**
     * Joins the parent folder name and the file name with "/", so "/storage/x/Docs/a.pdf" gives
     * "Docs/a.pdf". A file with no parent gives just its name.
     */
    public static String getNameAndParent(File file) {
        File parent = file.getParentFile();
        if (parent == null) return file.getName();
        return parent.getName().concat("/").concat(file.getName());
    }

    public static boolean CreateFolderIfNotExist(String destination) {
        File destinationFolder = new File(destination);
        return CreateFolderIfNotExist(destinationFolder);
    }

    /**
     * Creates missing ancestors root-first through recursion, then mkdir for this level, and
     * returns false as soon as one level fails. For example, for "/a/b/c" where only "/a" exists,
     * it makes "/a/b" and then "/a/b/c". An existing path returns true even if it is a file. A
     * relative path whose top level is missing reaches a null parent and returns false.
     */
    public static boolean CreateFolderIfNotExist(File destinationFolder) {
        if (destinationFolder == null) return false;
        if (!destinationFolder.exists()) {
            File parentlDir = destinationFolder.getParentFile();
            if (CreateFolderIfNotExist(parentlDir))
                return destinationFolder.mkdir();
        } else return true;
        return false;
    }

    /**
     * A path that is a file gives its parent. Anything else, including a path that doesn't exist,
     * gives the absolute path itself.
     */
    public static String getFolder(String file) {
        if (!sStrings.isEmpty(file)) {
            File newfile = new File(file);
            if (newfile.isFile()) return newfile.getParent();
            else return newfile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Uses the shared export preference keys declared below.
     */
    public static FileResult GetFolderWrite(Context context) {
        // Return folder to write only
        return GetFolderWrite(context, prefExportXlsUri, prefExportXlsFolder);
    }

    /**
     * Default-preferences flag that stays true until the first notification-permission prompt;
     * ResetNotificationPermission removes it.
     */
    public static final String KEY_FirstTimeNotification = "FirstTimeNotification";
    /**
     * Preference key for the plain export folder path, read when tree URIs aren't used.
     */
    public static final String prefExportXlsFolder = "prefExportXlsFolder";
    /**
     * Preference key for the export folder's tree URI string.
     */
    public static final String prefExportXlsUri = "prefExportXlsUri";

    /**
     * Resolves the write folder in order: the saved tree URI (Lollipop and up) if still permitted
     * and writable, the saved path before Lollipop, then the app's subfolder under Downloads. For
     * example, a stored tree whose permission was revoked makes getValidUri return null, the
     * result is empty, and the Downloads default is used.
     */
    public static FileResult GetFolderWrite(Context context, String prefKeyUri, String prefKeyFolder) {
        FileResult fileResult = FileResult.FolderResultWrite(context, PreferenceManager.getDefaultSharedPreferences(context), prefKeyUri, prefKeyFolder);
        boolean fileEmpty = fileResult.isEmpty();

        if (!fileEmpty && fileResult.getUri() != null) {
            DocumentFile folder = DocumentFile.fromTreeUri(context, fileResult.getUri());
            if (folder == null || !folder.canWrite()) {
                // A tree that exists but refuses writes is dropped entirely, so the default folder
                // replaces it instead of a failing destination.
                fileResult = new FileResult("");
                fileEmpty = true;
            }
        }
        if (fileEmpty) {
            // Usa a pasta Downloads do app por padrão
            String fileDownload = GetDownloadFolderApp(context).getAbsolutePath();
            // On R and up the default folder is only recorded and not created; getSavedToUri
            // writes there through a MediaStore insert with a RELATIVE_PATH. Below R the folder is
            // created so plain file output can land in it.
            if (isMandatory()) {
                fileResult.file = fileDownload;
            } else {
                fileResult.file = fileDownload;
                CreateFolderIfNotExist(fileResult.file);
            }
        }
        return fileResult;
    }

    /**
     * Write variant for pictures: resolves the folder with the write rules of FolderResultWrite,
     * with the app's Pictures subfolder as the fallback.
     */
    public static FileResult GetFolderWritePictures(Context context, String prefKeyUri, String prefKeyFolder) {
        return GetFolderPictures(context, FileResult.FolderResultWrite(context, PreferenceManager.getDefaultSharedPreferences(context), prefKeyUri, prefKeyFolder));
    }

    /**
     * Read variant for pictures: FolderResultRead uses the tree URI only from R and marks the
     * result as a read folder for getSummary.
     */
    public static FileResult GetFolderReadPictures(Context context, String prefKeyUri, String prefKeyFolder) {
        return GetFolderPictures(context, FileResult.FolderResultRead(context, PreferenceManager.getDefaultSharedPreferences(context), prefKeyUri, prefKeyFolder));
    }

    /**
     * An empty result gets the app's Pictures subfolder. GetPicturesFolderApp has already created
     * it, so the extra CreateFolderIfNotExist below R finds it in place.
     */
    private static FileResult GetFolderPictures(Context context, FileResult fileResult) {
        if (fileResult.isEmpty()) {
            // Usa a pasta Pictures do app por padrão
            String fileDownload = GetPicturesFolderApp(context).getAbsolutePath();
            if (isMandatory()) {
                fileResult.file = fileDownload;
            } else {
                fileResult.file = fileDownload;
                CreateFolderIfNotExist(fileResult.file);
            }
        }
        return fileResult;
    }

    /**
     * Read folder for documents: the saved URI on R and up, the saved path below, and otherwise
     * the app subfolder under the system Documents folder.
     */
    public static FileResult GetFolderReadDocument(Context context, String prefKeyUri, String prefKeyFolder) {
        FileResult fileResult = FileResult.FolderResultRead(context, PreferenceManager.getDefaultSharedPreferences(context), prefKeyUri, prefKeyFolder);
        if (fileResult.isEmpty()) {
            // Usa a pasta Documents do app por padrão
            String fileDocument = GetDocumentsFolderApp(context, null).getAbsolutePath();
            if (isMandatory()) {
                fileResult.file = fileDocument;
            } else {
                fileResult.file = fileDocument;
                CreateFolderIfNotExist(fileResult.file);
            }
        }
        return fileResult;
    }

    /**
     * Passing "" makes GetDocumentsFolderApp build and create the default location.
     * DIRECTORY_DOCUMENTS becomes the default directory that getRelativePath falls back to.
     */
    public static FileResult GetFolderDocumentApp(Context context) {
        // Usa DIRECTORY_DOCUMENTS por padrão
        return new FileResult(GetDocumentsFolderApp(context, ""), Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * App-specific storage, with Downloads as the default directory for any MediaStore relative
     * path derived from this result.
     */
    public static FileResult GetFolderAssetDefault(Context context) {
        return new FileResult(getAppFolder(context), Environment.DIRECTORY_DOWNLOADS);
    }

    @SuppressWarnings("deprecation")
    public static File GetDownloadFolderBase(Context context) {
        if (Misc.sdkVersion() >= 8)
            return IOFiles8.GetDownloadsFolder(context);
        else return IOFiles7.GetDownloadsFolder(context);
    }

    /**
     * Subfolder named by the application under the public Downloads folder.
     */
    private static File GetDownloadFolderApp(Context context) {
        return new File(GetDownloadFolderBase(context), GetFolderApp(context));
    }

    /**
     * The folder name comes from MyApplication.getFileDatabase, so the application context must be
     * a MyApplication or the cast throws ClassCastException.
     */
    private static String GetFolderApp(Context context) {
        return ((MyApplication) context.getApplicationContext()).getFileDatabase();
    }

    @SuppressWarnings("deprecation")
    private static File GetDocumentsFolderApp(Context context, String defaultFolder) {
        File newfile = sStrings.isEmpty(defaultFolder)
                ? new File(Misc.sdkVersion() >= 19 ? IOFiles19.GetDocumentsFolder(context) : IOFiles7.GetDocumentsFolder(context), GetFolderApp(context))
                : new File(defaultFolder);
        CreateFolderIfNotExist(newfile);
        return newfile;
    }

    /**
     * From API 8 the base is the Pictures folder; below that the IOFiles7 documents folder is the
     * base. The app subfolder is created under it.
     */
    private static File GetPicturesFolderApp(Context context) {
        File pictures = Misc.sdkVersion() >= 8 ? IOFiles8.GetPicturesFolder(context) : IOFiles7.GetDocumentsFolder(context);
        File newfile = new File(pictures, GetFolderApp(context));
        CreateFolderIfNotExist(newfile);
        return newfile;
    }

    /**
     * Files collection of the primary external volume; every MediaStore insert and query in this
     * class goes through it.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.Q)
    public static Uri getMediaStoreContent() {
        /*
         * VOLUME_INTERNAL = "internal";
         * VOLUME_EXTERNAL = "external";
         * VOLUME_EXTERNAL_PRIMARY = "external_primary";
         * */
        return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * Emulated external storage selects the app-specific external files directory; otherwise the
     * internal files directory is used.
     */
    @SuppressWarnings("deprecation")
    public static File getAppFolder(Context context) {
        return Environment.isExternalStorageEmulated() ? context.getExternalFilesDir(null) : context.getFilesDir();
    }

    /**
     * Finds a path inside a DocumentFile tree. First it looks for the bare file name directly
     * under basefile. Failing that, it walks the path's folders upward until one matches
     * basefile's name, ignoring case, and descends back with findFile. For example, base "Docs"
     * and path "Docs/sub/a.pdf": a.pdf is not directly under Docs, so "sub" is looked up under the
     * matching "Docs" and then "a.pdf" under "sub".
     */
    public static DocumentFile getDocumentFile(DocumentFile basefile, String file) {
        if (!sStrings.isEmpty(file)) {
            File newFile = new File(file);
            String fileName = newFile.getName();
            DocumentFile fileRes = basefile.findFile(fileName);
            if (fileRes != null)
                return fileRes;
            else
                return getDocumentFile(basefile, fileName, newFile.getParentFile());
        }
        return null;
    }

    private static DocumentFile getDocumentFile(DocumentFile basefile, String fileName, File folder) {
        // The walk ends with null when it reaches a folder with an empty name (the top of the
        // path) without meeting basefile's name.
        if (folder != null && !sStrings.isEmpty(folder.getName())) {
            if (sStrings.equalsLowerCase(basefile.getName(), folder.getName())) {
                return basefile.findFile(fileName);
            } else {
                DocumentFile basefile2 = getDocumentFile(basefile, folder.getName(), folder.getParentFile());
                return basefile2 == null ? null : basefile2.findFile(fileName);
            }
        }
        return null;
    }

    /**
     * Joins the base name and the suffix with an underscore through sStrings.getString; the
     * three-argument overload first joins the caption and sheet name the same way.
     */
    public static String GetFileName(String fileName, String extension) {
        return sStrings.getString(fileName, "_", extension);
    }

    public static String GetFileName(String fileName, String classCaption, String excelSheetName) {
        return IOFiles.GetFileName(fileName, sStrings.getString(classCaption, "_", excelSheetName));
    }

    /**
     * The extension is appended as given after cleaning, so it must include its dot: ("a:b",
     * ".pdf") gives "ab.pdf".
     */
    public static String GetValidFileName(String fileName, String extension) {
        String fileName2 = GetValidFileName(fileName);
        return fileName2 + extension;
    }

    /**
     * Removes each listed character, the dot included, so "Report v1.2" becomes "Report v12". That
     * is why callers add the extension only after this call.
     */
    public static String GetValidFileName(String fileName) {
        String fileName2 = fileName;
        String[] charsInvalid = new String[]{"|", "\\", "?", "*", "<", "\"", "/", ":", ">", ";", ",", ".", "=", "+"};
        for (String s : charsInvalid) fileName2 = fileName2.replace(s, "");
        return fileName2;
    }

    /**
     * The suffix test is case-sensitive, so "a.PDF" returns false.
     */
    public static boolean isPDF(String uri) {
        return uri != null && uri.endsWith(".pdf");
    }

    /**
     * Uses an empty notification group.
     */
    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, Activity activity, String excelFileName, String excelSheetName, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon) {
        ExportToXLSX(openMethod, cursor, columnsExcel, activity, excelFileName, excelSheetName, idNotification, notificationSmallIcon, notificationLargeIcon, "");
    }

    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, Activity activity, String excelFileName, String excelSheetName, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup) {
        // Exports without a second sheet name and without a binder.
        ExportToXLSX(openMethod, cursor, columnsExcel, null, null, activity, excelFileName, excelSheetName, idNotification, notificationSmallIcon, notificationLargeIcon, notificationGroup);
    }

    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, String excelSheetName2, ExcelXLSX.OnExcelBinder excelBinder, Activity activity, String excelFileName, String excelSheetName, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon) {
        ExportToXLSX(openMethod, cursor, columnsExcel, excelSheetName2, excelBinder, activity, excelFileName, excelSheetName, idNotification, notificationSmallIcon, notificationLargeIcon, "");
    }

    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, String excelSheetName2, ExcelXLSX.OnExcelBinder excelBinder, Activity activity, String excelFileName, String excelSheetName, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        // Takes the request code from GetExportRequestPermission.
        ExportToXLSX(openMethod, cursor, columnsExcel, excelSheetName2, excelBinder, activity, GetExportRequestPermission(openMethod), excelFileName, excelSheetName, idNotification, notificationSmallIcon, notificationLargeIcon, notificationGroup, emails);
    }

    /**
     * Builds the workbook and hands its URI to sendXLSX. The notification text joins the sheet
     * name and the subtitle through getStringDot. When the export fails the URI is null, and
     * sendXLSX posts nothing and returns false.
     */
    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, String excelSheetName2, ExcelXLSX.OnExcelBinder excelBinder, Activity activity, int requestPermission, String excelFileName, String excelSheetName, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        Uri uri = ExportToXLSX(activity, requestPermission, excelSheetName2, excelFileName, excelSheetName, cursor, columnsExcel, excelBinder);
        sendXLSX(openMethod, uri, activity, excelFileName, sStrings.getStringDot(excelSheetName, columnsExcel.subTitle2), idNotification, notificationSmallIcon, notificationLargeIcon, notificationGroup, emails);
    }

    /**
     * Email variant: instead of posting a notification, it passes the "xlsx" URI to the
     * sendDocument overload that goes through Message.xSendEmail.
     */
    public static void ExportToXLSX(OpenMethod openMethod, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, String excelSheetName2, ExcelXLSX.OnExcelBinder excelBinder, Activity activity, String excelFileName, String excelSheetName, String subjectEmail, String... emails) {
        Uri uri = ExportToXLSX(activity, GetExportRequestPermission(openMethod), excelSheetName2, excelFileName, excelSheetName, cursor, columnsExcel, excelBinder);
        sendDocument(openMethod, uri, activity, excelFileName, sStrings.getStringDot(excelSheetName, columnsExcel.subTitle2), "xlsx", subjectEmail, emails);
    }

    /**
     * Derives the default file name from the title, the sheet name and the subtitle.
     */
    public static Uri ExportToXLSX(Activity activity, int requestPermission, String excelSheetName2, String excelFileName, String excelSheetName, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, ExcelXLSX.OnExcelBinder excelBinder) {
        return ExportToXLSX(activity, requestPermission, excelSheetName2, excelFileName, excelSheetName, cursor, columnsExcel, excelBinder, GetFileName(excelFileName, excelSheetName, columnsExcel.subTitle2));
    }

    /**
     * Picks the write folder, checks storage permission for it (possibly requesting it below R),
     * and only then writes. When the check fails, nothing is written and null is returned.
     */
    public static Uri ExportToXLSX(Activity activity, int requestPermission, String excelSheetName2, String excelFileName, String excelSheetName, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, ExcelXLSX.OnExcelBinder excelBinder, String fileName) {
        Uri uri = null;
        FileResult fileXLSResult = GetFolderWrite(activity);
        if (fileXLSResult.CheckPermissionWriteStorage(activity, requestPermission)) {
            Message.ShowMessageShort(activity, activity.getString(R.string.com_newFile));
            uri = ExportToXLSX(activity, excelSheetName2, excelFileName, excelSheetName, cursor, columnsExcel, excelBinder, fileName, fileXLSResult);
        }
        return uri;
    }

    public static Uri ExportToXLSX(Activity activity, String excelSheetName2, String excelFileName, String excelSheetName, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, ExcelXLSX.OnExcelBinder excelBinder, FileResult fileXLSResult) {
        return ExportToXLSX(activity, excelSheetName2, excelFileName, excelSheetName, cursor, columnsExcel, excelBinder, GetFileName(excelFileName, excelSheetName, columnsExcel.subTitle2), fileXLSResult);
    }

    /**
     * Lays out a title and a subtitle unless hasNoTitle is set, adds the header and data rows
     * through writeExcel, and saves through the FileResult. Whenever the cursor is non-null it is
     * closed here on every path, so callers can't reuse it. A null cursor gives null.
     */
    public static Uri ExportToXLSX(Activity activity, String excelSheetName2, String excelFileName, String excelSheetName, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, ExcelXLSX.OnExcelBinder excelBinder, String fileName, FileResult fileXLSResult) {
        if (cursor != null)
            try {
                ExcelXLSX.Workbook wb = new ExcelXLSX.Workbook();
                ExcelXLSX.Workbook.Worksheet ws = wb.addWorksheet(excelSheetName2);

                if (columnsExcel.hasNoTitle) {
                    // With no title rows, decrementing the last-row index moves the rows
                    // writeExcel adds (at lastRowAddedIndex + 1 or + 2) one row higher.
                    ws.lastRowAddedIndex--;
                } else {
                    ws.writeTitle(excelFileName);
                    // hideTitle1 nulls the sheet name so the subtitle row leaves it out.
                    if (columnsExcel.hideTitle1) excelSheetName = null;
                    if (columnsExcel.hasSubTitle2())
                        ws.writeSubTitle(excelSheetName, columnsExcel.subTitle2, columnsExcel.lastColumn());
                    else ws.writeSubTitle(excelSheetName);
                }
                writeExcel(activity, ws, cursor, columnsExcel, excelBinder);
                return fileXLSResult.saveTo(activity, wb, fileName);
            } catch (Exception e) {
                Message.ShowError(e, activity);
            } finally {
                cursor.close();
            }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static void writeExcel(Context context, ExcelXLSX.Workbook.Worksheet ws, Cursor cursor, ExcelXLSX.ColumnsExcel columnsExcel, ExcelXLSX.OnExcelBinder excelBinder) {
        ExcelXLSX.Workbook.Worksheet.Row rowd = null;
        ExcelXLSX.Workbook.CellFormat cellTitlestyle = null;
        // A caption row is created only when at least one item has a caption. It goes two rows
        // below the last written row, leaving a blank row between. Otherwise rowd and
        // cellTitlestyle stay null.
        for (ExcelXLSX.ColumnsExcel.ColumnsExcelItem ce : columnsExcel.items) {
            if (!sStrings.isEmpty(ce.columnCaption)) {
                rowd = ws.addRow(ws.lastRowAddedIndex + 2);
                rowd.addHeight(5);
                cellTitlestyle = ws.getStyleHeader();
                break;
            }
        }
        // The moveToFirst result is not kept; cursor.isFirst() is checked later, so an empty
        // cursor skips the data loop, the footer and the trailing row.
        cursor.moveToFirst();
        int i = 0;

        for (ExcelXLSX.ColumnsExcel.ColumnsExcelItem ce : columnsExcel.items) {
            // Width is scaled from columnSize. A size of 0 still adds the column but hides it, so
            // column positions stay aligned with the items.
            ExcelXLSX.Workbook.Worksheet.Column column = ws.addColumn(i, ce.columnSize * 8);
            if (ce.columnSize == 0)
                column.hidden = 1;
            ExcelXLSX.Workbook.Worksheet.Cell cell = null;
            if (rowd != null) {
                cell = rowd.addCell(i, ce.columnCaption);
                cell.setStyle(cellTitlestyle);
            }
            // setExcelHeader gets cell and rowd as null when there is no caption row.
            if (excelBinder != null && cursor.isFirst())
                excelBinder.setExcelHeader(ws, cursor, ce.columnIndex, cell, rowd);

            i++;
        }
        // Data starts directly below the caption row. When there is none, it starts two rows below
        // the last row, leaving a blank row.
        i = rowd == null ? ws.lastRowAddedIndex + 2 : ws.lastRowAddedIndex + 1;
        if (cursor.isFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            int groupIndex = cursor.getColumnIndex("GroupDesc");
            // Grouping needs both an "_id" column and a "GroupDesc" column at an index above 0.
            // Rows whose id SimpleCursorAdapterHeader.IsHeader accepts are then written as group
            // bands.
            boolean hasHeader = idIndex >= 0 && groupIndex > 0;
            ExcelXLSX.Workbook.CellFormat cellStyle = hasHeader ? ws.getStyleGroup() : null;
            int[] arCols = Misc.getColsType(cursor);
            do {
                ExcelXLSX.Workbook.Worksheet.Row row = ws.addRow(i);
                // A row is written as data when grouping is off, when its id or group text is
                // null, or when its id is not a header id.
                if (!hasHeader || cursor.isNull(idIndex) || !SimpleCursorAdapterHeader.IsHeader(cursor.getLong(idIndex)) || cursor.isNull(groupIndex)) {
                    int i4 = 0;
                    for (ExcelXLSX.ColumnsExcel.ColumnsExcelItem column : columnsExcel.items) {
                        if (excelBinder == null || !excelBinder.setExcelValue(ws, cursor, column.columnIndex, i4, row)) {
                            // The refined type is stored back into arCols, so the Misc11 lookup
                            // runs once per column for the whole export instead of once per row.
                            if (arCols[column.columnIndex] == 0 && Misc.sdkVersion() >= 11)
                                arCols[column.columnIndex] = Misc11.getColType(cursor, cursor.getColumnName(column.columnIndex), column.columnIndex);

                            // Types other than the four handled, such as null or blob, leave the
                            // cell empty.
                            switch (arCols[column.columnIndex]) {
                                case Cursor.FIELD_TYPE_STRING:
                                    row.addCell(i4, cursor.getString(column.columnIndex));
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    // INTEGER columns whose name starts with "Year" are written as
                                    // dates: the rest of the name after those four letters names
                                    // the field DateTime.Data reads, so "YearBirth" reads field
                                    // "Birth".
                                    if (cursor.getColumnName(column.columnIndex).startsWith("Year")) {
                                        String field = cursor.getColumnName(column.columnIndex).substring(4);
                                        row.addCell(i4, new DateTime.Data(cursor, field).toString(context));
                                    } else row.addCell(i4, cursor.getInt(column.columnIndex));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.addCell(i4, cursor.getFloat(column.columnIndex));
                                    break;
                                case 8: // date type
                                    String columnName = cursor.getColumnName(column.columnIndex);
                                    // Type 8 columns whose name starts with "data" in any case
                                    // become formatted dates built from the long value; the others
                                    // are written as raw longs.
                                    if (columnName.toLowerCase().startsWith("data"))
                                        row.addCell(i4, new DateTime.Data(Long.valueOf(cursor.getLong(column.columnIndex))).toString(context));
                                    else
                                        row.addCell(i4, cursor.getLong(column.columnIndex));
                                    break;
                            }
                        }
                        i4++;
                        // i is recomputed from the worksheet after every cell, so the next row is
                        // placed right after the last row the worksheet has recorded, including
                        // any row a binder added.
                        i = ws.lastRowAddedIndex + 1;
                    }
                } else {
                    int i4 = 0;
                    for (ExcelXLSX.ColumnsExcel.ColumnsExcelItem ce : columnsExcel.items) {
                        if (i4 == 0) {
                            // The first cell carries the indented group text and extra height. The
                            // other cells get only the group style, so the merged band is styled
                            // evenly.
                            row.addCell(i4, "  " + cursor.getString(groupIndex)).setStyle(cellStyle);
                            row.addHeight(3);
                        } else {
                            row.addCell(i4).setStyle(cellStyle);
                        }
                        i4++;
                    }
                    // Merges columns 0 to items.size()-1 on the group row's index, then moves i to
                    // the next row.
                    ws.addMergeCell(0, i, columnsExcel.items.size() - 1, i);
                    i++;
                }
            } while (cursor.moveToNext());

            // The binder fills a footer row at the current index for each column, and i then
            // follows the worksheet's last row.
            if (excelBinder != null) {
                ExcelXLSX.Workbook.Worksheet.Row row = ws.addRow(i);
                int i4 = 0;
                for (ExcelXLSX.ColumnsExcel.ColumnsExcelItem ce : columnsExcel.items) {
                    excelBinder.setExcelFooter(ws, cursor, ce.columnIndex, i4, row);
                    i4++;
                }
                i = ws.lastRowAddedIndex;
            }
            ws.addRow(i + 3);
        }
    }

    /**
     * These overloads add defaults in turn: no large icon, an empty group and an empty subject.
     */
    public static boolean sendPDF(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon) {
        return sendPDF(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, null);
    }

    public static boolean sendPDF(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon) {
        return sendPDF(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, "");
    }

    public static boolean sendPDF(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        return sendPDF(openMethod, uri, activity, notificationTitle, notificationText, "", idNotification, notificationSmallIcon, notificationLargeIcon, notificationGroup, emails);
    }

    /**
     * The "pdf" extension is turned into a MIME type by MimeTypeMap in sendDocument.
     */
    public static boolean sendPDF(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, String subject, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        return sendDocument(openMethod, uri, activity, notificationTitle, notificationText, subject, idNotification, notificationSmallIcon, notificationLargeIcon, "pdf", notificationGroup, emails);
    }

    public static boolean sendXLSX(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon) {
        return sendXLSX(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, null);
    }

    public static boolean sendXLSX(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon) {
        return sendXLSX(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, "");
    }

    /**
     * Same chain for spreadsheets, with the "xlsx" extension.
     */
    public static boolean sendXLSX(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        return sendDocument(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, "xlsx", notificationGroup, emails);
    }

    public static boolean sendKML(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon) {
        return sendKML(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, null);
    }

    public static boolean sendKML(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon) {
        return sendKML(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, "");
    }

    /**
     * No email addresses are passed, so the varargs array is empty and EXTRA_EMAIL is never set.
     */
    public static boolean sendKML(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup) {
        return sendDocument(openMethod, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, "kml", notificationGroup);
    }

    public static boolean sendDocument(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String extension, String notificationGroup, String... emails) {
        return sendDocument(openMethod, uri, activity, notificationTitle, notificationText, "", idNotification, notificationSmallIcon, notificationLargeIcon, extension, notificationGroup, emails);
    }

    /**
     * Resolves the content type from the extension; an extension MimeTypeMap doesn't know gives a
     * null type.
     */
    public static boolean sendDocument(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, String subject, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String extension, String notificationGroup, String... emails) {
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return sendDocument(openMethod, uri, activity, notificationTitle, notificationText, subject, idNotification, contentType, notificationSmallIcon, notificationLargeIcon, notificationGroup, emails);
    }

    /**
     * Prepares the view and share intents and posts the notification through
     * openNotificationShare. Export then opens the view intent directly, while Share and Send
     * start the share intent with the subject text. Nothing starts and false is returned for a
     * null URI, a notification permission that was just requested, or any exception or error.
     */
    public static boolean sendDocument(OpenMethod openMethod, Uri uri, Activity activity, String notificationTitle, String notificationText, String subject, int idNotification, String contentType, int notificationSmallIcon, Bitmap notificationLargeIcon, String notificationGroup, String... emails) {
        try {
            Intent intentView = new Intent();
            Intent intentShare = new Intent();
            if (openNotificationShare(intentView, intentShare, uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, contentType, notificationGroup, emails)) {
                if(openMethod==OpenMethod.Export){
                    activity.startActivity(intentView);
                }else{
                    // The subject goes into EXTRA_TEXT only on the share intent started here.
                    if (!sStrings.isEmpty(subject))
                        intentShare.putExtra(Intent.EXTRA_TEXT, subject);
                    activity.startActivity(intentShare);
                }
                return true;
            }
        } catch (Exception e) {
            Message.ShowError(e, activity);
        } catch (Error e) {
            Message.ShowError(e, activity);
        }
        return false;
    }

    /**
     * Shares or emails without a notification, through Message.xSendEmail. Its first flag is true
     * only for Share, and the subject line is "title - subTitle" from getSubject. Returns false
     * only for a null URI or an exception.
     */
    public static boolean sendDocument(OpenMethod openMethod, Uri uri, Activity activity, String title, String subTitle, String extension, String subject, String... emails) {
        if (uri != null) {
            try {
                Message.xSendEmail(openMethod==OpenMethod.Share, activity, activity.getString(R.string.com_menu_share), getSubject(title, subTitle), subject, uri, emails);
                return true;
            } catch (Exception e) {
                Message.ShowError(e, activity);
            }
        }
        return false;
    }

    /**
     * Public entry that builds fresh intents and resolves the MIME type from the extension, for
     * callers that only want the notification.
     */
    public static boolean openNotificationShare(Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String extension, String notificationGroup, String... emails) {
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return openNotificationShare(new Intent(), new Intent(), uri, activity, notificationTitle, notificationText, idNotification, notificationSmallIcon, notificationLargeIcon, contentType, notificationGroup, emails);
    }

    /**
     * Fills both caller-supplied intents before the permission check, so even when no notification
     * is posted (Denied) the caller can still start them. The view and share PendingIntents use
     * request codes -idNotification and idNotification so that FLAG_UPDATE_CURRENT doesn't make
     * one replace the other; for example, id 5 gives -5 for view and 5 for share.
     */
    private static boolean openNotificationShare(Intent intentView, Intent intentShare, Uri uri, Activity activity, String notificationTitle, String notificationText, int idNotification, int notificationSmallIcon, Bitmap notificationLargeIcon, String contentType, String notificationGroup, String... emails) {
        if (uri != null) {
            try {
                intentView.setAction(Intent.ACTION_VIEW);
                intentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentView.setDataAndType(uri, contentType);
                PendingIntent openIntent = Misc.getActivity(activity, -idNotification, intentView, PendingIntent.FLAG_UPDATE_CURRENT);

                intentShare.setAction(Intent.ACTION_SEND);
                intentShare.setType(contentType);
                intentShare.putExtra(Intent.EXTRA_STREAM, uri);
                intentShare.putExtra(Intent.EXTRA_SUBJECT, notificationTitle);
                intentShare.putExtra(Intent.EXTRA_TITLE, notificationTitle);
                // EXTRA_EMAIL is set only when the first address is non-empty, and then the whole
                // array is passed.
                if (emails.length > 0 && !sStrings.isEmpty(emails[0]))
                    intentShare.putExtra(Intent.EXTRA_EMAIL, emails);
                Intent pdfIntent = Intent.createChooser(intentShare, notificationTitle);

                // Asked returns false, so the caller starts nothing while the system dialog is up.
                // Denied returns true, so the file still opens or shares but no notification
                // appears.
                PermissionNotification permissionNotification = CheckPermissionNotification(activity);
                if (permissionNotification == PermissionNotification.Asked) return false; // permissão acabou de ser solicitada
                if (permissionNotification == PermissionNotification.Denied) return true; // usuário não deseja notificar

                PendingIntent sharePendingIntent = Misc.getActivity(activity, idNotification, pdfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                MyNotification.Action actionShare = new MyNotification.Action(R.drawable.com_ic_share_variant_white_24dp,
                        activity.getString(R.string.com_menu_share), sharePendingIntent);

                // Tapping the notification opens the file through openIntent, and its share action
                // launches the chooser.
                MyNotification.Builder builder = new MyNotification.Builder(activity, getNotificationChannelDocument(activity))
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setTicker(notificationText)
                        .setSmallIcon(notificationSmallIcon)
                        .setColor(Misc.getResourceAttributeAccent(activity))
                        .setContentIntent(openIntent)
                        .addAction(actionShare)
                        .setCategory("service")
                        .setGroup(notificationGroup)
                        .setWhen(System.currentTimeMillis());
                if (notificationLargeIcon != null)
                    builder.setLargeIcon(notificationLargeIcon);
                builder.notify(activity, idNotification);
                return true;
            } catch (Exception e) {
                Message.ShowError(e, activity);
            }
        }
        return false;
    }

    /**
     * Request code passed to Misc.CheckPermissionNotification when the notification permission is
     * requested.
     */
    private static final int CHECK_PERMISSION_NOTIFICATION = 8502;

    /**
     * Channel id "Document", named by the com_file_created string.
     */
    public static NotificationChannel getNotificationChannelDocument(Context context) {
        return MyNotification.GetChannelDefault(context, "Document", R.string.com_file_created);
    }

    /**
     * Applies only when Misc reports that a notification permission exists on this device;
     * otherwise the result is Granted. On the first call the flag is flipped and the permission is
     * checked or requested, giving Granted or Asked. Later calls only check, giving Granted or
     * Denied. The prompt therefore appears at most once until ResetNotificationPermission clears
     * the flag.
     */
    public static PermissionNotification CheckPermissionNotification(Activity activity) {
        if (Misc.IsPermissionNotificationEnabled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs.getBoolean(KEY_FirstTimeNotification, true)) {
                // The flag is written before the request, so a dismissed prompt isn't shown again
                // on the next export.
                prefs.edit().putBoolean(KEY_FirstTimeNotification, false).apply(); // não chamar em todas chamadas
                if (Misc.CheckPermissionNotification(activity, CHECK_PERMISSION_NOTIFICATION))
                    return PermissionNotification.Granted;
                else
                    return PermissionNotification.Asked;
            } else {
                if (Misc.hasPermissionNotification(activity))
                    return PermissionNotification.Granted;
                else
                    return PermissionNotification.Denied;
            }
        } else
            return PermissionNotification.Granted;
    }

    /**
     * Removes the same first-time key, so the next export asks again. On API 33 and up it also
     * asks the system to revoke POST_NOTIFICATIONS when the process is killed.
     */
    public static void ResetNotificationPermission(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove("FirstTimeNotification").apply();
        if (Build.VERSION.SDK_INT >= 33)
            context.revokeSelfPermissionOnKill("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Shares several PDFs through Message.SendEmail. string is a resource id for the body text.
     */
    public static void sharePDFFiles(Activity activity, ArrayList<Uri> uris, int string) {
        try {
            String title = activity.getString(R.string.com_menu_share);
            Message.SendEmail(activity, title, activity.getString(string), null, "pdf", uris);
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }
    }

    /**
     * Same as sharePDFFiles but without the "pdf" type argument.
     */
    public static void shareFiles(Activity activity, ArrayList<Uri> uris, int string) {
        try {
            String title = activity.getString(R.string.com_menu_share);
            Message.SendEmail(activity, title, activity.getString(string), null, uris);
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }
    }

    /**
     * Gives "title - caption", for example ("Sales", "North") gives "Sales - North", or the title
     * alone when the caption is empty.
     */
    private static String getSubject(String title, String classCaption) {
        if (!sStrings.isEmpty(classCaption))
            return title.concat(" - ").concat(classCaption);
        else
            return title;
    }

    /**
     * The MIME type comes from the "xls" extension, and read permission is granted to the chosen
     * viewer. A null URI shows the file error message.
     */
    public static void OpenIntentExcel(Uri excelUri, Activity activity, String title) {
        try{
            if (excelUri != null) {
                Intent openExcelIntent = new Intent(Intent.ACTION_VIEW);
                String ext = "xls";
                openExcelIntent.setDataAndType(excelUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                openExcelIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(openExcelIntent, title));
            }else Message.ShowMessageShort(activity, R.string.com_errorFile);
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }
    }

    public static Intent getIntentFotoOpen(Uri uri) {
        return getIntentFoto(Intent.ACTION_VIEW, uri);
    }

    public static Intent getIntentFotoEdit(Uri uri) {
        return getIntentFoto(Intent.ACTION_EDIT, uri);
    }

    public static Intent getIntentFotoShare(Uri uri) {
        return getIntentFoto(Intent.ACTION_SEND, uri);
    }

    /**
     * For ACTION_SEND the image goes in EXTRA_STREAM with only a type set. Other actions set data
     * and type together, since setType alone would clear the data. setFlags replaces any earlier
     * flags, and FLAG_ACTIVITY_NEW_TASK allows starting the intent from a non-activity context.
     */
    public static Intent getIntentFoto(String action, Uri uri) {
        Intent newIntent = new Intent();
        newIntent.setAction(action);
        if (Intent.ACTION_SEND.equals(action)) {
            newIntent.setType("image/*");
            newIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            newIntent.setDataAndType(uri, "image/*");
        }
        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return newIntent;
    }

    /**
     * Same pattern as getIntentFoto, with the PDF type from filter 8.
     */
    public static Intent getIntentPDF(String action, Uri uri) {
        Intent newIntent = new Intent();
        newIntent.setAction(action);
        if (Intent.ACTION_SEND.equals(action)) {
            newIntent.setType(getMimeType(8));
            newIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            newIntent.setDataAndType(uri, getMimeType(8));
        }
        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return newIntent;
    }

    /**
     * This check and the three after it compare the intent type with the filter's MIME string
     * exactly (64 xlsx, 8 pdf, 16 kml, 128 xml), so a type with extra parameters doesn't match.
     */
    public static boolean IsIntentXLSX(Intent data) {
        if (data != null) {
            return sStrings.equals(data.getType(), getMimeType(64));
        }
        return false;
    }

    public static boolean IsIntentPDF(Intent data) {
        if (data != null) {
            return sStrings.equals(data.getType(), getMimeType(8));
        }
        return false;
    }

    public static boolean IsIntentKml(Intent data) {
        if (data != null) {
            return sStrings.equals(data.getType(), getMimeType(16));
        }
        return false;
    }

    public static boolean IsIntentXml(Intent intentCaller) {
        if (intentCaller != null) {
            return sStrings.equals(intentCaller.getType(), getMimeType(128));
        }
        return false;
    }

    /**
     * 64 is the xlsx filter.
     */
    public static Intent getIntentOpenContentXLSX(Context context) {
        return getIntentOpenContent(context, 64);
    }

    /**
     * Open file with the system picker or FileListActivity
	 * @see #getIntentOpenDocument(Context, String, String, int...)	 
     */
    public static Intent getIntentOpenDocumentPDF(Context context, String prefKeyUri, String prefKeyFolder) {
        return getIntentOpenDocument(context, prefKeyUri, prefKeyFolder, 8);
    }

    /**
     * Open file with the system picker or FileListActivity
	 * @see #getIntentOpenDocument(Context, String, String, String, int...)
     */
    public static Intent getIntentOpenDocument(Context context, String prefKeyUri, String prefKeyFolder, int... filterType) {
        return getIntentOpenDocument(context, prefKeyUri, prefKeyFolder, null, filterType);
    }

    /**
     * On R and up, with a URI key, it returns the system document picker starting at the saved
     * URI. Otherwise it returns FileListActivity with the saved folder and the summed filter. Each
     * filter value is a distinct power of two, so the sum acts as a bit mask: 8 plus 64 gives 72.
     */
    public static Intent getIntentOpenDocument(Context context, String prefKeyUri, String prefKeyFolder, String prompt, int... filterType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (isAvailableDocument() && prefKeyUri != null)
            return getIntentOpenDocumentUri(prompt, prefs.getString(prefKeyUri, ""), filterType);
        else {
            Intent filePickerIntent = new Intent(context, FileListActivity.class);
            int type = 0;
            for (int f : filterType) type += f;
            filePickerIntent.putExtra("DefaultFolder", prefs.getString(prefKeyFolder, ""));
            filePickerIntent.putExtra("FilterTypeFile", type);
            return filePickerIntent;
        }
    }

    /**
     * The prompt uses a string extra key from API 23. EXTRA_INITIAL_URI, from API 26, opens the
     * picker at the saved location.
     */
    public static Intent getIntentOpenDocumentUri(String prompt, String initialUri, int... filterType) {
        Intent intent = getIntentSAF(Intent.ACTION_OPEN_DOCUMENT, filterType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sStrings.isEmpty(prompt)) {
            intent.putExtra("android.provider.extra.PROMPT", prompt);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !sStrings.isEmpty(initialUri)) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
        }
        return intent;
    }

    /**
     * Always opens FileListActivity. On R and up it passes the saved tree URI, and below that the
     * saved folder path.
     */
    public static Intent getIntentOpenDocumentTree(Context context, String prefKeyUri, String prefKeyFolder, String strTitle, String strSubTitle, int... filterType) {
        Intent intentOpen = new Intent(context, FileListActivity.class);
        intentOpen.putExtra("Title", strTitle);
        intentOpen.putExtra("SubTitle", strSubTitle);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (isAvailableDocument()) {
            intentOpen.putExtra("TreeUri", prefs.getString(prefKeyUri, ""));
        } else
            intentOpen.putExtra("DefaultFolder", prefs.getString(prefKeyFolder, ""));
        int type = 0;
        for (int f : filterType) type += f;
        intentOpen.putExtra("FilterTypeFile", type);
        return intentOpen;
    }

    /**
     * Unboxes the list into an int array; a null element throws NullPointerException during
     * unboxing.
     */
    public static Intent getIntentOpenContent(Context context, List<Integer> filterType) {
        int[] array = new int[filterType.size()];
        for (int i = 0; i < filterType.size(); i++) array[i] = filterType.get(i);
        return getIntentOpenContent(context, array);
    }

	/**
	 * isAvailableContent returns true unconditionally, so the GET_CONTENT intent is the one built.
	 */
	public static Intent getIntentOpenContent(Context context, int... filterType){
		Intent intentOpen;

		if (isAvailableContent()) {
			intentOpen = getIntentSAF(Intent.ACTION_GET_CONTENT, filterType);
		}else {
			intentOpen = new Intent(context, FileListActivity.class);
			int type = 0;
			for (int f : filterType) type += f;
			intentOpen.putExtra("FilterTypeFile", type);
		}
		return intentOpen;
	}

    private static Intent getIntentSAF(String action, int... filterType) {
        Intent intent =new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (filterType.length == 1)
            intent.setType(getMimeType(filterType[0]));
        else if (filterType.length > 1) {
            intent.setType("*/*");
            String[] mimeTypes = new String[filterType.length];
            int index = 0;
            for (int f : filterType) mimeTypes[index++] = getMimeType(f);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }

    public static Intent getIntentPickFolderRead(Context context, String prefKey, String defaultFolder) {
        return getIntentPickFolderRead(context, prefKey, defaultFolder, null);
    }

    /**
     * Read picks use the tree picker only on R and up, while write picks below use it from
     * Lollipop.
     */
    public static Intent getIntentPickFolderRead(Context context, String prefKeyUri, String prefKeyFolder, String prompt) {
        return getIntentPickFolder(context, prefKeyUri, prefKeyFolder, prompt, Intent.FLAG_GRANT_READ_URI_PERMISSION, isMandatory());
    }

    public static Intent getIntentPickFolderWrite(Context context, String prefKey, String defaultFolder) {
        return getIntentPickFolderWrite(context, prefKey, defaultFolder, null);
    }

    public static Intent getIntentPickFolderWrite(Context context, String prefKeyUri, String prefKeyFolder, String prompt) {
        return getIntentPickFolder(context, prefKeyUri, prefKeyFolder, prompt, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, isAvailableFolder());
    }

    /**
     * When android5 holds, it builds the system tree picker with the requested grants plus the
     * persistable and prefix flags, so the result can be kept with takePersistableUriPermission.
     * The picker starts at the saved URI, or on Q and up at the primary volume's root when nothing
     * is saved. Otherwise it opens FileListActivity in folder mode with filter -1.
     */
    private static Intent getIntentPickFolder(Context context, String prefKeyUri, String prefKeyFolder, String prompt, int FLAGS, boolean android5) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent;
        if (android5 && prefKeyUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sStrings.isEmpty(prompt))
                intent.putExtra("android.provider.extra.PROMPT", prompt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String initialUri = prefs.getString(prefKeyUri, "");
                if (sStrings.isEmpty(initialUri)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                        StorageVolume primaryVolume = sm.getPrimaryStorageVolume();
                        Intent intentVolume = primaryVolume.createOpenDocumentTreeIntent();
                        // Reuses the INITIAL_URI extra from the volume's own tree intent, so the
                        // picker opens at that volume's root.
                        Uri uri = intentVolume.getParcelableExtra("android.provider.extra.INITIAL_URI");
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

                    }
                } else
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
            }
        } else {
            intent = new Intent(context, FileListActivity.class);
            intent.putExtra("FilterTypeFile", -1);
            intent.putExtra("DefaultFolder", prefs.getString(prefKeyFolder, ""));
        }
        return intent;
    }

    /**
     * With isAvailableContent always true, the result is the intent's data URI. The other branch
     * reads the "FileName" extra that FileListActivity returns.
     */
    public static FileResult getPickContentResult(Intent intent) {
        FileResult fileResult;
        if (isAvailableContent())
            fileResult = new FileResult(intent.getData());
        else {
			Bundle extras = intent.getExtras();
            if (extras == null)
                fileResult = new FileResult("");
            else
                fileResult = new FileResult(extras.getString("FileName"));
        }
        return fileResult;
    }

    public static Uri GetFileAsset(Activity activity, FileResult fileResult, String strAssetFileName, int requestPermission) {
        return GetFileAsset(activity, fileResult, strAssetFileName, strAssetFileName, requestPermission);
    }

    /**
     * Copies an asset into the folder that fileResult describes and returns the destination URI
     * recorded by getSavedToStream. Returns null when the permission check or the copy fails.
     */
    public static Uri GetFileAsset(Activity activity, FileResult fileResult, String strAssetFileName, String strDestinationFileName, int requestPermission) {
        try {
            if (fileResult.CheckPermissionWriteStorage(activity, requestPermission))
                if (copyAsset(activity, fileResult, strAssetFileName, strDestinationFileName))
                    return fileResult.getSavedToUri();
        } catch (Exception e) {
            Message.ShowError(e, activity);
        }
        return null;
    }

    /**
     * getSavedToStream resolves the destination and opens the stream. A null output stream makes
     * CopyFile return false. Both streams are closed here.
     */
    public static boolean copyAsset(Context context, FileResult fileResult, String strAssetFileName, String strDestinationFileName) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getAssets().open(strAssetFileName);
            output = fileResult.getSavedToStream(context, strDestinationFileName);
            return CopyFile(input, output);
        } catch (IOException e) {
            Message.ShowError(e, context);
        } catch (Exception e) {
            Message.ShowError(e, context);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        return false;
    }

    /**
     * Fills in name, description (the app name), DATE_ADDED in seconds and DATE_TAKEN in
     * milliseconds, size, and on Q and up a bucket id and name from the lowercased folder. It then
     * inserts into the external images collection and discards the returned URI. For example,
     * folder "/sdcard/Pictures/App" gives BUCKET_ID "/sdcard/pictures/app".hashCode().
     */
    public static void RegisterFile(Context context, ContentValues values, File file) {
        try {
            String fileName = file.getName();
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.loc_app_name));
            long cTime = System.currentTimeMillis();
            values.put(MediaStore.Images.Media.DATE_ADDED, cTime / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, cTime);
            File folder = file.getParentFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && folder != null) {
                values.put(MediaStore.MediaColumns.BUCKET_ID, folder.toString().toLowerCase().hashCode());
                values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName().toLowerCase());
            }
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // The absolute DATA path is written only up to Q.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

            // Standard method to register
            ContentResolver resolver = context.getContentResolver();
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
    }

    /**
     * Hands the file to the media scanner with the PDF MIME type.
     */
    public static void RegisterFilePdf(Context context, File file) {
        RegisterFile(context, file, getMimeType(8));
    }

    /**
     * Hands the file to the media scanner with the legacy Excel MIME type from filter 4.
     */
    public static void RegisterFileXls(Context context, File file) {
        RegisterFile(context, file, getMimeType(4));
    }

    public static void RegisterFileImage(Context context, File file, Bitmap bmp) {
        if (file != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.HEIGHT, bmp.getHeight());
            values.put(MediaStore.MediaColumns.WIDTH, bmp.getWidth());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.ORIENTATION, 0);
            }
            RegisterFile(context, values, file);
        }
    }

    /**
     * Asks MediaScannerConnection to scan the single path with the given MIME type, passing no
     * completion callback.
     */
    private static void RegisterFile(Context context, File file, String mimeType) {
        if (file != null) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, new String[]{mimeType}, null);
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
        }
    }

    public static boolean takePersistableUriPermissionRead(Context context, Uri uri) {
        return takePersistableUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static boolean takePersistableUriPermissionWrite(Context context, Uri uri) {
        return takePersistableUriPermission(context, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static boolean takePersistableUriPermission(Context context, Uri uri, int CHECK_FLAGS) {
        return takePersistableUriPermission(context, uri, CHECK_FLAGS, true);
    }

    /**
     * On a SecurityException while the persisted-grant list holds 512 or more entries, it releases
     * the first listed grant with the same flags. It then retries once with checkPermission false,
     * so no further releases can follow. If the retry also fails, the error is shown and false
     * returned.
     */
    private static boolean takePersistableUriPermission(Context context, Uri uri, int CHECK_FLAGS, boolean checkPermission) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri, CHECK_FLAGS);
            return true;
        } catch (SecurityException e) {
            if (checkPermission) {
                // Library has exceeded the maximum allowance: 512
                // verifica a quantidade de permissões existentes e remove primeiro item
                List<UriPermission> lista = context.getContentResolver().getPersistedUriPermissions();
                if (lista.size() >= 512) {
                    Uri uriRemove = lista.get(0).getUri();
                    if (releasePersistableUriPermission(context, uriRemove, CHECK_FLAGS))
                        return takePersistableUriPermission(context, uri, CHECK_FLAGS, false);
                }
            }
            Message.ShowError(e, context);
        } catch (Exception e) {
            Message.ShowError(e, context);
        }
        return false;
    }

    public static boolean releasePersistableUriPermissionRead(Context context, Uri file) {
        return releasePersistableUriPermission(context, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Any Throwable is swallowed and reported as false.
     */
    public static boolean releasePersistableUriPermission(Context context, Uri uri, int CHECK_FLAGS) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, CHECK_FLAGS);
            return true;
        } catch (java.lang.Throwable ignore) {
        }
        return false;
    }

    /**
     * @see #getIntentOpenContent
     * @see #getIntentOpenDocument
     */
    public static int getFilterTypeFile(String mimeType) {
        if (sStrings.equals(mimeType, "image/jpeg")
                || sStrings.equals(mimeType, "image/png")
                || sStrings.equals(mimeType, "image/gif")
                || sStrings.equals(mimeType, "image/bmp")
                || sStrings.equals(mimeType, "image/jpg")
                || sStrings.equals(mimeType, "image/webp")
        )
            return 2;
        else if (sStrings.equals(mimeType, getMimeType(64)))
            return 64;
        else if (sStrings.equals(mimeType, getMimeType(4)))
            return 4;
        else if (sStrings.equals(mimeType, getMimeType(8)))
            return 8;
        else if (sStrings.equals(mimeType, getMimeType(16)))
            return 16;
        else if (sStrings.equals(mimeType, getMimeType(128)))
            return 128;
        else if (sStrings.equals(mimeType, getMimeType(32)))
            return 32;
        else if (sStrings.equals(mimeType, getMimeType(1024)))
            return 1024;
        else if (sStrings.equals(mimeType, getMimeType(256)))
            return 256;
        else if (sStrings.equals(mimeType, getMimeType(512)))
            return 512;
        else
            return -2;
    }

    public static String getMimeType(int filterType) {
        switch (filterType) {
            case 2: // imageType
                return "image/*";

            case 4:  // excelType
                return "application/vnd.ms-excel";

            case 8: // pdfType
                return "application/pdf";

            case 16: // kmlType
                return "application/vnd.google-earth.kml+xml";

            case 32: // datType
                return "text/dat";

            case 64: // excelxType
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

            case 128: // xmlType
                return "text/xml";

            case 256:
                return "application/epub+zip";

            case 512: // binaryType
                return "application/octet-stream";

            case 1024: // calendarType
            {
                return "text/calendar";
            }

            default:
                // ALL
                return "*/*";
        }
    }

    /**
     * Goes through getExtension, which lowercases, then MimeTypeMap; a name without an extension
     * or with an unknown one gives null.
     */
    public static String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        return getMimeTypeExtension(ext);
    }

    public static String getMimeTypeExtension(String ext) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(ext);
    }

    /**
     * From Lollipop, write folders are kept as tree URIs.
     */
    public static boolean isAvailableFolder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAvailableDocument() {
        return isMandatory();
    }

    /**
     * From R, many branches require the document picker, tree URI or MediaStore routes and skip
     * the storage-permission check.
     */
    public static boolean isMandatory() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Unconditionally true, which fixes getIntentOpenContent and getPickContentResult to their
     * system-picker branches.
     */
    public static boolean isAvailableContent() {
        return true;
    }

    /**
     * Returns the storage-permission request code used for exports.
     */
    public static int GetExportRequestPermission(OpenMethod openMethod) {
        return 8501;
    }

    /**
     * Export starts the view intent; Share and Send start the share intent, and in the email path
     * only Share sets xSendEmail's first flag.
     */
    public enum OpenMethod {Export, Share, Send}

    /**
     * Asked means the system prompt was just shown, Denied means no notification should be posted,
     * and Granted allows posting.
     */
    public enum PermissionNotification {Asked, Denied, Granted}

    /**
     * Holds either a URI (document tree, single document or MediaStore item) or a plain path
     * string. Most methods branch on uri first and use the path as the fallback. It also records
     * the last save: getSavedToStream and getSavedToUri set savedToUri and tempFile, which
     * getSavedToUri() and the Register methods then read.
     */
    public static class FileResult {
        /**
         * Bundle key for the URI form in saveInstanceState; it takes priority when restoring.
         */
        private static final String Key_PickUri = "PickUri";
        private static final String Key_PickFile = "PickFile";
        /**
         * Package-private, so the enclosing class can read and set this field directly.
         */
        Uri uri;
        /**
         * Folder or file path; the folder-default methods above assign it directly.
         */
        String file;
        /**
         * Used by getRelativePath when the path is not under Downloads or Documents.
         */
        private String defaultDirectory = Environment.DIRECTORY_DOWNLOADS;
        /**
         * Set only when a save goes to a plain file, so the Register methods can hand it to the
         * media scanner; cleared after registration.
         */
        private File tempFile;
        private Uri savedToUri;
        /**
         * Set only by FolderResultRead; it lets getSummary show a "tap to define" prompt on R and
         * up.
         */
        private boolean isForReadingFolder = false;

        /**
         * On R and up it reads the URI key, which is null without a persisted grant; below R it
         * reads the folder key. The other field stays null.
         */
        public FileResult(Context context, SharedPreferences prefs, String prefKeyUri, String prefKeyFolder) {
            if (isAvailableDocument())
                this.uri = getValidUri(context, prefs.getString(prefKeyUri, ""));
            else
                this.file = prefs.getString(prefKeyFolder, "");
        }

        public FileResult(Uri uri) {
            this.uri = uri;
        }

        /**
         * The URI key wins. Otherwise the path key is read, which may be absent and leave file
         * null.
         */
        public FileResult(Bundle savedInstanceState) {
            if (savedInstanceState.containsKey(Key_PickUri)) {
                uri = Uri.parse(savedInstanceState.getString(Key_PickUri));
            } else
                file = savedInstanceState.getString(Key_PickFile);
        }

        public FileResult(String folder) {
            this.file = folder;
        }

        /**
         * The flag chooses between parsing the string as a URI and keeping it as a path.
         */
        public FileResult(String folder, boolean uri) {
            if (uri)
                this.uri = Uri.parse(folder);
            else
                this.file = folder;
        }

        /**
         * Takes the intent's data URI and then clears it, so the intent no longer carries it.
         */
        public FileResult(Intent data) {
            this(data.getData());
            data.setData(null);
        }

        public FileResult(File folder) {
            this(folder.getAbsolutePath());
        }

        public FileResult(File folder, String defaultDirectory) {
            this(folder);
            this.defaultDirectory = defaultDirectory;
        }

        public FileResult(Context context, String prefKeyUri, String prefKeyFolder) {
            this(context, PreferenceManager.getDefaultSharedPreferences(context), prefKeyUri, prefKeyFolder);
        }

        /**
         * Strings starting with "content" are parsed as URIs; everything else, null included, is
         * kept as a path.
         */
        public static FileResult FileResultFromPath(String path) {
            if (path != null && path.startsWith(ContentResolver.SCHEME_CONTENT))
                return new FileResult(Uri.parse(path));
            else
                return new FileResult(path);
        }

        /**
         * Write folders use tree URIs from Lollipop, while FolderResultRead defaults to using them
         * only from R.
         */
        public static FileResult FolderResultWrite(Context context, SharedPreferences prefs, String prefKeyUri, String prefKeyFolder) {
            if (isAvailableFolder())
                return new FileResult(getValidUri(context, prefs.getString(prefKeyUri, "")));
            else
                return new FileResult(prefs.getString(prefKeyFolder, ""));
        }

        public static FileResult FolderResultRead(Context context, SharedPreferences prefs, String prefKeyUri, String prefKeyFolder) {
            return FolderResultRead(context, prefs, prefKeyUri, prefKeyFolder, isMandatory());
        }

        /**
         * Builds from the URI key when andoid5 holds and a key is given, otherwise from the path
         * key, and marks the result as a read folder.
         */
        public static FileResult FolderResultRead(Context context, SharedPreferences prefs, String prefKeyUri, String prefKeyFolder, boolean andoid5) {
            FileResult fileResult;
            if (andoid5 && prefKeyUri != null) {
                fileResult = new FileResult(getValidUri(context, prefs.getString(prefKeyUri, "")));
            } else
                fileResult = new FileResult(prefs.getString(prefKeyFolder, ""));
            fileResult.isForReadingFolder = true;
            return fileResult;
        }

        /**
         * Writes the URI under Key_PickUri when present, otherwise the path under Key_PickFile,
         * matching the Bundle constructor.
         */
        public void saveInstanceState(Bundle outState) {
            if (this.uri != null)
                outState.putString(Key_PickUri, uri.toString());
            else
                outState.putString(Key_PickFile, this.file);
        }

        public boolean CheckPermissionWriteStorage(Activity activity, OpenMethod openMethod) {
            return CheckPermissionWriteStorage(activity, IOFiles.GetExportRequestPermission(openMethod));
        }

        /**
         * On R and up no runtime check is made. Below R a URI result needs no storage permission,
         * and only a path result asks Misc, which may request the permission with the given
         * request code.
         */
        public boolean CheckPermissionWriteStorage(Activity activity, int requestPermission) {
            if (isMandatory())
                return true;
            else
                return uri != null || Misc.xCheckPermissionWriteStorage(activity, requestPermission);
        }

        /**
         * The extension comes from the provider's name for a URI or from the path, lowercased by
         * getExtension, and is compared exactly. extensionToMatch should therefore be lowercase
         * and without a dot, such as "xlsx". A null name gives "" and false.
         */
        public boolean matchType(Context context, String extensionToMatch) {
            if (this.uri != null) {
                String name = IOFiles.getFileName(context, uri);
                String extension = getExtension(name);
                return extension.equals(extensionToMatch);
            } else {
                String extension = getExtension(file);
                return extension.equals(extensionToMatch);
            }
        }

        /**
         * Compares through getFilterTypeFile, so every supported image type matches filter 2, and
         * an unknown type yields -2.
         */
        public boolean matchType(Context context, int filterType) {
            String fileType;
            if (uri != null) {
                fileType = IOFiles.getMimeType(context, uri);
            } else {
                String ext = getExtension(file);
                fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            return getFilterTypeFile(fileType) == filterType;
        }

        public boolean hasUri() {
            return this.uri != null;
        }

        public boolean hasFile() {
            return !sStrings.isEmpty(file);
        }

        public Uri getUri() {
            return this.uri;
        }

        /**
         * A path result is converted through the FileProvider, which can throw for paths outside
         * its roots.
         */
        public Uri getUri(Context context) throws Exception {
            if (this.uri != null)
                return uri;
            else {
                return UriFromFile(context, getFile());
            }
        }

        public String getFileTxt() {
            return file;
        }

        public File getFile() {
            return new File(file);
        }

        public String getPath() {
            if (uri != null)
                return getTreePath(uri);
            return file;
        }

        /**
         * A URI shows its tree path. On R and up a read folder without a URI shows the "tap to
         * define" text. Otherwise the raw path is shown.
         */
        public String getSummary(Context context) {
            if (uri != null)
                return getTreePath(uri);
            else {
                // tap to define..facilitar a seleção
                if (isMandatory() && isForReadingFolder)
                    return context.getString(R.string.com_tapToDefine);
                else
                    return file;
            }
        }

        public String getFullPath() {
            return uri != null ? uri.toString() : file;
        }

        /**
         * On R and up only a URI counts as a defined folder; a leftover path reads as "not
         * defined".
         */
        public String getPathMandatory(Context context) {
            if (uri != null) {
                return getTreePath(uri);
            } else {
                if (isMandatory()) {
                    return context.getString(R.string.com_folder_notDefined);
                } else
                    return file;
            }
        }

        public String getPathFileName(Context context) {
            if (uri != null) {
                return IOFiles.getPathFileName(context, uri);
            } else {
                if (!sStrings.isEmpty(file)) return file;
                else
                    return context.getString(R.string.com_FileNotFound_2);
            }
        }

        /**
         * On R and up, with no asset folder preference defined, it returns the "define folder"
         * prompt before looking at this result at all.
         */
        public String getPathFileNameAsset(Context context) {
            if (isMandatory() && !PreferenceBase.HasFolderAsset(context))
                return context.getString(R.string.com_prefExportTemplateFolder_Define);
            if (uri != null) {
                return IOFiles.getPathFileName(context, uri);
            } else {
                if (!sStrings.isEmpty(file)) return file;
                else
                    return context.getString(R.string.com_tapToOpen);
            }
        }

        /**
         * Empty when there is no URI and the path is null or empty.
         */
        public boolean isEmpty() {
            return uri == null && sStrings.isEmpty(file);
        }

        /**
         * On R and up only the URI counts; below R only the path does.
         */
        public boolean isFolderReadEmpty() {
            if (isMandatory())
                return uri == null;
            else
                return sStrings.isEmpty(file);
        }

        /**
         * A URI is checked through DocumentFile.fromSingleUri and a path through File.exists; an
         * empty result is false.
         */
        public boolean exists(Context context) {
            if (this.uri != null) {
                DocumentFile filer = DocumentFile.fromSingleUri(context, uri);
                if (filer != null)
                    return filer.exists();
            } else if (!isEmpty())
                return this.getFile().exists();
            return false;
        }

        /**
         * Returns 0 for an empty result or when no DocumentFile can be made.
         */
        public long length(Context context) {
            if (this.uri != null) {
                DocumentFile filer = DocumentFile.fromSingleUri(context, uri);
                if (filer != null)
                    return filer.length();
            } else if (!isEmpty())
                return this.getFile().length();
            return 0;
        }

        /**
         * Opens the workbook from the URI or the path. An OutOfMemoryError becomes a short message
         * and other exceptions are shown, both returning false.
         */
        public boolean open(Context context, ExcelXLSX.Workbook wb) throws Exception {
            try {
                if (this.uri != null)
                    return wb.open(context, uri);
                else
                    return wb.open(file);
            } catch (Exception e) {
                Message.ShowError(e, context);
            } catch (OutOfMemoryError e) {
                Message.ShowMessageShort(context, R.string.com_OutOfMemory);
            }
            return false;
        }

        public Uri saveTo(Context context, ExcelXLSX.Workbook wb, String excelFileName, String extension) {
            return saveTo(context, wb, GetFileName(excelFileName, extension));
        }

        public Uri saveTo(Context context, ExcelXLSX.Workbook wb, String excelFileName, String classCaption, String excelSheetName) {
            return saveTo(context, wb, GetFileName(excelFileName, classCaption, excelSheetName));
        }

        /**
         * The name is cleaned and ".xlsx" is appended, so "Sales_North.v2" is saved as
         * "Sales_Northv2.xlsx". The return value is the savedToUri that getSavedToStream recorded,
         * or null when saving threw.
         */
        public Uri saveTo(Context context, ExcelXLSX.Workbook wb, String fileName) {
            Uri uri2 = null;
            try {
                wb.saveTo(context, getSavedToStream(context, GetValidFileName(fileName).concat(".xlsx")));
                uri2 = this.savedToUri;
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
            return uri2;
        }

        public Uri getSavedToUri() {
            return this.savedToUri;
        }

        public InputStream getInputStream(Context context) throws FileNotFoundException {
            if (uri != null)
                return context.getContentResolver().openInputStream(uri);
            else
                return new FileInputStream(getFile());
        }

        public OutputStream getSavedToStream(Context context, String fileName, String extension) {
            return getSavedToStream(context, GetValidFileName(fileName) + extension);
        }

        /**
         * Opens a plain FileOutputStream when getSavedToUri set tempFile. Otherwise it opens the
         * content URI in "wt" mode, which truncates, so overwriting a longer existing document
         * leaves no old trailing bytes. Returns null when neither exists. The caller must close
         * the stream.
         */
        public OutputStream getSavedToStream(Context context, String fileName) {
            OutputStream outputStream = null;
            try {
                // Cleared first because getSavedToUri sets tempFile only on its plain-path branch;
                // a value left from an earlier save would otherwise redirect this write.
                tempFile = null;
                this.savedToUri = getSavedToUri(context, fileName);
                if (tempFile != null)
                    outputStream = new FileOutputStream(tempFile);
                else if (savedToUri != null)
                    outputStream = context.getContentResolver().openOutputStream(savedToUri, "wt");
            } catch (FileNotFoundException e) {
                Message.ShowMessageShort(context, R.string.com_FileNotFound_2);
                this.savedToUri = null;
            }
            return outputStream;
        }

        public Uri getSavedToUri(Context context, String fileName, String extension) {
            return getSavedToUri(context, GetValidFileName(fileName) + extension);
        }

        /**
         * An existing file with the same name in the folder is reused, so saving overwrites it.
         * Otherwise it creates the file in the tree (Lollipop and up, with a URI), or on R and up
         * inserts a new MediaStore entry under getRelativePath. The last resort is a plain file
         * under the path, recorded as tempFile and returned as a FileProvider URI. Returns null if
         * all of these fail.
         */
        public Uri getSavedToUri(Context context, String fileName) {
            try {
                FileResult newFile = getFileResult(context, fileName, true);
                if (newFile.isEmpty()) {
                    if (isAvailableFolder() && uri != null) {
                        // The tree root's document URI, built from the tree id, serves as the
                        // parent that createDocument needs.
                        Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                        try {
                            return DocumentsContract.createDocument(context.getContentResolver(), fileUri, IOFiles.getMimeType(fileName), fileName);
                        } catch (FileNotFoundException e) {
                            // A FileNotFoundException is only logged, and the MediaStore and
                            // plain-path attempts below still run.
                            Message.LogError(e);
                        } catch (SecurityException e) {
                            Message.ShowMessageShort(context, R.string.com_PermissionDenied_2);
                        }
                    }
                    if (isMandatory()) {
                        // For example, with the path "/storage/emulated/0/Download/App",
                        // RELATIVE_PATH becomes "Download/App/".
                        ContentValues values = getContentValues(context, fileName, getExtension(fileName));
                        String relativePath = getRelativePath(context);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                        ContentResolver resolver = context.getContentResolver();
                        return resolver.insert(getMediaStoreContent(), values);
                    }
                } else if (newFile.getUri() != null) {
                    return newFile.getUri();
                }
                if (!sStrings.isEmpty(file)) {
                    tempFile = new File(file, fileName);
                    return IOFiles.UriFromFile(context, tempFile);
                }
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
            return null;
        }

        public FileResult getFileResult(Context context, String fileName) {
            return getFileResult(context, fileName, false);
        }

        /**
         * Looks up fileName in this folder and returns an empty FileResult when nothing is found.
         * With a tree URI it lists direct children and needs an exact name match. Below R with a
         * path it returns the joined path without checking that it exists. On R and up it returns
         * an existing readable file, or, with tryMediaResolver, the first MediaStore row in
         * DATE_ADDED order under getRelativePath with exactly that name.
         */
        public FileResult getFileResult(Context context, String fileName, boolean tryMediaResolver) {
            if (isAvailableFolder() && uri != null) {
                // files in tree
                Cursor cursor = null;
                String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, MediaStore.MediaColumns.DISPLAY_NAME};
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " Like ?";
                // Turning "." into "%." lets "a.pdf" also match names like "a (1).pdf", and "_" in
                // a name is a LIKE wildcard too. The loop below therefore keeps only exact
                // matches, whether or not the provider applies the selection.
                String[] selectionArgs = new String[]{fileName.replace(".", "%.")};
                try {
                    cursor = fetchDocumentsTree(context, projection, selection, selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
						int idxIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						int idxName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        do {
                            String name = cursor.getString(idxName);
                            if (fileName.equals(name)) {
                                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(idxIndex));
                                return new FileResult(fileUri);
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Message.ShowError(e, context);
                } finally {
                    IOFiles.closeQuietly(cursor);
                }
            } else {
                // Below R the joined path is returned without checking that the file exists.
                if (!IOFiles.isMandatory()) {
                    File newFile = new File(this.file, fileName);
                    return new FileResult(newFile);
                }
                // With a path on R and up, only an existing readable file is returned here;
                // otherwise the method goes on to the MediaStore lookup or returns an empty
                // result.
                if (!tryMediaResolver && !sStrings.isEmpty(this.file)) {
                    File folder = new File(this.file, fileName);
                    if (folder.exists() && folder.canRead()) {
                        folder = new File(this.file, fileName);
                        return new FileResult(folder);
                    }
                    else if (folder.exists() && folder.canRead()) {
                        return new FileResult(folder);
                    }
                }
                if (tryMediaResolver) {
                    Cursor cursor = null;
                    String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
                    String selection = MediaStore.MediaColumns.DISPLAY_NAME + " Like ?" + " And " + MediaStore.MediaColumns.RELATIVE_PATH + "=? ";
                    // Pairs the LIKE name pattern with an exact relative path, trailing separator
                    // included, as getRelativePath returns it.
                    String[] selectionArgs = new String[]{fileName.replace(".", "%."), getRelativePath(context)};
                    String sortOrder = MediaStore.MediaColumns.DATE_ADDED;
                    try {
                        cursor = context.getContentResolver().query(getMediaStoreContent(), projection, selection, selectionArgs, sortOrder);
                        // The first row in DATE_ADDED order whose name matches exactly is taken.
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                if (fileName.equals(cursor.getString(2))) {
                                    // Column 0 is _ID; the id is appended to the primary-volume
                                    // collection to form the item's URI.
                                    Uri fileUri = ContentUris.withAppendedId(getMediaStoreContent(), cursor.getInt(0));
                                    return new FileResult(fileUri);
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        Message.ShowError(e, context);
                    } finally {
                        IOFiles.closeQuietly(cursor);
                    }
                }
            }
            return new FileResult("");
        }

        /**
         * Trims the path to the part that starts at the Downloads or Documents folder, so
         * "/storage/emulated/0/Download/App" becomes "Download/App/". When neither folder is
         * found, or there is no path, it builds defaultDirectory/appFolder/.
         */
        public String getRelativePath(Context context) {
            if (hasFile()) {
                String folder = file;
                // Adding the separator first means the result always ends with one, the form
                // MediaStore RELATIVE_PATH values take.
                if (!folder.endsWith(File.separator)) folder = folder + File.separator;
                int index = folder.indexOf(File.separator + Environment.DIRECTORY_DOWNLOADS);
                if (index >= 0) return folder.substring(index + 1);
                index = folder.indexOf(File.separator + Environment.DIRECTORY_DOCUMENTS);
                if (index >= 0) return folder.substring(index + 1);
            }
            return defaultDirectory + File.separator + GetFolderApp(context) + File.separator;
        }

        public File getTempFile() {
            return tempFile;
        }

        /**
         * Registers the plain-file save with the media scanner once and then clears tempFile, so a
         * second call does nothing. Saves that went to a URI leave tempFile null and are skipped.
         */
        public void RegisterPdf(Context context) {
            if (tempFile != null) {
                IOFiles.RegisterFilePdf(context, tempFile);
                tempFile = null;
            }
        }

        /**
         * Same as RegisterPdf, with the Excel MIME type.
         */
        public void RegisterXls(Context context) {
            if (tempFile != null) {
                IOFiles.RegisterFileXls(context, tempFile);
                tempFile = null;
            }
        }

        /**
         * Same as RegisterPdf, with image registration through MediaStore, which uses the bitmap's
         * size.
         */
        public void RegisterImage(Context context, Bitmap bmp) {
            if (tempFile != null) {
                IOFiles.RegisterFileImage(context, tempFile, bmp);
                tempFile = null;
            }
        }

        /**
         * Queries only the direct children of the tree root, not subfolders. Returns null when
         * there is no tree URI or the query throws, in which case the error is shown.
         */
        public Cursor fetchDocumentsTree(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // arquivos diretos na pasta
            if (isAvailableFolder() && uri != null) {
                Uri fileUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                try {
                    return context.getContentResolver().query(fileUri, projection, selection, selectionArgs, sortOrder);
                } catch (Exception e) {
                    Message.ShowError(e, context);
                }
            }
            return null;
        }

        /**
         * A URI is checked only for existence through DocumentFile; a path goes through the full
         * CanRead with its permission-aware messages.
         */
        public boolean canRead(Context context, boolean alertMessageLongOnCannotRead) {
            if (uri != null) {
                return CanRead(DocumentFile.fromSingleUri(context, uri), context, alertMessageLongOnCannotRead);
            } else if (!isEmpty()) {
                return CanRead(this.getFile(), context, alertMessageLongOnCannotRead);
            }
            return false;
        }

        /**
         * A URI uses the DocumentFile write test; a path uses CanWrite, which also checks the
         * parent folder.
         */
        public boolean canWrite(Context context, boolean alertMessageLongOnWrite) {
            if (uri != null) {
                return IOFiles.CanWrite(DocumentFile.fromSingleUri(context, uri), context, alertMessageLongOnWrite);
            } else if (!isEmpty()) {
                return CanWrite(this.getFile(), context, alertMessageLongOnWrite);
            }
            return false;
        }

        public String getName(Context context) {
            return getFileName(context);
        }

        /**
         * Uses the provider-backed name lookup for a URI, or the last path component for a path.
         * Exceptions are shown and give null.
         */
        public String getFileName(Context context) {
            try {
                if (uri != null)
                    return IOFiles.getFileName(context, uri);
                else
                    return getFile().getName();
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
            return null;
        }

        /**
         * A URI asks the provider; a path maps its extension through MimeTypeMap.
         */
        public String getMimeType(Context context) {
            if (uri != null)
                return IOFiles.getMimeType(context, uri);
            else
                return IOFiles.getMimeType(file);
        }

        /**
         * A URI compares the provider's MIME type with the PDF type; a path uses the
         * case-sensitive ".pdf" suffix test.
         */
        public boolean isPDF(Context context) {
            if (uri != null)
                return sStrings.equals(IOFiles.getMimeType(context, uri), IOFiles.getMimeType(8));
            else
                return IOFiles.isPDF(file);
        }

        /**
         * A path is deleted through File.delete and a URI through DocumentFile.delete. A failure
         * or exception gives false, and the exception is shown.
         */
        public boolean delete(Context context) {
            try {
                if (uri == null) {
                    return this.getFile().delete();
                } else {
                    DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                    if (file != null)
                        return file.delete();
                }
            } catch (Exception e) {
                Message.ShowError(e, context);
            }
            return false;
        }
    }
}
