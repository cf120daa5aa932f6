// Stand-in for the Cocos2d-x engine's host activity (the engine is not part of this project).
// It runs the host's hooks in the order the engine does: boot preparation through OtaBridge, then
// the game surface inside mFrameLayout. runOnGLThread work runs on one background thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.nh.ota.NativePreparation;
import com.nh.ota.OtaBridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout;
    private NativePreparation preparation;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        preparation = OtaBridge.prepareNative(this, this::prepareNativeResources, () -> {
            mFrameLayout.addView(onCreateView(), 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            onNativeLayoutCreated();
            onNativeReady();
        });
    }

    protected void prepareNativeResources() {
    }

    protected void onNativeLayoutCreated() {
    }

    protected void onNativeReady() {
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable work) {
        glThread.execute(work);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (preparation != null) preparation.resume();
    }

    @Override
    protected void onPause() {
        if (preparation != null) preparation.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (preparation != null) preparation.destroy();
        OtaBridge.detachActivity(this);
        glThread.shutdown();
        super.onDestroy();
    }
}
