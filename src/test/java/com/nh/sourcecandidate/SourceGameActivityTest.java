package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SourceGameActivityTest {
    private static List<ShadowLog.LogItem> game() {
        return ShadowLog.getLogsForTag("NH-GAME");
    }

    @Test
    public void startHandsNativeTheBundleThenShowsTheSurface() throws Exception {
        AppRun.host();
        // The bundle goes to native code once per process; earlier tests in this sandbox may
        // already have sent it, so the flag is cleared to watch this start hand it over.
        Field prepared = SourceGameActivity.class.getDeclaredField("trustPrepared");
        prepared.setAccessible(true);
        prepared.set(null, false);
        Activity activity = Robolectric.buildActivity(SourceGameActivity.class).setup().get();
        assertTrue(AppRun.until(() -> AppRun.view(activity.getWindow().getDecorView(),
                Cocos2dxGLSurfaceView.class) != null, 40_000));
        String ready = ShadowLog.getLogsForTag("NH-SourceHost").stream()
                .filter(item -> item.msg.startsWith("NH_SOURCE_TLS_CA_READY"))
                .findFirst().get().msg;
        int exported = Integer.parseInt(ready.substring(ready.indexOf("exported=") + 9));
        assertTrue(exported > 0);
        assertEquals("NH_GAME_TRUST_STORE certificates=" + exported, game().get(0).msg);
    }

    @Test
    public void eachBackPressSendsOneExitRequest() throws Exception {
        AppRun.host();
        Activity activity = Robolectric.buildActivity(SourceGameActivity.class).setup().get();
        for (int press = 1; press <= 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            final int expected = press;
            assertTrue(AppRun.until(() -> game().stream()
                    .filter(item -> item.msg.equals("NH_GAME_EXIT_REQUEST")).count() >= expected, 5_000));
            Thread.sleep(100);
            assertEquals(press, game().stream()
                    .filter(item -> item.msg.equals("NH_GAME_EXIT_REQUEST")).count());
        }
    }
}
