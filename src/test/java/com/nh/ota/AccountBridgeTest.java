/*
 * Exercises the account bridge from the game's side. Each test writes JSON under a
 * "__nh_account_<name>__" storage key through OtaBridge.onStorage. It then reads the reply back
 * through onReadStorage, polling with AppRun.until wherever the answer arrives later. A new
 * SourceGameActivity is set up before each test and destroyed after it, and AccountAuth.attempts()
 * maps each poll token to that attempt's status. The last test builds a GameplayAccountBridge
 * directly, with a stub request function keyed by bearer token, so error codes and input rules are
 * checked against canned replies.
 */
package com.nh.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nh.sourcecandidate.AppRun;
import com.nh.sourcecandidate.SourceGameActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AccountAuth;

/** Jobs 18-21: the account keys as the game's scripts write and read them. */
@RunWith(RobolectricTestRunner.class)
public class AccountBridgeTest {
    /**
     * The same key that read("session_result") reaches through OtaBridge, here read straight from
     * a bridge instance in remember().
     */
    private static final String SESSION = "__nh_account_session_result__";
    /**
     * In the saved form checked in rememberAndLogout, loginSign becomes "sgin", roleSids [3,7]
     * become "servers" and lastServerId 7 becomes "serverId".
     */
    private static final String HERO =
            "{\"loginSign\":\"sg.hero.7f3a9c\",\"accId\":\"chibi-hero\",\"roleSids\":[3,7],\"lastServerId\":7}";
    private ActivityController<SourceGameActivity> game;

    @Before
    public void start() throws Exception {
        AppRun.host();
        game = Robolectric.buildActivity(SourceGameActivity.class).setup();
    }

    @After
    public void stop() {
        game.pause().stop().destroy();
    }

    @Test
    public void capabilitiesOnFreshInstall() {
        // keepLoggedIn stays false until a remember request succeeds; later tests watch it flip.
        assertEquals("{\"version\":1,\"keepLoggedIn\":false,\"discordNative\":true}",
                read("bridge_capabilities"));
    }

    @Test
    public void googleBindReadyThenCancelled() throws Exception {
        write("google_start", "{\"requestId\":\"g1\",\"purpose\":\"bind\",\"token\":\"sg.hero.7f3a9c\"}");
        // An empty string means no result yet, so this waits up to 20 seconds for the bind to
        // finish.
        assertTrue(AppRun.until(() -> !read("google_result").isEmpty(), 20_000));
        // The poll token is only known once the result exists, so it is read back and used to
        // build the exact expected text.
        String poll = (String) result("google_result").get("pollToken");
        assertEquals("{\"requestId\":\"g1\",\"status\":\"ready\",\"pollToken\":\"" + poll + "\"}",
                read("google_result"));
        assertEquals("complete", AccountAuth.attempts().get(poll));
        // An action the bridge does not know is refused before anything is sent, and leaves g1 current.
        write("google_start", "{\"requestId\":\"g2\",\"purpose\":\"reauth\",\"action\":\"nickname\","
                + "\"token\":\"sg.hero.7f3a9c\"}");
        // This rejection is read at once without waiting, so it is written before the call
        // returns.
        assertEquals("INVALID_REQUEST", result("google_result").get("code"));
        write("google_cancel", "{\"requestId\":\"g1\"}");
        assertEquals("{\"requestId\":\"g1\",\"status\":\"error\",\"code\":\"CANCELLED\","
                + "\"error\":\"Google sign-in cancelled.\"}", read("google_result"));
        // The cancelled result is visible immediately, but the attempt's status under the poll
        // token changes later, hence the wait.
        assertTrue(AppRun.until(() -> "cancelled".equals(AccountAuth.attempts().get(poll)), 10_000));
    }

    @Test
    public void discordSignInCancelsThePreviousAttempt() throws Exception {
        // A snapshot of existing tokens lets the loop below pick out d1's attempt as the one token
        // that was not there before.
        Set<String> before = new HashSet<>(AccountAuth.attempts().keySet());
        write("discord_start", "{\"requestId\":\"d1\",\"purpose\":\"signin\"}");
        // The main looper is not run here, so d1 cannot open native sign-in: it is still running,
        // with its server attempt made, when d2 starts.
        String first = null;
        // Polls every 20 ms for up to 20 seconds until d1's attempt appears.
        for (long end = System.currentTimeMillis() + 20_000; first == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String token : AccountAuth.attempts().keySet()) if (!before.contains(token)) first = token;
        }
        write("discord_start", "{\"requestId\":\"d2\",\"purpose\":\"signin\"}");
        assertTrue(AppRun.until(() -> !read("discord_result").isEmpty(), 20_000));
        String poll = (String) result("discord_result").get("pollToken");
        assertEquals("{\"requestId\":\"d2\",\"status\":\"ready\",\"pollToken\":\"" + poll + "\"}",
                read("discord_result"));
        // d2 reports its own new token, not d1's.
        assertNotEquals(first, poll);
        assertEquals("complete", AccountAuth.attempts().get(poll));
        // Copied into an effectively final local so the lambda can capture it.
        String cancelled = first;
        assertTrue(AppRun.until(() -> "cancelled".equals(AccountAuth.attempts().get(cancelled)), 10_000));
    }

    @Test
    public void rememberAndLogout() throws Exception {
        write("remember", "{\"requestId\":\"r1\",\"remember\":true,\"account\":" + HERO + "}");
        assertTrue(AppRun.until(() -> !read("session_result").isEmpty(), 20_000));
        assertEquals("{\"requestId\":\"r1\",\"status\":\"done\"}", read("session_result"));
        // The form SavedStartupSession restores at the next start.
        assertEquals("{\"accId\":\"chibi-hero\",\"sgin\":\"sg.hero.7f3a9c\",\"servers\":[3,7],"
                + "\"remember\":true,\"serverId\":7}", game.get().getSharedPreferences(
                "startup-session", Activity.MODE_PRIVATE).getString("account", ""));
        assertTrue(read("bridge_capabilities").contains("\"keepLoggedIn\":true"));

        // Same accId but a different loginSign: the remember is refused, and keepLoggedIn stays
        // true, so the saved session survives.
        write("remember", "{\"requestId\":\"r2\",\"remember\":true,\"account\":"
                + HERO.replace("sg.hero.7f3a9c", "sg.fox.2b81d4") + "}");
        assertTrue(AppRun.until(() -> !read("session_result").isEmpty(), 20_000));
        assertEquals("ACCOUNT_MISMATCH", result("session_result").get("code"));
        assertTrue(read("bridge_capabilities").contains("\"keepLoggedIn\":true"));

        write("remember", "{\"requestId\":\"r3\",\"remember\":false}");
        // Turning remember off is answered without waiting.
        assertEquals("{\"requestId\":\"r3\",\"status\":\"done\"}", read("session_result"));
        assertTrue(read("bridge_capabilities").contains("\"keepLoggedIn\":false"));

        write("remember", "{\"requestId\":\"r4\",\"remember\":true,\"account\":" + HERO + "}");
        assertTrue(AppRun.until(() -> !read("session_result").isEmpty(), 20_000));
        assertTrue(read("bridge_capabilities").contains("\"keepLoggedIn\":true"));
        // The hub's sign-in step arms the handoff; here it is set as that step would.
        OtaProgressView.handoff = "{\"accId\":\"chibi-hero\"}";
        // Action "x" is refused at once, which leaves a non-empty google_result for logout to
        // clear.
        write("google_start", "{\"requestId\":\"g\",\"purpose\":\"reauth\",\"action\":\"x\",\"token\":\"t\"}");
        assertNotEquals("", read("google_result"));
        // Logout empties session_result, google_result and the startup handoff, and turns
        // keepLoggedIn off.
        write("logout", "1");
        assertEquals("", read("session_result"));
        assertEquals("", read("google_result"));
        assertEquals("", OtaBridge.onReadStorage("__nh_startup_handoff__"));
        assertTrue(read("bridge_capabilities").contains("\"keepLoggedIn\":false"));
    }

    @Test
    public void responseErrorBearerAndServerIdRules() throws Exception {
        Map<String, String> replies = new HashMap<>();
        replies.put("t.err", "{\"code\":0,\"error\":\"TOKEN_EXPIRED\",\"msg\":\"OTHER\"}");
        replies.put("t.msg", "{\"code\":0,\"error\":7,\"msg\":\"UNAUTHORIZED\"}");
        replies.put("t.low", "{\"code\":0,\"error\":\"token expired\"}");
        replies.put("t.str", "{\"code\":\"1\",\"account\":{\"username\":\"hero\"}}");
        replies.put("t.ok==", "{\"code\":1,\"account\":{\"username\":\"hero\"}}");
        // Unknown bearers get an empty object back. Rejected bearers such as "t ok" never reach
        // the stub because the bridge refuses them first.
        GameplayAccountBridge bridge = new GameplayAccountBridge(game.get(),
                (job, path, body, bearer) -> Json.object(Json.parse(replies.getOrDefault(bearer, "{}"))),
                null);
        try {
            // responseError: a string "error" wins over "msg"; codes must be upper-case identifiers.
            assertEquals("TOKEN_EXPIRED", remember(bridge, "t.err", "[]"));
            assertEquals("UNAUTHORIZED", remember(bridge, "t.msg", "[]"));
            // "token expired" is not an upper-case identifier, so the generic REQUEST_FAILED is
            // reported instead.
            assertEquals("REQUEST_FAILED", remember(bridge, "t.low", "[]"));
            // A string "1" is not the number 1, so the reply is not treated as success.
            assertEquals("REQUEST_FAILED", remember(bridge, "t.str", "[]"));
            // bearer: token characters, then "=" padding only at the end.
            assertEquals("INVALID_REQUEST", remember(bridge, "t ok", "[]"));
            assertEquals("INVALID_REQUEST", remember(bridge, "t=ok", "[]"));
            // 2147483647 is Integer.MAX_VALUE, the top of the accepted range; "t.ok==" ends with
            // padding, so it passes.
            assertEquals("done", remember(bridge, "t.ok==", "[0,2147483647]"));
            // serverId: whole numbers from 0 to 2147483647 only.
            assertEquals("INVALID_REQUEST", remember(bridge, "t.ok==", "[-1]"));
            // One past Integer.MAX_VALUE.
            assertEquals("INVALID_REQUEST", remember(bridge, "t.ok==", "[2147483648]"));
            assertEquals("INVALID_REQUEST", remember(bridge, "t.ok==", "[\"7\"]"));
            // 7.0 is parsed as a decimal, not a whole number, so it is refused like the string
            // "7".
            assertEquals("INVALID_REQUEST", remember(bridge, "t.ok==", "[7.0]"));
        } finally {
            // Closed in finally so the bridge is released even when an assertion fails.
            bridge.close();
        }
    }

    /**
     * Sends one remember request with the given loginSign and roleSids JSON, waits for a session
     * result, then returns its code or status.
     */
    private static String remember(GameplayAccountBridge bridge, String token, String roles) throws Exception {
        bridge.handle("__nh_account_remember__", "{\"requestId\":\"e\",\"remember\":true,\"account\":"
                + "{\"loginSign\":\"" + token + "\",\"accId\":\"hero\",\"roleSids\":" + roles + "}}");
        assertTrue(AppRun.until(() -> !bridge.readValue(SESSION).isEmpty(), 10_000));
        Map<String, Object> result = Json.object(Json.parse(bridge.readValue(SESSION)));
        // For example {"requestId":"e","status":"done"} yields "done", while a reply carrying
        // "code":"INVALID_REQUEST" yields that code.
        return (String) result.get(result.containsKey("code") ? "code" : "status");
    }

    private static void write(String name, String value) {
        // The assertion requires onStorage to return true for each account key written.
        assertTrue(OtaBridge.onStorage("__nh_account_" + name + "__", value));
    }

    private static String read(String name) {
        return OtaBridge.onReadStorage("__nh_account_" + name + "__");
    }

    private static Map<String, Object> result(String name) throws Exception {
        // Parses the current value of an account key as a JSON object; an empty value throws
        // IOException from Json.parse.
        return Json.object(Json.parse(read(name)));
    }
}
