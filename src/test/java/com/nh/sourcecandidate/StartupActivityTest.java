/*
 * Covers the launch screen: a splash image, then an announcement fetched from BackendServer, a
 * fallback message when that server is stopped, splash time kept across pause and resume, and
 * Close starting SourceGameActivity once. The tests advance the main looper's clock to end the
 * splash, then wait for the announcement text. The same timing rules are also checked directly on
 * a StartupFlow with explicit clock values.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private static String screen(Activity activity) {
        return AppRun.text(activity.getWindow().getDecorView());
    }

    /**
     * Launches, runs out the splash on the main looper, and waits up to 10,000 ms for the loading
     * text to go, so that the announcement or the fallback is on screen.
     */
    private static Activity announcement() throws Exception {
        Activity activity = AppRun.launch().get();
        ShadowLooper.idleMainLooper(StartupFlow.SPLASH_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(AppRun.until(() -> !screen(activity).contains("Loading announcement"), 10_000));
        return activity;
    }

    @Test
    public void splashThenTheBackendsAnnouncement() throws Exception {
        AppRun.host();
        Activity activity = AppRun.launch().get();
        assertNotNull(AppRun.view(activity.getWindow().getDecorView(), android.widget.ImageView.class));
        // Before the splash time passes, only the image is shown.
        assertFalse(screen(activity).contains("Announcement"));
        ShadowLooper.idleMainLooper(StartupFlow.SPLASH_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(AppRun.until(() -> screen(activity).contains("Winter Festival"), 10_000));
        assertTrue(screen(activity).contains("Log in every day to collect snowflake tokens"));
    }

    @Test
    public void unreachableBackendShowsTheFallback() throws Exception {
        AppRun.host();
        BackendServer.stop();
        try {
            Activity activity = announcement();
            assertTrue(screen(activity).contains(
                    "Announcements are unavailable right now. You can continue to the game."));
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // fails.
            BackendServer.start();
        }
    }

    @Test
    public void pauseAndResumeNeitherRestartNorSkipTheSplash() throws Exception {
        AppRun.host();
        ActivityController<? extends Activity> controller = AppRun.launch();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(5_000, TimeUnit.MILLISECONDS);
        controller.resume();
        // About 700 ms of splash are left: not over at once, and not started over either.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // 500 ms before the pause plus 600 ms after the resume make 1,100 ms of a 1,200 ms splash,
        // so it is still showing; the 5,000 ms while paused did not count.
        assertFalse(screen(controller.get()).contains("Announcement"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // 200 ms more reaches 1,300 ms, past the end of the splash.
        assertTrue(screen(controller.get()).contains("Announcement"));
        // Ended here, so an announcement still loading cannot reach the next test.
        controller.pause().stop().destroy();

        // The rules behind it: saved values are clamped, a repeated resume keeps the first start,
        // a clock going backwards counts as nothing elapsed, and the announcement closes once.
        StartupFlow flow = new StartupFlow(7, 99_999);
        // Stage 7 comes back as SPLASH, the saved 99,999 comes back as SPLASH_MILLIS, and the
        // saved -5 comes back as 0.
        assertEquals(StartupFlow.SPLASH, flow.stage());
        assertEquals(StartupFlow.SPLASH_MILLIS, flow.remaining(0));
        assertEquals(0, new StartupFlow(StartupFlow.SPLASH, -5).remaining(0));
        assertEquals(-1, flow.nextSplashDelay(0));
        // The second resume at 1,100 is ignored, so the splash counts from 1,000; at 2,000 it has
        // 200 ms left, which gives SPLASH_MILLIS = 1,200.
        flow.resume(1_000);
        flow.resume(1_100);
        assertEquals(200, flow.remaining(2_000));
        // A clock of 500, earlier than the start, counts as no time elapsed, so the full splash
        // remains.
        assertEquals(StartupFlow.SPLASH_MILLIS, flow.remaining(500));
        assertFalse(flow.closeAnnouncement());
        // The splash ends at 1,000 + 1,200 = 2,200, not a millisecond before, and finishSplash
        // succeeds only once; after that, closeAnnouncement also succeeds once.
        assertFalse(flow.finishSplash(2_199));
        assertTrue(flow.finishSplash(2_200));
        assertFalse(flow.finishSplash(2_300));
        assertTrue(flow.closeAnnouncement());
        assertFalse(flow.closeAnnouncement());
    }

    @Test
    public void closeOpensTheGameOnce() throws Exception {
        AppRun.host();
        Activity activity = announcement();
        View close = AppRun.find(activity.getWindow().getDecorView(), "Close");
        close.performClick();
        // The second click starts nothing more: only one started activity is recorded, and the
        // startup activity is finishing.
        close.performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceGameActivity.class.getName(), game.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
