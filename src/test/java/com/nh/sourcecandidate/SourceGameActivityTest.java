/*
 * Checks that every back press on SourceGameActivity, sent as a key down and a key up, yields
 * exactly one NH_GAME_EXIT_REQUEST line under the NH-GAME tag, counting across two presses in one
 * activity.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SourceGameActivityTest {
    private static List<ShadowLog.LogItem> game() {
        return ShadowLog.getLogsForTag("NH-GAME");
    }

    @Test
    public void eachBackPressSendsOneExitRequest() throws Exception {
        AppRun.host();
        ActivityController<SourceGameActivity> controller =
                Robolectric.buildActivity(SourceGameActivity.class).setup();
        Activity activity = controller.get();
        for (int press = 1; press <= 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            final int expected = press;
            // The count is cumulative, so after press n it must reach n within 5,000 ms. The 100
            // ms sleep then lets a late duplicate show up before the exact count is asserted.
            assertTrue(AppRun.until(() -> game().stream()
                    .filter(item -> item.msg.equals("NH_GAME_EXIT_REQUEST")).count() >= expected, 5_000));
            Thread.sleep(100);
            assertEquals(press, game().stream()
                    .filter(item -> item.msg.equals("NH_GAME_EXIT_REQUEST")).count());
        }
        controller.pause().stop().destroy();
    }
}
