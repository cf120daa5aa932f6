package com.nh.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nh.sourcecandidate.AppRun;
import com.nh.sourcecandidate.SourceGameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The update hub (issue 3): boot preparation, saved sign-in, launcher news, maintenance, language. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHubTest {
    private static final String SAVED = "{\"accId\":\"chibi-hero\",\"sgin\":\"sg.hero.7f3a9c\",\"remember\":true}";

    private final List<ActivityController<?>> games = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        AppRun.host();
        // OtaBridge and PreLoginUpdate keep their state in statics for the life of the process,
        // and all test classes share one sandbox: each test starts from a new process's values.
        set(OtaBridge.class, "started", false);
        set(OtaBridge.class, "blocked", false);
        set(PreLoginUpdate.class, "state", "idle");
        set(PreLoginUpdate.class, "destinationState", "idle");
        set(PreLoginUpdate.class, "maintenanceNotice", null);
        for (String flag : new String[] {"requested", "modulesStarted", "authShowing", "authPending",
                "nativeSessionCover"}) set(PreLoginUpdate.class, flag, false);
    }

    @After
    public void close() {
        // A live game activity would make later launches skip straight to the game.
        for (ActivityController<?> game : games) game.destroy();
    }

    @Test
    public void bootPreparationShowsTheHubAndRetriesAfterAFailure() throws Exception {
        File legacy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmpdirhy");
        Files.createSymbolicLink(legacy.toPath(), legacy.getParentFile().getParentFile().toPath());
        Activity game = game();
        assertTrue(AppRun.until(() -> AppRun.find(screen(game), "Exit") != null, 20_000));
        Files.delete(legacy.toPath());
        AppRun.find(screen(game), "Retry").performClick();
        assertTrue(AppRun.text(screen(game)).contains("Preparing Chibi Wars"));
        assertTrue(AppRun.until(() -> opened(game), 20_000));
        // The hub is the content frame's top child, over the game surface.
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(AppRun.text(content.getChildAt(content.getChildCount() - 1)).contains("Preparing Chibi Wars"));
    }

    @Test
    public void preLoginCheckHandsOffAConfirmedSavedAccountAndForgetsARejectedOne() throws Exception {
        SharedPreferences session = RuntimeEnvironment.getApplication()
                .getSharedPreferences("startup-session", 0);
        session.edit().putString("account", SAVED).commit();
        Activity game = game();
        assertTrue(AppRun.until(() -> opened(game), 20_000));
        assertEquals(SAVED, check());
        set(PreLoginUpdate.class, "requested", false);
        String revoked = SAVED.replace("sg.hero.7f3a9c", "sg.hero.revoked");
        session.edit().putString("account", revoked).commit();
        assertEquals("", check());
        assertFalse(session.contains("account"));
    }

    @Test
    public void hubListsBundledNewsThenTheFetchedFeed() throws Exception {
        // Only created here, so the news that the hub loads is watched from the start.
        ActivityController<SourceGameActivity> controller = Robolectric.buildActivity(SourceGameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SourceGameActivity.class)).create();
        games.add(controller);
        View screen = screen(controller.get());
        boolean bundled = false;
        long end = System.currentTimeMillis() + 20_000;
        // One posted task at a time, so the bundled feed is seen before the fetched one replaces it.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!AppRun.text(screen).contains("Sweetheart Festival") && System.currentTimeMillis() < end) {
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
            bundled |= AppRun.text(screen).contains("Arena season 1");
        }
        assertTrue(bundled);
        String shown = AppRun.text(screen);
        assertTrue(shown, shown.contains("Scheduled maintenance on 14 February") && !shown.contains("Arena season 1"));
        ((View) AppRun.find(screen, "Sweetheart Festival").getParent()).performClick();
        assertTrue(AppRun.text(screen).contains("Trade 50 chocolate"));
        controller.start().postCreate(null).resume().visible();
        assertTrue(AppRun.until(() -> opened(controller.get()), 20_000));
    }

    @Test
    public void maintenanceNoticeIsCleanedAndBounded() {
        assertNull(OtaProgressView.normalizeMaintenance(null));
        assertNull(OtaProgressView.normalizeMaintenance(" \r\n\t\u0007 "));
        assertEquals("Back at 04:00\nThanks",
                OtaProgressView.normalizeMaintenance("\u0007Back at\t 04:00\r\nThanks "));
        assertEquals(2000, OtaProgressView.normalizeMaintenance("x".repeat(2000)).length());
        assertNull(OtaProgressView.normalizeMaintenance("x".repeat(2001)));
    }

    private static String check() throws Exception {
        OtaBridge.onStorage("__nh_ota_prelogin__", "check");
        assertTrue(AppRun.until(() -> !"checking".equals(
                OtaBridge.onReadStorage("__nh_ota_prelogin_status__")), 60_000));
        return OtaBridge.onReadStorage("__nh_startup_handoff__");
    }

    private Activity game() throws Exception {
        games.add(AppRun.follow(new Intent(RuntimeEnvironment.getApplication(), SourceGameActivity.class)));
        return games.get(games.size() - 1).get();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static boolean opened(Activity game) {
        return AppRun.view(screen(game), Cocos2dxGLSurfaceView.class) != null;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
