/*
 * Checks the daily 21:00 reminder under Robolectric: when it is scheduled, what it posts, and how
 * it is set again. clockAt fakes the local time by installing a default time zone whose offset
 * makes "now" the chosen time of day, and it returns that day's 21:00 in epoch ms. picture()
 * writes a small PNG and registers it in the media rows with the file's own date. The tests check
 * the alarm home schedules, the notification and the tap that opens the create options, that the
 * broadcast stays open until the notification is posted, and rescheduling across a daylight-saving
 * change. restoreZone puts the default zone back because these tests change it for the whole JVM.
 */
package com.pelteto.gifmaker.gifcreator.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.dialog.CreateNewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.MediaStoreRows;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.addMedia;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The shadow of the app's AlarmManager, through which the tests inspect scheduled alarms and
     * fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a time zone where it is now the given local time; returns today's 21:00. */
    private static long clockAt(long timeOfDay) {
        long now = System.currentTimeMillis();
        // The offset makes local time equal timeOfDay exactly, down to the ms. It is folded into
        // the range -12 h to +12 h: if UTC reads 04:00 and 21:00 is wanted, the offset is 17 h,
        // which becomes -7 h.
        long offset = Math.floorMod(timeOfDay - now, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "Test"));
        // Local now is timeOfDay, so adding 21 h minus timeOfDay gives today's 21:00:00.000. For
        // 12:05:05 that is 8 h 54 min 55 s ahead.
        return now + 21 * HOUR - timeOfDay;
    }

    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        // The date added is the file's modification time in seconds, which places the picture on
        // today.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath(), file.lastModified() / 1000);
    }

    @Test
    public void dailyAlarmPostsTodaysPicturesAndOpensTheCreateOptions() throws Exception {
        long nine = clockAt(12 * HOUR + 5 * 60000 + 5000); // 12:05:05
        MediaStoreRows.install();
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM");
        picture(new File(pictures, "one.png"));
        picture(new File(pictures, "two.png"));
        startHome(null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Starting home must schedule the alarm for exactly today's 21:00.
        assertEquals(nine, alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously after the alarm fires, hence the wait on its
        // id.
        waitFor(() -> shadowOf(manager).getNotification(1654) != null);
        Notification notification = shadowOf(manager).getNotification(1654);
        TextView time = (TextView) notification.contentView.apply(app, null).findViewById(R.id.notifi_time);
        // The notification's time view shows the current local time, 12:05, without seconds.
        assertEquals("12:05PM", time.getText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting home with the tap's intent opens the create dialog.
        startHome(tap);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CreateNewDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theAlarmBroadcastLastsUntilItsNotificationIsPosted() throws Exception {
        MediaStoreRows.install();
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM");
        picture(new File(pictures, "one.png"));
        picture(new File(pictures, "two.png"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays null until the result receiver runs. That lets waitFor tell "not run yet" apart
        // from "ran without a notification".
        Boolean[] postedWhenDone = {null};
        // The result receiver of an ordered broadcast runs only once AlarmReceiver's broadcast is
        // done. The notification must already exist at that moment.
        app.sendOrderedBroadcast(new Intent(app, AlarmReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postedWhenDone[0] = shadowOf(manager).getNotification(1654) != null;
            }
        }, null, 0, null, null);
        waitFor(() -> postedWhenDone[0] != null);
        assertEquals(Boolean.TRUE, postedWhenDone[0]);
    }

    @Test
    public void alarmFiredAtNineIsSetAgainForTomorrow() {
        AppUtils.putStringPref(app, "turn_on_notification", "false");
        // 21:00:00.300 is 300 ms after today's alarm, which clockAt returns as nine.
        long nine = clockAt(21 * HOUR + 300); // 21:00:00.300, just after today's alarm
        AppUtils.putLongPref(app, "today_alarm", nine);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(nine + DAY, alarms.getNextScheduledAlarm().triggerAtTime);

        // So too on the evening before the clocks go forward, when tomorrow's 21:00 is 23 h away.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        int month = tomorrow.get(Calendar.MONTH);
        // Keeps today's offset but starts daylight saving at 02:00 tomorrow (a day-of-week of 0
        // picks that exact date) and ends it six months later. Tomorrow's 21:00 is then one hour
        // closer than 24 h, which is why nine + DAY - HOUR is expected.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "Test", month,
                tomorrow.get(Calendar.DAY_OF_MONTH), 0, (int) (2 * HOUR), (month + 6) % 12, 1, 0, (int) (2 * HOUR)));
        AppUtils.putLongPref(app, "today_alarm", nine);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(nine + DAY - HOUR, alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
