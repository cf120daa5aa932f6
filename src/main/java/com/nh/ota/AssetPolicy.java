/*
 * Decides which relative paths an update may deliver. Matching ignores case: a deny list of
 * configuration and metadata paths is checked first, JSON passes only in three places, and other
 * files pass only by media or resource extension.
 */
package com.nh.ota;

import java.io.IOException;
import java.util.Locale;

final class AssetPolicy {
  static final String POLICY = "assets-only-v1";
  static final String INDEX_PATH = "ota/embedded-code-index.json";

  private AssetPolicy() {}

  /**
   * For example, "UI/Info.plist" is denied by the info.plist rule despite its .plist suffix, and
   * "armatures/hero.json" is allowed.
   */
  static boolean allowed(String relative) {
    String path = relative.toLowerCase(Locale.ROOT);
    if (path.startsWith("ota/")
        || path.startsWith("ui/tables/")
        || path.equals("ui/filelookup.plist")
        || path.equals("version")
        || path.equals("release.json")
        || path.equals("source-host.json")
        || path.equals("supplierconfig.json")
        || path.equals("branding/startup.json")
        || path.equals("ios-ca-roots.pem")
        || path.equals("info.plist") || path.endsWith("/info.plist")) return false;
    if (path.endsWith(".json")) {
      return path.startsWith("armatures/")
          || path.equals("branding/news.json")
          || path.equals("resource-pack.json");
    }
    for (String suffix : new String[] { ".png", ".jpg", ".jpeg", ".webp", ".plist", ".xml",
        ".exportjson", ".animation", ".ccbi", ".fnt", ".ttf", ".otf",
        ".mp3", ".wav", ".ogg", ".caf", ".txt" }) {
      if (path.endsWith(suffix)) return true;
    }
    return false;
  }

  /**
   * Checks the path shape with OtaEngine.safePath before the policy, then returns the argument
   * unchanged.
   */
  static String require(String relative) throws IOException {
    OtaEngine.safePath(relative);
    if (!allowed(relative)) {
      throw new IOException("Executable code and trusted configuration must be bundled in the APK");
    }
    return relative;
  }
}
