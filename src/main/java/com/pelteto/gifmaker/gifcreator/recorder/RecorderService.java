/*
 * Runs a screen recording as a foreground service. onStartCommand builds an H.264 MPEG-4
 * MediaRecorder and turns the intent's grant into a MediaProjection. It mirrors the screen into
 * the recorder's surface through a virtual display and puts a red stop button over other apps.
 * Either that button or a stop from the system leads to stopRecording, which tears everything down
 * and opens MainActivity with the file path, or with null when no video was written. The static
 * isRecording flag is shared with ScreenCapture and guards against a second start and a second
 * stop.
 */
package com.pelteto.gifmaker.gifcreator.recorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen into the video folder through the projection ScreenCapture was granted. A
 * button drawn over other apps stops it; the recording then opens in MainActivity under the
 * screen_recorder_url extra.
 */
public class RecorderService extends Service implements View.OnClickListener {

    /**
     * Static so that ScreenCapture can refuse a new grant while a recording runs; it is set only
     * after the recorder has started, and cleared first in stopRecording.
     */
    public static boolean isRecording = false;

    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private View stopButton;
    private String path;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start, or a start without the grant intent, does nothing; START_NOT_STICKY
        // keeps the system from recreating the service with a null intent.
        if (isRecording || intent == null) return START_NOT_STICKY;
        // A capture must run in a foreground service from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("recorder", getString(R.string.screen_recording), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1655, new NotificationCompat.Builder(this, "recorder")
                .setSmallIcon(R.drawable.ic_notification_24dp)
                .setContentTitle(getString(R.string.screen_recording)).build());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = dm.widthPixels / 2 * 2;
        // Integer division and then doubling drops an odd last pixel: for example, 1081 becomes
        // 540 * 2 = 1080.
        int height = dm.heightPixels / 2 * 2;
        path = AppUtils.getVideoFolder() + File.separator + "screen_" + System.currentTimeMillis() + ".mp4";
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(30);
        // 5 * 1024 * 1024 = 5,242,880 bits per second.
        recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        recorder.setOutputFile(path);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The result code and data are the ones ScreenCapture put into the intent.
        projection = manager.getMediaProjection(intent.getIntExtra("result_code", 0), (Intent) intent.getParcelableExtra("result_data"));
        try {
            // prepare must succeed before getSurface is called below; a failure is turned into a
            // null projection so that one branch does the cleanup.
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.logError("RecorderService", String.valueOf(e));
            projection = null;
        }
        // Reached when prepare failed or no projection came back: the recorder is freed and the
        // service ends without a display or a button.
        if (projection == null) {
            recorder.release();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stopped from the system too (the status bar's cast tile, another capture).
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, null);
        // Mirrors the screen at the device density into the recorder's input surface, so frames
        // reach the encoder from here on.
        display = projection.createVirtualDisplay("GifRecorder", width, height, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
        isRecording = true;

        TextView button = new TextView(this);
        button.setText(R.string.stop_recording);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.RED);
        button.setPadding(24, 16, 24, 16);
        button.setOnClickListener(this);
        // TYPE_APPLICATION_OVERLAY is the overlay window type from O on and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input to the apps underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(button, params);
        stopButton = button;
        return START_NOT_STICKY;
    }

    @Override
    public void onClick(View v) {
        stopRecording();
    }

    private void stopRecording() {
        // The guard matters because projection.stop() below fires the registered onStop, which
        // calls this method again; with the flag already false, that second call returns at once.
        if (!isRecording) return;
        isRecording = false;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(stopButton);
        display.release();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame arrived: there is no video.
            new File(path).delete();
            // This null is what MainActivity then receives under screen_recorder_url.
            path = null;
        }
        recorder.release();
        projection.stop();
        // true also removes the notification started in onStartCommand.
        stopForeground(true);
        stopSelf();
        Intent intent = new Intent(this, MainActivity.class);
        // A service has no task of its own, so the activity has to start in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("screen_recorder_url", path);
        startActivity(intent);
    }
}
