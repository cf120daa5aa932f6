/*
 * Checks that the return activity, opened by a view intent for a link, forwards to
 * SourceGameActivity only for the exact return link and finishes itself either way. open builds
 * and creates the activity for one link, and each case then reads the intent it started and its
 * finishing flag.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscordReturnActivityTest {
    private static Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Only create() runs, so whatever the activity starts or finishes must already have
        // happened during creation for the assertions to see it.
        return Robolectric.buildActivity(DiscordReturnActivity.class, intent).create().get();
    }

    @Test
    public void onlyTheExactReturnLinkStartsTheGame() {
        Activity exact = open("chibiwars://oauth/discord");
        assertEquals(SourceGameActivity.class.getName(),
                shadowOf(exact).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exact.isFinishing());

        // The same scheme, host and path with a query string added counts as a different link:
        // nothing is started, yet the activity still finishes.
        Activity query = open("chibiwars://oauth/discord?code=abc");
        assertNull(shadowOf(query).getNextStartedActivity());
        assertTrue(query.isFinishing());
    }
}
