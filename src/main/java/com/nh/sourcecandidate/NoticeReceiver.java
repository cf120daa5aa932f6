/*
 * Shows a reminder when an alarm set by NativePlatform fires. It makes sure the reminder channel
 * exists on Android 8.0 and later. It builds a notification with the intent's "message" text that
 * opens StartupActivity when tapped and removes itself. It posts it under the "nid" extra, the
 * same id NativePlatform.cancel removes.
 */
package com.nh.sourcecandidate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class NoticeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Safe to call on each broadcast, because creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
                new NotificationChannel(NativePlatform.NOTICE_CHANNEL, "Game reminders",
                        NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, StartupActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NativePlatform.NOTICE_CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Chibi Wars")
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // A missing "nid" posts as id 0. A SecurityException when posting is denied is swallowed,
        // so the receiver does not crash.
        try { manager.notify(intent.getIntExtra("nid", 0), builder.build()); }
        catch (SecurityException ignored) { }
    }
}
