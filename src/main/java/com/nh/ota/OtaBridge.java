/*
 * Gates native startup on preparing the OTA engine, records a boot route, wires the pre-login
 * update UI, and relays page storage writes for health confirmation. beforeNative runs under the
 * class lock. It quarantines legacy data, loads the bundled config, builds an OtaEngine and
 * prepares either the pre-login resource path or a normal boot. On failure it writes a manual-apk
 * bootstrap route and decides whether startup may continue. prepareNative drives that work through
 * a NativePreparation on the main looper, and onStorage forwards health tokens to the prepared
 * engine.
 */
package com.nh.ota;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OtaBridge {
    /**
     * Set only after preparation succeeds and nulled on failure. onStorage reads it without the
     * lock and rejects health tokens while it is null.
     */
    private static OtaEngine engine;
    private static Map<String, Object> preparedConfig;
    /**
     * A started, unblocked bridge only reconfigures PreLoginUpdate. A started, blocked one reruns
     * the whole sequence for a non-terminal call but returns false for a terminal one.
     */
    private static boolean started;
    /**
     * Volatile because isBlocked reads it without the class lock.
     */
    private static volatile boolean blocked;

    private OtaBridge() {
    }

    public static synchronized boolean beforeNative(Context context) {
        return beforeNative(context, true);
    }

    /**
     * terminalStartup is true from the public entry and false from the preparation task. A
     * non-terminal failure can be retried instead of finishing the activity.
     */
    private static synchronized boolean beforeNative(Context context, boolean terminalStartup) {
        if (started && !blocked) {
            PreLoginUpdate.configure(context, engine, preparedConfig);
            return true;
        }
        if (started && terminalStartup) return false;
        started = true;
        blocked = false;
        Log.i("NH-OTA", "NH_OTA_BOOT_BEGIN");
        try {
            // Quarantine must succeed before anything else under the files directory is touched.
            // If it fails, only a terminal start shows a toast and finishes an Activity context.
            LegacyIsolation.quarantine(context.getFilesDir());
        } catch (IOException ignored) {
            blocked = true;
            Log.i("NH-OTA", "NH_OTA_BOOT_LEGACY_BLOCKED");
            if (terminalStartup) {
                Toast.makeText(context, "Patch lama belum bisa diamankan. Game ditutup tanpa menghapus data. Coba buka ulang.", Toast.LENGTH_LONG).show();
                if (context instanceof Activity) ((Activity) context).finish();
            }
            Log.e("NH-OTA", "Renderer blocked: legacy update isolation failed");
            return false;
        }
        File root = new File(context.getFilesDir(), "nh-ota");
        PreLoginUpdate.configure(context, null, null);

        boolean prepared = false;
        Map<String, Object> config = null;
        try {
            OtaEngine.directory(root);
            File bootstrap = new File(root, "bootstrap.json");
            // A route from an earlier run cannot survive. If it cannot be deleted, the fallback
            // path below runs.
            if (bootstrap.exists() && !bootstrap.delete()) throw new IOException("Cannot clear boot route");
            config = Json.object(Json.parse(OtaEngine.utf8(OtaEngine.read(context.getAssets().open("ota/config.json"), 16384))));
            engine = new OtaEngine(root, new File(context.getApplicationInfo().sourceDir), config);
            if (engine.requiresResourcePack()) {
                engine.prepareForPreLogin();
            } else {
                engine.prepareBoot();
            }
            logBoot(engine);
            prepared = true;
            PreLoginUpdate.configure(context, engine, config);
            preparedConfig = config;
            return true;
        } catch (Exception ignored) {
        }

        // Reached after any exception above. It logs whatever boot events the engine recorded if
        // the constructor had returned.
        if (!prepared) logBoot(engine);
        Log.i("NH-OTA", "NH_OTA_BOOT_PREPARE_FAILED");
        engine = null;
        // If config.json could not be read, the requiredResourcePack flag is recovered from
        // source-host.json so the resource gate is kept. If that read also fails, the config stays
        // empty and the gate is off.
        if (config == null) {
            config = new LinkedHashMap<String, Object>();
            try {
                Map<String, Object> sourceHost = Json.object(Json.parse(OtaEngine.utf8(OtaEngine.read(context.getAssets().open("source-host.json"), 16384))));
                if (Boolean.TRUE.equals(sourceHost.get("requiredResourcePack"))) {
                    config.put("requiredResourcePack", Boolean.TRUE);
                }
            } catch (Exception ignored) {
            }
        }
        boolean resourceRequired = Boolean.TRUE.equals(config.get("requiredResourcePack"));
        PreLoginUpdate.configure(context, null, config);
        preparedConfig = config;
        try {
            // The fallback route has an empty resourceRoot and bootToken, manual-apk capability,
            // and a status naming the reason. If writing it fails, the bootstrap file is deleted.
            Map<String, Object> route = new LinkedHashMap<String, Object>();
            route.put("resourceRoot", "");
            route.put("bootToken", "");
            route.put("capability", "manual-apk");
            route.put("status", resourceRequired ? "resource-pack-required" : "prepare-failed-play-apk");
            OtaEngine.writeBootstrap(root, route);
        } catch (Exception ignored) {
            new File(root, "bootstrap.json").delete();
        }
        Log.w("NH-OTA", resourceRequired
                ? "Updater unavailable; required resource gate retained"
                : "Updater unavailable; using APK resources");
        // A non-terminal attempt that needs a resource pack resets started and returns false so
        // the task can run again. A terminal attempt returns true with the gate still recorded.
        if (resourceRequired && !terminalStartup) {
            started = false;
            return false;
        }
        return true;
    }

    /**
     * The task runs prepareRuntime and then the non-terminal beforeNative. The scheduler posts to
     * the main looper, and the view hands progress and failure with its retry to PreLoginUpdate.
     */
    public static NativePreparation prepareNative(final Activity activity,
                                                  final Runnable prepareRuntime,
                                                  final Runnable openGame) {
        final Handler handler = new Handler(Looper.getMainLooper());
        PreLoginUpdate.attach(activity);
        NativePreparation preparation = new NativePreparation(
                new NativePreparation.Task() {
                    @Override
                    public boolean prepare() {
                        prepareRuntime.run();
                        return beforeNative(activity, false);
                    }
                },
                new NativePreparation.Scheduler() {
                    @Override
                    public void post(Runnable work) {
                        handler.post(work);
                    }

                    @Override
                    public void later(Runnable work, long delayMilliseconds) {
                        handler.postDelayed(work, delayMilliseconds);
                    }

                    @Override
                    public void remove(Runnable work) {
                        handler.removeCallbacks(work);
                    }
                },
                new NativePreparation.View() {
                    @Override
                    public void preparing() {
                        PreLoginUpdate.preparing(activity);
                    }

                    @Override
                    public void failed(Runnable retry) {
                        PreLoginUpdate.preparationFailed(activity, retry);
                    }

                    @Override
                    public void ready() {
                        // Skips opening the game if the activity began finishing before
                        // preparation reported ready.
                        if (!activity.isFinishing()) openGame.run();
                    }
                }
        );
        preparation.start();
        return preparation;
    }

    public static void detachActivity(Activity activity) {
        PreLoginUpdate.detach(activity);
    }

    public static boolean isBlocked() {
        return blocked;
    }

    /**
     * Null-safe so the failure path can call it when the constructor threw.
     */
    private static void logBoot(OtaEngine completedEngine) {
        if (completedEngine == null) return;
        for (OtaEngine.BootEvent event : completedEngine.bootEvents()) {
            Log.i("NH-OTA", "NH_OTA_BOOT_" + event.name());
        }
    }

    /**
     * Returns true whenever the key was handled, whether the token was accepted or rejected.
     * PreLoginUpdate is asked first, and only HEALTH_KEY is processed here.
     */
    public static boolean onStorage(String key, String value) {
        if (PreLoginUpdate.onStorage(key, value)) return true;
        if (!OtaEngine.HEALTH_KEY.equals(key)) return false;
        Log.i("NH-OTA", "NH_OTA_HEALTH_RECEIVED");

        // The engine is read once into a local so the rest of the call uses a single instance even
        // if beforeNative replaces or clears it.
        OtaEngine ready = engine;
        if (ready == null) {
            Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_MISSING_ENGINE");
            return true;
        }
        // This logs the same reason as a token that the engine itself rejects as invalid.
        if (value == null || value.length() > 128) {
            Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_TOKEN_INVALID");
            return true;
        }
        try {
            OtaEngine.HealthResult result = ready.confirmHealth(value);
            switch (result) {
                case ACCEPTED:
                    // The bridge writes a healthy status only for an accepted token.
                    status(ready.root, "healthy");
                    Log.i("NH-OTA", "NH_OTA_HEALTH_ACCEPTED");
                    break;
                case TOKEN_INVALID:
                    Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_TOKEN_INVALID");
                    break;
                case TOKEN_MISMATCH:
                    Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_TOKEN_MISMATCH");
                    break;
                case NOT_PENDING:
                    Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_NOT_PENDING");
                    break;
                case NOT_ATTEMPT_ONE:
                    Log.i("NH-OTA", "NH_OTA_HEALTH_REJECTED_NOT_ATTEMPT_ONE");
                    break;
            }
        } catch (IOException ignored) {
            // A save failure is only logged, and the key still counts as handled.
            Log.w("NH-OTA", "NH_OTA_HEALTH_ERROR");
            Log.w("NH-OTA", "Health confirmation could not be saved");
        }
        return true;
    }

    public static String onReadStorage(String key) {
        return PreLoginUpdate.onReadStorage(key);
    }

    /**
     * The body is written through OtaEngine.atomic. An I/O error is swallowed, so callers cannot
     * tell whether the status was saved.
     */
    static void status(File root, String status) {
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("status", status);
            OtaEngine.atomic(new File(root, "status.json"),
                    Json.write(body).getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
    }
}
