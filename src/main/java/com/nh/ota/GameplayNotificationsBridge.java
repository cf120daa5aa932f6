package com.nh.ota;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.nh.sourcecandidate.NoticeReceiver;

/**
 * Reminder permission key for the game's scripts, and the reminders NativePlatform leaves to this
 * class: cancelling all of them and the clan war reminder (index 4).
 */
public final class GameplayNotificationsBridge {
    private static final String PERMISSION = "__nh_notifications_permission__";
    private static final int PERMISSION_REQUEST = 5002;
    private static final int CLAN_WAR = 5001;
    private static final String CLAN_WAR_TEXT =
            "Clan War is starting! Gather your clan and join the battle.";
    // Every id NativePlatform schedules, then the clan war id set here.
    private static final int[] NOTICE_IDS = {1020, 1615, 1715, 2012, 2018, 3001, 4001, CLAN_WAR};
    private static volatile Activity current;

    private GameplayNotificationsBridge() {}

    static synchronized void attach(Activity owner) {
        current = owner;
    }

    static synchronized void detach(Activity owner) {
        // A late detach from an older activity must not drop the newer one.
        if (current == owner) current = null;
    }

    /**
     * Only the permission key is handled; read returns null for any other key so the next bridge
     * can answer it.
     */
    static String read(Activity owner, String key) {
        if (!PERMISSION.equals(key)) return null;
        Context context = owner != null ? owner : current;
        return context != null && canSchedule(context) ? "granted" : "denied";
    }

    static boolean write(Activity owner, String key, String value) {
        if (!PERMISSION.equals(key)) return false;
        Activity active = current;
        // The request needs the attached activity to show the system prompt; before SDK 33 there
        // is no runtime permission to ask for. The answer is learned by reading the key again.
        if ("request".equals(value) && active != null && !active.isFinishing()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && active.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            active.requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        }
        return true;
    }

    public static boolean canSchedule(Context context) {
        // From SDK 33 posting also needs the runtime grant, not just the app's notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled();
    }

    /** Stops every pending reminder alarm and removes any reminder already showing. */
    public static void cancelAll(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        for (int id : NOTICE_IDS) {
            alarms.cancel(noticeIntent(context, id, ""));
            notifications.cancel(id);
        }
    }

    /** Reminder index 4: a one-shot alarm interval seconds ahead, like indexes 2 and 3. */
    public static void legacyClanWar(Context context, boolean enabled, int interval) {
        if (enabled && !canSchedule(context)) {
            cancelAll(context);
            Log.i("NH-SourceHost", "NH_SOURCE_NOTIFICATION_PERMISSION_REQUIRED");
            return;
        }
        if (!enabled) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .cancel(noticeIntent(context, CLAN_WAR, ""));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(CLAN_WAR);
            return;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L,
                noticeIntent(context, CLAN_WAR, CLAN_WAR_TEXT));
    }

    /**
     * Built as NativePlatform.noticeIntent builds it (receiver, request code = id, same flags), so
     * the same PendingIntent is found for cancelling. Extras play no part in matching.
     */
    private static PendingIntent noticeIntent(Context context, int id, String text) {
        Intent intent = new Intent(context, NoticeReceiver.class);
        intent.putExtra("nid", id);
        intent.putExtra("message", text);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
