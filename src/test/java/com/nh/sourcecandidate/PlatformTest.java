/*
 * Exercises NativePlatform's static entry points as native code calls them, against game
 * activities built with Robolectric. The tests cover network and version queries, link and channel
 * calls, the restart dialog, the analytics journal and its rotation, the APK update gate and
 * release parsing, and the start-up hand-off of the system CA bundle with the task label and icon.
 * Those entry points act on the live game, so each test starts its own activity and keeps it in a
 * list that the teardown ends. ApkUpdateGate's static flags are reset by reflection before and
 * after each test, and release builds the envelope that ApkRelease.isNewer judges.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3 (task identity, CA bundle), 6, 7, 8, 10 and 11: NativePlatform as native code calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * The app's own application id; a release must name it to count.
     */
    private static final String ID = ApkRelease.APPLICATION_ID;
    private final List<ActivityController<SourceGameActivity>> games = new ArrayList<>();

    @Before
    public void host() throws Exception {
        AppRun.host();
        resetGate();
    }

    @After
    public void releaseGate() throws Exception {
        // Ending the games closes their hubs, so no late news delivery reaches the next test.
        for (ActivityController<SourceGameActivity> game : games) game.pause().stop().destroy();
        // Reset again once the games have ended, so no flag set during this test reaches the next
        // class that shares the sandbox.
        resetGate();
    }

    /**
     * The gate's flags are static and a reserved prompt is never cleared in-process, so a reserved
     * prompt would follow every later game activity in the shared sandbox.
     */
    private static void resetGate() throws Exception {
        for (String name : new String[] {"promptSafe", "updatePending", "promptReserved"}) {
            Field flag = ApkUpdateGate.class.getDeclaredField(name);
            flag.setAccessible(true);
            // setBoolean with a null target works because each flag is a static boolean; a missing
            // field fails here with NoSuchFieldException.
            flag.setBoolean(null, false);
        }
    }

    private SourceGameActivity start() {
        // setup() runs the full create, start and resume sequence, so the activity is live when
        // NativePlatform is called.
        games.add(Robolectric.buildActivity(SourceGameActivity.class).setup());
        return games.get(games.size() - 1).get();
    }

    private static String opened(SourceGameActivity game) {
        // Idling first lets any intent the app posted to the main thread be started before it is
        // read; getNextStartedActivity takes it off the queue, so each call sees the next one, and
        // with nothing started sent is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        return sent.getDataString();
    }

    /**
     * Builds an envelope with schema 1, platform android and version 1.0.1; the code is spliced in
     * unquoted so it becomes a JSON number, as in "versionCode":11 for code 11.
     */
    private static String release(String id, String url, String code) {
        return "{\"schema\":1,\"platform\":\"android\",\"applicationId\":\"" + id
                + "\",\"downloadUrl\":\"" + url + "\",\"version\":\"1.0.1\",\"versionCode\":"
                + code + "}";
    }

    @Test
    public void deviceQueriesReportNetworkAndVersionOnlyWithALiveGame() {
        ActivityController<SourceGameActivity> controller =
                Robolectric.buildActivity(SourceGameActivity.class).setup();
        ConnectivityManager manager = (ConnectivityManager) controller.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds the network type, a connected flag of 1 or 0, and the expected
        // checkNetwork answer: Wi-Fi connected gives 1, mobile connected gives 2, mobile
        // disconnected gives 0.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 1, 1}, {ConnectivityManager.TYPE_MOBILE, 1, 2},
                {ConnectivityManager.TYPE_MOBILE, 0, 0}};
        for (int[] c : cases) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(c[1] == 1
                    ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    c[0], 0, true, c[1] == 1));
            assertEquals(c[2], NativePlatform.checkNetwork());
        }
        // With no active network at all the answer is also 0.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, NativePlatform.checkNetwork());
        assertEquals("1.0.0", NativePlatform.getClientVersion());
        // After finish alone the game no longer counts as live and the network query throws
        // IllegalStateException; after full destruction the version query throws too.
        controller.get().finish();
        assertThrows(IllegalStateException.class, NativePlatform::checkNetwork);
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, NativePlatform::getClientVersion);
    }

    @Test
    public void linksOpenAViewerAndChannelCallsAnswerOk() throws Exception {
        SourceGameActivity game = start();
        NativePlatform.toUpdateClient("https://example.org/client");
        assertEquals("https://example.org/client", opened(game));
        // A javascript: link is refused with IllegalArgumentException instead of being opened.
        assertThrows(IllegalArgumentException.class,
                () -> NativePlatform.toUpdateClient("javascript:alert(1)"));
        assertEquals("OK", NativePlatform.channelCall("openURL", "https://example.org/news", ""));
        assertEquals("https://example.org/news", opened(game));
        assertEquals("OK", NativePlatform.channelCall("showFacebookLike", null, null));
        assertTrue(opened(game).startsWith("https://www.facebook.com/"));
        // The event call opens nothing; its name and JSON arguments are appended to the analytics
        // journal as a row whose arguments array holds both.
        assertEquals("OK", NativePlatform.channelCall("appsFlyerEvent", "buy", "{\"gems\":3}"));
        List<String> rows = Files.readAllLines(
                new File(game.getFilesDir(), "source-runtime/analytics.jsonl").toPath());
        assertEquals("[\"buy\",{\"gems\":3}]",
                new JSONObject(rows.get(0)).getJSONArray("arguments").toString());
        assertNull(shadowOf(game).getNextStartedActivity());
        // A call name that channelCall does not handle throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> NativePlatform.channelCall("share", "", ""));
    }

    @Test
    public void restartDialogCancelLeavesTheGameRunning() {
        SourceGameActivity game = start();
        // The dialog is posted, so the looper is idled before the latest alert dialog is read.
        NativePlatform.restartForUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Restart required", shadowOf(dialog).getTitle().toString());
        // The negative button dismisses the dialog, and the game stays unfinished and still
        // reports version 1.0.0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        assertEquals("1.0.0", NativePlatform.getClientVersion());
    }

    @Test
    public void analyticsJournalAppendsRowsRotatesAndRejectsBadEvents() throws Exception {
        SourceGameActivity game = start();
        File journal = new File(game.getFilesDir(), "source-runtime/analytics.jsonl");
        NativePlatform.analyticsEvent("level_up", "[3,\"castle\"]");
        // A 64-character event name is accepted; the 65-character one further down is rejected.
        NativePlatform.analyticsEvent("e".repeat(64), "[]");
        List<String> rows = Files.readAllLines(journal.toPath());
        assertEquals(2, rows.size());
        JSONObject first = new JSONObject(rows.get(0));
        assertEquals("level_up", first.getString("event"));
        assertEquals("castle", first.getJSONArray("arguments").getString(1));
        // Each row is marked local-only in its delivery field.
        assertEquals("local-only", first.getString("delivery"));
        String filler = "[\"" + "x".repeat(16_000) + "\"]";
        while (journal.length() <= 262_144L) NativePlatform.analyticsEvent("filler", filler);
        long full = journal.length();
        // The next event rotates the journal: the full file becomes analytics.previous.jsonl with
        // its length unchanged, and the new journal holds only this row.
        NativePlatform.analyticsEvent("rotated", "[]");
        assertEquals(full, new File(journal.getParentFile(), "analytics.previous.jsonl").length());
        rows = Files.readAllLines(journal.toPath());
        assertEquals(1, rows.size());
        assertEquals("rotated", new JSONObject(rows.get(0)).getString("event"));
        assertThrows(IllegalArgumentException.class,
                () -> NativePlatform.analyticsEvent("e".repeat(65), "[]"));
        // Arguments must be a JSON array; an object string throws JSONException.
        assertThrows(JSONException.class, () -> NativePlatform.analyticsEvent("bad", "{}"));
    }

    @Test
    public void apkGateWaitsForASafeScreenThenUpdateOpensDownloadAndClosesTask() {
        SourceGameActivity game = start();
        // An equal version code and a release for another package are ignored.
        NativePlatform.receiveApkRelease(release(ID, ApkRelease.DOWNLOAD_URL, "10"));
        NativePlatform.receiveApkRelease(release("com.other.app", ApkRelease.DOWNLOAD_URL, "11"));
        // Neither ignored release blocks a battle, so tryBeginBattle still returns true.
        assertTrue(NativePlatform.tryBeginBattle());
        NativePlatform.receiveApkRelease(release(ID, ApkRelease.DOWNLOAD_URL, "11"));
        shadowOf(Looper.getMainLooper()).idle();
        // A higher code (11 against the installed 10) makes an update pending: battles are
        // refused, and while the prompt is not marked safe no dialog appears.
        assertFalse(NativePlatform.tryBeginBattle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Marking the screen safe lets the waiting prompt show once the looper runs.
        NativePlatform.setApkUpdatePromptSafe(true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version APK detected!", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the download URL and finishes the game activity.
        assertEquals(ApkRelease.DOWNLOAD_URL, opened(game));
        assertTrue(game.isFinishing());
    }

    @Test
    public void releaseIsNewerOnlyForAHigherCodeInAValidEnvelope() throws Exception {
        String url = ApkRelease.DOWNLOAD_URL;
        String good = release(ID, url, "11");
        // Newer means strictly higher: 11 beats an installed 10 but not 11 or 12.
        assertTrue(ApkRelease.isNewer(good, ID, 10));
        assertFalse(ApkRelease.isNewer(good, ID, 11));
        assertFalse(ApkRelease.isNewer(good, ID, 12));
        // Codes beyond the int range still compare correctly, as 5000000000 against 4999999999
        // shows.
        assertTrue(ApkRelease.isNewer(release(ID, url, "5000000000"), ID, 4_999_999_999L));
        String dev = ID + ".dev";
        // A .dev id is accepted when its URL is the one downloadUrl gives for that id.
        assertTrue(ApkRelease.isNewer(release(dev, ApkRelease.downloadUrl(dev), "11"), dev, 10));
        // Each variant breaks one rule: a wrong schema value or type, platform, id or URL, a
        // malformed version, a zero, quoted or fractional code, a missing version, trailing text,
        // an array wrapper, 8192 trailing spaces, or a 5000-character non-ASCII field.
        String[] rejected = {
                good.replace("\"schema\":1", "\"schema\":2"),
                good.replace("\"schema\":1", "\"schema\":\"1\""),
                good.replace("android", "ios"),
                good.replace(ID, "com.other.app"),
                good.replace(url, ApkRelease.downloadUrl(dev)),
                good.replace("1.0.1", "-1.0"),
                good.replace(":11}", ":0}"),
                good.replace(":11}", ":\"11\"}"),
                good.replace(":11}", ":11.5}"),
                good.replace("\"version\":\"1.0.1\",", ""),
                good + " x",
                "[" + good + "]",
                good + " ".repeat(8192),
                good.replace("{", "{\"pad\":\"" + "\u00e9".repeat(5000) + "\","),
        };
        for (String body : rejected) {
            // Any exception type passes, and the body is used as the failure message, so a variant
            // that is accepted gets named in the failure.
            assertThrows(body, Exception.class, () -> ApkRelease.isNewer(body, ID, 10));
        }
        assertThrows(Exception.class, () -> ApkRelease.isNewer(good, "com.other.app", 10));
        // An installed code of 0 or a null body raises an exception instead of returning false.
        assertThrows(Exception.class, () -> ApkRelease.isNewer(good, ID, 0));
        assertThrows(Exception.class, () -> ApkRelease.isNewer(null, ID, 10));
    }

    @Test
    public void gameStartTakesTaskIdentityFromManifestAndHandsSystemCaBundleToNative()
            throws Exception {
        // The bundle goes to native code once per process; an earlier test in the shared sandbox
        // may have used that hand-off, so the flag is cleared for this one.
        Field prepared = SourceGameActivity.class.getDeclaredField("trustPrepared");
        prepared.setAccessible(true);
        prepared.setBoolean(null, false);
        SourceGameActivity game = start();
        // The first NH-GAME log line reports how many certificates were handed to native code.
        assertTrue(AppRun.until(() -> !ShadowLog.getLogsForTag("NH-GAME").isEmpty(), 30_000));
        // Once boot preparation is ready, the game surface takes its place in the frame.
        assertTrue(AppRun.until(() -> AppRun.view(game.getWindow().getDecorView(),
                org.cocos2dx.lib.Cocos2dxGLSurfaceView.class) != null, 40_000));
        // Only the AndroidCAStore aliases with the system: prefix are counted as anchors.
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null, null);
        List<Certificate> anchors = new ArrayList<>();
        for (String alias : Collections.list(store.aliases())) {
            if (alias.startsWith("system:")) anchors.add(store.getCertificate(alias));
        }
        assertEquals("NH_GAME_TRUST_STORE certificates=" + anchors.size(),
                ShadowLog.getLogsForTag("NH-GAME").get(0).msg);
        List<Certificate> parsed = new ArrayList<>();
        try (InputStream pem = new FileInputStream(
                new File(game.getFilesDir(), "source-runtime/android-system-ca.pem"))) {
            parsed.addAll(CertificateFactory.getInstance("X.509").generateCertificates(pem));
        }
        assertEquals(anchors.size(), parsed.size());
        // The PEM written under source-runtime must hold exactly these certificates, compared as
        // sets.
        assertEquals(new HashSet<>(anchors), new HashSet<>(parsed));

        // mTaskDescription is read by reflection to get the label and icon the activity set for
        // its task.
        Field description = android.app.Activity.class.getDeclaredField("mTaskDescription");
        description.setAccessible(true);
        ActivityManager.TaskDescription task = (ActivityManager.TaskDescription) description.get(game);
        assertEquals("Chibi Wars", task.getLabel());
        assertEquals(R.drawable.chibi_wars_icon, task.getIconResource());
    }
}
