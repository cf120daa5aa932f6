/*
 * Exercises reminder scheduling the way native code reaches it, through
 * NativePlatform.switchNotice(index, on, seconds) and NativePlatform.noticeOff, and checks what
 * lands in the shadowed AlarmManager and NotificationManager. Each test first sets the
 * POST_NOTIFICATIONS grant on the shadow application, because the scheduling calls read it at call
 * time. Alarms are then looked up by the request code of their PendingIntent. Firing an alarm and
 * idling the main looper shows the notification it posts. The last test calls
 * NoticeSchedule.repeating directly with fixed UTC instants, so its expected times do not depend
 * on the machine's clock or zone.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nh.ota.OtaBridge;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 9: reminders, called through NativePlatform as the native game does. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Storage key through which OtaBridge reports the notification permission as "denied" or
     * "granted" and accepts "request" to ask for it.
     */
    private static final String PERMISSION_KEY = "__nh_notifications_permission__";
    private Application app;
    private ActivityController<SourceGameActivity> controller;
    private SourceGameActivity game;
    /**
     * Shadows of the system services, fetched for each test after the activity is set up; they
     * list registered alarms and posted notifications.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    /**
     * AppRun.host() runs before the activity is built, and setup() takes SourceGameActivity
     * through create, start and resume; game is the activity later checked for the permission
     * request.
     */
    @Before
    public void start() throws Exception {
        AppRun.host();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(SourceGameActivity.class).setup();
        game = controller.get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Tears the activity down after every test so that none stays alive into the next.
     */
    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    /**
     * Sets the grant state only for the calls that follow; a test can flip it between calls, as
     * the denied-permission test does after scheduling.
     */
    private void allow(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Finds the scheduled alarm whose PendingIntent has this request code, or null when none does;
     * if several share the code, the first one listed wins.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) return alarm;
        }
        return null;
    }

    /**
     * Checks a repeating alarm against the current clock and default time zone: wakeup RTC type,
     * the given interval, a trigger no more than one interval ahead, exactly hour:00:00, and the
     * weekday unless weekday is 0. For a daily alarm at 20 checked at 21:30, the trigger must be
     * tomorrow at 20:00, within 24 hours.
     */
    private static void assertAt(ScheduledAlarm alarm, int hour, int weekday, long repeat) {
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(repeat, alarm.interval);
        assertTrue(alarm.triggerAtTime >= now && alarm.triggerAtTime <= now + repeat);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        // Minute and second are never negative, so a zero sum means both are zero.
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        if (weekday != 0) assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void villageRemindersRepeatAtEightDailyAndThreeOnWeekendsAndTurnOff() {
        allow(true);
        // Index 0 with delay 0 registers three repeating alarms: request code 1020 daily at 20:00,
        // and 1615 and 1715 weekly at 15:00 on Saturday and on Sunday.
        NativePlatform.switchNotice(0, true, 0);
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertAt(alarm(1020), 20, 0, AlarmManager.INTERVAL_DAY);
        assertAt(alarm(1615), 15, Calendar.SATURDAY, 7 * AlarmManager.INTERVAL_DAY);
        assertAt(alarm(1715), 15, Calendar.SUNDAY, 7 * AlarmManager.INTERVAL_DAY);
        // Switching index 0 off cancels all three.
        NativePlatform.switchNotice(0, false, 0);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void staminaReminderFiresOnceAndPostsNotificationThatOpensStartup() throws Exception {
        allow(true);
        long before = System.currentTimeMillis();
        // Index 2 takes its delay in seconds: 5400 s becomes one alarm 5,400,000 ms (90 minutes)
        // ahead with interval 0, so it fires once.
        NativePlatform.switchNotice(2, true, 5400);
        ScheduledAlarm alarm = alarm(3001);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(0, alarm.interval);
        // The trigger is bounded by the clock read before and after the call, because the code
        // reads its own time in between.
        assertTrue(alarm.triggerAtTime >= before + 5_400_000L
                && alarm.triggerAtTime <= System.currentTimeMillis() + 5_400_000L);
        alarms.fireAlarm(alarm);
        // The broadcast sent by fireAlarm is handled only when the main looper runs, so the looper
        // is idled before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id equals the alarm's request code, 3001.
        Notification notice = shown.getNotification(3001);
        assertEquals("game-reminders", notice.getChannelId());
        assertEquals("The stamina is fully recovered. Let's prepare for the fight!",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records the started activity on the shadow application.
        notice.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void clanWarReminderGoesThroughNotificationsBridge() {
        allow(true);
        long before = System.currentTimeMillis();
        // Index 4 with 600 s schedules request code 5001 ten minutes ahead; its PendingIntent
        // carries an explicit NoticeReceiver intent with the text in the message extra.
        NativePlatform.switchNotice(4, true, 600);
        ScheduledAlarm alarm = alarm(5001);
        assertTrue(alarm.triggerAtTime >= before + 600_000L
                && alarm.triggerAtTime <= System.currentTimeMillis() + 600_000L);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NoticeReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("Clan War is starting! Gather your clan and join the battle.",
                sent.getStringExtra("message"));
        NativePlatform.switchNotice(4, false, 0);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void enablingWithoutPermissionCancelsEveryReminderAndSchedulesNothing() {
        // Runs twice, first enabling index 1 while denied and then index 4. Each round first
        // schedules index 0 and index 3 while granted, so the check shows that a denied enable
        // also cancels reminders of other indices.
        for (int index : new int[] {1, 4}) {
            allow(true);
            NativePlatform.switchNotice(0, true, 0);
            NativePlatform.switchNotice(3, true, 60);
            allow(false);
            // Clearing the log lets the check below see only the line written by the denied call.
            ShadowLog.clear();
            NativePlatform.switchNotice(index, true, 60);
            assertEquals(0, alarms.getScheduledAlarms().size());
            assertTrue(ShadowLog.getLogsForTag("NH-SourceHost").stream().anyMatch(
                    item -> item.msg.equals("NH_SOURCE_NOTIFICATION_PERMISSION_REQUIRED")));
        }
    }

    @Test
    public void noticeOffCancelsEveryAlarmAndShownReminder() {
        allow(true);
        // Indices 0 to 4, each with 60 s, together register eight alarms.
        for (int index = 0; index <= 4; index++) NativePlatform.switchNotice(index, true, 60);
        assertEquals(8, alarms.getScheduledAlarms().size());
        // Firing 5001 leaves one posted notification, which noticeOff must remove along with every
        // alarm.
        alarms.fireAlarm(alarm(5001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.size());
        NativePlatform.noticeOff();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shown.size());
    }

    @Test
    public void permissionKeyReadsDeniedThenGrantedAfterRequest() {
        allow(false);
        // With the permission denied, reading the key gives "denied"; writing "request" returns
        // true and makes the activity request POST_NOTIFICATIONS.
        assertEquals("denied", OtaBridge.onReadStorage(PERMISSION_KEY));
        assertTrue(OtaBridge.onStorage(PERMISSION_KEY, "request"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        allow(true);
        // The read follows the current grant, so it turns to "granted" without another request; a
        // different key reads null.
        assertEquals("granted", OtaBridge.onReadStorage(PERMISSION_KEY));
        assertNull(OtaBridge.onReadStorage("__nh_notifications_other__"));
    }

    @Test
    public void outOfRangeReminderThrows() {
        allow(true);
        // Each row is {index, seconds}: indices -1 and 5 fall outside 0 to 4, and a negative delay
        // is rejected. None of them leaves an alarm behind.
        for (int[] call : new int[][] {{-1, 0}, {5, 0}, {2, -1}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> NativePlatform.switchNotice(call[0], true, call[1]));
        }
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void scheduleMovesPastTimesADayOrAWeek() {
        // Both calendars use UTC, so the instants below are exact; Locale.US weeks start on Sunday
        // and Locale.UK weeks on Monday.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        Calendar mondayFirst = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        long monday = 1_704_067_200_000L; // Monday 2024-01-01 00:00 UTC
        long hour = 3_600_000L, day = 24 * hour, week = 7 * day;
        // {now, hour, weekday, expected trigger}
        long[][] cases = {
                {monday + 19 * hour, 20, 0, monday + 20 * hour},
                {monday + 21 * hour, 20, 0, monday + day + 20 * hour},
                {monday + 20 * hour, 20, 0, monday + 20 * hour},
                {monday, 15, Calendar.SATURDAY, monday + 5 * day + 15 * hour},
                {monday + 5 * day + 16 * hour, 15, Calendar.SATURDAY, monday + 12 * day + 15 * hour},
                {monday + 6 * day + 10 * hour, 15, Calendar.SUNDAY, monday + 6 * day + 15 * hour},
                {monday + 6 * day + 16 * hour, 15, Calendar.SUNDAY, monday + 13 * day + 15 * hour},
        };
        for (long[] c : cases) {
            // Hour and weekday are stored as longs in the rows and cast back; weekday 0 means
            // daily.
            NoticeSchedule schedule = NoticeSchedule.repeating(c[0], (int) c[1], (int) c[2], utc);
            // A time already past the hour moves one day on for daily reminders and one week on
            // for weekly ones, while a now exactly on the hour is kept. For example, monday + 21h
            // at hour 20 gives monday + 1 day + 20h, and Saturday 16:00 at hour 15 gives the next
            // Saturday, monday + 12 days + 15h.
            assertEquals(c[3], schedule.triggerMillis);
            // The repeat is one day for weekday 0 and one week otherwise.
            assertEquals(c[2] == 0 ? day : week, schedule.repeatMillis);
        }
        // Sunday with a week that starts on Monday: that week's Saturday is past, so next week's.
        assertEquals(monday + 12 * day + 15 * hour, NoticeSchedule.repeating(
                monday + 6 * day + 10 * hour, 15, Calendar.SATURDAY, mondayFirst).triggerMillis);
        // With Locale.US that Sunday starts a new week, and the answer is still the same Saturday,
        // so the locale's first weekday does not change the result.
        assertEquals(monday + 12 * day + 15 * hour, NoticeSchedule.repeating(
                monday + 6 * day + 10 * hour, 15, Calendar.SATURDAY, utc).triggerMillis);
    }
}
