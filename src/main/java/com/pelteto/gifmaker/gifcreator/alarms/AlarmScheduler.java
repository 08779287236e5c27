package com.pelteto.gifmaker.gifcreator.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.util.Calendar;

public class AlarmScheduler {
    /**
     * 75600 is 21 × 3600 seconds. From 21:00:00 on the clock is moved forward (25 − hour) hours into
     * the next day before being set to 21:00:00.000. For example, 22:30 plus 3 h gives 01:30, which
     * becomes 21:00 that day.
     */
    public static Calendar nextAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        int total = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);
        if (total >= 75600) { // 21h pm
            calendar.setTimeInMillis(System.currentTimeMillis() + (25 - calendar.get(Calendar.HOUR_OF_DAY)) * 60 * 60 * 1000);
        }
        // set 9pm
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static void scheduleDaily(Context context) {
        Calendar calendar = nextAlarmTime();
        if (needsScheduling(context, calendar)) {
            setAlarm(context, calendar);
        }
    }

    public static void setAlarm(Context context, Calendar alarmTime) {
        Logger.logInfo("set alarm calendar.getTimeInMillis() = " + alarmTime.getTimeInMillis() + ", " + System.currentTimeMillis());

        // The same request code and intent always give the same PendingIntent, so setting an alarm
        // replaces the previous one and does not add another.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            mgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pending);
        } catch (SecurityException e) {
            // Without permission the alarm is simply not set.
            e.printStackTrace();
        }
    }

    /**
     * Compares year and day-of-year in the default time zone.
     */
    public static boolean isSameDay(long mills) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(mills);
        return (calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == calendar2
                .get(Calendar.DAY_OF_YEAR));
    }

    public static String currentTimeText() {
        Calendar calendar = Calendar.getInstance();
        // 12-hour clock with a padded minute: 21:05 gives "9:05PM", 12:05 gives "12:05PM".
        return (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)) + (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }

    /**
     * Returns whether we need to schedule the alarm. False if the stored alarm time lies
     * within the day before the given alarm time; otherwise the given time is stored and
     * true is returned.
     */
    public static boolean needsScheduling(Context context, Calendar alarmTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldSchedule = true;
        if (prefs.contains("today_alarm")) {
            long currentAlarmTime = prefs.getLong("today_alarm", 0L);
            // For example, 21:00 today stored for an alarm at 21:00 tomorrow lies exactly one
            // calendar day before it (23 or 25 h when the clocks change), outside the window, so
            // tomorrow's alarm is set. A stored time equal to the alarm time is not less than it,
            // so it is stored again and scheduled.
            Calendar dayBefore = (Calendar) alarmTime.clone();
            dayBefore.add(Calendar.DAY_OF_YEAR, -1);
            if ((currentAlarmTime > dayBefore.getTimeInMillis())
                    && (currentAlarmTime < alarmTime.getTimeInMillis())) {
                shouldSchedule = false;
            } else {
                prefs.edit().putLong("today_alarm", alarmTime.getTimeInMillis()).apply();
            }
        } else {
            prefs.edit().putLong("today_alarm", alarmTime.getTimeInMillis()).apply();
        }
        return shouldSchedule;
    }
}
