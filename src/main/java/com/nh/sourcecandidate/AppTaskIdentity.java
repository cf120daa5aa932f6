/*
 * Sets the recents-screen entry of an activity's task to the app's label and icon on a black bar,
 * using whichever TaskDescription form the running API level supports.
 */
package com.nh.sourcecandidate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class AppTaskIdentity {

    private AppTaskIdentity() {

    }

    static void apply(Activity activity) {
        ApplicationInfo application = activity.getApplicationInfo();
        String label = application.loadLabel(activity.getPackageManager()).toString();
        // API 33 and later use the builder; API 28 to 32 take the icon resource id directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.setTaskDescription(new ActivityManager.TaskDescription.Builder()
                    .setLabel(label)
                    .setIcon(application.icon)
                    .setPrimaryColor(Color.BLACK)
                    .build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.setTaskDescription(new ActivityManager.TaskDescription(
                    label, application.icon, Color.BLACK));
        } else {
            // Before API 28 the icon has to be a bitmap, so the drawable is drawn into a square
            // one sized to the launcher's large icon and clamped to 1 to 192 pixels: a reported
            // 288 becomes 192, and a missing ActivityManager gives 96.
            Drawable drawable = application.loadIcon(activity.getPackageManager());
            ActivityManager manager = (ActivityManager) activity.getSystemService(
                    Context.ACTIVITY_SERVICE);
            int size = manager == null ? 96 : Math.max(1, Math.min(192,
                    manager.getLauncherLargeIconSize()));
            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
            activity.setTaskDescription(new ActivityManager.TaskDescription(
                    label, bitmap, Color.BLACK));
        }
    }
}
