package com.pelteto.gifmaker.gifcreator;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the home-screen tests share: the host's MediaStore, a home screen started with storage
 * granted, and waiting for the app's background work.
 */
public class HomeTestKit {

    /** The host's MediaStore: rows inserted through the ContentResolver, read back by table or row Uri sorted by the asked column. */
    public static class MediaStoreRows extends ContentProvider {
        private final Map<Uri, List<ContentValues>> rows = new HashMap<>();

        public static void install() {
            Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, final String sortOrder) {
            List<ContentValues> list = new ArrayList<>(rows.containsKey(uri) ? rows.get(uri) : Collections.<ContentValues>emptyList());
            if (sortOrder != null) {
                Collections.sort(list, (a, b) -> Long.compare(a.getAsLong(sortOrder), b.getAsLong(sortOrder)));
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : list) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = values.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            if (!rows.containsKey(uri)) rows.put(uri, new ArrayList<ContentValues>());
            ContentValues row = new ContentValues(values);
            long id = rows.get(uri).size() + 1;
            row.put(MediaStore.MediaColumns._ID, id);
            rows.get(uri).add(row);
            rows.put(ContentUris.withAppendedId(uri, id), Collections.singletonList(row));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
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

    /** A MediaStore row for a file, added at the given second; the row's Uri. */
    public static Uri addMedia(Uri table, String path, long dateAddedSeconds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(path).getParentFile().getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSeconds);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** The home screen as the user gets it after allowing storage access. */
    public static ActivityController<MainActivity> startHome(Intent intent) {
        // A new process's save folder (AppUtils keeps it in a static that outlives a test).
        AppUtils.saveFolder = Environment.getExternalStorageDirectory() + File.separator + AppUtils.defaultFolderName;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        return home;
    }

    /** Runs the main thread's due work while the app's background threads finish, up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        idle(100);
    }

    /** The views of a type in a view tree, in drawing order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
