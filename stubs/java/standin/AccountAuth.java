// Stand-in for the game backend's native sign-in endpoints (a server that is not part of this
// project): Google through Credential Manager and Discord through the native Discord SDK with PKCE.
// Attempts are kept in memory under a random poll token. Each complete checks what the sign-in
// stand-ins hand back: an ID token issued for the attempt's nonce and client id
// (stubs/java/androidx/credentials), or the authorization code issued for the attempt's state and
// the PKCE verifier of its challenge (stubs/native/chibi-discord-auth.c). Accounts, their sign
// tokens and the identities linked to them come from stubs/backend/accounts.json; links that bind
// makes are kept in memory, so the file is never written.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountAuth {
    static final String GOOGLE_CLIENT_ID = "100000000001-standin.apps.googleusercontent.com";
    static final String DISCORD_CLIENT_ID = "1560241932893028422";
    static final String DISCORD_REDIRECT = "discord-" + DISCORD_CLIENT_ID + ":/authorize/callback";
    /** The Discord user the native Discord stand-in signs in; a code exchange would name them. */
    static final String DISCORD_USER = "1300000000000000001";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Attempt> attempts = new LinkedHashMap<>();
    /** "provider:identity" -> username, for links made by bind during this run. */
    private static final Map<String, String> links = new HashMap<>();

    private AccountAuth() {
    }

    static void register(HttpsServer server) {
        server.createContext("/game/auth/", AccountAuth::handle);
    }

    /** Each attempt's poll token and state: pending, complete, failed or cancelled. */
    public static synchronized Map<String, String> attempts() {
        Map<String, String> states = new LinkedHashMap<>();
        for (Map.Entry<String, Attempt> entry : attempts.entrySet()) {
            states.put(entry.getKey(), entry.getValue().status);
        }
        return states;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String bearer = BackendServer.bearer(exchange);
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "METHOD_NOT_ALLOWED");
            JSONObject body = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (AccountAuth.class) {
                switch (path) {
                    case "/game/auth/google/native/start": answer = googleStart(bearer, body); break;
                    case "/game/auth/google/native/complete": answer = googleComplete(bearer, body); break;
                    case "/game/auth/discord/native/start": answer = discordStart(bearer, body); break;
                    case "/game/auth/discord/native/complete": answer = discordComplete(bearer, body); break;
                    case "/game/auth/google/cancel": answer = cancel("google", body); break;
                    case "/game/auth/discord/cancel": answer = cancel("discord", body); break;
                    default: throw new Refusal(404, "NOT_FOUND");
                }
            }
            BackendServer.send(exchange, 200, answer.put("code", 1).toString());
        } catch (Refusal refusal) {
            // An unknown bearer is answered as the settings endpoint answers it.
            BackendServer.send(exchange, refusal.status, "{\"code\":0,\""
                    + (refusal.status == 401 ? "msg" : "error") + "\":\"" + refusal.code + "\"}");
        } catch (JSONException error) {
            BackendServer.send(exchange, 400, "{\"code\":0,\"error\":\"INVALID_REQUEST\"}");
        }
    }

    /** bind or reauth (with action email, password or delete) of the bearer's account. */
    private static JSONObject googleStart(String bearer, JSONObject body) throws IOException, JSONException {
        String username = username(bearer);
        String purpose = body.getString("purpose");
        if (purpose.equals("reauth")) {
            String action = body.getString("action");
            if (!action.equals("email") && !action.equals("password") && !action.equals("delete")) {
                throw new Refusal(400, "INVALID_REQUEST");
            }
        } else if (!purpose.equals("bind")) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        Attempt attempt = open("google", purpose, username);
        attempt.nonce = random();
        return new JSONObject().put("pollToken", attempt.pollToken)
                .put("clientId", GOOGLE_CLIENT_ID).put("nonce", attempt.nonce);
    }

    private static JSONObject googleComplete(String bearer, JSONObject body) throws IOException, JSONException {
        Attempt attempt = pending("google", body);
        if (!attempt.username.equals(username(bearer))) throw new Refusal(403, "FORBIDDEN");
        JSONObject claims;
        try {
            // header.claims.signature, each base64url; the stand-in's tokens carry no signature.
            String[] parts = body.getString("idToken").split("\\.", -1);
            if (parts.length != 3) throw new IllegalArgumentException();
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException malformed) {
            throw close(attempt, "GOOGLE_TOKEN_INVALID");
        }
        String subject = claims.optString("sub");
        if (!GOOGLE_CLIENT_ID.equals(claims.optString("aud"))
                || !attempt.nonce.equals(claims.optString("nonce")) || subject.isEmpty()) {
            throw close(attempt, "GOOGLE_TOKEN_INVALID");
        }
        finish(attempt, "google", subject);
        return new JSONObject();
    }

    /** bind (bearer's account) or signin (no bearer), keeping the PKCE challenge. */
    private static JSONObject discordStart(String bearer, JSONObject body) throws IOException, JSONException {
        String purpose = body.getString("purpose");
        String challenge = body.getString("codeChallenge");
        if (!"android".equals(body.optString("platform"))
                || !purpose.equals("bind") && !purpose.equals("signin")
                || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
        Attempt attempt = open("discord", purpose, purpose.equals("bind") ? username(bearer) : null);
        attempt.challenge = challenge;
        attempt.state = random();
        return new JSONObject().put("pollToken", attempt.pollToken)
                .put("clientId", DISCORD_CLIENT_ID).put("state", attempt.state)
                .put("redirectUri", DISCORD_REDIRECT).put("codeChallenge", challenge)
                .put("scopes", "identify guilds.members.read");
    }

    private static JSONObject discordComplete(String bearer, JSONObject body) throws IOException, JSONException {
        Attempt attempt = pending("discord", body);
        if (attempt.username != null && !attempt.username.equals(username(bearer))) {
            throw new Refusal(403, "FORBIDDEN");
        }
        if (!attempt.state.equals(body.getString("state"))
                || !DISCORD_REDIRECT.equals(body.getString("redirectUri"))) {
            throw close(attempt, "DISCORD_STATE_MISMATCH");
        }
        // The native stand-in's code is "dc-" and the state it was given, read backwards.
        if (!body.getString("authorizationCode").equals(
                "dc-" + new StringBuilder(attempt.state).reverse())) {
            throw close(attempt, "DISCORD_CODE_INVALID");
        }
        // PKCE S256: base64url(SHA-256(ASCII verifier)) must be the challenge given at start.
        String verifier = body.getString("codeVerifier");
        if (!verifier.matches("[A-Za-z0-9._~-]{43,128}") || !attempt.challenge.equals(encode(
                sha256(verifier.getBytes(StandardCharsets.US_ASCII))))) {
            throw close(attempt, "DISCORD_PKCE_FAILED");
        }
        finish(attempt, "discord", DISCORD_USER);
        return new JSONObject();
    }

    private static JSONObject cancel(String provider, JSONObject body) throws JSONException, Refusal {
        // The poll token alone names the attempt: a ready bind has already dropped its bearer.
        Attempt attempt = attempts.get(body.getString("pollToken"));
        if (attempt == null || !attempt.provider.equals(provider)) throw new Refusal(404, "NOT_FOUND");
        attempt.status = "cancelled";
        return new JSONObject();
    }

    /** bind links the identity to the attempt's account; reauth and signin need it linked. */
    private static void finish(Attempt attempt, String provider, String identity) throws IOException {
        String linked = linked(provider, identity);
        String prefix = provider.toUpperCase();
        if (attempt.purpose.equals("bind")) {
            if (linked != null && !linked.equals(attempt.username)) {
                throw close(attempt, prefix + "_ALREADY_LINKED");
            }
            links.put(provider + ":" + identity, attempt.username);
        } else if (linked == null) {
            throw close(attempt, prefix + "_NOT_LINKED");
        } else if (attempt.username != null && !linked.equals(attempt.username)) {
            throw close(attempt, prefix + "_ACCOUNT_MISMATCH");
        }
        attempt.status = "complete";
    }

    private static String linked(String provider, String identity) throws IOException {
        String linked = links.get(provider + ":" + identity);
        if (linked != null) return linked;
        try {
            JSONArray accounts = new JSONArray(new String(Files.readAllBytes(
                    BackendServer.data("accounts.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (identity.equals(account.optString(provider))) return account.getString("username");
            }
            return null;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static String username(String bearer) throws IOException {
        JSONObject account = BackendServer.accountBySign(bearer);
        if (account == null) throw new Refusal(401, "UNAUTHORIZED");
        try {
            return account.getString("username");
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static Attempt open(String provider, String purpose, String username) {
        Attempt attempt = new Attempt(provider, purpose, username, random());
        attempts.put(attempt.pollToken, attempt);
        return attempt;
    }

    private static Attempt pending(String provider, JSONObject body) throws JSONException, Refusal {
        Attempt attempt = attempts.get(body.getString("pollToken"));
        if (attempt == null || !attempt.provider.equals(provider)) throw new Refusal(404, "NOT_FOUND");
        if (!attempt.status.equals("pending")) throw new Refusal(409, "ATTEMPT_CLOSED");
        return attempt;
    }

    /** A failed check ends the attempt, as a spent code or nonce cannot be tried again. */
    private static Refusal close(Attempt attempt, String code) {
        attempt.status = "failed";
        return new Refusal(400, code);
    }

    /** 32 random bytes, 43 base64url characters. */
    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return encode(bytes);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] value) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    private static final class Attempt {
        final String provider, purpose, username, pollToken;
        String status = "pending";
        String nonce, state, challenge;

        Attempt(String provider, String purpose, String username, String pollToken) {
            this.provider = provider;
            this.purpose = purpose;
            this.username = username;
            this.pollToken = pollToken;
        }
    }

    private static final class Refusal extends IOException {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
