package com.pelteto.gifmaker.gifcreator.imagepicker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaStore as a test gives it: the rows a test adds, answered for a table Uri
 * (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI) or one row's Uri, oldest row first, with the
 * asked columns. Register with Robolectric.setupContentProvider(TestMediaStore.class,
 * MediaStore.AUTHORITY).
 */
public class TestMediaStore extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();

    public static void clear() {
        rows.clear();
    }

    /** Adds the file at path, in folder (album) bucket, and returns the row's Uri. */
    public static Uri add(Uri table, long id, String bucket, String path) {
        rows.add(new Object[]{table, id, bucket, path});
        return ContentUris.withAppendedId(table, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Uri table = (Uri) row[0];
            if (!uri.equals(table) && !uri.equals(ContentUris.withAppendedId(table, (Long) row[1]))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: values[i] = row[1]; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: values[i] = row[2]; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = new File((String) row[3]).getName(); break;
                    case MediaStore.MediaColumns.DATA: values[i] = row[3]; break;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
