/*
 * Two steps around the system's capture consent screen: start opens it for a result under 4242,
 * and handleResult, fed from the activity's onActivityResult, passes an accepted grant on to
 * RecorderService.
 */
package com.pelteto.gifmaker.gifcreator.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * Asks the system for a screen capture under 4242 and hands the granted result to RecorderService.
 */
public class ScreenCapture {

    public static void start(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), 4242);
    }

    public static void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A refusal, another request code, missing data or a recording that is already running
        // ends here.
        if (requestCode != 4242 || resultCode != Activity.RESULT_OK || data == null || RecorderService.isRecording) return;
        Intent intent = new Intent(activity, RecorderService.class);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("result_data", data);
        // From O on, the service must be started as a foreground service; it calls startForeground
        // itself in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
        else activity.startService(intent);
    }
}
