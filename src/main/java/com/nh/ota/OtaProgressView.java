package com.nh.ota;

import android.app.Activity;

// SKELETON: replaced by the update hub work (issue 3).
final class OtaProgressView {
    static volatile String handoff;
    private final Activity activity;
    OtaProgressView(Activity activity) { this.activity = activity; }
    void show() {}
    void dismiss() {}
    void setStatus(String title, String message) {}
    void setProgressBytes(long done, long total) {}
    void setReady(Runnable start) {}
    void setFailure(Runnable retry, Runnable exit) {}
    void setFailure(String message, Runnable retry, Runnable exit) {}
    void authenticate(Runnable next) { activity.runOnUiThread(next); }
    void authenticateAgain(Runnable next) { activity.runOnUiThread(next); }
    void showMaintenance(String notice) {}
    static String normalizeMaintenance(String value) { return value; }
}
