/*
 * Static bridge between the native game code and Android. It keeps the one live SourceGameActivity
 * in a volatile field set by attach and detach, and many public methods reach it through
 * current(), which throws when none is attached or it is finishing. It reports the network type
 * and app version, opens update URLs, and shows a restart dialog. It schedules reminder alarms
 * whose broadcasts reach NoticeReceiver, using NoticeSchedule for the times. It also appends
 * analytics rows to a local JSON-lines journal that rotates by size. APK update calls are passed
 * on to ApkUpdateGate or to the attached activity's gate.
 */
package com.nh.sourcecandidate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.nh.ota.GameplayNotificationsBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlatform {
    /**
     * Volatile so callers on any thread see the latest attach or detach. Methods copy it to a
     * local first, so the null and finishing check and the use both apply to the same instance.
     */
    private static volatile SourceGameActivity activity;
    static final String NOTICE_CHANNEL="game-reminders";
    /**
     * Indexed by the reminder index in switchNotice. Only indexes 0 to 3 exist; index 4 returns
     * before reaching this array.
     */
    private static final String[] NOTICE_TEXT = {
            "Help Chief! Tailed Beast is attacking the village now!",
            "Hello chief! It's time to enjoy your ramen and acquire the stamina.",
            "The stamina is fully recovered. Let's prepare for the fight!",
            "The cooldown is already finished. Now you can freely enhance the equipments freely."
    };

    private NativePlatform() {}

    static void attach(SourceGameActivity active) { activity = active; }
    /**
     * Clears only when the same instance is passed, so an older activity's onDestroy cannot detach
     * a newer one that is already attached.
     */
    static void detach(SourceGameActivity active) {
        if (activity == active) activity = null;
    }
    static boolean hasActiveGame() {
        return activity != null && !activity.isFinishing();
    }
    public static boolean tryBeginBattle() {
        return ApkUpdateGate.tryBeginBattle();
    }
    public static void receiveApkRelease(String json) {
        SourceGameActivity active = activity;
        if (active == null || active.isFinishing()) return;
        active.receiveApkRelease(json);
    }
    /**
     * The gate flag is set even when no activity is attached. The posted refresh checks again that
     * the same activity is still attached and not finishing, because either can change before the
     * UI thread runs it.
     */
    public static void setApkUpdatePromptSafe(boolean safe) {
        ApkUpdateGate.setPromptSafe(safe);
        SourceGameActivity owner = activity;
        if (owner != null) {
            owner.runOnUiThread(() -> {
                if (activity == owner && !owner.isFinishing()) {
                    owner.refreshApkUpdatePrompt();
                }
            });
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, so callers fail at once when no live
     * activity exists.
     */
    private static SourceGameActivity current() {
        final SourceGameActivity active = activity;
        if (active == null || active.isFinishing()) {
            throw new IllegalStateException("Source Activity unavailable");
        }
        return active;
    }

    /**
     * Returns 0 when there is no connected network, 2 for mobile data, and 1 for any other
     * connected type.
     */
    public static int checkNetwork() {
        ConnectivityManager manager = (ConnectivityManager) current()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) return 0;
        return network.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    public static String getClientVersion() {
        final SourceGameActivity active = current();
        try {
            return active.getPackageManager()
                    .getPackageInfo(active.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // Used only when the package's own info cannot be found.
            return "1.0.0";
        }
    }

    public static String getDeviceInfo() { return ""; }

    /**
     * The scheme is checked before current(), so a bad URL throws IllegalArgumentException even
     * with no activity. A URL without a scheme, or with one such as "ftp", also throws, because a
     * null or other scheme matches none of the three strings.
     */
    public static void toUpdateClient(final String url) {
        final Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"market".equals(scheme)) {
            throw new IllegalArgumentException("Unsupported update URL scheme");
        }
        final SourceGameActivity owner = current();
        // The activity is started on the UI thread. If no app handles the URI, only a warning is
        // logged.
        owner.runOnUiThread(() -> {
            try {
                owner.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException exception) {
                Log.w("NH-SourceHost", "NH_SOURCE_URL_HANDLER_UNAVAILABLE");
            }
        });
    }

    /**
     * Close ends the task and then kills this process. Cancel only dismisses the dialog.
     */
    public static void restartForUpdate() {
        final SourceGameActivity owner = current();
        owner.runOnUiThread(() -> new AlertDialog.Builder(owner)
                .setTitle("Restart required")
                .setMessage("Close and reopen Chibi Wars to check resources before login.")
                .setPositiveButton("Close", (dialog, which) -> {
                    owner.finishAndRemoveTask();
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    /**
     * The notice id is the request code, so each id gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one.
     */
    private static PendingIntent noticeIntent(Context context, int id, String text) {
        Intent intent = new Intent(context, NoticeReceiver.class);
        intent.putExtra("nid", id);
        intent.putExtra("message", text);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Passing empty text still matches the scheduled alarm, because PendingIntent matching ignores
     * extras. The id is also removed from the notification tray, since NoticeReceiver posts under
     * the same id.
     */
    private static void cancel(Context context, int id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(noticeIntent(context, id, ""));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(id);
    }

    /**
     * Schedules a repeating wake-up alarm at the whole hour. A weekday of 0 means daily; otherwise
     * it is weekly on that Calendar day.
     */
    private static void at(Context context, int id, String text, int hour, int weekday) {
        NoticeSchedule schedule = NoticeSchedule.repeating(System.currentTimeMillis(),
                hour, weekday, Calendar.getInstance());
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.RTC_WAKEUP, schedule.triggerMillis, schedule.repeatMillis,
                noticeIntent(context, id, text));
    }

    /**
     * Index must be 0 to 4 and interval must not be negative. Index 0 sets three alarms: daily at
     * 20:00 (1020), Saturday at 15:00 (1615), and Sunday at 15:00 (1715). Index 1 sets daily
     * alarms at 12:00 and 18:00. Indexes 2 and 3 set one-shot alarms.
     */
    public static void switchNotice(int index, boolean enabled, int interval) {
        if (index < 0 || index > 4 || interval < 0) {
            throw new IllegalArgumentException("Invalid reminder");
        }
        SourceGameActivity active = current();
        // Index 4 goes to the bridge before the permission check below.
        if (index == 4) {
            GameplayNotificationsBridge
                    .legacyClanWar(active, enabled, interval);
            return;
        }
        // If enabling without scheduling permission, every notice is cancelled and the method
        // returns quietly, without an exception.
        if (enabled && !GameplayNotificationsBridge.canSchedule(active)) {
            GameplayNotificationsBridge.cancelAll(active);
            Log.i("NH-SourceHost", "NH_SOURCE_NOTIFICATION_PERMISSION_REQUIRED");
            return;
        }
        if (index == 0) {
            if (enabled) {
                at(active, 1020, NOTICE_TEXT[0], 20, 0);
                at(active, 1615, NOTICE_TEXT[0], 15, Calendar.SATURDAY);
                at(active, 1715, NOTICE_TEXT[0], 15, Calendar.SUNDAY);
            } else {
                cancel(active, 1020); cancel(active, 1615); cancel(active, 1715);
            }
        } else if (index == 1) {
            if (enabled) {
                at(active, 2012, NOTICE_TEXT[1], 12, 0);
                at(active, 2018, NOTICE_TEXT[1], 18, 0);
            } else {
                cancel(active, 2012); cancel(active, 2018);
            }
        } else {
            int id = index == 2 ? 3001 : 4001;
            if (!enabled) {
                cancel(active, id);
                return;
            }
            AlarmManager manager = (AlarmManager) active
                    .getSystemService(Context.ALARM_SERVICE);
            // One-shot alarm. For example, interval 3600 fires one hour from now. Multiplying by
            // 1000L keeps the sum in long range. Re-enabling the same id replaces the earlier
            // alarm, because the PendingIntent matches.
            manager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval * 1000L,
                    noticeIntent(active, id, NOTICE_TEXT[index]));
        }
    }

    public static void noticeOff() {
        SourceGameActivity active = current();
        GameplayNotificationsBridge.cancelAll(active);
    }

    /**
     * Synchronized so the size check, the rotation and the append do not interleave between
     * callers. The event may have at most 64 chars and the arguments at most 16384 chars. The
     * arguments must parse as a JSON array, or a JSONException is thrown.
     */
    public static synchronized void analyticsEvent(String event, String argumentsJson)
            throws IOException, JSONException {
        if (event == null || event.length() > 64
                || argumentsJson == null || argumentsJson.length() > 16_384) {
            throw new IllegalArgumentException("Analytics event limit");
        }
        JSONObject row = new JSONObject();
        row.put("event", event);
        row.put("arguments", new JSONArray(argumentsJson));
        row.put("timestamp", System.currentTimeMillis());
        row.put("delivery", "local-only");

        // Resolved only after validation, so bad input fails first, even with no activity.
        SourceGameActivity active = current();
        File dir = new File(active.getFilesDir(), "source-runtime");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Journal directory unavailable");
        }
        File file = new File(dir, "analytics.jsonl");
        // Past 262144 bytes, the previous backup is deleted and the current file is renamed over
        // it, so at most two journals exist. The check runs before writing, so a file can go over
        // the limit by one row.
        if (file.length() > 262_144L) {
            File old = new File(dir, "analytics.previous.jsonl");
            if (old.exists() && !old.delete() || !file.renameTo(old)) {
                throw new IOException("Journal rotation failed");
            }
        }
        // Opened in append mode and closed in finally, even if the write fails.
        FileOutputStream output = new FileOutputStream(file, true);
        try {
            output.write((row.toString() + "\n").getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }

    /**
     * Unknown commands throw UnsupportedOperationException. openURL goes through the same scheme
     * check as toUpdateClient.
     */
    public static String channelCall(String command, String first, String second) {
        if ("openURL".equals(command)) {
            toUpdateClient(first);
            return "OK";
        }
        if ("showFacebookLike".equals(command)) {
            toUpdateClient("https://www.facebook.com/ExampleGamePage");
            return "OK";
        }
        if ("appsFlyerEvent".equals(command)) {
            try {
                JSONArray arguments = new JSONArray();
                arguments.put(first);
                // The second argument must be a JSON object. Any failure, including the size
                // limits or no activity, is rethrown as IllegalStateException.
                arguments.put(new JSONObject(second));
                analyticsEvent("appsFlyerEvent", arguments.toString());
                return "OK";
            } catch (Exception exception) {
                throw new IllegalStateException("Local analytics journal failed", exception);
            }
        }
        throw new UnsupportedOperationException("Provider unavailable in source candidate: " + command);
    }

    public static int getTestVersion() { return 0; }
}
