/*
 * Exports the device's system CA certificates from the AndroidCAStore key store into one PEM
 * bundle file under the app's files directory, for callers that need a file path rather than a
 * KeyStore. prepare opens and loads the store and hands it to the private export, which writes a
 * staging file and renames it to the final name, so the final name holds either a whole bundle or
 * nothing. An ExportState object is passed through both, so a failure log names the last step
 * reached and how many anchors were found and written. Calls through prepare are serialized by its
 * class lock.
 */
package com.nh.sourcecandidate;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class AndroidTrustStore {
    private static final String NAME = "android-system-ca.pem";

    private AndroidTrustStore() {}

    /**
     * Returns the absolute path of the finished bundle. If any step fails, it logs why, returns an
     * empty string instead of a path, and tries to delete both the final and the staging file.
     */
    static synchronized String prepare(Context context) {
        ExportState state = new ExportState();
        File output = null;
        File pending = null;
        try {
            File directory = new File(context.getFilesDir(), "source-runtime");
            output = new File(directory, NAME);
            pending = new File(directory, NAME + ".new");
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            // Each risky step sets reason first so the catch block can report where work stopped;
            // output and pending are still null if getFilesDir or File construction throws, and
            // remove accepts null.
            state.reason = "store_load";
            store.load(null, null);
            int exported = export(store, directory, state);
            Log.i("NH-SourceHost", "NH_SOURCE_TLS_CA_READY system="
                    + state.systemAnchors + " exported=" + exported);
            return output.getAbsolutePath();
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            boolean outputCleared = remove(output);
            boolean pendingCleared = remove(pending);
            boolean cleared = outputCleared && pendingCleared;
            String error = ex.getClass().getSimpleName();
            // The class name is checked against a short identifier pattern before logging so the
            // log line keeps a fixed shape; any other name is reported as plain Exception.
            if (!error.matches("[A-Za-z0-9_$]{1,64}")) {
                error = "Exception";
            }
            Log.w("NH-SourceHost", "NH_SOURCE_TLS_CA_UNAVAILABLE"
                    + " reason=" + state.reason
                    + " error=" + error
                    + " system=" + state.systemAnchors
                    + " exported=" + state.exportedAnchors
                    + " cleanup=" + cleared);
            return "";
        }
    }

    /**
     * Runs the same export with a throwaway state, for callers that only need the count or the
     * thrown exception.
     */
    static int export(KeyStore store, File directory) throws IOException, GeneralSecurityException {
        return export(store, directory, new ExportState());
    }

    /**
     * True when the file is null, absent or was deleted; false when deletion fails or is denied.
     */
    private static boolean remove(File file) {
        try {
            return file == null || !file.exists() || file.delete();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Expects an already loaded store; on success returns the number of certificates written,
     * which equals the number of system aliases collected.
     */
    private static int export(KeyStore store, File directory, ExportState state)
            throws IOException, GeneralSecurityException {
        File output = new File(directory, NAME);
        File pending = new File(directory, NAME + ".new");
        try {
            state.reason = "directory_unavailable";
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("CA directory unavailable");
            }
            List<String> aliases = new ArrayList<>();
            state.reason = "store_aliases";
            Enumeration<String> values = store.aliases();
            while (values.hasMoreElements()) {
                String alias = values.nextElement();
                // Only aliases with the system: prefix are kept and others are skipped; the 513th
                // system alias aborts the export instead of truncating the list.
                if (alias.startsWith("system:")) {
                    if (aliases.size() == 512) {
                        state.reason = "anchor_count_limit";
                        throw new IOException("System CA count limit");
                    }
                    aliases.add(alias);
                    state.systemAnchors = aliases.size();
                }
            }
            state.reason = "system_store_empty";
            if (aliases.isEmpty()) throw new IOException("System CA store empty");
            // Sorting fixes the certificate order, so an unchanged store yields the same bundle
            // bytes on each export.
            Collections.sort(aliases);
            int total = 0;
            state.reason = "staging_open";
            // The staging file is truncated on open; the final name is touched only by the rename
            // below.
            try (FileOutputStream out = new FileOutputStream(pending, false)) {
                for (String alias : aliases) {
                    state.reason = "anchor_read";
                    Certificate raw = store.getCertificate(alias);
                    state.reason = "anchor_not_x509";
                    if (!(raw instanceof X509Certificate)) throw new GeneralSecurityException("System anchor is not X509");
                    state.reason = "anchor_encoding";
                    byte[] der = raw.getEncoded();
                    state.reason = "anchor_size_limit";
                    // Each DER certificate must be 1 to 65536 bytes long.
                    if (der == null || der.length == 0 || der.length > 65536) {
                        throw new IOException("System CA size limit");
                    }
                    state.reason = "pem_encoding";
                    String body = Base64.encodeToString(der, Base64.NO_WRAP);
                    StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
                    // Splits the Base64 body into 64-character lines: a 130-character body gives
                    // lines of 64, 64 and 2 characters.
                    for (int line = 0; line < body.length(); line += 64) {
                        pem.append(body, line, Math.min(body.length(), line + 64)).append('\n');
                    }
                    pem.append("-----END CERTIFICATE-----\n");
                    byte[] encoded = pem.toString().getBytes("US-ASCII");
                    total += encoded.length;
                    state.reason = "bundle_size_limit";
                    // The running total is checked before each write, so the bundle on disk stays
                    // at or under 8 MiB (8,388,608 bytes).
                    if (total > 8 * 1024 * 1024) throw new IOException("System CA bundle limit");
                    state.reason = "bundle_write";
                    out.write(encoded);
                    state.exportedAnchors++;
                }
                state.reason = "bundle_sync";
                // Syncing before close and rename puts the data on disk before it appears under
                // the final name.
                out.getFD().sync();
                state.reason = "bundle_close";
            }
            state.reason = "bundle_commit";
            if (!pending.renameTo(output)) throw new IOException("CA bundle commit failed");
            return state.exportedAnchors;
        } catch (Throwable error) {
            // Any failure, errors included, removes the staging file and any earlier bundle under
            // the final name, then rethrows the same throwable.
            remove(pending);
            remove(output);
            throw error;
        }
    }

    private static final class ExportState {
        /**
         * Starts at store_open so a failure in KeyStore.getInstance is reported under that name.
         */
        String reason = "store_open";
        int systemAnchors;
        int exportedAnchors;
    }
}
