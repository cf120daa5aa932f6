/*
 * Checks a small JSON release description against the installed app and reports whether it offers
 * a higher version code. downloadUrl maps the two known application ids to fixed download pages,
 * and isNewer uses that mapping both to reject unknown packages and to require the document to
 * name that same URL.
 */
package com.nh.sourcecandidate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

final class ApkRelease {
    static final String APPLICATION_ID = "com.chibiwars.app";
    private static final String DEV_APPLICATION_ID = "com.chibiwars.app.dev";
    static final String DOWNLOAD_URL =
            "https://download.game.example/downloads/latest";
    private static final String DEV_DOWNLOAD_URL =
            "https://dev.download.game.example/downloads/latest";
    private static final int BODY_LIMIT = 8192;

    private ApkRelease() {}

    /**
     * Returns null for any other id, which makes isNewer reject the release.
     */
    static String downloadUrl(String applicationId) {
        if (APPLICATION_ID.equals(applicationId)) return DOWNLOAD_URL;
        if (DEV_APPLICATION_ID.equals(applicationId)) return DEV_DOWNLOAD_URL;
        return null;
    }

    static boolean isNewer(String body, String packageName, long installedCode)
            throws Exception {
        String downloadUrl = downloadUrl(packageName);
        // Length is checked in chars and in UTF-8 bytes, since multi-byte text can pass one check
        // and fail the other: 4000 three-byte characters are 12000 bytes.
        if (downloadUrl == null || installedCode <= 0 || body == null
                || body.length() > BODY_LIMIT
                || body.getBytes(StandardCharsets.UTF_8).length > BODY_LIMIT) {
            throw new IOException("Invalid APK release envelope");
        }
        JSONTokener tokener = new JSONTokener(body);
        Object value = tokener.nextValue();
        // nextClean returns 0 only when nothing but whitespace follows the object, so trailing
        // text rejects the document.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IOException("Invalid APK release document");
        }
        JSONObject release = (JSONObject) value;
        Object schema = release.get("schema");
        Object code = release.get("versionCode");
        Object version = release.get("version");
        // Each field must match exactly; version is 1 to 64 characters starting with a letter or
        // digit, and versionCode must be a positive whole JSON number.
        if (!(schema instanceof Integer) || (Integer) schema != 1
                || !"android".equals(release.get("platform"))
                || !packageName.equals(release.get("applicationId"))
                || !downloadUrl.equals(release.get("downloadUrl"))
                || !(version instanceof String)
                || !((String) version).matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,63}")
                || (!(code instanceof Integer) && !(code instanceof Long))
                || ((Number) code).longValue() <= 0) {
            throw new IOException("Invalid APK release fields");
        }
        // A release with a code equal to the installed one is not newer.
        return ((Number) code).longValue() > installedCode;
    }
}
