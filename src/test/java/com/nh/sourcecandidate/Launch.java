/*
 * Drives one full start-up in a single test. Host services start first, then the launcher activity
 * is built, the splash and announcement are passed, and the intent the splash sends is followed
 * into the game activity. A release is then published to a channel directory and served, and the
 * pre-login update is walked through its status values. At each stage the screen text is printed
 * and a PNG saved, and at the end log lines tagged NH- are printed. The waits use AppRun.until
 * without asserting its result, so a timeout lets the run go on to the next screen.
 */
package com.nh.sourcecandidate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: launches the app as Android does and prints each screen (README: mvn test
 * -Dtest=Launch), then plays the game's pre-login update against the update-channel stand-in.
 * Screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        AppRun.host();
        ActivityController<? extends Activity> startup = AppRun.launch();
        Activity splash = startup.get();
        show(splash, "1-splash");
        // Advances the main looper's clock by the splash duration, so the splash's delayed step
        // runs without real waiting.
        ShadowLooper.idleMainLooper(StartupFlow.SPLASH_MILLIS, TimeUnit.MILLISECONDS);
        AppRun.until(() -> !AppRun.text(splash.getWindow().getDecorView())
                .contains("Loading announcement"), 10_000);
        show(splash, "2-announcement");
        AppRun.find(splash.getWindow().getDecorView(), "Close").performClick();
        // Closing the announcement is expected to send the intent for the game, and follow builds
        // whichever activity that intent names.
        Intent sent = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("START " + sent);
        Activity game = AppRun.follow(sent).get();
        AppRun.until(() -> AppRun.view(game.getWindow().getDecorView(),
                org.cocos2dx.lib.Cocos2dxGLSurfaceView.class) != null, 40_000);
        show(game, "3-game");

        // The game's scripts ask for the pre-login update; the channel has a release ready.
        java.io.File channel = new java.io.File(game.getCacheDir(), "channel");
        java.io.File art = new java.io.File(channel, "assets/art/banner.txt");
        art.getParentFile().mkdirs();
        java.nio.file.Files.write(art.toPath(), "Winter festival art".getBytes("UTF-8"));
        // Builds a release from the assets folder above the art file and the installed APK into
        // the channel directory as version 1.0.1, which the channel server then serves.
        standin.ReleasePublisher.publish(art.getParentFile().getParentFile(),
                new java.io.File(game.getApplicationInfo().sourceDir), channel, "1.0.1", 1, false);
        standin.ChannelServer.serve(channel);
        // Writing check to the pre-login key is how the game's scripts ask for the update, and the
        // hub offers Start once a release is found.
        com.nh.ota.OtaBridge.onStorage("__nh_ota_prelogin__", "check");
        View screen = game.getWindow().getDecorView();
        AppRun.until(() -> AppRun.find(screen, "Start") != null, 60_000);
        show(game, "4-update-ready");
        AppRun.find(screen, "Start").performClick();
        // Status has to reach ready after Start before loaded is written, and only then is
        // complete awaited.
        AppRun.until(() -> "ready".equals(status()), 20_000);
        com.nh.ota.OtaBridge.onStorage("__nh_ota_prelogin__", "loaded");
        AppRun.until(() -> "complete".equals(status()), 20_000);
        // A condition that never holds just runs the looper for half a second, so late posted work
        // settles before the final screenshot.
        AppRun.until(() -> false, 500);
        System.out.println("STATUS " + status());
        show(game, "5-game-updated");
        for (org.robolectric.shadows.ShadowLog.LogItem item
                : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.tag.startsWith("NH-")) System.out.println("LOG " + item.tag + " " + item.msg);
        }
    }

    private static String status() {
        return com.nh.ota.OtaBridge.onReadStorage("__nh_ota_prelogin_status__");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== SCREEN " + name + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println(AppRun.text(root));
        System.out.println("=== saved " + AppRun.screenshot(activity, name));
    }
}
