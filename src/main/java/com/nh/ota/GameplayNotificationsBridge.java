package com.nh.ota;

import android.app.Activity;
import android.content.Context;

// SKELETON: replaced by the reminders work (issue 4).
public final class GameplayNotificationsBridge {
    private GameplayNotificationsBridge() {}
    static void attach(Activity activity) {}
    static void detach(Activity activity) {}
    static String read(Activity activity, String key) { return null; }
    static boolean write(Activity activity, String key, String value) { return false; }
    public static boolean canSchedule(Context context) { return false; }
    public static void cancelAll(Context context) {}
    public static void legacyClanWar(Context context, boolean enabled, int interval) {}
}
