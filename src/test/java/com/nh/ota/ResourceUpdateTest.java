package com.nh.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.view.View;

import com.nh.sourcecandidate.AppRun;
import com.nh.sourcecandidate.SourceGameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.ChannelServer;
import standin.ReleasePublisher;

/** Jobs 12-15: boot preparation, the pre-login update, the health token and the session cover. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {
    private static final String PRELOGIN = "__nh_ota_prelogin__", VERSION = "1.0.1",
            HANDOFF = "__nh_startup_handoff__", ENTERED = "__nh_startup_entered__";
    private final Context app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getFilesDir(), "nh-ota");
    private ActivityController<SourceGameActivity> game;

    @Before
    public void newProcess() throws Exception {
        // OtaBridge and PreLoginUpdate keep the boot and the flow in static fields, and the whole
        // suite shares one sandbox: give each test the values a new process starts with (false, 0,
        // null, and "idle" for state and destinationState).
        for (Class<?> type : new Class<?>[]{OtaBridge.class, PreLoginUpdate.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE
                        : field.getType() == int.class ? (Object) 0
                        : field.getName().endsWith("tate") ? "idle" : null);
            }
        }
        OtaProgressView.handoff = null;
        AppRun.host();
    }

    @After
    public void endProcess() {
        // A game activity left alive would count as a running game for the next test's startup.
        if (game != null) game.pause().stop().destroy();
    }

    @Test
    public void bootQuarantinesLegacyFilesThenPreparesForPreLogin() throws Exception {
        File legacy = new File(app.getFilesDir(), "tmpdirhy/patch.bin");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[]{1});
        game();
        assertFalse(legacy.getParentFile().exists());
        assertTrue(new File(new File(root, "legacy-quarantine").listFiles()[0], "patch.bin").isFile());
        Map<String, Object> route = bootstrap();
        assertEquals("resource-pack-required", route.get("status"));
        assertEquals("rsa3072-sha256", route.get("capability"));

        // The next process (started is per process) cannot read ota/config.json, its first asset
        // read: only source-host.json's requiredResourcePack is left, and it keeps the gate.
        set(OtaBridge.class, "started", false);
        Context unreadable = new ContextWrapper(app) {
            int reads;
            @Override public AssetManager getAssets() { return reads++ == 0 ? null : super.getAssets(); }
        };
        assertTrue(OtaBridge.beforeNative(unreadable));
        route = bootstrap();
        assertEquals("resource-pack-required", route.get("status"));
        assertEquals("manual-apk", route.get("capability"));
        assertEquals("", route.get("resourceRoot"));
    }

    @Test
    public void preLoginUpdateDownloadsActivatesAndConfirmsHealth() throws Exception {
        completeUpdate();
        assertTrue(new File(root, "releases/" + VERSION + "/art/hero.png").isFile());
        Map<String, Object> state = json("state.json");
        assertEquals(VERSION, state.get("active"));
        assertEquals(false, state.get("pending"));
    }

    @Test
    public void indonesianLanguageTranslatesTheHubAndTheFatalUpdateDialog() throws Exception {
        publish(false);
        View hub = game().getWindow().getDecorView();
        OtaBridge.onStorage("__nh_startup_language__", "id");
        assertEquals("id", OtaBridge.onReadStorage("__nh_startup_language__"));
        OtaBridge.onStorage(PRELOGIN, "check");
        assertTrue(AppRun.until(() -> AppRun.find(hub, "Mulai") != null, 30_000));
        AppRun.find(hub, "Mulai").performClick();
        assertTrue(AppRun.until(() -> "ready".equals(status()), 10_000));
        // The game's modules failed to load: the update can't be opened.
        OtaBridge.onStorage(PRELOGIN, "failed");
        assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5_000));
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(AppRun.text(dialog).contains("Pembaruan tidak dapat dibuka"));
        assertTrue(AppRun.text(dialog).contains("Tutup lalu buka kembali game"));
    }

    @Test
    public void sessionCoverKeysHoldTheHubUntilTheGameIsEntered() throws Exception {
        // A saved account that the backend confirms becomes the hub's handoff, which keeps the
        // hub over the game after the update completes.
        app.getSharedPreferences("startup-session", Context.MODE_PRIVATE).edit().putString("account",
                "{\"accId\":\"chibi-hero\",\"sgin\":\"sg.hero.7f3a9c\",\"remember\":true}").commit();
        View hub = completeUpdate();
        assertTrue(OtaBridge.onReadStorage(HANDOFF).contains("chibi-hero"));
        assertFalse(AppRun.text(hub).isEmpty());
        OtaBridge.onStorage(HANDOFF, "consumed");
        OtaBridge.onStorage(ENTERED, "waiting");
        assertEquals("waiting", OtaBridge.onReadStorage("__nh_startup_destination__"));
        OtaBridge.onStorage(ENTERED, "entered");
        assertTrue(AppRun.until(() -> AppRun.text(hub).isEmpty(), 5_000));

        OtaBridge.onStorage(HANDOFF, "consumed");
        OtaBridge.onStorage(ENTERED, "waiting");
        OtaBridge.onStorage(ENTERED, "destination-failed");
        assertTrue(AppRun.until(() -> AppRun.find(hub, "Retry") != null, 5_000));
        assertTrue(AppRun.text(hub).contains("Could not open the game."));
        AppRun.find(hub, "Retry").performClick();
        assertEquals("retry", OtaBridge.onReadStorage("__nh_startup_destination__"));

        OtaBridge.onStorage("__nh_startup_maintenance__", "Maintenance until 10:00 UTC");
        assertTrue(AppRun.until(() -> AppRun.text(hub).contains("Maintenance until 10:00 UTC"), 5_000));
        OtaBridge.onStorage("__nh_startup_auth__", "show");
        AppRun.until(() -> false, 300);
        assertEquals("showing", OtaBridge.onReadStorage("__nh_startup_maintenance__"));
        assertEquals("supported", OtaBridge.onReadStorage("__nh_startup_auth__"));
        assertTrue(AppRun.text(hub).contains("Maintenance until 10:00 UTC"));
        assertEquals(null, AppRun.find(hub, "Retry"));
    }

    @Test
    public void archiveReleaseResumesPartialDownloadWithRange() throws Exception {
        File channel = publish(true);
        File archive = new File(channel, "archives").listFiles()[0];
        byte[] bytes = Files.readAllBytes(archive.toPath());
        game();
        File part = new File(root, ".archive-cache/" + archive.getName() + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        ChannelServer.log.clear();
        OtaBridge.onStorage(PRELOGIN, "check");
        assertTrue(AppRun.until(() -> "awaiting-entry".equals(status()), 30_000));
        assertTrue(ChannelServer.log.toString(), ChannelServer.log.contains(
                "206 archives/" + archive.getName() + " bytes=" + bytes.length / 2 + "-"));
        assertFalse(ChannelServer.log.toString().contains("objects/"));
        assertArrayEquals(Files.readAllBytes(new File(channel, "assets/art/hero.png").toPath()),
                Files.readAllBytes(new File(root, "releases/" + VERSION + "/art/hero.png").toPath()));
    }

    @Test
    public void tamperedSignatureFailsUntilTheChannelIsFixed() throws Exception {
        File sig = new File(publish(false), "releases/" + VERSION + "/manifest.json.sig");
        byte[] good = Files.readAllBytes(sig.toPath());
        byte[] bad = good.clone();
        bad[7] = (byte) (bad[7] == 'A' ? 'B' : 'A');
        Files.write(sig.toPath(), bad);
        View hub = game().getWindow().getDecorView();
        OtaBridge.onStorage(PRELOGIN, "check");
        assertTrue(AppRun.until(() -> AppRun.find(hub, "Retry") != null, 30_000));
        assertEquals("download-failed", status());
        assertFalse(new File(root, "releases/" + VERSION).exists());
        Files.write(sig.toPath(), good);
        AppRun.find(hub, "Retry").performClick();
        assertTrue(AppRun.until(() -> AppRun.find(hub, "Start") != null, 30_000));
        assertEquals("awaiting-entry", status());
    }

    @Test
    public void unconfirmedTrialBootRollsBackAtNextBoot() throws Exception {
        publish(false);
        OtaEngine last = engine();
        assertEquals("restart-required", last.check(channel()));
        assertEquals("ready", last.prepareBoot().get("status"));
        // The process ends before the trial boot is confirmed; the next one starts.
        game();
        assertTrue(logged("NH_OTA_BOOT_ROLLBACK_UNHEALTHY"));
        assertEquals("resource-pack-required", bootstrap().get("status"));
        Map<String, Object> state = json("state.json");
        assertEquals(null, state.get("active"));
        assertEquals(VERSION, state.get("failedVersion"));
    }

    @Test
    public void failedInstallOfANewerReleaseKeepsTheStagedOneAwaitingItsTrialBoot() throws Exception {
        File channel = publish(false);
        OtaEngine engine = engine();
        assertEquals("restart-required", engine.check(channel()));
        // A newer release with new art is announced, but its files cannot be fetched.
        Files.write(new File(channel, "assets/art/hero.png").toPath(), new byte[]{2});
        ReleasePublisher.publish(new File(channel, "assets"), new File(app.getApplicationInfo().sourceDir),
                channel, "1.0.2", 2, false);
        assertTrue(new File(channel, "objects").renameTo(new File(channel, "offline")));
        fails(() -> engine.check(channel()));
        assertEquals(VERSION, json("state.json").get("active"));
        assertEquals(true, json("state.json").get("pending"));
        // The next boot starts its trial boot rather than treating it as confirmed.
        engine.prepareBoot();
        assertEquals(1L, Json.integer(json("state.json"), "attempts"));
    }

    @Test
    public void healthTokenIsAcceptedOnceAndOtherTokensRejected() throws Exception {
        publish(false);
        game();
        // The staged release's trial boot, as Start begins it, writes the token to bootstrap.json.
        OtaEngine trial = engine();
        trial.check(channel());
        trial.prepareBoot();
        String token = (String) bootstrap().get("bootToken");
        OtaBridge.onStorage(OtaEngine.HEALTH_KEY, "00000000-0000-0000-0000-000000000000");
        assertTrue(logged("NH_OTA_HEALTH_REJECTED_TOKEN_MISMATCH"));
        assertFalse(new File(root, "status.json").exists());
        OtaBridge.onStorage(OtaEngine.HEALTH_KEY, token);
        assertTrue(logged("NH_OTA_HEALTH_ACCEPTED"));
        assertEquals("healthy", json("status.json").get("status"));
        ShadowLog.clear();
        OtaBridge.onStorage(OtaEngine.HEALTH_KEY, token);
        assertFalse(logged("NH_OTA_HEALTH_ACCEPTED"));
    }

    @Test
    public void pathVersionAndAssetRules() throws Exception {
        for (String path : new String[]{"", "/art/a.png", ".hidden.png", "art/.a.png", "art//a.png",
                "art/", "art/../a.png", "art\\a.png", "c:a.png", "a\u0001.png", "lib/game.SO",
                "classes.dex", "key.pem", "base.apk", "release.keystore"}) {
            fails(() -> OtaEngine.safePath(path));
        }
        for (String version : new String[]{"1.0", "v1.0.0", "1.0.0-RC1", "1.0.0-", "1.0.0-" + "a".repeat(75)}) {
            fails(() -> OtaEngine.version(version));
        }
        assertEquals("2.10.3-rc.1", OtaEngine.version("2.10.3-rc.1"));
        for (String path : new String[]{"art/hero.png", "sound/Theme.OGG", "armatures/hero.json",
                "branding/news.json", "resource-pack.json"}) {
            assertEquals(path, AssetPolicy.require(path));
        }
        for (String path : new String[]{"UI/main.js", "ota/a.png", "UI/tables/a.png", "UI/fileLookup.plist",
                "release.json", "source-host.json", "branding/startup.json", "art/a.json",
                "art/Info.plist", "version", "art/a.bin"}) {
            fails(() -> AssetPolicy.require(path));
        }
    }

    @Test
    public void signatureEncodingAndChannelBounds() throws Exception {
        SignaturePolicy rsa = new SignaturePolicy(config());
        String sig = "A".repeat(511) + "Q";
        assertEquals(384, rsa.decodeSignature(sig).length);
        for (String text : new String[]{"A".repeat(511), "A".repeat(513), "A".repeat(510) + "==",
                "A".repeat(511) + "-", " " + "A".repeat(511)}) {
            fails(() -> rsa.decodeSignature(text));
        }
        // Ed25519's 86 characters carry 4 spare bits, which must be zero.
        SignaturePolicy ed = new SignaturePolicy(Json.object(Json.parse("{\"schema\":1}")));
        assertEquals(64, ed.decodeSignature("A".repeat(85) + "Q==").length);
        fails(() -> ed.decodeSignature("A".repeat(85) + "B=="));

        for (String url : new String[]{"http://localhost:18480/latest.json", "ftp://127.0.0.1/latest.json",
                "https://127.0.0.1/manifest.json", "https://127.0.0.1/latest.json?v=1",
                "https://user@127.0.0.1/latest.json"}) {
            fails(() -> new OtaEngine.HttpSource(url, true));
        }
        fails(() -> new OtaEngine.HttpSource("http://127.0.0.1:18480/latest.json", false));
        OtaEngine.HttpSource source = channel();
        for (String path : new String[]{"../latest.json", "/latest.json", "objects//a.gz", "a%2e.gz",
                "http:x", "objects/a b.gz"}) {
            fails(() -> source.open(path));
        }
        String zip = "archives/" + "a".repeat(64) + ".zip";
        fails(() -> source.openRange("objects/" + "a".repeat(64) + ".zip", 0, 100));
        fails(() -> source.openRange(zip, 100, 100));
        fails(() -> source.openRange(zip, 0, 21));
        fails(() -> source.openRange(zip, -1, 100));
    }

    private Activity game() throws Exception {
        game = Robolectric.buildActivity(SourceGameActivity.class).setup();
        View decor = game.get().getWindow().getDecorView();
        assertTrue(AppRun.until(() -> AppRun.view(decor, Cocos2dxGLSurfaceView.class) != null, 40_000));
        return game.get();
    }

    /** The game's check, the player's Start and the game's "loaded", each awaited in turn. */
    private View completeUpdate() throws Exception {
        publish(false);
        View hub = game().getWindow().getDecorView();
        OtaBridge.onStorage(PRELOGIN, "check");
        assertTrue(AppRun.until(() -> AppRun.find(hub, "Start") != null, 30_000));
        assertEquals("awaiting-entry", status());
        AppRun.find(hub, "Start").performClick();
        assertTrue(AppRun.until(() -> "ready".equals(status()), 10_000));
        OtaBridge.onStorage(PRELOGIN, "loaded");
        assertTrue(AppRun.until(() -> "complete".equals(status()), 10_000));
        return hub;
    }

    /** Publishes one release (art/hero.png plus the pack marker) against the installed APK. */
    private File publish(boolean archive) throws Exception {
        File channel = new File(app.getCacheDir(), "channel");
        File hero = new File(channel, "assets/art/hero.png");
        hero.getParentFile().mkdirs();
        byte[] art = new byte[40_000];
        new Random(7).nextBytes(art);
        Files.write(hero.toPath(), art);
        ReleasePublisher.publish(new File(channel, "assets"), new File(app.getApplicationInfo().sourceDir),
                channel, VERSION, 1, archive);
        ChannelServer.serve(channel);
        return channel;
    }

    private OtaEngine engine() throws Exception {
        return new OtaEngine(root, new File(app.getApplicationInfo().sourceDir), config());
    }

    private OtaEngine.HttpSource channel() throws Exception {
        return new OtaEngine.HttpSource((String) config().get("channelUrl"), true);
    }

    private Map<String, Object> config() throws Exception {
        return Json.object(Json.parse(OtaEngine.utf8(OtaEngine.read(app.getAssets().open("ota/config.json"), 16384))));
    }

    private Map<String, Object> bootstrap() throws Exception {
        byte[] raw = Files.readAllBytes(new File(root, "bootstrap.json").toPath());
        return Json.object(Json.parse(new String(raw, 0, raw.length - 1, "UTF-8")));
    }

    private Map<String, Object> json(String name) throws Exception {
        return Json.object(Json.parse(new String(Files.readAllBytes(new File(root, name).toPath()), "UTF-8")));
    }

    private static String status() {
        return OtaBridge.onReadStorage("__nh_ota_prelogin_status__");
    }

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("NH-OTA").stream().anyMatch(item -> item.msg.equals(event));
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private interface Call { void run() throws Exception; }

    private static void fails(Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (Exception expected) {
        }
    }
}
