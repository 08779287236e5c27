/*
 * Keeps app-wide state in mutable static fields and offers stateless helpers around them: the save
 * folder and the folders derived from it, frame and size limits, background colour and language.
 * init fills that state in a fixed order: it sizes limits from the heap, resolves folders, picks a
 * language, then lets stored preferences override the defaults. setSaveFolder and initFolders
 * rebuild the derived folder paths, so code that reads tempFolder, giphyFolder or videoFolder sees
 * the folder in effect at the time of the read. The other helpers cover default SharedPreferences
 * access, MediaStore registration of saved files, bitmap and grid cleanup, unit conversion, and
 * version or permission checks.
 */
package com.pelteto.gifmaker.gifcreator.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class AppUtils {
    public static String defaultFolderName = "GifAnimeFiles";
    /**
     * Computed once at class load from the external storage root; initFolders and setSaveFolder
     * later replace it with the stored or fallback folder.
     */
    public static String saveFolder = Environment.getExternalStorageDirectory() + File.separator + defaultFolderName;
    public static String tempFolder = saveFolder + File.separator + ".temp";
    /**
     * Format for numbered frame files: frame 7 gives tmp007.jpg, and numbers of 1000 or more
     * simply widen, so 1000 gives tmp1000.jpg.
     */
    public static String tempFileFormat = "tmp%03d.jpg";
    public static String giphyFolder = saveFolder + File.separator + ".giphy";
    public static String videoFolder = saveFolder + File.separator + ".video";

    /**
     * Default frame limit; loadSettings replaces it with the stored "frame" value, and
     * adjustMaxSize reads it to size its memory estimate.
     */
    public static int maxFrame = 150;
    /**
     * Default output size; adjustMaxSize may lower it and loadSettings may replace it with the
     * stored "outputSize".
     */
    public static int maxSize = 450;
    public static int bgGifColor = Color.TRANSPARENT;

    public static int defaultLimit = 50;
    public static String dataFolder = saveFolder + File.separator + ".data";
    public static String language = "en";
    public static boolean skipNextMediaChange = false;

    /**
     * The match is case-sensitive, so "a.GIF" is rejected here while isGifFile accepts it.
     */
    public static FilenameFilter gifFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".gif");
        }
    };

    public static float dpToPx(Resources res, float dp) {
        // The result stays a float, and the added 0.5 makes a later cast to int round to nearest:
        // density 1.5 and 11 dp give 16.5 + 0.5 = 17.0.
        return dp * res.getDisplayMetrics().density + 0.5f;
    }

    public static int dpToPxInt(Context ctx, int dp) {
        // Scales by horizontal dpi over 160 rather than by the logical density, so an xdpi of 320
        // turns 10 dp into 20 px.
        return Math.round(dp * getDensityScale(ctx));
    }

    /**
     * When finishOnClose is true, context must be an Activity, because both buttons cast it to
     * finish it.
     */
    public static Dialog createPermissionDialog(final Context context, final boolean finishOnClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setMessage(R.string.no_permission);

        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Settings are opened before the activity is finished, so the settings screen is
                // started while the activity still exists.
                ImagePicker.openSystemSettings(context);
                if (finishOnClose) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose) {
                    ((Activity) context).finish();
                }
            }
        });
        return builder.create();
    }

    /**
     * A BitmapDrawable yields its own backing bitmap rather than a copy, so recycling the result
     * also breaks the drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Any other drawable is drawn into a new ARGB_8888 bitmap at its intrinsic size;
            // drawables without an intrinsic size report -1, which createBitmap rejects with an
            // exception.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        if (AppUtils.requiresFileProvider()) {
            uri = FileProvider.getUriForFile(context, "com.pelteto.gifmaker.gifcreator.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * mkdir creates only the last path segment, so the parent must already exist. Returns the
     * folder now in effect; tempFolder and the other derived paths move with it.
     */
    public static String setSaveFolder(Context context, String folder) {
        File checkFolder = new File(folder);
        // An existing folder is accepted without checking that it is writable.
        if (checkFolder.exists() || checkFolder.mkdir()) {
            saveFolder = folder;
            saveFolderPreference(context, folder);
            initFolders(context);
            return folder;
        } else {
            Toast.makeText(context, context.getString(R.string.not_support_this_folder), Toast.LENGTH_LONG).show();
            // On failure the current folder and the stored preference stay as they were.
            return saveFolder;
        }
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static void adjustMaxSize() {
        // The product is in MiB with one MiB per frame: the default 150 frames gives 157,286,400
        // bytes, and a heap smaller than that drops maxSize to 350.
        final long byteSize = maxFrame * 1024 * 1024;
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (byteSize > maxMemory) {
            maxSize = 350;
        } else if (maxMemory <= 134217728L) {
            maxSize = 400;
        }
    }

    public static void init(Context context) {
        // adjustMaxSize runs before loadSettings so a stored "outputSize" overrides the heap-based
        // value; initLanguage runs before loadSettings so a stored "language" overrides the device
        // language.
        adjustMaxSize();
        initFolders(context);
        initLanguage(context);
        loadSettings(context);
    }

    public static void addGifToMediaStore(Context context, ContentResolver resolver, String path, String displayName, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, displayName);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif");
        // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, following MediaStore's
        // column units.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        File gif = new File(path);
        // path must name a file inside a directory; a bare name has no parent and the lower-casing
        // below would throw.
        File parent = gif.getParentFile();
        String bucketName = parent.toString().toLowerCase();
        String name = parent.getName().toLowerCase();

        // The bucket id is the hash of the lower-cased parent path, so files saved into the same
        // folder group under one bucket whatever the case of the path.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketName.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_data", path);

        try {
            // Any failure of the insert falls back to asking the media scanner to scan the file
            // URI instead.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
            Uri uri = Uri.fromFile(gif);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The put helpers use apply, which updates the in-memory values at once and writes to disk in
     * the background.
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void clearGridItemImage(View view) {
        if (view != null) {
            // The item layout must contain grid_item_imageview; a view without it gives null,
            // which clearImageDrawable ignores.
            ImageView image = (ImageView) view.findViewById(R.id.grid_item_imageview);
            clearImageDrawable(image);
        }
    }

    public static void setTransientState(View view, boolean hasTransientState) {
        // Skipped on versions before Lollipop and for null views.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setHasTransientState(view, hasTransientState);
        }
    }

    public static void clearGridItems(GridView gridView) {
        if (gridView != null) {
            // getCount is the adapter's item count, but getChildAt only reaches attached children,
            // so positions past the visible rows return null and are skipped by
            // clearGridItemImage.
            int length = gridView.getCount();
            for (int i = 0; i < length; ++i) {
                View view = gridView.getChildAt(i);

                clearGridItemImage(view);
            }
        }
    }

    public static void clearImageDrawable(ImageView imageView) {
        if (imageView != null && imageView.getDrawable() != null) {
            // Detaching the callback stops the drawable from invalidating or keeping a reference
            // to the view.
            imageView.getDrawable().setCallback(null);
        }
    }

    public static boolean hasTransparentCorner(Bitmap bitmap) {
        boolean hasTrans = false;

        if (bitmap != null && !bitmap.isRecycled()) {
            // Subtracting one turns the sizes into the last valid pixel indexes, so the four
            // checks read the four corner pixels.
            int width = bitmap.getWidth() - 1;
            int height = bitmap.getHeight() - 1;

            // Only the alpha byte is tested, so only fully transparent corners count: 0x00FFFFFF
            // matches, while 0x80FFFFFF does not.
            hasTrans = ((bitmap.getPixel(0, 0) & 0xff000000) == 0)
                    || ((bitmap.getPixel(0, height) & 0xff000000) == 0)
                    || ((bitmap.getPixel(width, height) & 0xff000000) == 0)
                    || ((bitmap.getPixel(width, 0) & 0xff000000) == 0);
        }
        return hasTrans;
    }

    public static float spToPx(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        // Scales by the user's font-size density and, unlike dpToPx, adds no rounding offset.
        return sp * scale;
    }

    public static String getExternalStorageMounts() {
        HashSet<String> list = new HashSet<String>();
        String mountOutput = "";
        try {
            // Runs the shell mount command with stderr merged into stdout; any failure is printed
            // and leaves the output empty, which yields an empty result.
            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            process.waitFor();
            InputStream processOutput = process.getInputStream();
            byte buffer[] = new byte[1024];
            int read;
            while ((read = processOutput.read(buffer)) != -1) {
                // Each chunk is decoded with the platform charset as it arrives.
                mountOutput += new String(buffer, 0, read);
            }
            processOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] mountLines = mountOutput.split("\n");

        for (String line : mountLines) {
            if (!line.toLowerCase(Locale.US).contains("asec")) { // if line is not secured device
                // For example, a line such as "/dev/block/vold/179:65 /mnt/media_rw/sdcard1 vfat
                // rw,..." passes, and of its tokens only the mount point /mnt/media_rw/sdcard1 is
                // kept.
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) { // writable vold-mounted file system
                    String parts[] = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold"))    // skip the /vold device path itself
                                list.add(part);
                    }
                }
            }
        }
        // The set's brackets are removed, so two mounts come back as "a, b" in set order and none
        // as an empty string; initFolders relies on ", " to detect more than one.
        return list.toString().replace("[", "").replace("]", "");
    }

    public static String getFileNameWithoutExt(String file) {
        File f = new File(file);
        // Every ".gif" or ".GIF" in the name is removed, not only a trailing one, so "a.gif.gif"
        // becomes "a", while ".Gif" stays.
        return f.getName().replace(".gif", "").replace(".GIF", "");
    }

    public static void initLanguage(Context context) {
        Resources res = context.getResources();
        String[] listValue = res.getStringArray(R.array.languageValue);
        String deviceLang = Locale.getDefault().getLanguage();
        Logger.logInfo("Language = " + deviceLang);
        // The device language must match an entry of languageValue exactly; otherwise the first
        // entry is used, so the array must not be empty.
        for (String value : listValue) {
            if (deviceLang.equals(value)) {
                language = value;
                return;
            }
        }
        language = listValue[0];
    }


    /**
     * Same registration as addGifToMediaStore but with the PNG MIME type; filePath also needs a
     * parent directory.
     */
    public static void addPngToMediaStore(Context context, ContentResolver contentResolver, String filePath, String fileName, String imageDescription){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, imageDescription);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        File gif = new File(filePath);
        File parent = gif.getParentFile();
        String bucketName = parent.toString().toLowerCase();
        String name = parent.getName().toLowerCase();

        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketName.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_data", filePath);

        try {
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
            Uri uri = Uri.fromFile(gif);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        }
    }

    public static void saveFolderPreference(Context context, String folderPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("folder", folderPath);
        editor.apply();
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns null so callers can write bitmap = recycleBitmap(bitmap) and drop their
     * reference in the same step.
     */
    public static Bitmap recycleBitmap(Bitmap bitmap) {
        if (AppUtils.isBitmapValid(bitmap)) {
            bitmap.recycle();
        }
        return null;
    }

    public static String resetTempFolder() {
        File tempDir = new File(tempFolder);
        if (tempDir.exists() && tempDir.isDirectory()) {
            // Only direct children are deleted; a child directory that is not empty stays.
            String[] children = tempDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(tempDir, children[i]).delete();
                }
            }
        } else {
            // mkdir creates only the last segment, so this does nothing when saveFolder itself is
            // missing; the path is returned either way.
            tempDir.mkdir();
        }
        return tempDir.getAbsolutePath();
    }

    /**
     * A stored "folder" takes precedence over the default. If that folder can't be created, the
     * only writable removable mount (external storage when there is none or several) plus the
     * default name is used instead. The derived folder paths are rebuilt only after saveFolder has
     * its final value, so keep those assignments below the fallback.
     */
    public static void initFolders(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored value wins, even one that no longer exists; the checks below handle that
        // case.
        if (prefs.contains("folder")) saveFolder = prefs.getString("folder", saveFolder);

        File file = new File(saveFolder);
        if (!file.exists() && !file.mkdir()) {
            String mounts = getExternalStorageMounts();
            // For example, a single mount "/mnt/media_rw/sdcard1" gives
            // "/mnt/media_rw/sdcard1/GifAnimeFiles", while an empty result or "a, b" gives the
            // external storage root plus the same name.
            saveFolder = (mounts.isEmpty() || mounts.contains(", ") ? Environment.getExternalStorageDirectory().getPath() : mounts) + File.separator + defaultFolderName;
            file = new File(saveFolder);
            // The result of this mkdir is not checked, so saveFolder keeps the fallback path even
            // if it could not be created.
            file.mkdir();
        }

        // The resolved folder is written back so the next start reads the same folder.
        saveFolderPreference(context, saveFolder);

        tempFolder = saveFolder + File.separator + ".temp";
        dataFolder = saveFolder + File.separator + ".data";
        giphyFolder = saveFolder + File.separator + ".giphy";
        videoFolder = saveFolder + File.separator + ".video";
        Logger.logDebug("app.log", "SAVE_FOLDER = " + saveFolder);
    }

    public static boolean getBooleanPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as false; getIntPref and getLongPref likewise default to zero.
        return prefs.getBoolean(key, false);
    }

    public static boolean isGifFile(String filePath) {
        if (filePath == null) {
            return false;
        } else {
            // The split is on literal dots and the last piece is compared, so "clip.GIF" and even
            // a bare "gif" return true.
            String[] split = filePath.split("\\.");
            String ext = split[split.length - 1];

            return ext.equalsIgnoreCase("gif");
        }
    }

    public static int getIntPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

    public static int getVideoDuration(String filePath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);

            // The duration comes back as a string of milliseconds; when the metadata has none, the
            // result is 0.
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int millSecond = 0;

            if (durationStr != null) {
                millSecond = Integer.parseInt(durationStr);
            }

            return millSecond;
        } finally {
            // Releasing in finally frees the retriever whether the read returns or throws.
            mmr.release();
        }
    }

    public static void deleteTempFolder() {
        File tempDir = new File(tempFolder);
        if (tempDir.exists() && tempDir.isDirectory()) {
            String[] children = tempDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    new File(tempDir, children[i]).delete();
                }
            }
            // Deleting the folder fails while any child that could not be deleted remains.
            tempDir.delete();
        }
    }

    public static void loadSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Each setting is either read from preferences or, when absent, written back with its
        // current value, so after the first run all four keys exist.
        if (sharedPref.contains("frame"))
            maxFrame = sharedPref.getInt("frame", maxFrame);
        else
            editor.putInt("frame", maxFrame);
        if (sharedPref.contains("outputSize"))
            maxSize = Integer.parseInt(sharedPref.getString("outputSize", maxSize + ""));
        else
            editor.putString("outputSize", maxSize + "");

        if (sharedPref.contains("bg_gif"))
            bgGifColor = Color.parseColor(sharedPref.getString("bg_gif", String.format("#%08X", bgGifColor)));
        else
            editor.putString("bg_gif", String.format("#%08X", bgGifColor));
        if (sharedPref.contains("language")) {
            language = sharedPref.getString("language", language);
        } else {
            editor.putString("language", language);
        }
        // apply writes the defaults in the background; the static fields already hold the values
        // used.
        editor.apply();

        Logger.logDebug("app.log", "MAX_FRAME = " + maxFrame + ", MAX_SIZE = " + maxSize
                + ", BACKGROUND_GIF = " + bgGifColor + ", LANGUAGE = " + language);
    }

    public static long getLongPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, 0L);
    }

    public static String getGiphyFolder() {
        String path = giphyFolder;
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // An empty .nomedia file tells media scanners to skip this folder, so downloaded files
        // stay out of the gallery.
        File nomedia = new File(path + File.separator + ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return folder.getAbsolutePath();
    }

    public static String getGiphyFilePath(String fileName) {
        // Going through getGiphyFolder creates the folder and its .nomedia file as a side effect;
        // getOriginalGifPath does the same.
        return getGiphyFolder() + File.separator + fileName + ".gif";
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string, so only "true" in any case enables it; a missing key counts as
        // enabled.
        return Boolean.parseBoolean(prefs.getString("turn_on_notification", "true"));
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as an empty string.
        return prefs.getString(key, "");
    }

    public static String getOriginalGifPath(String fileName) {
        return getGiphyFolder() + File.separator + fileName + "_original.gif";
    }

    public static void deleteGiphyFolder() {
        File giphyDir = new File(giphyFolder);
        if (giphyDir.exists() && giphyDir.isDirectory()) {
            String[] children = giphyDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    new File(giphyDir, children[i]).delete();
                }
            }
            giphyDir.delete();
        }
    }

    /**
     * Returns false exactly once, on the first call, and true on every call after that. The flag
     * lives in the separate "pelteto" file under the key "videtogif" as spelled. commit writes
     * it before returning.
     */
    public static boolean markPelteToShown(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("pelteto", Context.MODE_PRIVATE);
        if (!prefs.contains("videtogif")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("videtogif", true);
            editor.commit();
            return false;
        }
        return true;
    }

    public static String getVideoFolder() {
        String path = videoFolder;
        File folder = new File(path);
        if (!folder.exists()) {
            // Unlike getGiphyFolder, no .nomedia file is created here.
            folder.mkdir();
        }

        return folder.getAbsolutePath();
    }

    public static void addVideoToMediaStore(Context context, String path) throws IOException {
        File file = new File(path);
        long dateTaken = System.currentTimeMillis();
        long dateAdded = dateTaken / 1000;
        // The 13 is only the initial capacity of the map.
        ContentValues values = new ContentValues(13);
        values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        // DATE_MODIFIED and DATE_ADDED take seconds and DATE_TAKEN milliseconds.
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, dateAdded);
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        // The duration is read before the insert, so an IOException from it leaves the method
        // before anything is registered or broadcast.
        values.put(MediaStore.Video.VideoColumns.DURATION, AppUtils.getVideoDuration(file.getPath()));
        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Same one-time pattern as markPelteToShown, under the key "camera".
     */
    public static boolean markCameraShown(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("pelteto", Context.MODE_PRIVATE);
        if (!prefs.contains("camera")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("camera", true);
            editor.commit();
            return false;
        }
        return true;
    }

    public static void deleteVideoFolder() {
        File videoDir = new File(videoFolder);
        if (videoDir.exists() && videoDir.isDirectory()) {
            String[] children = videoDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    new File(videoDir, children[i]).delete();
                }
            }
            videoDir.delete();
        }
    }

    public static void openAppInMarket(Context context, String packageName) {
        try {
            // The market scheme opens a store app; when no app handles it, the web page for the
            // same package is opened instead, and that second start is not guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean hasStoragePermission(Context context) {

        if (context != null) {
            // Both read and write access must be granted for true; a null context gives false.
            final int perm_write_external = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int perm_read_external = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return (perm_read_external == PackageManager.PERMISSION_GRANTED && perm_write_external == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    public static String getTimestampName() {
        String FORMAT = "yyyy.MM.dd_HH.mm.ss";
        // The pattern uses dots and an underscore instead of colons or spaces, so the name fits in
        // a file name; it follows the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        return sdf.format(new Date(System.currentTimeMillis())).trim();
    }

    public static void hideKeyboard(Context context) {
        // context must be an Activity; without a focused view nothing is hidden.
        if (((Activity) context).getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) ((Activity) context)
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(((Activity) context)
                            .getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    public static boolean requiresRuntimePermissions() {
        // Also true when the release string starts with "M", besides API level M or above.
        return Build.VERSION.RELEASE.startsWith("M") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean requiresFileProvider() {
        // Also true when the release string starts with "N", besides API level N or above.
        return Build.VERSION.RELEASE.startsWith("N") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasCameraPermission(Context context) {
        // Below runtime permissions the camera permission is granted at install, so true is
        // returned without a check; canDrawOverlay treats overlays the same way.
        if (requiresRuntimePermissions()) {
            return (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean canDrawOverlay(Context context) {
        if (requiresRuntimePermissions()) {
            return Settings.canDrawOverlays(context);
        } else {
            return true;
        }
    }

    private static float getDensityScale(Context context) {
        // 160 is Android's baseline dpi, so this is the physical horizontal scale rather than the
        // rounded density bucket.
        return context.getResources().getDisplayMetrics().xdpi / 160f;
    }
}
