/*
 * Cocos2d-x game activity. It registers itself with NativePlatform and owns an ApkUpdateGate for
 * its lifetime, passing resume, pause and destroy on to it. It sets up a native trust store once
 * per process. On API 35 and later it pads the game view by the system bar and cutout insets. Back
 * goes to the gate when the gate blocks it, and otherwise to the native exit handler on the GL
 * thread.
 */
package com.nh.sourcecandidate;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.nh.ota.ProfilePhoto;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEGLConfigChooser;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class SourceGameActivity extends Cocos2dxActivity {
    /**
     * Static and guarded by the class lock, so the trust store is set only once per process, even
     * across new activity instances.
     */
    private static boolean trustPrepared;
    private volatile ApkUpdateGate apkGate;

    static {
        // Loaded when the class is initialized, before any of its native methods can be called.
        System.loadLibrary("nh-game-host");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate, so NativePlatform and the gate are in place by the time
        // base-class setup runs.
        NativePlatform.attach(this);
        apkGate = new ApkUpdateGate(this);
        super.onCreate(savedInstanceState);
        AppTaskIdentity.apply(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(Color.BLACK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (apkGate != null) apkGate.resume();
    }

    @Override
    protected void onPause() {
        if (apkGate != null) apkGate.pause();
        super.onPause();
    }

    void refreshApkUpdatePrompt() {
        if (apkGate != null) apkGate.refreshPrompt();
    }

    void receiveApkRelease(String json) {
        // The refresh is posted to the UI thread only when the gate reports that the release was
        // taken.
        if (apkGate != null && apkGate.receiveRelease(json)) {
            runOnUiThread(new Runnable() {
                public void run() { refreshApkUpdatePrompt(); }
            });
        }
    }

    @Override
    protected void prepareNativeResources() {
        synchronized (SourceGameActivity.class) {
            if (!trustPrepared) {
                nativeConfigureTrustStore(AndroidTrustStore.prepare(this));
                trustPrepared = true;
            }
        }
    }

    @Override
    protected void onNativeLayoutCreated() {
        protectGameSurfaceFromSystemInsets();
    }

    @Override
    protected void onNativeReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && mFrameLayout != null) {
            // Triggers a fresh inset pass once native setup is done, so the listener sets padding
            // for the current bars.
            mFrameLayout.requestApplyInsets();
        }
    }

    private void protectGameSurfaceFromSystemInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || mFrameLayout == null) return;
        getWindow().setDecorFitsSystemWindows(false);
        mFrameLayout.setBackgroundColor(Color.BLACK);
        // Padding is set only when it changes, which avoids repeated layouts and log lines. Insets
        // are returned unconsumed, so child views still receive them.
        mFrameLayout.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            if (view.getPaddingLeft() != safe.left || view.getPaddingTop() != safe.top
                    || view.getPaddingRight() != safe.right
                    || view.getPaddingBottom() != safe.bottom) {
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                Log.i("NH-VIEWPORT", "NH_SOURCE_SAFE_INSETS "
                        + safe.left + "," + safe.top + ","
                        + safe.right + "," + safe.bottom);
            }
            return insets;
        });
        // Root insets can be null before the decor view is attached. Padding then waits for a
        // later dispatch, such as the request in onNativeReady.
        WindowInsets initial = getWindow().getDecorView().getRootWindowInsets();
        if (initial != null) mFrameLayout.dispatchApplyWindowInsets(initial);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
        view.setEGLConfigChooser(new Cocos2dxEGLConfigChooser());
        // Keeps the EGL context while paused, so GL resources can survive resume instead of being
        // rebuilt.
        view.setPreserveEGLContextOnPause(true);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ProfilePhoto handles its own results; all others go to the base class.
        if (ProfilePhoto.onActivityResult(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The gate is destroyed and this instance detached before the base teardown.
        if (apkGate != null) apkGate.destroy();
        NativePlatform.detach(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up. Action is taken only on an uncancelled ACTION_UP,
        // so one press acts once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (apkGate != null && apkGate.blocksBack()) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    apkGate.closeGame();
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                runOnGLThread(new Runnable() {
                    public void run() { nativePressExit(); }
                });
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Uses the same routing as dispatchKeyEvent for Back presses that arrive here.
        if (apkGate != null && apkGate.blocksBack()) {
            apkGate.closeGame();
            return;
        }
        runOnGLThread(new Runnable() {
            public void run() { nativePressExit(); }
        });
    }

    /**
     * Receives the text that AndroidTrustStore.prepare returns.
     */
    private static native void nativeConfigureTrustStore(String pemBundle);
    private static native void nativePressExit();
}
