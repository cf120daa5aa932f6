/*
 * Moves a non-empty legacy "tmpdirhy" entry under the external directory into a uniquely named
 * folder inside nh-ota/legacy-quarantine. It returns the new location, or null when there is
 * nothing to move. Each path is compared with its canonical form, so linked paths are refused
 * before anything moves.
 */
package com.nh.ota;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

final class LegacyIsolation {
    private LegacyIsolation() {
    }

    static File quarantine(File external) throws IOException {
        File root = external.getCanonicalFile();
        File old = new File(root, "tmpdirhy");
        // Because root is already canonical, a mismatch means the legacy entry itself resolves
        // elsewhere.
        if (!old.getCanonicalFile().equals(old)) throw new IOException("Legacy update path is a link");
        // A plain file is quarantined too; only an empty directory is skipped.
        if (!old.exists()) return null;
        if (old.isDirectory()) {
            String[] children = old.list();
            if (children == null) throw new IOException("Cannot inspect legacy update directory");
            if (children.length == 0) return null;
        }
        File dir = new File(root, "nh-ota/legacy-quarantine");
        if (!dir.getCanonicalFile().equals(dir)) throw new IOException("Quarantine path is a link");
        OtaEngine.directory(dir);
        File target = new File(dir, "tmpdirhy-" + UUID.randomUUID());
        // The exists check confirms the move actually took effect.
        if (!old.renameTo(target) || old.exists()) throw new IOException("Cannot isolate legacy update files");
        return target;
    }
}
