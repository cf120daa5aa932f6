/*
 * Maps source strings to translations from a JSON asset catalog that is loaded once and shared
 * under the class lock, and applied only when NativeLanguage reports "id". Any other language, a
 * null source, a missing key or a non-string value returns the source unchanged.
 */
package com.nh.ota;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class NativeTranslation {
    private static JSONObject catalog;

    private NativeTranslation() {
    }

    static synchronized String text(Context context, String source) {
        if (source == null || !"id".equals(NativeLanguage.language(context))) return source;
        if (catalog == null) {
            try (InputStream in = context.getAssets().open("startup-ui/native-strings-id.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // More than 262144 bytes throws, so the catch below leaves an empty catalog
                    // and the asset is never read again.
                    if (out.size() + count > 262144) throw new IOException("Catalog too large");
                    out.write(buffer, 0, count);
                }
                catalog = new JSONObject(out.toString("UTF-8"));
            } catch (Exception unavailable) {
                catalog = new JSONObject();
            }
        }
        Object value = catalog.opt(source);
        return value instanceof String ? (String) value : source;
    }
}
