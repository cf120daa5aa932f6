/*
 * Works out the first trigger time and repeat interval for a reminder at a whole hour, either
 * daily or weekly. The result is passed to AlarmManager.setRepeating.
 */
package com.nh.sourcecandidate;

import android.app.AlarmManager;

import java.util.Calendar;

final class NoticeSchedule {
    final long triggerMillis;
    final long repeatMillis;

    private NoticeSchedule(long triggerMillis, long repeatMillis) {
        this.triggerMillis = triggerMillis;
        this.repeatMillis = repeatMillis;
    }

    // weekday 0 means every day, otherwise a Calendar.DAY_OF_WEEK value for a weekly notice
    static NoticeSchedule repeating(long nowMillis, int hour, int weekday, Calendar template) {
        // Cloned so the caller's Calendar, with its time zone and week settings, is left
        // unchanged.
        Calendar calendar = (Calendar) template.clone();
        calendar.setTimeInMillis(nowMillis);
        if (weekday != 0) calendar.set(Calendar.DAY_OF_WEEK, weekday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Only a time strictly in the past is moved forward. For example, at 21:00 with hour 20
        // and weekday 0, today's 20:00 has passed, so the first trigger is 20:00 tomorrow.
        if (nowMillis > calendar.getTimeInMillis()) calendar.add(weekday == 0 ? Calendar.DAY_OF_YEAR : Calendar.WEEK_OF_YEAR, 1);
        return new NoticeSchedule(calendar.getTimeInMillis(),
                weekday == 0 ? AlarmManager.INTERVAL_DAY : 7 * AlarmManager.INTERVAL_DAY);
    }
}
