/*
 * Keeps signed, asset-only resource releases for an APK under a root directory and chooses which
 * one the game boots from. The constructor checks the embedded configuration against the APK's
 * release.json and code index, then imports the pinned public key; without a key the engine is not
 * capable and every install path refuses. check() reads latest.json from a Source, verifies the
 * signed manifest and hands it to installVerified. That method builds a .download stage from APK
 * assets, the old active release, cached snapshots and downloaded gzip objects or an archive,
 * renames the stage into releases/<version> and records it as pending in state.json. prepareBoot
 * then starts or rolls back the trial boot and writes bootstrap.json, and confirmHealth with the
 * boot token clears pending. All state is shared through files under root, and most public entry
 * points synchronize on the engine.
 */
package com.nh.ota;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Small, verifier-backed updater for APK-owned game resources. */
public final class OtaEngine {
    /**
     * Per-file expanded limit of 64 MiB and a 1 GiB limit on the summed expanded size of one
     * release; verify, reusableSnapshots and snapshotBytes all measure against these.
     */
    static final long MAX_FILE = 64L * 1024 * 1024, MAX_TOTAL = 1024L * 1024 * 1024;
    /**
     * MAX_FILES bounds manifest entries and, times four, the entries validateSlotTree will walk;
     * MAX_MANIFEST caps manifest and code-index reads at 8 MiB.
     */
    static final int MAX_FILES = 20000, MAX_MANIFEST = 8 * 1024 * 1024;
    /**
     * reusableSnapshots keeps at most this many directories in .resource-cache and deletes the
     * rest.
     */
    static final int MAX_REUSE_SNAPSHOTS = 4;
    static final String HEALTH_KEY = "__nh_ota_health__";
    /**
     * root is canonical, so the link checks that compare absolute and canonical paths work below
     * it; config is the caller's map, read live on every call; baseline is parsed from the APK's
     * release.json; apkDigest is filled lazily by apkDigest().
     */
    final File root, apk; final Map<String, Object> config, baseline; private String apkDigest;
    /**
     * capable is true exactly when the configured public key could be imported;
     * usableResourcePack, check and verify all depend on it.
     */
    private final SignaturePolicy signatures; private final PublicKey key; private final boolean capable;
    /**
     * Filled by state(true) and prepareBoot in the order decisions are made, and cleared at the
     * start of each prepareBoot.
     */
    private final List<BootEvent> bootEvents = new ArrayList<BootEvent>();

    /**
     * Trace of one prepareBoot run: where state came from, which recovery steps fired, which route
     * was chosen and whether the run finished.
     */
    public enum BootEvent {
        STATE_PRIMARY, STATE_BACKUP, STATE_EMPTY, STATE_READ_FAILED, APK_CHANGED,
        PROVIDER_UNAVAILABLE, ROLLBACK_UNHEALTHY, PENDING_FIRST_ATTEMPT, ACTIVE_MISSING,
        FALLBACK_PREVIOUS, FALLBACK_APK, ROUTE_PATCH_PENDING, ROUTE_PATCH_CONFIRMED,
        ROUTE_APK, PREPARE_COMPLETE
    }

    /**
     * Rejects any APK or configuration that is not the asset-only, resource-pack-required layout,
     * so a constructed engine has passed every identity check below except key import, which only
     * clears capable.
     */
    public OtaEngine(File dir, File apkFile, Map<String, Object> c) throws IOException {
        // The releases directory is created up front so later listFiles calls on it see a
        // directory.
        root = dir.getCanonicalFile(); apk = apkFile; config = c; directory(root); directory(new File(dir, "releases"));
        try (ZipFile zip = new ZipFile(apkFile)) {
            // release.json is read with a 16 KiB cap and becomes the baseline whose identity
            // fields manifests must repeat.
            ZipEntry e = required(zip, "assets/release.json");
            baseline = Json.object(Json.parse(utf8(read(zip.getInputStream(e), 16 * 1024))));
            // Configuration must declare schema 2, the asset policy, the android platform, RSA
            // signatures and a required resource pack; anything else stops construction.
            if (Json.integer(c, "schema") != 2 || !AssetPolicy.POLICY.equals(c.get("resourcePolicy"))
                    || !"android".equals(c.get("platform"))
                    || !SignaturePolicy.RSA.equals(c.get("signatureAlgorithm"))
                    || !Boolean.TRUE.equals(c.get("requiredResourcePack"))) {
                throw new IOException("Asset-only APK configuration required");
            }
            // The hash is taken over the raw index bytes before parsing, so codeSha256 in the
            // configuration pins those exact bytes.
            ZipEntry codeIndex = required(zip, "assets/" + AssetPolicy.INDEX_PATH);
            byte[] codeIndexBytes = read(zip.getInputStream(codeIndex), MAX_MANIFEST);
            if (!hex(sha256().digest(codeIndexBytes)).equals(Json.text(c, "codeSha256"))) {
                throw new IOException("Embedded code index identity differs");
            }
            Map<String, Object> embeddedCode = Json.object(Json.parse(utf8(codeIndexBytes)));
            if (Json.integer(embeddedCode, "schema") != 1
                    || !AssetPolicy.POLICY.equals(embeddedCode.get("resourcePolicy"))) {
                throw new IOException("Invalid embedded code index");
            }
            Map<String, Object> embeddedFiles = Json.object(embeddedCode.get("files"));
            // Each core script must be listed in the code index and also be present as an APK
            // asset; a release can therefore never supply them.
            for (String required : new String[]{"UI/main.js", "UI/recovered-runtime.js", "UI/backend-adapter.js"}) {
                if (!embeddedFiles.containsKey(required) || zip.getEntry("assets/" + required) == null) {
                    throw new IOException("Game code must be bundled in the APK");
                }
            }
            // baseVersion, protocolVersion and runtime must match between release.json and the
            // configuration.
            for (String k : new String[]{"baseVersion", "protocolVersion", "runtime"})
                if (!Json.text(baseline, k).equals(Json.text(c, k))) throw new IOException("APK configuration identity differs");
            String code = Json.text(c, "codeSha256");
            // baseId is rebuilt from the other fields: with baseVersion 1.2.0 and a codeSha256 of
            // 64 lowercase hex digits, it must equal "cw-1.2.0-" followed by the first 24 of those
            // digits.
            if (!code.matches("[a-f0-9]{64}") || !("cw-" + Json.text(c, "baseVersion") + "-" + code.substring(0, 24)).equals(c.get("baseId")))
                throw new IOException("Invalid resource code identity");
            // The floor is read again in verify, where manifests with a lower sequence are
            // refused.
            if (Json.integer(c, "minimumResourceSequence") < 1 || Json.integer(c, "minimumResourceSequence") > 9007199254740991L) {
                throw new IOException("Invalid resource sequence floor");
            }
            // Called for its check only: it throws unless the marker is exactly
            // resource-pack.json.
            packMarker();
        }
        // A key that fails to import is swallowed so the engine still constructs; isCapable then
        // reports false and check answers "manual-apk".
        signatures = new SignaturePolicy(c); byte[] publicKey = signatures.publicBytes(c);
        PublicKey decoded = null; try { decoded = signatures.importKey(publicKey); } catch (GeneralSecurityException ignored) {}
        key = decoded;
        capable = key != null;
    }
    /**
     * Opens a path relative to the update channel; check uses latest.json, the manifest, its .sig
     * and objects/ blobs.
     */
    public static interface Source { InputStream open(String path) throws IOException; }
    public static interface Progress { void changed(int done, int total); }
    /**
     * confirmHealth tests these conditions in the listed order after ACCEPTED and returns the
     * first that applies.
     */
    public enum HealthResult { ACCEPTED, TOKEN_INVALID, TOKEN_MISMATCH, NOT_PENDING, NOT_ATTEMPT_ONE }

    /**
     * Returns a copy, so a caller's list is not changed by a later prepareBoot.
     */
    public synchronized List<BootEvent> bootEvents() { return new ArrayList<BootEvent>(bootEvents); }

    public boolean isCapable() { return capable; }
    /**
     * Read from the live configuration on each call rather than cached.
     */
    public boolean requiresResourcePack() { return Boolean.TRUE.equals(config.get("requiredResourcePack")); }
    /**
     * Only the literal resource-pack.json passes, and it is also run through AssetPolicy.require
     * before use as a path.
     */
    private String packMarker() throws IOException {
        Object value = config.get("resourcePackMarker");
        if (!"resource-pack.json".equals(value)) throw new IOException("Required resource pack marker is not configured");
        return AssetPolicy.require((String) value);
    }
    /**
     * Without a required pack any state counts as usable; otherwise the active release named in
     * state must pass the full slot validation.
     */
    public synchronized boolean hasUsableResourcePack() throws IOException {
        if (!requiresResourcePack()) return true;
        Object active = state().get("active");
        return active instanceof String && usableResourcePack((String) active);
    }
    /**
     * Re-proves an installed slot from disk: the stored manifest must still verify against the
     * pinned key and name this version, and the marker file must hash correctly and agree with the
     * configuration. The directory may hold only listed files, and each listed file must either be
     * in the slot at its signed size or be absent and supplied by an identical APK asset. Any
     * IOException, including a failed signature or parse, yields false instead of propagating.
     */
    private boolean usableResourcePack(String version) throws IOException {
        // version() accepts no slashes, so the directory name cannot leave releases.
        if (!capable) return false; File dir = new File(root, "releases/" + version(version));
        if (!dir.isDirectory()) return false;
        try {
            // Both files are the ones installVerified wrote into the stage before renaming it;
            // read closes the streams.
            Map<String, Object> manifest = verify(read(new FileInputStream(new File(dir, ".manifest.json")), MAX_MANIFEST),
                    read(new FileInputStream(new File(dir, ".manifest.sig")), signatures.signatureBytes));
            if (!version.equals(manifest.get("version"))) return false;
            Map<String, Object> files = Json.object(manifest.get("files")); String marker = packMarker();
            Map<String, Object> entry = Json.object(files.get(marker)); File markerFile = contained(dir, marker);
            // The marker must be physically present in the slot; unlike other files it cannot fall
            // back to an APK asset.
            if (!markerFile.isFile() || markerFile.length() != Json.integer(entry, "bytes")) return false;
            byte[] bytes = read(new FileInputStream(markerFile), 16 * 1024);
            // The marker is the one slot file whose contents are hashed here; the remaining files
            // are checked by length below.
            if (!hex(sha256().digest(bytes)).equals(Json.text(entry, "sha256"))) return false;
            Map<String, Object> pack = Json.object(Json.parse(utf8(bytes)));
            if (Json.integer(pack, "schema") != 2 || !version.equals(pack.get("version"))) return false;
            for (String key : new String[]{"resourcePolicy", "platform", "baseId", "codeSha256"})
                if (!Json.text(config, key).equals(Json.text(pack, key))) return false;
            // The one-element array is a counter shared through the recursion so the entry limit
            // covers the whole tree.
            validateSlotTree(dir, dir, files, new HashSet<String>(), new int[]{0});
            try (ZipFile zip = new ZipFile(apk)) {
                for (Map.Entry<String, Object> item : files.entrySet()) {
                    Map<String, Object> desired = Json.object(item.getValue()); long size = Json.integer(desired, "bytes");
                    File file = contained(dir, item.getKey());
                    // A missing slot file is allowed only when the APK holds the same asset with
                    // the signed size and SHA-256, matching how installVerified skips such files.
                    if (!file.isFile()) {
                        ZipEntry entryAsset = zip.getEntry("assets/" + item.getKey());
                        if (entryAsset == null || entryAsset.getSize() != size) return false;
                        try (InputStream input = zip.getInputStream(entryAsset)) {
                            if (!digest(input).equals(Json.text(desired, "sha256"))) return false;
                        }
                    } else if (file.length() != size) return false;
                }
            }
            return true;
        } catch (IOException ignored) { return false; }
    }
    /**
     * Hashes the whole APK file once and caches the hex string for the engine's lifetime.
     */
    String apkDigest() throws IOException { if (apkDigest == null) try (InputStream in = new FileInputStream(apk)) { apkDigest = digest(in); } return apkDigest; }
    Map<String, Object> state() throws IOException { return state(false); }
    /**
     * Reads state.json, or state.previous.json when the primary is absent; a primary that exists
     * but fails to parse or validate throws rather than falling back. Capped at 16 KiB.
     */
    private Map<String, Object> state(boolean recordBootEvent) throws IOException {
        File primary = new File(root, "state.json"), backup = new File(root, "state.previous.json"); File source = primary.isFile() ? primary : backup;
        // Neither file present means a fresh install, reported as an empty state.
        if (!source.isFile()) { if (recordBootEvent) bootEvents.add(BootEvent.STATE_EMPTY); return emptyState(); }
        if (recordBootEvent) bootEvents.add(source.equals(primary) ? BootEvent.STATE_PRIMARY : BootEvent.STATE_BACKUP);
        Map<String, Object> s = Json.object(Json.parse(utf8(read(new FileInputStream(source), 16 * 1024))));
        // Recorded release names are revalidated so they can be joined to releases/ safely.
        for (String k : new String[]{"active", "previous"}) { Object v = s.get(k); if (v != null) version((String) v); }
        // Negative counters or a non-boolean pending flag make the whole state unreadable.
        if (Json.integer(s, "highestSequence") < 0 || Json.integer(s, "attempts") < 0 || !(s.get("pending") instanceof Boolean)) throw new IOException("Invalid activation state");
        return s;
    }
    /**
     * Defaults for a device booting from the APK; the LinkedHashMap keeps key order stable in the
     * written JSON, and an empty bootToken can never pass confirmHealth's length check.
     */
    static Map<String, Object> emptyState() { Map<String, Object> s = new LinkedHashMap<String, Object>(); s.put("active", null); s.put("previous", null); s.put("pending", false); s.put("attempts", 0L); s.put("highestSequence", 0L); s.put("bootToken", ""); return s; }

    /**
     * Real boot: may begin the one trial attempt of a pending release.
     */
    public synchronized Map<String, Object> prepareBoot() throws IOException {
        return prepareBoot(true);
    }

    /**
     * Pre-login preparation: never starts a trial attempt, so a pending release stays at attempts
     * 0 and status reads resource-pack-checking.
     */
    public synchronized Map<String, Object> prepareForPreLogin() throws IOException {
        return prepareBoot(false);
    }

    /**
     * Walks the state through APK-change reset, capability loss, pending rollback or trial start,
     * and missing-slot fallback, then persists state, writes bootstrap.json and cleans up.
     * state.json is written before bootstrap.json, so a crash between the two still leaves the
     * decision recorded.
     */
    private Map<String, Object> prepareBoot(boolean firstAttemptAllowed) throws IOException {
        // A read failure is logged as an event before it propagates, so bootEvents() still
        // explains the failure.
        bootEvents.clear(); Map<String, Object> s; try { s = state(true); } catch (IOException rollback) { bootEvents.add(BootEvent.STATE_READ_FAILED); throw rollback; }
        // A different APK digest, or an active release recorded without this resource policy,
        // discards the state; existing releases and stages are first moved into the cache so
        // unchanged files can be reused, and resourceCacheUpgrade lets check report "current" when
        // nothing needs downloading.
        if ((s.containsKey("baseApkSha256") && !apkDigest().equals(s.get("baseApkSha256"))) || (s.get("active") != null && !AssetPolicy.POLICY.equals(s.get("resourcePolicy")))) {
            preserveUpgradeResources(); bootEvents.add(BootEvent.APK_CHANGED); s = emptyState(); s.put("baseApkSha256", apkDigest()); s.put("resourceCacheUpgrade", true);
        }
        // Without a verifier no release can be trusted, so the state reverts to APK boot and is
        // saved that way below.
        if (!capable) { bootEvents.add(BootEvent.PROVIDER_UNAVAILABLE); s = emptyState(); }
        if (Boolean.TRUE.equals(s.get("pending"))) {
            // attempts other than 0 means a trial boot started and was never confirmed: active and
            // previous swap and the bad release is remembered as failedVersion.
            if (Json.integer(s, "attempts") != 0) {
                bootEvents.add(BootEvent.ROLLBACK_UNHEALTHY);
                Object bad = s.get("active"); s.put("active", s.get("previous")); s.put("previous", bad); s.put("failedVersion", bad); s.put("pending", false); s.put("attempts", 0L); s.put("bootToken", "");
            } else if (firstAttemptAllowed) {
                bootEvents.add(BootEvent.PENDING_FIRST_ATTEMPT);
                s.put("attempts", 1L); s.put("bootToken", UUID.randomUUID().toString());
            }
        }
        Object active = s.get("active");
        // The active slot must exist and pass full validation; otherwise the boot falls back.
        if (active != null && (!new File(root, "releases/" + active).isDirectory() || !usableResourcePack((String) active))) {
            bootEvents.add(BootEvent.ACTIVE_MISSING);
            // The previous release is unusable when it is the recorded failure, missing or
            // invalid, leaving APK boot as the fallback.
            Object previous = s.get("previous"); if (previous != null && (previous.equals(s.get("failedVersion")) || !new File(root, "releases/" + previous).isDirectory() || !usableResourcePack((String) previous))) previous = null;
            // The broken release is kept as previous so cleanup does not delete it yet, and
            // pending and the token are cleared.
            s.put("active", previous); s.put("previous", active); s.put("failedVersion", active); s.put("pending", false); s.put("attempts", 0L); s.put("bootToken", "");
            bootEvents.add(previous == null ? BootEvent.FALLBACK_APK : BootEvent.FALLBACK_PREVIOUS);
            active = previous;
        }
            // Exactly one route event is recorded: APK, a pending trial, or a confirmed patch.
            bootEvents.add(active == null ? BootEvent.ROUTE_APK :
                Boolean.TRUE.equals(s.get("pending")) ? BootEvent.ROUTE_PATCH_PENDING : BootEvent.ROUTE_PATCH_CONFIRMED);
        if (!s.containsKey("baseApkSha256")) s.put("baseApkSha256", apkDigest());
        s.put("resourcePolicy", AssetPolicy.POLICY);
        // atomic keeps the prior file as state.previous.json, which state() falls back to when the
        // primary is missing.
        atomic(new File(root, "state.json"), Json.write(s).getBytes("UTF-8"));
        Map<String, Object> boot = new LinkedHashMap<String, Object>();
        boot.put("resourcePolicy", AssetPolicy.POLICY);
        // Canonical slot path for the runtime, or empty when resources come from the APK.
        boot.put("resourceRoot", active == null ? "" : new File(root, "releases/" + active).getCanonicalPath());
        boot.put("resourceVersion", active == null ? "" : active);
        // With no active release the baseline version from release.json is reported.
        boot.put("version", active == null ? baseline.get("version") : active);
        boot.put("bootToken", s.get("bootToken"));
        // A capable engine reports its signature algorithm; otherwise updates must come as a new
        // APK.
        boot.put("capability", capable ? signatures.algorithm : "manual-apk");
        // With a required pack: no active release gives resource-pack-required, an active one
        // gives ready on a real boot or resource-pack-checking before login; without a required
        // pack the status is ready.
        boot.put("status", requiresResourcePack()
                ? active == null ? "resource-pack-required"
                : firstAttemptAllowed ? "ready" : "resource-pack-checking"
                : "ready");
        // Cleanup runs after bootstrap.json is in place, and PREPARE_COMPLETE marks that every
        // step finished.
        writeBootstrap(root, boot); cleanup(s); bootEvents.add(BootEvent.PREPARE_COMPLETE); return boot;
    }

    public synchronized HealthResult confirmHealth(String token) throws IOException {
        // Tokens shorter than 16 characters are rejected first; an issued UUID string is 36
        // characters, and the cleared token is empty, so cleared state never matches.
        Map<String, Object> s = state(); if (token == null || token.length() < 16) return HealthResult.TOKEN_INVALID;
        if (!token.equals(s.get("bootToken"))) return HealthResult.TOKEN_MISMATCH;
        if (!Boolean.TRUE.equals(s.get("pending"))) return HealthResult.NOT_PENDING;
        // Only the trial started by prepareBoot(true), attempts 1, can be confirmed.
        if (Json.integer(s, "attempts") != 1) return HealthResult.NOT_ATTEMPT_ONE;
        // With pending now false, cleanup can delete releases other than active and previous and
        // drop the resource cache.
        s.put("pending", false); s.put("attempts", 0L); s.put("bootToken", ""); atomic(new File(root, "state.json"), Json.write(s).getBytes("UTF-8")); cleanup(s);
        // The .archive-cache directory is removed only after a confirmed boot.
        File hidden = new File(root, ".archive-cache"); if (hidden.exists()) deleteTree(hidden); return HealthResult.ACCEPTED;
    }

    /**
     * Boolean form of confirmHealth for callers that ignore the reason.
     */
    public synchronized boolean healthy(String token) throws IOException {
        return confirmHealth(token) == HealthResult.ACCEPTED;
    }

    public synchronized String check(Source source) throws IOException { return check(source, null); }

    /**
     * Returns "manual-apk" without a verifier, "pending-boot" while a trial is outstanding,
     * "current" when nothing newer applies, or "restart-required" after staging a release;
     * failures throw.
     */
    public synchronized String check(Source source, Progress progress) throws IOException {
        if (!capable) return "manual-apk";
        Map<String, Object> s = state();
        // A pending release blocks new checks, except a required-pack release still at attempts 0,
        // which a newer release may replace.
        if (Boolean.TRUE.equals(s.get("pending")) && (!requiresResourcePack() || Json.integer(s, "attempts") != 0)) return "pending-boot";
        // latest.json is capped at 4096 bytes and its version is validated before being used in a
        // path.
        Map<String, Object> latest = Json.object(Json.parse(utf8(read(source.open("latest.json"), 4096))));
        String version = version(Json.text(latest, "version")); String selector = "releases/" + version + "/manifest.json";
        // The manifest must sit at releases/<version>/manifest.json for the same version, so
        // latest.json cannot point anywhere else.
        if (!selector.equals(Json.text(latest, "manifest"))) throw new IOException("Invalid manifest selector");
        // The signature file is text, at most 1024 bytes, trimmed and decoded by SignaturePolicy.
        byte[] raw = read(source.open(selector), MAX_MANIFEST); byte[] sig = signatures.decodeSignature(utf8(read(source.open(selector + ".sig"), 1024)).trim());
        // The signed manifest must name the version the selector promised.
        Map<String, Object> manifest = verify(raw, sig); if (!version.equals(manifest.get("version"))) throw new IOException("Release selector mismatch");
        Map<String, Object> current = state();
        // A sequence not above the highest installed is ignored unless it is an allowed repair;
        // with a required pack and no usable one, that is an error instead of "current".
        if (Json.integer(manifest, "sequence") <= Json.integer(current, "highestSequence") && !repairAllowed(current, manifest, raw)) {
            // The caller learns that the device has no valid pack and the channel offers nothing
            // newer.
            if (requiresResourcePack() && !hasUsableResourcePack()) throw new IOException("No usable resource pack; a newer signed release is required");
            return "current";
        }
        // Without a required pack, a first release identical to the packaged assets is adopted by
        // recording sequence 1 instead of installing anything.
        if (!requiresResourcePack() && current.get("active") == null && Json.integer(manifest, "sequence") == 1 && version.equals(baseline.get("version")) && matchesPackagedBaseline(manifest)) {
            current.put("highestSequence", 1L); current.put("baseApkSha256", apkDigest()); atomic(new File(root, "state.json"), Json.write(current).getBytes("UTF-8"));
            return "current";
        }
        // A staged release not yet booted is unstaged here, because installVerified refuses while
        // pending is set.
        boolean unstaged = requiresResourcePack() && Boolean.TRUE.equals(current.get("pending")) && Json.integer(current, "attempts") == 0;
        if (unstaged) {
            // Unstage a release whose first boot attempt has not started yet.
            current.put("pending", false); current.put("bootToken", ""); atomic(new File(root, "state.json"), Json.write(current).getBytes("UTF-8"));
        }
        // Read before installing, since installVerified replaces state with a record that omits
        // this flag.
        boolean cacheUpgrade = requiresResourcePack() && Boolean.TRUE.equals(current.get("resourceCacheUpgrade"));
        boolean installed;
        try {
            // installVerified returns true when at least one file had to be downloaded.
            installed = installVerified(raw, sig, manifest, source, progress);
        } catch (IOException | RuntimeException failure) {
            // If the newer release fails to install, the unstaged one awaits its trial boot again.
            if (unstaged && !Boolean.TRUE.equals(state().get("pending"))) { current.put("pending", true); atomic(new File(root, "state.json"), Json.write(current).getBytes("UTF-8")); }
            throw failure;
        }
        // After an APK upgrade where every file came from local copies the result is "current";
        // any other successful install needs a restart.
        return cacheUpgrade && !installed ? "current" : "restart-required";
    }

    /** Boots a staged release whose first attempt has not started yet. */
    synchronized void activateBeforeRuntime() throws IOException {
        // Refuses unless a release is pending with no attempt started.
        Map<String, Object> state = state();
        if (!Boolean.TRUE.equals(state.get("pending")) || Json.integer(state, "attempts") != 0) {
            throw new IOException("No newly staged pre-login release");
        }
        // Runs a real boot preparation, which moves attempts to 1 and issues the token.
        prepareBoot();
    }

    /** True when the manifest lists exactly the assets packaged in the APK. */
    private boolean matchesPackagedBaseline(Map<String, Object> manifest) throws IOException {
        // Walks every non-directory assets/ entry of the APK; each must appear in the manifest
        // with the same size and SHA-256.
        Map<String, Object> files = Json.object(manifest.get("files")); int count = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith("assets/")) continue;
                count++;
                String path = entry.getName().substring("assets/".length()); Map<String, Object> file = Json.object(files.get(path));
                if (entry.getSize() != Json.integer(file, "bytes")) return false;
                try (InputStream input = zip.getInputStream(entry)) {
                    if (!digest(input).equals(Json.text(file, "sha256"))) return false;
                }
            }
        }
        // Equal counts mean the manifest names no files beyond those APK assets.
        return count == files.size();
    }
    /**
     * Verifies then installs without progress, and unlike check does not unstage a pending release
     * first.
     */
    public synchronized void install(byte[] raw, byte[] sig, Source source) throws IOException { installVerified(raw, sig, verify(raw, sig), source, null); }

    /**
     * Checks run cheapest-first: capability and sizes, then the signature over the raw bytes, and
     * only then JSON parsing and field checks, so unsigned bytes are never parsed.
     */
    Map<String, Object> verify(byte[] raw, byte[] sig) throws IOException {
        if (!capable) throw new IOException("APK-pinned verifier unavailable; install a signed APK instead");
        // The signature must be exactly the algorithm's length, and the manifest between 1 byte
        // and 8 MiB.
        if (raw.length == 0 || raw.length > MAX_MANIFEST || sig.length != signatures.signatureBytes) throw new IOException("Invalid manifest/signature size");
        try {
            if (!signatures.verify(key, raw, sig)) throw new IOException("Invalid release signature");
        } catch (GeneralSecurityException failed) { throw new IOException("Signature verification failed", failed); }
        Map<String, Object> manifest = Json.object(Json.parse(utf8(raw)));
        // Schema 2 and the asset policy are required, and sequence must lie between the configured
        // floor and 9007199254740991.
        if (Json.integer(manifest, "schema") != 2 || !AssetPolicy.POLICY.equals(manifest.get("resourcePolicy")) || Json.integer(manifest, "sequence") < Json.integer(config, "minimumResourceSequence")
                || Json.integer(manifest, "sequence") > 9007199254740991L) {
            throw new IOException("Invalid asset-only manifest schema/sequence");
        }
        // Five identity fields must equal the embedded configuration, binding the release to this
        // application and code build.
        for (String k : new String[]{"resourcePolicy", "platform", "baseId", "codeSha256", "applicationId"}) if (!Json.text(config, k).equals(Json.text(manifest, k))) throw new IOException("Incompatible embedded application identity");
        version(Json.text(manifest, "version"));
        // baseVersion, protocolVersion and runtime must match release.json.
        for (String k : new String[]{"baseVersion", "protocolVersion", "runtime"}) if (!Json.text(baseline, k).equals(Json.text(manifest, k))) throw new IOException("Incompatible " + k);
        // The manifest names the digest of the one APK it may be applied to.
        if (!apkDigest().equals(Json.text(manifest, "baseApkSha256"))) throw new IOException("Wrong base APK");
        // Between 1 and 20000 files.
        Map<String, Object> files = Json.object(manifest.get("files")); if (files.size() == 0 || files.size() > MAX_FILES) throw new IOException("Asset count limit");
        // With a required pack, the signed file list must include the marker.
        if (requiresResourcePack() && !files.containsKey(packMarker())) throw new IOException("Required resource pack is missing from signed manifest");
        Set<String> lower = new HashSet<String>(); long total = 0, compressedTotal = 0;
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            // Lowercased paths catch pairs such as A.png and a.png that would clash on
            // case-insensitive storage.
            if (!lower.add(AssetPolicy.require(entry.getKey()).toLowerCase(Locale.ROOT))) throw new IOException("Case-insensitive path collision");
            Map<String, Object> file = Json.object(entry.getValue());
            if (!Json.text(file, "sha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid asset hash");
            // Sizes run into a total: seventeen files of 64 MiB reach 1088 MiB, so the seventeenth
            // exceeds the 1 GiB limit and throws.
            long size = Json.integer(file, "bytes"); if (size < 0 || size > MAX_FILE || (total += size) > MAX_TOTAL) throw new IOException("Resource size limit");
            String digest = Json.text(file, "sha256");
            // The blob path is derived from the hash: a digest starting 3fa9 must name objects/3f/
            // followed by the full digest and .gz.
            String expectedBlob = "objects/" + digest.substring(0, 2) + "/" + digest + ".gz";
            if (!expectedBlob.equals(Json.text(file, "blob"))) throw new IOException("Invalid resource blob path");
            long compressed = Json.integer(file, "compressedBytes");
            // A compressed object may be at most 65 MiB, 64 MiB plus 1/64 of that for
            // incompressible data, and the compressed total at most 1088 MiB.
            if (compressed < 1 || compressed > MAX_FILE + (MAX_FILE / 64)
                    || (compressedTotal += compressed) > MAX_TOTAL + MAX_FILE) {
                throw new IOException("Compressed resource size limit");
            }
        }
        // Each prefix ending before a slash is looked up: for a/b/c.png it checks a/b and then a,
        // so a file named a together with a/b/c.png throws.
        for (String path : lower) for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1))
            if (lower.contains(path.substring(0, slash))) throw new IOException("Resource file/directory collision");
        // Archive packages described in the manifest are checked by ArchiveTransport; its
        // exceptions leave verify.
        ArchiveTransport.packages(manifest, files);
        return manifest;
    }

    /**
     * A repair reinstalls the same signed manifest bytes, identified by their recorded SHA-256,
     * when the device holds no usable pack for it.
     */
    private boolean repairAllowed(Map<String, Object> current, Map<String, Object> manifest, byte[] raw) throws IOException {
        return requiresResourcePack()
                && Json.integer(manifest, "sequence") == Json.integer(current, "highestSequence")
                && hex(sha256().digest(raw)).equals(current.get("highestManifestSha256"))
                && !hasUsableResourcePack();
    }

    /** Confirms a pending release once its resource pack is usable. */
    synchronized void confirmResourcePackLoaded() throws IOException {
        if (!requiresResourcePack()) return;
        Map<String, Object> state = state();
        if (Boolean.TRUE.equals(state.get("pending"))) {
            // The pack must validate and the stored token must be accepted; otherwise the pending
            // release stays unconfirmed and this throws.
            if (!hasUsableResourcePack() || confirmHealth((String) state.get("bootToken")) != HealthResult.ACCEPTED) {
                throw new IOException("Resource pack health could not be confirmed");
            }
        }
    }

    /**
     * Builds the release in a stage directory and renames it into releases/<version>, then records
     * it as pending with attempts 0. A stage that was renamed but not committed is renamed back in
     * finally so a retry can reuse its files. Returns whether any file had to be downloaded.
     */
    private boolean installVerified(byte[] raw, byte[] sig, Map<String, Object> manifest, Source source, Progress progress) throws IOException {
        // Callers such as check must clear pending first; two staged releases at once are refused.
        Map<String, Object> s = state(); if (Boolean.TRUE.equals(s.get("pending"))) throw new IOException("A release is already awaiting boot confirmation");
        long sequence = Json.integer(manifest, "sequence"), highest = Json.integer(s, "highestSequence");
        boolean repair = repairAllowed(s, manifest, raw);
        // Sequences must rise strictly, except for a repair of the highest one.
        if (sequence <= highest && !repair) throw new IOException("Replay/downgrade rejected");
        String version = Json.text(manifest, "version"); File target = new File(root, "releases/" + version);
        // An existing slot of the same version is accepted only for a repair, and is moved into
        // the cache first.
        if (target.exists()) {
            if (!repair) throw new IOException("Release version already installed");
            // The existing copy is kept as a reusable cache snapshot.
            retainSnapshot(target);
        }
        Map<String, Object> files = Json.object(manifest.get("files"));
        // A repair starts with no active or previous slot, so no old release is read below and the
        // new state records no previous.
        if (repair) {
            // A repair rebuilds the release without an active or previous slot.
            s.put("active", null); s.put("previous", null);
        }
        File old = s.get("active") == null ? null : new File(root, "releases/" + s.get("active"));
        if (old != null) {
            // The active release's stored manifest lists the resources the new one must keep.
            Map<String, Object> oldFiles = Json.object(Json.object(Json.parse(utf8(read(new FileInputStream(new File(old, ".manifest.json")), MAX_MANIFEST)))).get("files"));
            // An update may add resources but must keep every resource of the active release.
            if (!files.keySet().containsAll(oldFiles.keySet())) throw new IOException("Asset deletion needs a new APK");
        }
        // Files identical to APK assets are left out of the slot, matching what usableResourcePack
        // accepts; the rest, and their total bytes, are wanted.
        Set<String> wanted = new HashSet<String>(); long missingBytes = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            for (Map.Entry<String, Object> entry : files.entrySet()) {
                Map<String, Object> meta = Json.object(entry.getValue()); ZipEntry asset = zip.getEntry("assets/" + entry.getKey());
                boolean ready = false;
                if (asset != null && asset.getSize() == Json.integer(meta, "bytes")) {
                    try (InputStream input = zip.getInputStream(asset)) { ready = digest(input).equals(Json.text(meta, "sha256")); }
                }
                if (!ready) { wanted.add(entry.getKey()); missingBytes += Json.integer(meta, "bytes"); }
            }
        }
        // The stage name comes from the manifest hash, so a retry of the same manifest reopens the
        // same stage and keeps files it already verified.
        File stage = new File(root, ".download-" + hex(sha256().digest(raw)));
        directory(stage);
        // Other download stages become reusable cache snapshots.
        File[] staleStages = root.listFiles();
        if (staleStages != null) for (File item : staleStages) {
            if (item.getName().matches("\\.download-[a-f0-9]{64}") && !item.equals(stage)) retainSnapshot(item);
        }
        // Newest snapshots first, pruned to four within 1 GiB.
        List<File> snapshots = reusableSnapshots();
        // A single 45-minute deadline covers local reuse and downloading.
        Set<String> missing = new HashSet<String>(); long deadline = System.nanoTime() + 45L * 60L * 1_000_000_000L;
        // committed turns true only after state.json records the new release.
        boolean committed = false;
        try {
        long reusedBytes = 0;
        // Sources are tried per wanted file in order: a verified file already in the stage, a
        // rebuilt marker, the old active release, then cached snapshots; anything left joins
        // missing.
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            if (System.nanoTime() > deadline) throw new IOException("Update installation time limit");
            String path = entry.getKey(); Map<String, Object> meta = Json.object(entry.getValue());
            if (!wanted.contains(path)) continue;
            long expectedBytes = Json.integer(meta, "bytes"); String expected = Json.text(meta, "sha256");
            File destination = contained(stage, path); directory(destination.getParentFile());
            // Temporary files are named by content hash, and a leftover one is removed before use.
            File partial = new File(stage, ".partial-" + expected);
            if (partial.exists()) deleteTree(partial);
            // A destination already in the stage counts when its size and hash match; otherwise it
            // is removed.
            boolean copied = verifiedFile(destination, expectedBytes, expected);
            if (!copied && destination.exists()) deleteTree(destination);
            // The marker's content follows from the configuration and version, and a TreeMap gives
            // a fixed key order, so the rebuilt bytes plus newline can match the signed hash.
            if (!copied && requiresResourcePack() && AssetPolicy.POLICY.equals(config.get("resourcePolicy")) && path.equals(packMarker())) {
                // The resource pack marker can be rebuilt from the embedded configuration.
                Map<String, Object> pack = new TreeMap<String, Object>();
                pack.put("schema", 2L); pack.put("version", version);
                for (String k : new String[]{"resourcePolicy", "platform", "baseId", "codeSha256"}) pack.put(k, Json.text(config, k));
                byte[] bytes = (Json.write(pack) + "\n").getBytes("UTF-8");
                // The rebuilt marker is used only when its length and hash both match the
                // manifest.
                if (bytes.length == expectedBytes && hex(sha256().digest(bytes)).equals(expected)) { writeSynced(partial, bytes); copied = true; }
            }
            // A file of the old active release with the right length is copied through
            // copyVerified; a failed copy discards the partial and the snapshots are tried next.
            File oldResource = old == null ? null : contained(old, path);
            if (!copied && oldResource != null) {
                if (oldResource.isFile() && oldResource.length() == expectedBytes) {
                    // 32 MiB is kept free beyond the file's own size.
                    if (root.getUsableSpace() < expectedBytes + 32L * 1024 * 1024) throw new IOException("Insufficient storage for resource");
                    try { copyVerified(new FileInputStream(oldResource), partial, expectedBytes, expected); copied = true; }
                    catch (IOException ignored) { if (partial.exists()) deleteTree(partial); }
                }
            }
            // A snapshot file is moved, not copied, after passing link, size and hash checks.
            if (!copied) for (File snapshot : snapshots) {
                File candidate = new File(snapshot, path);
                if (!candidate.getAbsoluteFile().equals(candidate.getCanonicalFile())) continue;
                if (!verifiedFile(candidate, expectedBytes, expected)) continue;
                if (!candidate.renameTo(destination)) throw new IOException("Verified cache resource move failed");
                copied = true; break;
            }
            // Promotes a partial written by the marker or old-release path; a file moved from a
            // snapshot leaves no partial.
            if (partial.exists() && !partial.renameTo(destination)) throw new IOException("Verified resource rename failed");
            // Accepted files are made read-only and counted as reused bytes.
            if (copied) { if (!destination.setWritable(false, false)) throw new IOException("Could not make resource immutable"); reusedBytes += expectedBytes; }
            else missing.add(path);
        }
        // Bytes still to fetch: if 100 MiB differ from the APK and 70 MiB were found locally, 30
        // MiB remain.
        long needed = missingBytes - reusedBytes;
        if (root.getUsableSpace() < needed + 32L * 1024 * 1024) throw new IOException("Insufficient storage for an atomic patch");
        // Network budget shared by all compressed object downloads.
        final long[] networkRemaining = new long[]{Math.min(MAX_TOTAL + MAX_FILE, needed + MAX_FILE)};
        // Progress is reported only when something will be downloaded.
        Progress fileProgress = missing.isEmpty() ? null : progress;
        if (fileProgress != null) fileProgress.changed(0, missing.size());
        // ArchiveTransport may pick an archive package covering the missing files; null means
        // per-object downloads.
        ArchiveTransport.Package patch = ArchiveTransport.choose(manifest, files, missing);
        // Byte progress is measured in archive bytes when an archive is used, otherwise in
        // expanded bytes.
        long patchProgress = patch == null ? needed : patch.bytes;
        ByteReporter stageProgress = new ByteReporter(fileProgress, patchProgress);
        stageProgress.report(0, true);
        // Without an archive package, each missing object is downloaded on its own.
        if (patch != null) {
            // An archive needs its own extra storage on top of the expanded files and the 32 MiB
            // margin.
            if (root.getUsableSpace() < needed + ArchiveTransport.additionalBytes(root, patch) + 32L * 1024 * 1024) {
                throw new IOException("Insufficient storage for archive and atomic patch");
            }
            ArchiveTransport.install(root, stage, patch, files, missing, source, stageProgress, fileProgress, deadline);
        } else {
            // Downloads each missing object in manifest order, expanding it into its partial file.
            long written = 0; int completed = 0;
            for (Map.Entry<String, Object> entry : files.entrySet()) {
                if (!missing.contains(entry.getKey())) continue;
                if (System.nanoTime() > deadline) throw new IOException("Update installation time limit");
                String path = entry.getKey(); Map<String, Object> meta = Json.object(entry.getValue());
                long expectedBytes = Json.integer(meta, "bytes"); String expected = Json.text(meta, "sha256");
                File destination = contained(stage, path); File partial = new File(stage, ".partial-" + expected);
                if (root.getUsableSpace() < expectedBytes + 32L * 1024 * 1024) throw new IOException("Insufficient storage for resource");
                long expectedCompressed = Json.integer(meta, "compressedBytes");
                long[] compressed = new long[]{0};
                // Counts the object's compressed bytes against its advertised size and the shared
                // network budget, and enforces the deadline on bulk reads.
                InputStream compressedStream = new FilterInputStream(source.open(Json.text(meta, "blob"))) {
                    @Override public int read() throws IOException {
                        int value = super.read();
                        if (value >= 0 && (++compressed[0] > expectedCompressed || --networkRemaining[0] < 0)) throw new IOException("Compressed download limit");
                        return value;
                    }
                    @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                        if (System.nanoTime() > deadline) throw new IOException("Update installation time limit");
                        int count = super.read(bytes, offset, length);
                        if (count > 0 && ((compressed[0] += count) > expectedCompressed || (networkRemaining[0] -= count) < 0)) throw new IOException("Compressed download limit");
                        return count;
                    }
                };
                // Three limits apply: compressed bytes by LimitedInputStream, expanded bytes and
                // hash by copyVerified, and the exact compressed length after expansion.
                try (InputStream compressedInput = new LimitedInputStream(compressedStream, expectedCompressed)) {
                    copyVerified(new GZIPInputStream(compressedInput), partial, expectedBytes, expected, stageProgress, written);
                    // Reading the gzip stream to its end must have consumed exactly the advertised
                    // compressed length.
                    if (compressed[0] != expectedCompressed) throw new IOException("Compressed resource length differs");
                } catch (Throwable failure) {
                    // On failure the partial is kept only if it is nonetheless complete and
                    // verified, and the error is rethrown.
                    if (partial.exists() && !verifiedFile(partial, expectedBytes, expected)) deleteTree(partial);
                    throw failure;
                }
                // Verified again before rename, so only a correct file becomes the destination.
                if (partial.exists() && !verifiedFile(partial, expectedBytes, expected)) deleteTree(partial);
                if (partial.exists() && !partial.renameTo(destination)) throw new IOException("Verified resource rename failed");
                if (!destination.setWritable(false, false)) throw new IOException("Could not make resource immutable");
                written += expectedBytes;
                // Reported bytes stop at needed minus one, so completion is only reported by the
                // forced report after commit.
                stageProgress.report(Math.min(written, Math.max(0, needed - 1)), false);
                if (fileProgress != null) fileProgress.changed(++completed, missing.size());
            }
        }
        // Manifest and signature are stored in the slot for usableResourcePack and for the next
        // update's subset check.
        writeSynced(new File(stage, ".manifest.json"), raw); writeSynced(new File(stage, ".manifest.sig"), sig);
        // One rename makes the whole stage the release slot.
        if (!stage.renameTo(target)) throw new IOException("Snapshot activation rename failed");
        // Re-validate the activated slot before recording it.
        if (requiresResourcePack() && !usableResourcePack(version)) throw new IOException("Required resource pack failed final validation");
        // Fresh state: the old active becomes previous, pending is true with attempts 0, and the
        // sequence and manifest hash are recorded for replay and repair checks.
        Map<String, Object> next = emptyState(); next.put("active", version); next.put("previous", s.get("active")); next.put("pending", true);
        next.put("highestSequence", sequence); next.put("baseApkSha256", apkDigest()); next.put("resourcePolicy", AssetPolicy.POLICY);
        next.put("highestManifestSha256", hex(sha256().digest(raw)));
        atomic(new File(root, "state.json"), Json.write(next).getBytes("UTF-8"));
        committed = true;
        // The forced final report shows the full total; the return is true when any file was
        // missing locally.
        stageProgress.report(patchProgress, true); return !missing.isEmpty();
        } finally {
            // A slot renamed but not committed is moved back to its stage name for reuse on the
            // next attempt.
            if (!committed && target.exists() && !target.renameTo(stage))
                throw new IOException("Could not retain unactivated resource snapshot");
        }
    }

    /**
     * Size is compared before hashing, so a wrong-length file is rejected without reading it.
     */
    private static boolean verifiedFile(File file, long bytes, String digest) throws IOException {
        if (!file.isFile() || file.length() != bytes) return false;
        try (InputStream input = new FileInputStream(file)) { return digest(input).equals(digest); }
    }

    /**
     * The cache directory is refused if it is a link.
     */
    private File reuseDirectory() throws IOException {
        File directory = new File(root, ".resource-cache");
        if (!directory.getAbsoluteFile().equals(directory.getCanonicalFile())) throw new IOException("Unexpected resource cache link");
        return directory;
    }

    /**
     * Moves every release slot and every download stage into the cache as snapshots after an APK
     * change.
     */
    private void preserveUpgradeResources() throws IOException {
        File releases = new File(root, "releases"); File[] existing = releases.listFiles();
        if (existing != null) for (File item : existing) retainSnapshot(item);
        File[] stages = root.listFiles();
        if (stages != null) for (File item : stages) if (item.getName().matches("\\.download-[a-f0-9]{64}")) retainSnapshot(item);
    }

    /**
     * Refuses links and non-directories; the new random name avoids clashes, and the fresh
     * modification time puts the snapshot first in reusableSnapshots.
     */
    private void retainSnapshot(File source) throws IOException {
        if (!source.getAbsoluteFile().equals(source.getCanonicalFile()) || !source.isDirectory())
            throw new IOException("Unexpected resource snapshot");
        File parent = reuseDirectory(); directory(parent);
        File destination = new File(parent, UUID.randomUUID().toString());
        if (!source.renameTo(destination)) throw new IOException("Could not retain cached resources");
        destination.setLastModified(System.currentTimeMillis());
    }

    /**
     * Newest first by modification time, a snapshot is kept while fewer than four are kept and it
     * fits in what remains of 1 GiB; with sizes 600 MiB then 500 MiB, the second exceeds the
     * remaining 424 MiB and is deleted.
     */
    private List<File> reusableSnapshots() throws IOException {
        File directory = reuseDirectory(); File[] children = directory.listFiles();
        List<File> retained = new ArrayList<File>(); if (children == null) return retained; long total = 0;
        Arrays.sort(children, new Comparator<File>() { public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified()); } });
        for (File child : children) {
            long size = snapshotBytes(child);
            if (retained.size() < MAX_REUSE_SNAPSHOTS && size <= MAX_TOTAL - total) { retained.add(child); total += size; }
            else deleteTree(child);
        }
        return retained;
    }

    /**
     * Recursive size that returns MAX_TOTAL + 1 as soon as the sum passes 1 GiB, so oversized
     * trees are not fully walked; links throw.
     */
    private static long snapshotBytes(File item) throws IOException {
        if (!item.getAbsoluteFile().equals(item.getCanonicalFile())) throw new IOException("Unexpected resource cache link");
        if (!item.isDirectory()) return item.length();
        File[] children = item.listFiles(); if (children == null) throw new IOException("Cannot read resource cache");
        long total = 0; for (File child : children) {
            total += snapshotBytes(child); if (total > MAX_TOTAL) return MAX_TOTAL + 1;
        }
        return total;
    }

    /**
     * Directories named .stage- are always removed; while a release is pending, everything else is
     * kept for rollback.
     */
    private void cleanup(Map<String, Object> s) throws IOException {
        File[] children = root.listFiles();
        if (children != null) for (File p : children) if (p.getName().startsWith(".stage-")) deleteTree(p);
        if (Boolean.TRUE.equals(s.get("pending"))) return; // keep rollback payload during the one trial boot
        File[] releases = new File(root, "releases").listFiles();
        // Only the active and previous slots survive.
        if (releases != null) for (File r : releases) if (!r.getName().equals(s.get("active")) && !r.getName().equals(s.get("previous"))) deleteTree(r);
        // Cached snapshots are no longer needed once a release is active.
        if (s.get("active") != null) {
            File cache = reuseDirectory(); if (cache.exists()) deleteTree(cache);
        }
    }

    /**
     * A path is immutable when the asset policy does not allow it.
     */
    static boolean immutable(String path) { return !AssetPolicy.allowed(path); }
    /**
     * Walks an installed slot recursively; it refuses links, more than 80000 entries,
     * case-insensitive duplicates, unsafe directory names, and files other than the two manifest
     * files that are missing from the signed list.
     */
    private static void validateSlotTree(File slot, File current, Map<String, Object> expected, Set<String> seen,
            int[] count) throws IOException {
        if (!current.getAbsoluteFile().equals(current.getCanonicalFile())) throw new IOException("Linked resource slot");
        File[] children = current.listFiles();
        if (children == null) throw new IOException("Cannot inspect resource slot");
        String base = slot.getAbsolutePath() + File.separator;
        for (File child : children) {
            if (++count[0] > MAX_FILES * 4) throw new IOException("Resource slot entry limit");
            if (!child.getAbsoluteFile().equals(child.getCanonicalFile())) throw new IOException("Linked resource entry");
            // Paths are made relative to the slot with forward slashes, so they compare with
            // manifest keys.
            String relative = child.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
            if (!seen.add(relative.toLowerCase(Locale.ROOT))) throw new IOException("Resource slot case collision");
            if (child.isDirectory()) {
                safePath(relative);
                validateSlotTree(slot, child, expected, seen, count);
            } else if (child.isFile()) {
                if (relative.equals(".manifest.json") || relative.equals(".manifest.sig")) continue;
                AssetPolicy.require(relative);
                if (!expected.containsKey(relative)) throw new IOException("Unlisted resource file in slot");
            } else throw new IOException("Unexpected resource slot entry");
        }
    }

    /**
     * Accepts forms such as 1.4.0 or 1.4.0-rc.2 up to 80 characters; slashes cannot occur, so the
     * result is usable as one directory name.
     */
    static String version(String v) throws IOException {
        if (!v.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-z0-9.-]+)?") || v.length() > 80) throw new IOException("Invalid version");
        return v;
    }
    /**
     * Rejects empty or overlong paths, leading dots or slashes, backslashes, colons and NUL
     * characters.
     */
    static String safePath(String path) throws IOException {
        if (path.length() == 0 || path.length() > 512 || path.startsWith(".") || path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf(0) >= 0) throw new IOException("Unsafe resource path");
        // The -1 limit keeps trailing empty parts, so a/ and a//b fail, as does any component
        // starting with a dot.
        for (String part : path.split("/", -1)) if (part.length() == 0 || part.startsWith(".")) throw new IOException("Unsafe path component");
        for (int i = 0; i < path.length(); i++) {
            // Control characters and any UTF-16 surrogate unit are rejected.
            char c = path.charAt(i); if (c < 0x20 || (c >= 0xd800 && c <= 0xdfff)) throw new IOException("Unsafe path character");
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // Code, native library, package and key suffixes cannot be delivered as resources.
        for (String denied : new String[]{".dex", ".so", ".apk", ".pem", ".keystore"}) if (lower.endsWith(denied)) throw new IOException("Native/key files require an APK");
        return path;
    }
    /**
     * The canonical result must lie strictly inside the canonical base, so links pointing outside
     * it are refused.
     */
    static File contained(File base, String path) throws IOException {
        safePath(path); File canonical = new File(base, path).getCanonicalFile();
        if (!canonical.getPath().startsWith(base.getCanonicalPath() + File.separator)) throw new IOException("Resource escaped snapshot");
        return canonical;
    }
    static void directory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create updater directory");
    }
    /**
     * Refuses links so deletion never follows them; children are removed before their directory.
     */
    static void deleteTree(File path) throws IOException {
        if (!path.getAbsoluteFile().equals(path.getCanonicalFile())) throw new IOException("Unexpected link in updater storage");
        if (path.isDirectory()) { File[] children = path.listFiles(); if (children == null) throw new IOException("Cannot list updater directory"); for (File child : children) deleteTree(child); }
        // A path that is already gone counts as deleted.
        if (!path.delete() && path.exists()) throw new IOException("Cannot remove updater file");
    }
    /**
     * Writes and syncs a .new file, moves the current file to the journal name, then renames the
     * new file in; if that rename fails, the journal is moved back before throwing.
     */
    static void atomic(File destination, byte[] bytes) throws IOException {
        File temp = new File(destination.getParentFile(), destination.getName() + ".new");
        File previous = new File(destination.getParentFile(),
                destination.getName().equals("state.json") ? "state.previous.json" : destination.getName() + ".old");
        // A readable primary + complete backup closes the one-file durability gap.
        writeSynced(temp, bytes);
        if (destination.exists()) {
            if (previous.exists() && !previous.delete()) throw new IOException("Cannot clear state journal");
            if (!destination.renameTo(previous)) throw new IOException("Cannot journal state");
        }
        if (!temp.renameTo(destination)) {
            if (previous.exists()) previous.renameTo(destination);
            throw new IOException("Cannot commit state");
        }
    }
    /**
     * Arrays.copyOf pads with a zero byte, so the written file is the JSON followed by one NUL
     * byte.
     */
    static void writeBootstrap(File directory, Map<String, Object> boot) throws IOException {
        byte[] raw = Json.write(boot).getBytes("UTF-8");
        atomic(new File(directory, "bootstrap.json"), Arrays.copyOf(raw, raw.length + 1));
    }
    /**
     * The file descriptor is synced before returning, so the content is on storage before any
     * rename that relies on it.
     */
    static void writeSynced(File destination, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(destination)) {
            output.write(bytes); output.flush(); output.getFD().sync();
        }
    }
    static void copyVerified(InputStream source, File destination, long expectedBytes, String expectedSha) throws IOException {
        copyVerified(source, destination, expectedBytes, expectedSha, null, 0);
    }

    /**
     * Streams into the destination while hashing, throws as soon as the count passes
     * expectedBytes, checks the final length and hash, then syncs; the source is closed, and a
     * failed file is left for the caller to delete.
     */
    static void copyVerified(InputStream source, File destination, long expectedBytes, String expectedSha,
            ByteReporter progress, long completedBefore) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = source; FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32 * 1024]; long total = 0; int count;
            while ((count = input.read(buffer)) != -1) {
                if ((total += count) > expectedBytes) throw new IOException("Expanded resource size exceeded");
                output.write(buffer, 0, count); digest.update(buffer, 0, count);
                // Progress is capped one below the reporter's total so completion is reported only
                // once the caller forces it.
                if (progress != null) progress.report(Math.min(completedBefore + total,
                        Math.max(0, progress.total - 1)), false);
            }
            if (total != expectedBytes || !hex(digest.digest()).equals(expectedSha))
                throw new IOException("Corrupt/truncated resource");
            output.flush(); output.getFD().sync();
        }
    }
    /**
     * SHA-256 is a required algorithm, so the catch only converts the checked exception.
     */
    static MessageDigest sha256() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (GeneralSecurityException impossible) { throw new IOException(impossible); }
    }
    /**
     * Reads to the end without closing the stream; callers close it.
     */
    static String digest(InputStream input) throws IOException {
        MessageDigest digest = sha256(); byte[] buffer = new byte[32 * 1024]; int count;
        while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        return hex(digest.digest());
    }
    /**
     * Two lowercase hex digits per byte, matching the manifest hash format.
     */
    static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(Locale.US, "%02x", b & 0xff)); return value.toString(); }
    /**
     * Needs an even number of hex digits, at least two.
     */
    static byte[] unhex(String value) throws IOException {
        if (!value.matches("(?:[a-fA-F0-9]{2})+")) throw new IOException("Invalid public key encoding");
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
    /**
     * Buffers the whole stream and throws once more than max bytes would be held; a 4097-byte
     * response with max 4096 fails. The input is closed in all cases.
     */
    static byte[] read(InputStream input, int max) throws IOException { try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = source.read(buffer)) != -1) { if (output.size() + count > max) throw new IOException("Response size limit"); output.write(buffer, 0, count); } return output.toByteArray(); } }
    static String utf8(byte[] bytes) throws IOException { return new String(bytes, "UTF-8"); }
    /**
     * A missing APK entry throws with its path.
     */
    static ZipEntry required(ZipFile zip, String path) throws IOException { ZipEntry entry = zip.getEntry(path); if (entry == null) throw new IOException("Missing APK resource: " + path); return entry; }

    /** Bounded HTTPS source with exact origin/path containment and per-transfer timeouts. */
    public static final class HttpSource implements RangeSource {
        /**
         * The directory holding latest.json; every request is resolved under it.
         */
        private final URL base;
        /**
         * The URL must end in /latest.json and carry no query, fragment or user info.
         */
        public HttpSource(String latestUrl, boolean allowLoopback) throws IOException {
            URL latest = new URL(latestUrl);
            if (!latest.getPath().endsWith("/latest.json") || latest.getQuery() != null
                    || latest.getRef() != null || latest.getUserInfo() != null) {
                throw new IOException("Invalid update channel URL");
            }
            // Plain HTTP is accepted only when loopback is allowed and the host is 127.0.0.1.
            boolean loopbackTest = allowLoopback && latest.getProtocol().equals("http")
                    && latest.getHost().equals("127.0.0.1"); // plain HTTP only to the loopback address
            if (!latest.getProtocol().equals("https") && !loopbackTest) throw new IOException("Update channel requires HTTPS");
            // Resolving ./ strips latest.json, leaving the channel directory.
            base = new URL(latest, "./");
        }
        /**
         * Requests are limited to safe relative paths of plain characters on the same scheme,
         * host, port and path prefix; redirects are not followed, and the whole transfer has a
         * deadline of 600 seconds for objects/ paths or 30 otherwise.
         */
        public InputStream open(String relativePath) throws IOException {
            safePath(relativePath);
            if (!relativePath.matches("[A-Za-z0-9_./-]+")) throw new IOException("Invalid update request path");
            URL url = new URL(base, relativePath);
            if (!url.getProtocol().equals(base.getProtocol()) || !url.getHost().equals(base.getHost()) || url.getPort() != base.getPort() || !url.getPath().startsWith(base.getPath())) throw new IOException("Cross-origin update rejected");
            HttpURLConnection http = (HttpURLConnection) url.openConnection(); http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000); http.setReadTimeout(15000); http.setRequestProperty("Accept-Encoding", "identity");
            long deadline = System.nanoTime() + (relativePath.startsWith("objects/") ? 600L : 30L) * 1_000_000_000L;
            try {
                // Only HTTP 200 with no content encoding, or identity, is accepted.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK || (http.getContentEncoding() != null && !http.getContentEncoding().equals("identity"))) throw new IOException("Update download rejected");
                // The wrapper flags any failed read or timeout; close disconnects only when
                // something failed.
                return new FilterInputStream(http.getInputStream()) {
                    private boolean failed;
                    private void deadline() throws IOException { if (System.nanoTime() > deadline) { failed = true; throw new IOException("Update transfer timeout"); } }
                    @Override public int read() throws IOException { deadline(); try { return in.read(); } catch (IOException error) { failed = true; throw error; } }
                    @Override public int read(byte[] bytes, int offset, int length) throws IOException { deadline(); try { return in.read(bytes, offset, length); } catch (IOException error) { failed = true; throw error; } }
                    @Override public void close() throws IOException { try { super.close(); } catch (IOException error) { failed = true; throw error; } finally { if (failed) http.disconnect(); } }
                };
            } catch (IOException error) { http.disconnect(); throw error; }
        }
        /**
         * Tries a resume at offset; if the server rejects the range, one full download from offset
         * 0 is requested.
         */
        public RangeResponse openRange(String path, long offset, long total) throws IOException {
            try { return requestRange(path, offset, total, false); }
            catch (RejectedRange rejected) {
                // A rejected resume falls back to one full download from the start.
                if (offset == 0) throw rejected;
                return requestRange(path, 0, total, true);
            }
        }
        /**
         * Only archives/<64 hex>.zip paths with a valid offset and total are requested.
         */
        private RangeResponse requestRange(String path, long offset, long total,
                boolean allowFullRetry) throws IOException {
            safePath(path);
            // 22 bytes is the smallest ZIP file, an empty end-of-central-directory record. The
            // largest is MAX_TOTAL + MAX_FILE, or 1088 MiB.
            if (!path.matches("archives/[a-f0-9]{64}\\.zip") || offset < 0 || offset >= total
                    || total < 22 || total > MAX_TOTAL + MAX_FILE) {
                throw new IOException("Invalid archive range request");
            }
            URL url = new URL(base, path);
            if (!url.getProtocol().equals(base.getProtocol()) || !url.getHost().equals(base.getHost())
                    || url.getPort() != base.getPort() || !url.getPath().startsWith(base.getPath())) {
                throw new IOException("Cross-origin archive rejected");
            }
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000);
            http.setReadTimeout(15000); http.setRequestProperty("Accept-Encoding", "identity");
            // A Range header is sent only when resuming past byte 0.
            if (offset > 0) http.setRequestProperty("Range", "bytes=" + offset + "-");
            try {
                int code = http.getResponseCode();
                String encoding = http.getContentEncoding();
                if (encoding != null && !"identity".equals(encoding)) throw new IOException("Encoded archive response rejected");
                long length;
                // A full response must declare exactly the expected total length.
                if (code == HttpURLConnection.HTTP_OK) {
                    length = headerInteger(http.getHeaderField("Content-Length"));
                    if (length != total) throw new IOException("Full archive length differs");
                } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                    // During the full retry a 206 is a plain failure, which stops further
                    // fallback.
                    if (allowFullRetry) throw new IOException("Full archive retry requires HTTP 200");
                    try {
                        length = headerInteger(http.getHeaderField("Content-Length"));
                        String contentRange = http.getHeaderField("Content-Range");
                        Matcher match = Pattern.compile(
                            "bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange == null ? "" : contentRange);
                        if (!match.matches()) throw new IOException("Invalid archive Content-Range");
                        long start = headerInteger(match.group(1)), end = headerInteger(match.group(2));
                        long declared = headerInteger(match.group(3));
                        if (start != offset || end != total - 1 || declared != total
                                || length != total - offset) {
                            throw new IOException("Archive response range differs");
                        }
                    } catch (IOException invalid) { throw new RejectedRange(invalid); }
                } else if (code == 416) throw new RejectedRange("Archive range rejected");
                else throw new IOException("Archive download rejected");
                // Each archive transfer gets 40 minutes.
                long deadline = System.nanoTime() + 40L * 60L * 1_000_000_000L;
                InputStream input = new FilterInputStream(http.getInputStream()) {
                    private void check() throws IOException {
                        if (System.nanoTime() > deadline) throw new IOException("Archive transfer timeout");
                    }
                    @Override public int read() throws IOException { check(); return in.read(); }
                    @Override public int read(byte[] bytes, int begin, int count) throws IOException {
                        check(); return in.read(bytes, begin, count);
                    }
                    // Unlike open(), this stream always disconnects on close.
                    @Override public void close() throws IOException {
                        try { super.close(); } finally { http.disconnect(); }
                    }
                };
                // The reported offset tells the caller where the stream starts: 0 for a full body,
                // otherwise the requested offset.
                return new RangeResponse(input, code == HttpURLConnection.HTTP_OK ? 0 : offset, length);
            } catch (IOException error) { http.disconnect(); throw error; }
        }
        /**
         * Marks range failures that openRange may answer with a full retry; other IOExceptions
         * propagate.
         */
        private static final class RejectedRange extends IOException {
            RejectedRange(String message) { super(message); }
            RejectedRange(IOException cause) { super("Invalid archive range response", cause); }
        }
        /**
         * Accepts 1 to 19 digits; values above Long.MAX_VALUE, such as nineteen 9s, still fail
         * parsing and are reported as overflow.
         */
        private static long headerInteger(String value) throws IOException {
            if (value == null || !value.matches("[0-9]{1,19}")) {
                throw new IOException("Missing/invalid archive response length");
            }
            try { return Long.parseLong(value); }
            catch (NumberFormatException error) { throw new IOException("Archive response length overflow", error); }
        }
    }

    /** Byte-level progress and ranged downloads used by the archive transport. */
    public static interface ByteProgress extends Progress { void bytesChanged(long done, long total); }
    /**
     * Adds ranged archive requests to Source.
     */
    public static interface RangeSource extends Source {
        RangeResponse openRange(String path, long offset, long totalBytes) throws IOException;
    }
    /**
     * input delivers length bytes of the archive starting at offset.
     */
    public static final class RangeResponse implements Closeable {
        public final InputStream input; public final long offset, length;
        public RangeResponse(InputStream input, long offset, long length) {
            this.input = input; this.offset = offset; this.length = length;
        }
        public void close() throws IOException { input.close(); }
    }
    /**
     * Forwards byte progress only to ByteProgress observers, at most every 150 ms unless forced.
     */
    static final class ByteReporter {
        final Progress observer; final long total; long lastBytes = -1, lastTime;
        ByteReporter(Progress observer, long total) { this.observer = observer; this.total = total; }
        void report(long done, boolean force) {
            if (!(observer instanceof ByteProgress)) return;
            long now = System.nanoTime();
            // A smaller value than last reported is dropped even when forced; lastBytes starts at
            // -1 so the first report passes.
            if (done < lastBytes || (!force && now - lastTime < 150L * 1_000_000L)) return;
            lastBytes = done; lastTime = now; ((ByteProgress) observer).bytesChanged(done, total);
        }
    }

    /** One hard boundary for the actual compressed object transfer, matching the advertised size. */
    static final class LimitedInputStream extends FilterInputStream {
        /**
         * Bytes still allowed; it goes negative only when the source sends more than the limit.
         */
        long left;
        LimitedInputStream(InputStream input, long limit) { super(input); left = limit; }
        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0 && --left < 0) throw new IOException("Compressed response limit");
            return value;
        }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            // At most left + 1 bytes are requested, and never fewer than 1, so one extra byte
            // beyond the limit is read and exposes an overlong response; with left at 0, a
            // returned byte makes it -1 and throws.
            int count = in.read(bytes, offset, (int) Math.min(length, Math.max(1, left + 1)));
            if (count > 0 && (left -= count) < 0) throw new IOException("Compressed response limit");
            return count;
        }
    }
}
