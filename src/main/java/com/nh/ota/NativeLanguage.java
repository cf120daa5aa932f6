/*
 * Stores the game language in the "game-language" preferences as either "id" or "en", reached only
 * through one reserved key.
 */
package com.nh.ota;

import android.content.Context;

final class NativeLanguage {
    private static final String KEY = "__nh_startup_language__";
    private NativeLanguage() {}
    static String language(Context context) {
        if (context == null) return "en";
        return "id".equals(context.getSharedPreferences("game-language", Context.MODE_PRIVATE).getString("language", "en")) ? "id" : "en";
    }
    static String read(Context context, String key) { return KEY.equals(key) ? language(context) : null; }
    /**
     * Returns true for the reserved key even when the value is ignored, and false for any other
     * key.
     */
    static boolean write(Context context, String key, String value) {
        if (!KEY.equals(key)) return false;
        if (context != null && ("id".equals(value) || "en".equals(value))) context.getSharedPreferences("game-language", Context.MODE_PRIVATE).edit().putString("language", value).apply();
        return true;
    }
}
