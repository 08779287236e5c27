package com.pelteto.gifmaker.gifcreator.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.activities.SettingsActivity;
import com.pelteto.gifmaker.gifcreator.imagepicker.AlbumSelectActivity;

/**
 * Starts the screens whose results the callers read. Request codes: 1101 device video, 1109
 * camera video, 1110 overlay permission; pickImages and pickGif take the caller's code.
 */
public class ImagePicker {

    /**
     * The result's data Uri is the chosen video.
     */
    public static void pickVideo(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 1101);
    }

    /**
     * Up to limit images; the result holds them in the "images" extra.
     */
    public static void pickImages(Activity activity, int limit, int requestCode) {
        Intent intent = new Intent(activity, AlbumSelectActivity.class);
        intent.putExtra("limit", limit);
        intent.putExtra("gif", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * One GIF; the result holds it in the "images" extra.
     */
    public static void pickGif(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AlbumSelectActivity.class);
        intent.putExtra("limit", 1);
        intent.putExtra("gif", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Records a video; the result's data Uri is the recording.
     */
    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1109);
    }

    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1110);
    }

    /**
     * The app's own settings screen.
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * The system's details page of this app, where its permissions are granted.
     */
    public static void openSystemSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Opens the home screen with its "create new" options.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", true);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The user agreed to rate the app, so the exit dialog stops asking.
     */
    public static void onRateAppConfirmed(Context context) {
        AppUtils.putBooleanPref(context, "rate_app", true);
    }
}
