/*
 * Maps a Uri to a local file path for code that needs a File. File Uris give their path directly.
 * Document Uris from the system picker are split into type and id and resolved by their provider.
 * Other content Uris are read from the provider's data column. Each lookup goes through
 * queryDataColumn, which reads the first matching row and closes its cursor on every path, and any
 * Uri that cannot be resolved ends in null.
 */
package com.pelteto.gifmaker.gifcreator.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class FilePathUtils {

    /**
     * Turns a file or content Uri (MediaStore items, the media and external storage documents of
     * the system picker, other providers with a "_data" column) into a file path. Null when the
     * Uri names no file.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids are "<type or volume>:<id or relative path>", e.g. "video:42" or
            // "primary:DCIM/a.mp4".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            // An id without a colon splits into a single part, leaving no volume or id to work
            // with.
            if (parts.length < 2) return null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a known directory: "primary:DCIM/a.mp4" becomes
                // the external storage directory followed by "/DCIM/a.mp4", while any other volume
                // gives null.
                return "primary".equalsIgnoreCase(parts[0])
                        ? Environment.getExternalStorageDirectory() + File.separator + parts[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri;
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any other document type falls back to the general files collection, matched
                    // on the same row id.
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
            }
            return null;
        }
        // A plain content Uri is queried as it is, with no selection, and the first row's data
        // column is taken.
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // such column, and the catch turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // A SecurityException from a provider the app may not read also ends in null instead
            // of reaching the caller.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
