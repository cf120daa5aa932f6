/*
 * Runs native Google and Discord sign-in, logout and a remembered startup session for callers that
 * talk only through string keys starting with __nh_account_. write() passes a JSON request to
 * handle(), which checks it and fills a Job slot. read() returns the JSON result strings that the
 * jobs fill in later. One static instance is bound to a single Activity: attach() replaces it, and
 * detach() or close() cancels its work. Each sign-in runs a start request, then the native prompt
 * on the UI thread, then a complete request; network calls run on a two-thread worker pool and
 * server-side cancels on a separate pool. A job writes a result only while active() still sees it
 * in its slot, so a newer request, a cancel, a logout or a close quietly drops older jobs.
 */
package com.nh.ota;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

final class GameplayAccountBridge {
    private static final String PREFIX = "__nh_account_";
    /**
     * The single bridge used by the static entry points; it is read and replaced only inside
     * class-synchronized methods.
     */
    private static GameplayAccountBridge current;
    /**
     * Calls static methods of com.nh.auth.NativeGoogle through reflection, so this class loads
     * even when that class is absent; lookup or invocation failures reach the caller as
     * exceptions.
     */
    private static final Google NATIVE_GOOGLE = new Google() {
        public CancellationSignal start(Activity owner, String client, String nonce, BiConsumer<String, String> listener) throws Exception {
            return (CancellationSignal) Class.forName("com.nh.auth.NativeGoogle").getMethod(
                    "startForAccount", Activity.class, String.class, String.class, BiConsumer.class)
                    .invoke(null, owner, client, nonce, listener);
        }

        public void clear(Activity owner) throws Exception {
            Class.forName("com.nh.auth.NativeGoogle").getMethod("clear", Activity.class).invoke(null, owner);
        }
    };
    /**
     * available() turns any reflective failure, including a LinkageError, into false, so the
     * capabilities read and startDiscord never throw from this probe.
     */
    private static final Discord NATIVE_DISCORD = new Discord() {
        public boolean available() {
            try {
                return Boolean.TRUE.equals(Class.forName("com.nh.auth.NativeDiscord")
                        .getMethod("available").invoke(null));
            } catch (Exception | LinkageError ignored) {
                return false;
            }
        }

        public CancellationSignal start(Activity owner, String client, String state, String challenge,
                                        BiConsumer<String[], String> listener) throws Exception {
            return (CancellationSignal) Class.forName("com.nh.auth.NativeDiscord")
                    .getMethod("start", Activity.class, String.class, String.class, String.class,
                            BiConsumer.class)
                    .invoke(null, owner, client, state, challenge, listener);
        }
    };

    /**
     * Returns the parsed JSON object of a response; a null body means no request body is sent. A
     * null transport passed to the constructor selects HttpTransport.
     */
    interface Transport {
        Map<String, Object> request(Job job, String path, Map<String, Object> body, String bearer)
                throws Exception;
    }

    interface Google {
        CancellationSignal start(Activity owner, String client, String nonce,
                                 BiConsumer<String, String> listener) throws Exception;

        void clear(Activity owner) throws Exception;
    }

    interface Discord {
        boolean available();

        CancellationSignal start(Activity owner, String client, String state, String challenge,
                                 BiConsumer<String[], String> listener) throws Exception;
    }

    /**
     * Keeps the bridge when it already belongs to this activity; otherwise it closes the old one
     * first, so its jobs are cancelled before the new bridge exists. A null owner only drops the
     * current bridge.
     */
    static synchronized void attach(Activity owner) {
        if (current != null && current.owner == owner) return;
        if (current != null) current.close();
        current = owner == null ? null : new GameplayAccountBridge(owner, null, NATIVE_GOOGLE);
    }

    /**
     * Acts only when the given activity owns the current bridge, so a late detach from an older
     * activity leaves a newer bridge running.
     */
    static synchronized void detach(Activity owner) {
        if (current != null && current.owner == owner) {
            current.close();
            current = null;
        }
    }

    /**
     * Returns null for names outside the prefix, so callers can tell the key is not handled here.
     * It returns "" when the bridge belongs to another activity. It attaches lazily when no bridge
     * exists yet.
     */
    static synchronized String read(Activity owner, String name) {
        if (!reserved(name)) return null;
        if (owner != null && current == null) attach(owner);
        return current == null || current.owner != owner ? "" : current.readValue(name);
    }

    /**
     * Returns true for every reserved name, even when the request is ignored because another
     * activity owns the bridge; false means only that the name is not reserved.
     */
    static synchronized boolean write(Activity owner, String name, String value) {
        if (!reserved(name)) return false;
        if (owner != null && current == null) attach(owner);
        if (current != null && current.owner == owner) current.handle(name, value);
        return true;
    }

    private static boolean reserved(String name) {
        return name != null && name.startsWith(PREFIX);
    }

    private final Activity owner;
    private final Google google;
    private final Discord discord;
    private final Transport transport;
    private final ExecutorService worker = executor("NH-account");
    private final ExecutorService cancellations = executor("NH-account-cancel");
    /**
     * One slot per flow. Replacing or nulling a slot is what makes active() reject the older job.
     */
    private Job googleJob, discordJob, sessionJob;
    /**
     * JSON strings polled through read(); "" means no result yet, either because a job is pending
     * or because the result was reset.
     */
    private String googleResult = "", discordResult = "", sessionResult = "";
    private boolean closed;

    GameplayAccountBridge(Activity owner, Transport transport, Google google) {
        this(owner, transport, google, NATIVE_DISCORD);
    }

    GameplayAccountBridge(Activity owner, Transport transport, Google google, Discord discord) {
        this.owner = owner;
        this.google = google;
        this.discord = discord;
        this.transport = transport == null ? new HttpTransport(owner) : transport;
    }

    /**
     * The capabilities value reports version 1, whether the saved account has remember set to
     * true, and whether native Discord is available. A missing or unparseable preference yields
     * keepLoggedIn false rather than an error.
     */
    synchronized String readValue(String name) {
        if (name.equals("__nh_account_bridge_capabilities__")) {
            boolean keepLoggedIn = false;
            try {
                Map<String, Object> saved = object(owner.getSharedPreferences(
                        "startup-session", Activity.MODE_PRIVATE).getString("account", ""));
                keepLoggedIn = Boolean.TRUE.equals(saved.get("remember"));
            } catch (Exception ignored) {
            }
            return json(map("version", 1, "keepLoggedIn", keepLoggedIn,
                    "discordNative", discord.available()));
        }
        if (name.equals("__nh_account_google_result__")) return googleResult;
        if (name.equals("__nh_account_discord_result__")) return discordResult;
        if (name.equals("__nh_account_session_result__")) return sessionResult;
        return "";
    }

    /**
     * Logout is checked first because it needs no body; any other name outside the five request
     * names is ignored without a result.
     */
    synchronized void handle(String name, String value) {
        if (closed) return;
        if (name.equals("__nh_account_logout__")) {
            try {
                logout();
            } catch (Exception ignored) {
                sessionResult = error("", "STORAGE_UNAVAILABLE",
                        "The session preference could not be cleared.");
            }
            return;
        }
        if (!name.equals("__nh_account_google_start__")
                && !name.equals("__nh_account_google_cancel__")
                && !name.equals("__nh_account_discord_start__")
                && !name.equals("__nh_account_discord_cancel__")
                && !name.equals("__nh_account_remember__")) return;
        String requestId = "";
        try {
            // A null value or one longer than 16384 characters fails as INVALID_REQUEST before any
            // parsing.
            if (value == null || value.length() > 16384) throw new IOException();
            Map<String, Object> body = object(value);
            // requestId is read before dispatch so that later failures can echo it; a failure
            // before this point is reported with an empty requestId.
            requestId = text(body, "requestId", 128);
            if (name.equals("__nh_account_discord_start__")) startDiscord(requestId, body);
            else if (name.equals("__nh_account_discord_cancel__")) {
                // A cancel acts only when its id matches the current job, so a cancel for an
                // earlier request does not touch a newer sign-in.
                if (discordJob != null && discordJob.id.equals(requestId)) {
                    cancelDiscord();
                    discordResult = error(requestId, "DISCORD_CANCELLED",
                            "Discord sign-in cancelled.");
                }
            } else if (name.equals("__nh_account_google_start__")) startGoogle(requestId, body);
            else if (name.equals("__nh_account_google_cancel__")) {
                if (googleJob != null && googleJob.id.equals(requestId)) {
                    cancelGoogle();
                    googleResult = error(requestId, "CANCELLED", "Google sign-in cancelled.");
                }
            } else remember(requestId, body);
        } catch (Exception error) {
            // A BridgeError keeps its own code and message; any other exception, such as malformed
            // JSON or a field out of range, becomes a generic INVALID_REQUEST. The failure goes to
            // the slot of the request name; failures on cancel names are not stored.
            String failure = error instanceof BridgeError
                    ? error(requestId, ((BridgeError) error).code, error.getMessage())
                    : error(requestId, "INVALID_REQUEST", "Unable to continue. Please try again.");
            if (name.equals("__nh_account_remember__")) sessionResult = failure;
            else if (name.equals("__nh_account_google_start__")) googleResult = failure;
            else if (name.equals("__nh_account_discord_start__")) discordResult = failure;
        }
    }

    /**
     * Purpose bind requires a bearer token from the body; signin sends none. A random verifier and
     * its SHA-256 challenge are made per job, and only the challenge goes to the start request.
     */
    private void startDiscord(String id, Map<String, Object> body) throws Exception {
        String purpose = text(body, "purpose", 16);
        if (!purpose.equals("bind") && !purpose.equals("signin")) throw new IOException();
        if (!discord.available()) {
            throw new BridgeError("DISCORD_NATIVE_UNAVAILABLE",
                    "Native Discord sign-in is unavailable.");
        }
        Job job = new Job(id, purpose.equals("bind")
                ? bearer(text(body, "token", 4096)) : null);
        job.provider = "discord";
        // 32 random bytes become a 43-character unpadded base64url verifier; the raw bytes are
        // zeroed once encoded.
        byte[] verifierBytes = new byte[32];
        new SecureRandom().nextBytes(verifierBytes);
        job.verifier = base64url(verifierBytes);
        Arrays.fill(verifierBytes, (byte) 0);
        String challenge = base64url(MessageDigest.getInstance("SHA-256").digest(
                job.verifier.getBytes("US-ASCII")));
        // Cancelling before the slot is replaced stops the previous Discord job and queues its
        // server-side cancel if it already had a poll token.
        cancelDiscord();
        discordJob = job;
        discordResult = "";
        submit(job, false, () -> {
            try {
                Map<String, Object> challengeResponse = transport.request(job,
                        "/game/auth/discord/native/start", map(
                                "platform", "android",
                                "purpose", purpose,
                                "codeChallenge", challenge), job.bearer);
                success(challengeResponse);
                String pollToken = text(challengeResponse, "pollToken", 43);
                String clientId = text(challengeResponse, "clientId", 20);
                String state = text(challengeResponse, "state", 43);
                String redirect = text(challengeResponse, "redirectUri", 128);
                // The response must echo exactly what this client expects: 43-character url-safe
                // poll token and state, the fixed client id, a redirect built from that id, the
                // same challenge and the fixed scopes. Any mismatch fails as INVALID_RESPONSE.
                if (!pollToken.matches("[A-Za-z0-9_-]{43}")
                        || !state.matches("[A-Za-z0-9_-]{43}")
                        || !"1560241932893028422".equals(clientId)
                        || !redirect.equals("discord-" + clientId + ":/authorize/callback")
                        || !challenge.equals(challengeResponse.get("codeChallenge"))
                        || !"identify guilds.members.read".equals(
                                challengeResponse.get("scopes"))) {
                    throw new BridgeError("INVALID_RESPONSE", "Invalid Discord response.");
                }
                // The poll token is stored before the active check, so a job cancelled while the
                // start request was in flight still gets its server session cancelled through
                // cancelServer.
                synchronized (this) {
                    job.pollToken = pollToken;
                    if (!active(job, false)) {
                        cancelServer(job);
                        return;
                    }
                    job.state = state;
                    job.redirect = redirect;
                }
                // The native prompt must start on the UI thread; openDiscord checks active() again
                // because the job may have been replaced while this was queued.
                owner.runOnUiThread(() -> openDiscord(job, clientId, challenge));
            } catch (Exception error) {
                fail(job, false, error);
            }
        });
    }

    private static String base64url(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The signal is stored under the job's lock. If Job.cancel ran before it was stored, the
     * cancelled flag is seen here and the signal is cancelled at once, so the prompt is not left
     * open.
     */
    private synchronized void openDiscord(Job job, String clientId, String challenge) {
        if (!active(job, false)) return;
        try {
            CancellationSignal signal = discord.start(owner, clientId, job.state,
                    challenge, (credential, failure) -> completeDiscord(job, credential, failure));
            synchronized (job) {
                job.credential = signal;
                if (job.cancelled && signal != null) signal.cancel();
            }
        } catch (Exception | LinkageError error) {
            fail(job, false, new BridgeError("DISCORD_NATIVE_UNAVAILABLE",
                    "Native Discord sign-in is unavailable."));
        }
    }

    /**
     * credentialDelivered makes the listener's first call the only one that counts. A failure code
     * is passed on only if it looks like DISCORD_… or is BUSY; any other code becomes
     * DISCORD_AUTH_FAILED.
     */
    private synchronized void completeDiscord(Job job, String[] credential, String failure) {
        if (!active(job, false) || job.credentialDelivered) return;
        job.credentialDelivered = true;
        if (failure != null) {
            String code = failure.matches("DISCORD_[A-Z_]+|BUSY")
                    ? failure : "DISCORD_AUTH_FAILED";
            fail(job, false, new BridgeError(code, "Could not complete Discord sign-in."));
            return;
        }
        // The credential must be [authorization code, redirect]: a code of 1 to 4096 characters
        // and a redirect equal to the one the start response issued.
        if (credential == null || credential.length != 2 || credential[0] == null
                || credential[0].isEmpty() || credential[0].length() > 4096
                || !job.redirect.equals(credential[1])) {
            fail(job, false, new BridgeError("INVALID_RESPONSE", "Invalid Discord response."));
            return;
        }
        // The request is built under the bridge lock, because cancelDiscord later nulls the
        // verifier and state on the job; the finally clears the map so the code and verifier are
        // not held after the call.
        Map<String, Object> request = map("pollToken", job.pollToken,
                "authorizationCode", credential[0], "codeVerifier", job.verifier,
                "state", job.state, "redirectUri", job.redirect);
        submit(job, false, () -> {
            try {
                // Checked again because the job may be cancelled between submit and the worker
                // running it.
                if (!active(job, false)) return;
                success(transport.request(job, "/game/auth/discord/native/complete",
                        request, job.bearer));
                // On success the result carries the poll token with status ready, and the bearer,
                // verifier and state are dropped from the job.
                synchronized (this) {
                    if (active(job, false)) {
                        discordResult = json(map("requestId", job.id, "status", "ready",
                                "pollToken", job.pollToken));
                        job.bearer = null;
                        job.verifier = null;
                        job.state = null;
                    }
                }
            } catch (Exception error) {
                fail(job, false, error);
            } finally {
                request.clear();
            }
        });
    }

    /**
     * Both purposes require a bearer token. reauth also needs an action of email, password or
     * delete, which is forwarded in the start request.
     */
    private void startGoogle(String id, Map<String, Object> body) throws Exception {
        String purpose = text(body, "purpose", 16);
        if (!purpose.equals("bind") && !purpose.equals("reauth")) throw new IOException();
        Map<String, Object> request = map("purpose", purpose);
        if (purpose.equals("reauth")) {
            String action = text(body, "action", 16);
            if (!action.equals("email") && !action.equals("password") && !action.equals("delete")) {
                throw new IOException();
            }
            request.put("action", action);
        }
        Job job = new Job(id, bearer(text(body, "token", 4096)));
        cancelGoogle();
        googleJob = job;
        googleResult = "";
        submit(job, false, () -> {
            try {
                Map<String, Object> response = transport.request(job,
                        "/game/auth/google/native/start", request, job.bearer);
                success(response);
                // Only length limits apply here; unlike Discord, the Google response fields get no
                // format or echo checks.
                String pollToken = text(response, "pollToken", 512);
                String clientId = text(response, "clientId", 1024);
                String nonce = text(response, "nonce", 512);
                synchronized (this) {
                    job.pollToken = pollToken;
                    if (!active(job, false)) {
                        cancelServer(job);
                        return;
                    }
                }
                owner.runOnUiThread(() -> openGoogle(job, clientId, nonce));
            } catch (Exception error) {
                fail(job, false, error);
            }
        });
    }

    private synchronized void openGoogle(Job job, String clientId, String nonce) {
        if (!active(job, false)) return;
        try {
            CancellationSignal signal = google.start(owner, clientId, nonce,
                    (credential, error) -> completeGoogle(job, credential, error));
            synchronized (job) {
                job.credential = signal;
                if (job.cancelled && signal != null) signal.cancel();
            }
        } catch (Exception error) {
            // Any failure to start the prompt, including reflective lookup errors, is reported as
            // GOOGLE_UNAVAILABLE.
            fail(job, false, new BridgeError("GOOGLE_UNAVAILABLE",
                    "Google sign-in is unavailable. Please try again."));
        }
    }

    /**
     * The first listener call wins. A code from the prompt goes through googleError, and an empty
     * credential or one over 16384 characters fails as GOOGLE_INVALID_CREDENTIAL.
     */
    private synchronized void completeGoogle(Job job, String credential, String code) {
        if (!active(job, false) || job.credentialDelivered) return;
        job.credentialDelivered = true;
        if (code != null) {
            fail(job, false, googleError(code));
            return;
        }
        if (credential == null || credential.length() == 0
                || credential.length() > 16384) {
            fail(job, false, googleError("GOOGLE_INVALID_CREDENTIAL"));
            return;
        }
        submit(job, false, () -> {
            try {
                if (!active(job, false)) return;
                success(transport.request(job, "/game/auth/google/native/complete",
                        map("pollToken", job.pollToken, "idToken", credential), job.bearer));
                synchronized (this) {
                    if (active(job, false)) {
                        googleResult = json(map("requestId", job.id, "status", "ready",
                                "pollToken", job.pollToken));
                        job.bearer = null;
                    }
                }
            } catch (Exception error) {
                fail(job, false, error);
            }
        });
    }

    /**
     * Three known codes keep their code with a specific message; any other code collapses to
     * GOOGLE_UNAVAILABLE, so for example GOOGLE_TIMEOUT is reported as GOOGLE_UNAVAILABLE.
     */
    private static BridgeError googleError(String code) {
        if ("GOOGLE_CANCELLED".equals(code)) {
            return new BridgeError(code, "Google sign-in cancelled.");
        }
        if ("GOOGLE_NO_ACCOUNT".equals(code)) {
            return new BridgeError(code,
                    "No Google account is available. Add an account in Android Settings, then try again.");
        }
        if ("GOOGLE_INVALID_CREDENTIAL".equals(code)) {
            return new BridgeError(code, "Google returned an invalid credential. Please try again.");
        }
        return new BridgeError("GOOGLE_UNAVAILABLE",
                "Google sign-in is unavailable. Please try again.");
    }

    /**
     * remember must be a JSON boolean. false clears the preference at once and reports done
     * without a network call. true checks the account fields, then confirms through
     * /game/account/settings that the token's username equals accId before anything is saved.
     */
    private void remember(String id, Map<String, Object> body) throws Exception {
        if (!(body.get("remember") instanceof Boolean)) throw new IOException();
        boolean remember = Boolean.TRUE.equals(body.get("remember"));
        String token = null;
        Map<String, Object> proposed = null;
        if (remember) {
            Map<String, Object> account = Json.object(body.get("account"));
            token = bearer(text(account, "loginSign", 4096));
            String username = text(account, "accId", 256);
            Object roles = account.get("roleSids");
            // roleSids must be a list of at most 64 entries, each checked by serverId.
            if (!(roles instanceof List) || ((List<?>) roles).size() > 64) throw new IOException();
            List<Long> servers = new ArrayList<>();
            for (Object value : (List<?>) roles) servers.add(serverId(value));
            // remember true in the stored map is what readValue later reports as keepLoggedIn.
            proposed = map("accId", username, "sgin", token, "servers", servers, "remember", true);
            if (account.get("lastServerId") != null) {
                proposed.put("serverId", serverId(account.get("lastServerId")));
            }
        }
        // Any earlier session job is cancelled even when remember is false, so a pending save
        // cannot complete after a clear.
        if (sessionJob != null) sessionJob.cancel();
        Job job = new Job(id, token);
        sessionJob = job;
        sessionResult = "";
        if (!remember) {
            // clearSession throws a BridgeError when the commit fails, and handle stores it as the
            // session error.
            clearSession();
            sessionResult = json(map("requestId", id, "status", "done"));
            return;
        }
        Map<String, Object> candidate = proposed;
        submit(job, true, () -> {
            try {
                Map<String, Object> response = transport.request(job,
                        "/game/account/settings", null, job.bearer);
                success(response);
                String actual = text(Json.object(response.get("account")), "username", 256);
                if (!actual.equals(candidate.get("accId"))) {
                    throw new BridgeError("ACCOUNT_MISMATCH",
                            "Sign in again before saving this account.");
                }
                // The active check and the synchronous commit run under the bridge lock, so a
                // logout or newer request that replaced sessionJob prevents this save; commit is
                // used so that a failed write can be reported.
                synchronized (this) {
                    if (!active(job, true)) return;
                    if (!owner.getSharedPreferences("startup-session", Activity.MODE_PRIVATE)
                            .edit().putString("account", json(candidate)).commit()) {
                        throw new BridgeError("STORAGE_UNAVAILABLE",
                                "The session preference could not be saved.");
                    }
                    sessionResult = json(map("requestId", id, "status", "done"));
                    job.bearer = null;
                }
            } catch (Exception error) {
                fail(job, true, error);
            }
        });
    }

    /**
     * Accepts only a Long from 0 to Integer.MAX_VALUE: 5 passes, while -1 and 2147483648 fail, as
     * do values of any other type.
     */
    private static long serverId(Object value) throws IOException {
        if (!(value instanceof Long) || (Long) value < 0 || (Long) value > Integer.MAX_VALUE) {
            throw new IOException();
        }
        return (Long) value;
    }

    /**
     * A job is active while the bridge is open, the activity is not finishing, the job is not
     * cancelled, and it is still the job in its slot. The session flag selects sessionJob;
     * otherwise the provider picks the Discord or Google slot.
     */
    private synchronized boolean active(Job job, boolean session) {
        return !closed && !owner.isFinishing() && !job.cancelled
                && (session ? sessionJob : job.provider.equals("discord")
                        ? discordJob : googleJob) == job;
    }

    /**
     * When the pool is full or shut down, AbortPolicy throws a RejectedExecutionException, which
     * is reported as BUSY.
     */
    private void submit(Job job, boolean session, Runnable action) {
        try {
            worker.execute(action);
        } catch (RuntimeException ignored) {
            fail(job, session, new BridgeError("BUSY", "Please wait and try again."));
        }
    }

    /**
     * Does nothing for inactive jobs, so only the current job can write a result. Non-BridgeError
     * failures become NETWORK_ERROR. Provider jobs are then cancelled through their slot, which
     * also queues a server-side cancel.
     */
    private synchronized void fail(Job job, boolean session, Exception error) {
        if (!active(job, session)) return;
        String code = error instanceof BridgeError ? ((BridgeError) error).code : "NETWORK_ERROR";
        String message = error instanceof BridgeError ? error.getMessage()
                : "Unable to connect. Please try again.";
        if (session) {
            sessionResult = error(job.id, code, message);
            job.cancel();
            job.bearer = null;
        } else if (job.provider.equals("discord")) {
            discordResult = error(job.id, code, message);
            cancelDiscord();
        } else {
            googleResult = error(job.id, code, message);
            cancelGoogle();
        }
    }

    /**
     * The slot is nulled before the cancel, so active() already rejects the job while its
     * connection and prompt are torn down.
     */
    private void cancelGoogle() {
        Job job = googleJob;
        googleJob = null;
        if (job != null) {
            job.cancel();
            cancelServer(job);
        }
    }

    private void cancelDiscord() {
        Job job = discordJob;
        discordJob = null;
        if (job != null) {
            job.cancel();
            cancelServer(job);
            job.verifier = null;
            job.state = null;
        }
    }

    /**
     * Runs at most once per job, because pollToken and bearer are taken and nulled here. It does
     * nothing until a poll token was issued. The request uses a fresh Job, since the cancelled
     * original would make connect() refuse the connection. A rejected task is dropped.
     */
    private void cancelServer(Job job) {
        String pollToken = job.pollToken;
        if (pollToken == null) return;
        job.pollToken = null;
        String bearer = job.bearer;
        job.bearer = null;
        try {
            cancellations.execute(() -> {
                try {
                    transport.request(new Job("", bearer), "/game/auth/" + job.provider + "/cancel",
                            map("pollToken", pollToken), bearer);
                } catch (Exception ignored) {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clears the whole startup-session preference file, not just the account key.
     */
    private void clearSession() throws BridgeError {
        if (!owner.getSharedPreferences("startup-session", Activity.MODE_PRIVATE)
                .edit().clear().commit()) {
            throw new BridgeError("STORAGE_UNAVAILABLE", "The session preference could not be cleared.");
        }
    }

    /**
     * Cancels all three flows and clears their results before the preference is cleared. If
     * clearing fails, handle then sets sessionResult to STORAGE_UNAVAILABLE. The native Google
     * sign-out is posted to the UI thread and its errors are ignored.
     */
    private void logout() throws BridgeError {
        cancelGoogle();
        cancelDiscord();
        if (sessionJob != null) {
            sessionJob.cancel();
            sessionJob.bearer = null;
            sessionJob = null;
        }
        sessionResult = "";
        discordResult = "";
        googleResult = "";
        OtaProgressView.handoff = null;
        owner.runOnUiThread(() -> {
            try {
                google.clear(owner);
            } catch (Exception ignored) {
            }
        });
        clearSession();
    }

    /**
     * Idempotent. Setting closed makes every active() check fail, so running tasks stop writing
     * results. The cleanup thread waits up to 35 seconds, which equals the longest request
     * HttpTransport sets up: 10 seconds to connect plus 25 seconds to read for Discord complete.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        cancelGoogle();
        cancelDiscord();
        if (sessionJob != null) {
            sessionJob.cancel();
            sessionJob.bearer = null;
        }
        sessionResult = "";
        discordResult = "";
        googleResult = "";
        worker.shutdown();
        // Pending server-side cancellations may still be queued while the worker drains.
        Thread cleanup = new Thread(() -> {
            try {
                worker.awaitTermination(35, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            cancellations.shutdown();
        }, "NH-account-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Two fixed daemon threads with a queue of 8, so at most 10 tasks are accepted at once; the
     * daemon threads do not keep the process alive.
     */
    private static ExecutorService executor(String name) {
        return new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(8), task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * The response's code must be a number whose intValue is 1; a string "1" or a missing code
     * goes to responseError.
     */
    private static void success(Map<String, Object> body) throws IOException {
        if (!(body.get("code") instanceof Number)
                || ((Number) body.get("code")).intValue() != 1) {
            throw responseError(body);
        }
    }

    /**
     * Takes the "error" field when it is a string, otherwise "msg". Only uppercase identifiers of
     * up to 64 characters survive: TOKEN_EXPIRED is kept, while "token expired" becomes
     * REQUEST_FAILED. The message is always generic, so server text never reaches a result.
     */
    private static BridgeError responseError(Map<String, Object> body) {
        Object value = body.get(body.get("error") instanceof String ? "error" : "msg");
        String code = value instanceof String ? (String) value : "REQUEST_FAILED";
        if (!code.matches("[A-Z][A-Z0-9_]{0,63}")) code = "REQUEST_FAILED";
        return new BridgeError(code, "Unable to complete this request. Please try again.");
    }

    /**
     * Every failure result has this shape: requestId, status error, a machine code and a
     * user-facing message.
     */
    private static String error(String requestId, String code, String message) {
        return json(map("requestId", requestId, "status", "error", "code", code, "error", message));
    }

    private static Map<String, Object> object(String value) throws IOException {
        return Json.object(Json.parse(value));
    }

    /**
     * Rejects a value that is empty, longer than max, or contains a NUL character, each as a plain
     * IOException.
     */
    private static String text(Map<String, Object> body, String name, int max) throws IOException {
        String value = Json.text(body, name);
        if (value.length() == 0 || value.length() > max || value.indexOf(0) >= 0) throw new IOException();
        return value;
    }

    /**
     * Allows only base64, url-safe and a few other token characters, with optional trailing '='
     * padding.
     */
    private static String bearer(String value) throws IOException {
        if (!value.matches("[A-Za-z0-9._~+/-]+=*")) throw new IOException();
        return value;
    }

    /**
     * Pairs alternating arguments into keys and values; LinkedHashMap keeps insertion order, so
     * the JSON fields come out in the order given.
     */
    private static Map<String, Object> map(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], values[index + 1]);
        }
        return result;
    }

    /**
     * Recurses through maps and lists; keys and leaf values are encoded by Json.write.
     */
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder output = new StringBuilder("{");
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                output.append(separator).append(Json.write(entry.getKey()))
                        .append(':').append(json(entry.getValue()));
                separator = ",";
            }
            return output.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder output = new StringBuilder("[");
            String separator = "";
            for (Object item : (List<?>) value) {
                output.append(separator).append(json(item));
                separator = ",";
            }
            return output.append(']').toString();
        }
        return Json.write(value);
    }

    /**
     * Reads the whole stream into memory and fails as soon as the total would exceed limit. A null
     * stream, as getErrorStream gives when there is no error body, also fails. The input is closed
     * in every case.
     */
    private static byte[] bounded(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException();
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Carries the machine code shown in results; getMessage() holds the user-facing text.
     */
    private static final class BridgeError extends IOException {
        final String code;

        BridgeError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Most fields are read and written under the bridge lock. connection and cancelled are
     * volatile because cancel() and the HTTP call run on different threads.
     */
    static final class Job {
        final String id;
        String pollToken;
        String bearer;
        volatile HttpURLConnection connection;
        volatile boolean cancelled;
        boolean credentialDelivered;
        CancellationSignal credential;
        String provider = "google";
        String verifier;
        String state;
        String redirect;

        Job(String id, String bearer) {
            this.id = id;
            this.bearer = bearer;
        }

        /**
         * Synchronized with cancel(): either cancel sees the connection and disconnects it, or
         * this method sees cancelled and refuses the connection.
         */
        synchronized void connect(HttpURLConnection value) throws IOException {
            if (cancelled) {
                value.disconnect();
                throw new IOException("Cancelled");
            }
            connection = value;
        }

        /**
         * Cancels the native prompt and aborts any in-flight HTTP connection, which makes the
         * worker's blocked I/O fail.
         */
        synchronized void cancel() {
            cancelled = true;
            if (credential != null) credential.cancel();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The origin comes from backendHttp in assets/branding/startup.json. It must be https with a
     * host and no user info, query or fragment, and its path must be empty or "/". Any problem
     * leaves origin empty, so every request fails with CONFIGURATION_ERROR.
     */
    private static final class HttpTransport implements Transport {
        private final String origin;

        HttpTransport(Activity owner) {
            String value = "";
            try {
                Map<String, Object> config = object(new String(
                        bounded(owner.getAssets().open("branding/startup.json"), 8192), "UTF-8"));
                URI uri = new URI(text(config, "backendHttp", 2048));
                if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                        || uri.getRawFragment() != null
                        || !uri.getRawPath().equals("") && !uri.getRawPath().equals("/")) {
                    throw new IOException();
                }
                value = "https://" + uri.getRawAuthority();
            } catch (Exception ignored) {
            }
            origin = value;
        }

        public Map<String, Object> request(Job job, String path, Map<String, Object> body,
                                           String bearer) throws Exception {
            if (origin.isEmpty()) {
                throw new BridgeError("CONFIGURATION_ERROR", "Account settings are unavailable.");
            }
            URL url = new URL(origin + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed and any 3xx fails, so the Authorization header is sent
            // only to the configured origin.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            // Discord complete gets 25 seconds to read, other paths 15.
            connection.setReadTimeout(path.equals("/game/auth/discord/native/complete") ? 25000 : 15000);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // The connection is registered before any I/O, so Job.cancel can disconnect it while
            // the request is in progress.
            job.connect(connection);
            try {
                if (body != null) {
                    byte[] encoded = json(body).getBytes("UTF-8");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(encoded.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(encoded);
                    }
                }
                // Bodies up to 1 << 20 bytes (1048576) are read from the error stream for status
                // 400 and above and from the input stream otherwise. Any status outside 2xx
                // becomes a BridgeError built from the parsed body.
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) throw new IOException("Redirect refused");
                InputStream stream = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                Map<String, Object> response = object(new String(bounded(stream, 1 << 20), "UTF-8"));
                if (status < 200 || status >= 300) throw responseError(response);
                return response;
            } finally {
                connection.disconnect();
                job.connection = null;
            }
        }
    }
}
