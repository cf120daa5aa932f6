/*
 * Checks a saved login against the server before reusing it. restore parses the saved JSON, which
 * needs nonempty accId and sgin strings, and calls the settings endpoint with sgin. It returns the
 * saved map only when the server reports code 1 and the same username. A malformed save, an
 * UNAUTHORIZED reply or a different account runs recovery and returns null; an unusable server
 * reply throws instead.
 */
package com.nh.ota;

import java.io.IOException;
import java.util.Map;

final class SavedStartupSession {
    interface Request {
        Map<String, Object> get(String path, String sign) throws Exception;
    }

    /**
     * A null value means nothing was saved, so it returns null without running recovery.
     */
    static Map<String, Object> restore(String value, Request request, Runnable recovery) throws Exception {
        if (value == null) return null;
        String saved;
        String sign;
        Map<String, Object> auth;
        // Any parse failure, missing or empty field, or non-string value (cast failure) counts as
        // a bad save.
        try {
            auth = Json.object(Json.parse(value));
            saved = (String) auth.get("accId");
            sign = (String) auth.get("sgin");
            if (saved == null || saved.isEmpty() || sign == null || sign.isEmpty()) throw new IOException();
        } catch (Exception error) {
            recovery.run();
            return null;
        }
        // Errors from the request itself propagate to the caller and do not run recovery.
        Map<String, Object> response = request.get("/game/account/settings", sign);
        if ("UNAUTHORIZED".equals(response.get("msg"))) {
            recovery.run();
            return null;
        }
        // A missing, non-numeric or non-1 code means the check could not be done, so the saved
        // session is kept rather than cleared.
        if (!(response.get("code") instanceof Number) || ((Number) response.get("code")).intValue() != 1) {
            throw new IOException("Session check unavailable");
        }
        Object account = Json.object(response.get("account")).get("username");
        if (!(account instanceof String) || ((String) account).isEmpty()) throw new IOException("Invalid session response");
        if (!saved.equals(account)) {
            recovery.run();
            return null;
        }
        return auth;
    }
}
