/*
 * Holds an update prompt back until the game reports a screen where interruption is allowed, and
 * stops new battles once an update is known. Three static flags under BATTLE_LOCK are shared by
 * every instance: updatePending is set when receiveRelease accepts a newer release, promptSafe
 * follows setPromptSafe, and promptReserved latches once both are true. Nothing in this class
 * clears updatePending or promptReserved, so after reservation no battle starts and safety stops
 * changing. Each instance follows its activity through resume, pause and destroy and shows the
 * dialog through refreshPrompt.
 */
package com.nh.sourcecandidate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

final class ApkUpdateGate {

    private static final Object BATTLE_LOCK = new Object();
    private static boolean promptSafe;
    private static boolean updatePending;
    private static boolean promptReserved;

    /** Starts a battle unless an update is pending or its prompt is reserved. */
    static boolean tryBeginBattle() {
        synchronized (BATTLE_LOCK) {
            if (updatePending || promptReserved) return false;
            // Starting a battle marks the screen unsafe, so a release that arrives mid-battle only
            // sets updatePending and waits.
            promptSafe = false;
            return true;
        }
    }

    /** Updates prompt safety unless a prompt is already reserved. */
    static void setPromptSafe(boolean safe) {
        synchronized (BATTLE_LOCK) {
            if (!promptReserved) promptSafe = safe;
            // Reservation happens here or in receiveRelease, whichever of the two conditions
            // becomes true second.
            if (promptSafe && updatePending) promptReserved = true;
        }
    }

    private final Activity owner;
    private final String installedPackage;
    private final long installedCode;
    private final String downloadUrl;
    private boolean foreground;
    /**
     * Volatile so a receiveRelease call on another thread sees a completed destroy.
     */
    private volatile boolean destroyed;
    private AlertDialog dialog;

    ApkUpdateGate(Activity owner) {
        this.owner = owner;
        this.installedPackage = owner.getPackageName();
        this.downloadUrl = ApkRelease.downloadUrl(installedPackage);
        // Stays -1 when the package lookup fails, which makes every release check throw and be
        // rejected.
        long code = -1;
        try {
            PackageInfo info = owner.getPackageManager()
                    .getPackageInfo(installedPackage, 0);
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.w("NH-APK-UPDATE", "INSTALLED_VERSION_UNAVAILABLE");
        }
        this.installedCode = code;
        // Resets the shared safety flag for this new activity unless a prompt is already reserved.
        setPromptSafe(false);
    }

    /**
     * Returns true only for a valid newer release; it records state but shows nothing, and the
     * dialog appears on the next refreshPrompt.
     */
    boolean receiveRelease(String body) {
        if (destroyed) return false;
        boolean newer;
        try {
            newer = ApkRelease.isNewer(body, installedPackage, installedCode);
        } catch (Exception rejected) {
            Log.w("NH-APK-UPDATE", "RELEASE_REJECTED "
                    + rejected.getClass().getSimpleName());
            return false;
        }
        if (!newer) return false;
        synchronized (BATTLE_LOCK) {
            updatePending = true;
            if (promptSafe) promptReserved = true;
        }
        return true;
    }

    void resume() {
        foreground = true;
        refreshPrompt();
    }

    void pause() {
        foreground = false;
        dismiss();
    }

    void destroy() {
        destroyed = true;
        dismiss();
    }

    /** Shows only after a pending APK and an explicitly safe screen line up. */
    void refreshPrompt() {
        // The dialog check keeps repeated calls from stacking dialogs; the lock is released before
        // showUpdate builds the UI.
        if (!foreground || destroyed || owner.isFinishing() || dialog != null) return;
        synchronized (BATTLE_LOCK) {
            if (!updatePending || !promptReserved) return;
        }
        showUpdate();
    }

    boolean blocksBack() {
        synchronized (BATTLE_LOCK) {
            return updatePending && promptReserved;
        }
    }

    void closeGame() {
        // destroy runs first so no later refreshPrompt can reopen the dialog while the task
        // closes.
        destroy();
        try {
            ActivityManager manager = (ActivityManager) owner.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    // Only the task whose id matches this activity is removed; if none matches or
                    // the lookup throws, the activity falls back to finishing its affinity and
                    // task.
                    if (task.getTaskInfo().id == owner.getTaskId()) {
                        task.finishAndRemoveTask();
                        return;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            Log.w("NH-APK-UPDATE", "TASK_REMOVAL_FALLBACK");
        }
        owner.finishAffinity();
        owner.finishAndRemoveTask();
    }

    private void showUpdate() {
        // Without a known download page for this package no dialog is built.
        if (downloadUrl == null) return;
        dialog = new AlertDialog.Builder(owner)
                .setTitle("New version APK detected!")
                .setMessage("Update Chibi Wars to continue.")
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface ignored, int button) {
                        closeGame();
                    }
                })
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface ignored, int button) {
                        // The game closes whether or not the page opened, so every button closes
                        // the game.
                        try {
                            Intent open = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(downloadUrl));
                            open.addCategory(Intent.CATEGORY_BROWSABLE);
                            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            owner.startActivity(open);
                        } catch (ActivityNotFoundException | SecurityException e) {
                        } finally {
                            closeGame();
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface ignored, int keyCode,
                                          KeyEvent event) {
                // Back is consumed on both key down and key up so it cannot dismiss the dialog;
                // the game closes only on key up, so one press closes it once.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) closeGame();
                return true;
            }
        });
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
