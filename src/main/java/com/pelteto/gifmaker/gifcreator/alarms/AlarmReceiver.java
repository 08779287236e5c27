/*
 * Handles the daily alarm broadcast. It reschedules the next alarm and, if notifications are
 * enabled, posts a notification showing a strip of thumbnails of media modified today. onReceive
 * keeps the broadcast alive with goAsync. A background thread then queries MediaStore for today's
 * newest images and then videos, up to seven in total, and draws their thumbnails and an extra
 * icon side by side into one bitmap. The thread signals the Handler created in onReceive's thread,
 * which posts the notification if a strip was made and then finishes the pending result. Context,
 * strip, handler and pending result are shared fields set before the thread starts.
 */
package com.pelteto.gifmaker.gifcreator.alarms;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Thumbnail edge in pixels for the Glide loads, and the height of the strip.
     */
    private final int thumbSize = 96;
    /**
     * Gap between thumbnails, given in dp and converted to pixels in onReceive; at density 3.0 it
     * becomes 9 px.
     */
    private int spacing = 3;
    /**
     * Both media queries read only the file path column.
     */
    private final String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};

    private Context context;
    private Bitmap thumbnailStrip;
    private Handler handler;
    /**
     * Comes from goAsync and is finished by the handler when the loader's message arrives.
     */
    private PendingResult pendingResult;

    private void startThumbnailLoad() {
        // Created on onReceive's thread, so handleMessage and the notification run there rather
        // than on the loader thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The loader's done signal, sent whether or not a strip was built.
                    case 1234:
                        if (thumbnailStrip != null) {
                            // thumbnailStrip stays null when at most one media file from today was
                            // found, or when no thumbnail or icon could be decoded.
                            showNotification();
                        }
                        // The broadcast ends only now, so the process is kept until this point.
                        pendingResult.finish();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };

        new Thread(new ThumbnailStripLoader()).start();
    }

    private void showNotification() {
        Logger.logTrace("notification", "visible");

        RemoteViews notifiView = new RemoteViews(context.getPackageName(),
                R.layout.notification_custom_view);
        notifiView.setTextViewText(R.id.notifi_time, AlarmScheduler.currentTimeText());
        notifiView.setTextViewText(R.id.notifi_title, context.getResources()
                .getString(R.string.notification_alarm_title_2));
        notifiView.setImageViewBitmap(R.id.notifi_image, thumbnailStrip);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_24dp)
                .setContent(notifiView)
                .setContentIntent(ImagePicker.getPendingIntent(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The fixed id 1654 makes each alarm replace the previous notification instead of adding
        // another.
        notificationManager.notify(1654, builder.build());
    }

    public void sendMessage(int what) {
        // obtainMessage ties the message to the handler, so sendToTarget delivers it on the
        // handler's thread. This works only after startThumbnailLoad has created the handler.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.sendToTarget();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("AlarmReceiver onReceive");

        this.context = context;
        spacing = (int) (spacing * this.context.getResources().getDisplayMetrics().density);

        // Rescheduling runs on every broadcast, before the notification check, so the daily alarm
        // continues even with notifications off.
        AlarmScheduler.scheduleDaily(context);

        boolean isNotificationEnabled = AppUtils.isNotificationEnabled(context);
        if (isNotificationEnabled) {
            // goAsync lets onReceive return while the loader runs. Without it the process could be
            // stopped before the notification is posted.
            pendingResult = goAsync();
            startThumbnailLoad();
        }
    }

    private class ThumbnailStripLoader implements Runnable {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            if (!Thread.interrupted()) {
                // Sorted by date added in ascending order and read from the last row backwards, so
                // the newest rows are visited first.
                Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_ADDED);
                // A null cursor still sends the done message, so the pending broadcast is
                // finished.
                if (c == null) {
                    sendMessage(1234);
                    return;
                }

                ArrayList<String> images = new ArrayList<String>();
                ArrayList<String> videos = new ArrayList<String>();

                if (c.moveToLast()) {
                    do {
                        if (Thread.interrupted()) return;
                        String path = c.getString(c.getColumnIndex(projection[0]));
                        if (path != null) {
                            File f = new File(path);
                            // Only files that exist and were modified today count. The loop stops
                            // at seven or at the first row.
                            if (f.exists() && AlarmScheduler.isSameDay(f.lastModified())) {
                                images.add(path);
                            }
                        }

                    } while ((images.size() < 7) && c.moveToPrevious());
                }
                c.close();

                // Videos only fill the places the images left, up to seven in total.
                if (images.size() < 7) {
                    c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, MediaStore.Video.Media.DATE_ADDED);

                    if (c != null) {
                        if (c.moveToLast()) {
                            do {
                                if (Thread.interrupted()) return;
                                String path = c.getString(c.getColumnIndex(projection[0]));
                                if (path != null) {
                                    File f = new File(path);
                                    if (f.exists() && AlarmScheduler.isSameDay(f.lastModified())) {
                                        videos.add(path);
                                    }
                                }

                            } while (((images.size() + videos.size() < 7)) && c.moveToPrevious());
                        }
                        c.close();
                    }
                }

                // A strip needs at least two media files. For example, 3 images and 1 video give 5
                // slots, the extra one for the icon.
                if (images.size() + videos.size() > 1) {
                    Bitmap bitmaps[] = new Bitmap[images.size() + videos.size() + 1];
                    int x = 0, index = 0, width = 0;
                    for (String path : images) {
                        try {
                            // get() blocks until the center-cropped bitmap is ready, which is why
                            // this runs off the main thread. A failed load is skipped and leaves
                            // no gap.
                            Bitmap bitmap = Glide.with(context).load(path)
                                    .asBitmap().centerCrop().override(thumbSize, thumbSize)
                                    .into(thumbSize, thumbSize).get();
                            if (bitmap == null) continue;
                            bitmaps[index++] = bitmap;
                            // Each bitmap adds its width plus spacing, so the total includes a gap
                            // after the last one; three 96 px thumbnails with 9 px spacing give
                            // 315 px.
                            width += bitmap.getWidth() + spacing;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for (String path : videos) {
                        // Video frames come from the platform's micro thumbnail rather than Glide;
                        // null ones are skipped.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                        if (bitmap == null) continue;
                        bitmaps[index++] = bitmap;
                        width += bitmap.getWidth() + spacing;
                    }

                    try {
                        // The drawable icon goes last, after all media thumbnails.
                        Bitmap icon = Glide.with(context)
                                .load(Integer.valueOf(R.drawable.ic_extra_thumb_notifi))
                                .asBitmap().centerCrop().override(thumbSize, thumbSize).into(thumbSize, thumbSize).get();
                        if (icon != null) {
                            bitmaps[index++] = icon;
                            width += icon.getWidth() + spacing;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.logInfo("number image = " + (images.size() + videos.size()) + ", width = "
                            + width);

                    // index counts only the bitmaps actually decoded, and x advances by the same
                    // amounts that were added to width.
                    if (index > 0) {
                        thumbnailStrip = Bitmap.createBitmap(width, thumbSize,
                                Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(thumbnailStrip);
                        for (int i = 0; i < index; i++) {
                            canvas.drawBitmap(bitmaps[i], x, 0, null);
                            x += bitmaps[i].getWidth() + spacing;
                        }
                    }
                }

                // Sent after the strip is built, so the handler sees the finished bitmap.
                sendMessage(1234);

                if (Thread.interrupted()) return;
            }
        }
    }
}
