/*
 * Runs a pre-login resource check and drives a progress overlay and dialogs for it, with every
 * view change posted to the main thread and the engine work done on daemon threads. The host
 * writes keys through onStorage and reads them through onReadStorage. Writing "check" to COMMAND
 * starts the flow: start posts the overlay and asks it to authenticate, and download then runs
 * engine.check. The shared state string then moves through "checking", "awaiting-entry",
 * "activating", "ready", "confirming-health", "awaiting-presentation" and "complete", or into a
 * failure value. After startup, other keys drive maintenance, re-authentication and a destination
 * handoff, each tagged with destinationGeneration so that stale posted callbacks do nothing.
 * configure supplies the engine and config that download reads, and attach and detach bind the
 * activity that hosts the overlay.
 */
package com.nh.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * All state is static and shared between the main thread and worker threads; compound transitions
 * lock on PreLoginUpdate.class, and single flags that are read across threads are volatile.
 */
final class PreLoginUpdate {
    /**
     * Values written under this key ("check", "presented", "presentation-failed", "loaded",
     * "failed") drive the update and module flow in onStorage.
     */
    private static final String COMMAND = "__nh_ota_prelogin__";
    /**
     * Reading this key returns the raw state string.
     */
    private static final String STATUS = "__nh_ota_prelogin_status__";
    /**
     * Reading this key returns "true" or "false" from the waitForLoginPresentation setting.
     */
    private static final String PRESENTATION_REQUIRED =
        "__nh_ota_presentation_required__";

    /**
     * Every overlay and dialog call goes through this main-looper handler, because download,
     * enterGame and the health check run on their own threads.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * activity is the current host. attachedActivity is set only by attach, so a later configure
     * call cannot replace an attached activity with a plain Context.
     */
    private static volatile Activity activity;
    private static volatile Activity attachedActivity;
    /**
     * engine, config and sourceOverride come from configure and are read by the worker threads.
     * Any code path that runs before configure sees nulls.
     */
    private static OtaEngine engine;
    private static Map<String, Object> config;
    private static OtaEngine.Source sourceOverride;
    /**
     * The single overlay, created lazily by ensureProgress and cleared by dismiss.
     */
    private static OtaProgressView progress;
    /**
     * requested stays true from start until retry resets it. modulesStarted is set once, by the
     * first "loaded" or "failed" report, and after that start, retry and enterGame are blocked.
     */
    private static boolean requested;
    private static boolean modulesStarted;
    /**
     * modulesHealthy is set only by readyPresentationState. loginPresented records a "presented"
     * report even when it arrives while health is still being confirmed.
     */
    private static boolean modulesHealthy;
    private static boolean loginPresented;
    /**
     * Volatile because worker threads write it and main-thread callbacks read it.
     */
    private static volatile String state = "idle";
    /**
     * Bumped by each new handoff, wait, authentication or maintenance phase. A posted callback
     * captures the value and returns if it has changed: a wait timer captured at 5 does nothing
     * once an authentication moves the counter to 6.
     */
    private static int destinationGeneration;
    /**
     * Takes "idle", "armed", "waiting", "retry", "failed", "complete", "auth" or "maintenance",
     * and is returned as-is for the destination read key.
     */
    private static volatile String destinationState = "idle";
    /**
     * authPending asks finishModuleLoad to show authentication once state is complete and healthy.
     * authShowing is true while the re-authentication overlay is up.
     */
    private static volatile boolean authPending;
    private static volatile boolean authShowing;
    /**
     * nativeSessionCover keeps the overlay owning the screen from a consumed handoff until entry
     * is reported. While it is false, entry writes are ignored.
     */
    private static volatile boolean nativeSessionCover;
    /**
     * Non-null while a maintenance notice is shown. It blocks authentication, handoff, entry and
     * finishModuleLoad.
     */
    private static volatile String maintenanceNotice;

    private PreLoginUpdate() {}

    /**
     * Passes a null source, so download builds an HttpSource from channelUrl.
     */
    static void configure(
        Context value, OtaEngine nextEngine, Map<String, Object> settings
    ) {
        configure(value, nextEngine, settings, null);
    }

    static void configure(
        Context value,
        OtaEngine nextEngine,
        Map<String, Object> settings,
        OtaEngine.Source source
    ) {
        // A non-Activity context, such as the application, leaves activity null until attach
        // supplies one.
        if (attachedActivity == null) {
            activity = value instanceof Activity ? (Activity) value : null;
        }
        engine = nextEngine;
        config = settings;
        sourceOverride = source;
    }

    /**
     * A different activity drops the old overlay first, because each overlay is built from the
     * activity that was current when it was created.
     */
    static void attach(Activity value) {
        if (activity != value) dismiss();
        activity = value;
        attachedActivity = value;
        GameplayAccountBridge.attach(value);
        GameplayNotificationsBridge.attach(value);
    }

    /**
     * A stale activity that is no longer current is ignored, so its teardown cannot close the
     * newer activity's overlay.
     */
    static void detach(Activity value) {
        if (activity != value) return;
        GameplayAccountBridge.detach(value);
        GameplayNotificationsBridge.detach(value);
        dismiss();
        activity = null;
        attachedActivity = null;
    }

    /**
     * Redraws the overlay for the current state when the host prepares the activity. It stays
     * silent once the state is "complete", unless a session cover or re-authentication still needs
     * the screen. Maintenance is checked before authentication, then destination failure, then the
     * update state.
     */
    static void preparing(Activity value) {
        if (
            activity != value
            || value.isFinishing()
            || (
                "complete".equals(state)
                && !nativeSessionCover
                && !authShowing
            )
        ) return;

        ensureProgress();
        if (progress == null) return;
        if (maintenanceNotice != null) {
            progress.showMaintenance(maintenanceNotice);
            return;
        }
        if (authShowing) {
            progress.authenticateAgain(new Runnable() {
                @Override public void run() {}
            });
            return;
        }
        // Passes the current generation, so the failure is redrawn only while the session cover is
        // still up.
        if ("failed".equals(destinationState)) {
            showDestinationFailure(destinationGeneration);
            return;
        }
        // "awaiting-entry" shows the ready button, which leads to enterGame, while failures reopen
        // the retry or fatal prompts that match the state.
        if ("awaiting-entry".equals(state)) {
            progress.setReady(new Runnable() {
                @Override public void run() {
                    enterGame();
                }
            });
        } else if ("download-failed".equals(state)) {
            showRetry();
        } else if (
            "activation-failed".equals(state)
            || "module-failed".equals(state)
        ) {
            showFatal();
        } else if (
            "activating".equals(state)
            || "ready".equals(state)
            || "confirming-health".equals(state)
            || "awaiting-presentation".equals(state)
        ) {
            progress.setStatus(
                "Opening Chibi Wars",
                "Preparing the latest game resources..."
            );
        } else if ("checking".equals(state)) {
            progress.setStatus(
                "Checking for updates",
                "Checking the latest game resources..."
            );
        } else {
            progress.setStatus(
                "Preparing Chibi Wars",
                "Checking the installed game resources..."
            );
        }
    }

    /**
     * Shows the host's own failure with its retry action, and exits the process when the user
     * declines.
     */
    static void preparationFailed(Activity value, final Runnable retry) {
        if (activity != value || value.isFinishing()) return;
        ensureProgress();
        if (progress == null) return;
        progress.setFailure(retry, new Runnable() {
            @Override public void run() {
                exitGame();
            }
        });
    }

    /**
     * Only a Boolean TRUE counts. A missing value, or the string "true", yields false.
     */
    private static boolean required() {
        return config != null
            && Boolean.TRUE.equals(config.get("requiredResourcePack"));
    }

    private static boolean presentationRequired() {
        return config != null
            && Boolean.TRUE.equals(config.get("waitForLoginPresentation"));
    }

    /**
     * Answers host reads. Null means the key is not handled here, and an empty string means the
     * key is known but inactive. The maintenance and auth keys report "showing" while active and
     * "supported" only after a complete, healthy start.
     */
    static String onReadStorage(String key) {
        if ("__nh_startup_maintenance__".equals(key)) {
            if (maintenanceNotice != null) return "showing";
            if ("complete".equals(state) && modulesHealthy) {
                return "supported";
            }
            return "";
        }
        // The bridges are asked in order and the first non-null answer wins, so a key claimed by
        // an earlier bridge hides the same key from later ones.
        String language = NativeLanguage.read(activity, key);
        if (language != null) return language;
        String notifications = GameplayNotificationsBridge.read(activity, key);
        if (notifications != null) return notifications;
        String account = GameplayAccountBridge.read(activity, key);
        if (account != null) return account;
        String news = NewsBanner.read(key);
        if (news != null) return news;
        String profilePhoto = ProfilePhoto.read(key);
        if (profilePhoto != null) return profilePhoto;
        if ("__nh_startup_auth__".equals(key)) {
            if (authShowing) return "showing";
            if ("complete".equals(state) && modulesHealthy) {
                return "supported";
            }
            return "";
        }
        // Returns an empty string rather than null, so the key still counts as handled when no
        // handoff is pending.
        if ("__nh_startup_handoff__".equals(key)) {
            return OtaProgressView.handoff == null
                ? "" : OtaProgressView.handoff;
        }
        if ("__nh_startup_destination__".equals(key)) return destinationState;
        if (PRESENTATION_REQUIRED.equals(key)) {
            return presentationRequired() ? "true" : "false";
        }
        if (STATUS.equals(key)) return state;
        return null;
    }

    /**
     * Returns true when the write was consumed here or by a bridge. False lets the host treat the
     * key as ordinary storage.
     */
    static boolean onStorage(final String key, String value) {
        // Checked before the bridges and always consumed, even when showMaintenance rejects the
        // value.
        if ("__nh_startup_maintenance__".equals(key)) {
            showMaintenance(value);
            return true;
        }
        // While a maintenance notice is up, these writes are swallowed so they cannot replace the
        // maintenance screen.
        if (
            maintenanceNotice != null
            && (
                "__nh_startup_auth__".equals(key)
                || "__nh_startup_handoff__".equals(key)
                || "__nh_startup_entered__".equals(key)
            )
        ) {
            return true;
        }
        // Any auth value other than "show" is consumed without effect.
        if ("__nh_startup_auth__".equals(key)) {
            if ("show".equals(value)) showAuthentication();
            return true;
        }
        if (NativeLanguage.write(activity, key, value)) return true;
        if (GameplayNotificationsBridge.write(activity, key, value)) return true;
        if (GameplayAccountBridge.write(activity, key, value)) return true;
        if (NewsBanner.write(activity, key, value)) return true;
        if (ProfilePhoto.write(activity, key, value)) return true;
        // "consumed" is accepted only when no cover is up and either no re-authentication is
        // showing or a handoff value is still pending. It raises the cover, arms the destination
        // and bumps the generation, which makes earlier authentication and failure callbacks
        // stale.
        if ("__nh_startup_handoff__".equals(key)) {
            synchronized (PreLoginUpdate.class) {
                if (
                    "consumed".equals(value)
                    && !nativeSessionCover
                    && (!authShowing || OtaProgressView.handoff != null)
                ) {
                    OtaProgressView.handoff = null;
                    authShowing = false;
                    // Keep the native session covered until entry is reported.
                    nativeSessionCover = true;
                    destinationState = "armed";
                    destinationGeneration++;
                }
            }
            return true;
        }
        // Entry reports are ignored unless a handoff has raised the session cover.
        if ("__nh_startup_entered__".equals(key)) {
            synchronized (PreLoginUpdate.class) {
                if (!nativeSessionCover) return true;
                // "waiting" is accepted from "armed" or "retry" and starts a 45 second timer. If
                // no "entered" report moves destinationState away from "waiting" before it fires,
                // and the generation is unchanged, the failure screen is shown.
                if ("waiting".equals(value)) {
                    if (!"armed".equals(destinationState)
                        && !"retry".equals(destinationState)) return true;
                    final int generation = ++destinationGeneration;
                    destinationState = "waiting";
                    ui.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (
                                generation == destinationGeneration
                                && nativeSessionCover
                                && "waiting".equals(destinationState)
                            ) {
                                showDestinationFailure(generation);
                            }
                        }
                    }, 45000L);
                    return true;
                }
                // Keeps the current generation, so the posted failure still matches. Posting moves
                // the view work onto the main thread.
                if ("destination-failed".equals(value)) {
                    final int generation = destinationGeneration;
                    destinationState = "failed";
                    ui.post(new Runnable() {
                        @Override public void run() {
                            showDestinationFailure(generation);
                        }
                    });
                    return true;
                }
                // After modules have started, "failed" asks for re-authentication instead of
                // closing the cover. If showAuthentication refuses, authPending stays set for
                // finishModuleLoad to try again.
                if ("failed".equals(value) && modulesStarted) {
                    authPending = true;
                    showAuthentication();
                    return true;
                }
                // Only "entered", or "failed" before modules start, can close the cover past this
                // point.
                if (
                    !"entered".equals(value)
                    && !"failed".equals(value)
                ) return true;
                // A displayed failure blocks completion. "entered" counts only from "armed" or
                // "waiting", while "failed" reaching here closes the cover whenever no failure is
                // displayed.
                if ("failed".equals(destinationState) || (
                        "entered".equals(value)
                        && !"armed".equals(destinationState)
                        && !"waiting".equals(destinationState)
                    )) return true;
                // Drops the cover and lets finishModuleLoad decide whether the overlay can close.
                destinationState = "complete";
                nativeSessionCover = false;
                finishModuleLoad();
                return true;
            }
        }
        if (!COMMAND.equals(key)) return false;
        // Repeated "check" writes are absorbed by the guard in start.
        if ("check".equals(value)) {
            start();
        } else if (
            "presented".equals(value)
            || "presentation-failed".equals(value)
        ) {
            // Presentation reports count only when a check was requested, the setting demands
            // presentation, and the state is "ready", "confirming-health" or
            // "awaiting-presentation".
            synchronized (PreLoginUpdate.class) {
                if (
                    !requested
                    || !presentationRequired()
                    || "complete".equals(state)
                    || "module-failed".equals(state)
                    || (
                        !"ready".equals(state)
                        && !"confirming-health".equals(state)
                        && !"awaiting-presentation".equals(state)
                    )
                ) return true;
                if ("presentation-failed".equals(value)) {
                    state = "module-failed";
                } else {
                    loginPresented = true;
                    // If health is still being confirmed, only loginPresented is recorded. The
                    // health thread's call to readyPresentationState then sees it and returns
                    // "complete".
                    if (modulesHealthy) state = "complete";
                }
            }
            // Called outside the lock; it only posts to the main thread.
            finishModuleLoad();
        } else if (
            "loaded".equals(value)
            || "failed".equals(value)
        ) {
            boolean confirmHealth;
            synchronized (PreLoginUpdate.class) {
                // Only the first module report that arrives in "ready" state is honored, and
                // modulesStarted makes later ones no-ops.
                if (!requested || modulesStarted || !"ready".equals(state)) {
                    return true;
                }
                modulesStarted = true;
                // "loaded" with an engine and a required pack gives "confirming-health". "loaded"
                // otherwise goes straight to readyPresentationState. "failed" gives
                // "module-failed".
                confirmHealth = "loaded".equals(value)
                    && engine != null && required();
                state = confirmHealth
                    ? "confirming-health"
                    : "loaded".equals(value)
                    ? readyPresentationState() : "module-failed";
            }
            if (confirmHealth) {
                // confirmResourcePackLoaded runs on its own daemon thread, and the IOException it
                // can throw turns the state into "module-failed".
                Thread health = new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            engine.confirmResourcePackLoaded();
                            synchronized (PreLoginUpdate.class) {
                                // A "presentation-failed" report may have set "module-failed"
                                // while the check ran, and that outcome is not overwritten.
                                if (
                                    "module-failed".equals(state)
                                ) return;
                                state = readyPresentationState();
                            }
                            Log.i(
                                "NH-OTA",
                                "NH_OTA_RESOURCE_PACK_HEALTHY"
                            );
                        } catch (IOException ignored) {
                            state = "module-failed";
                        }
                        // Runs after either outcome, so the main thread either closes the overlay
                        // or shows the fatal dialog.
                        finishModuleLoad();
                    }
                }, "NH-resource-pack-health");
                health.setDaemon(true);
                health.start();
            } else {
                finishModuleLoad();
            }
        }
        return true;
    }

    /**
     * Marks modules healthy as a side effect, and both callers hold the class lock. It returns
     * "awaiting-presentation" until the login is presented when the setting requires it.
     */
    private static String readyPresentationState() {
        modulesHealthy = true;
        return presentationRequired() && !loginPresented
            ? "awaiting-presentation"
            : "complete";
    }

    /**
     * Captures the generation and re-evaluates on the main thread. A pending authentication goes
     * first. The overlay closes only when the state is complete and healthy, presentation is
     * satisfied, and no cover, authentication or handoff remains. Other states leave the overlay
     * as it is.
     */
    private static void finishModuleLoad() {
        final int generation = destinationGeneration;
        ui.post(new Runnable() {
            @Override public void run() {
                if (
                    generation != destinationGeneration
                    || maintenanceNotice != null
                ) return;
                if (
                    authPending
                    && "complete".equals(state)
                    && modulesHealthy
                ) {
                    showAuthentication();
                    return;
                }
                if (
                    "complete".equals(state)
                    && modulesHealthy
                    && (
                        !presentationRequired()
                        || loginPresented
                    )
                    && !nativeSessionCover
                    && !authShowing
                    && OtaProgressView.handoff == null
                ) {
                    dismiss();
                } else if ("module-failed".equals(state)) {
                    showFatal();
                } else if ("awaiting-presentation".equals(state)) {
                    ensureProgress();
                    if (progress != null) {
                        progress.setStatus(
                            "Opening Chibi Wars",
                            "Preparing the login screen..."
                        );
                    }
                }
            }
        });
    }

    /**
     * normalizeMaintenance may return null, and such a notice is dropped. A notice is also dropped
     * unless startup is complete and healthy.
     */
    private static void showMaintenance(String value) {
        final String notice = OtaProgressView.normalizeMaintenance(value);
        final int generation;
        synchronized (PreLoginUpdate.class) {
            if (
                notice == null
                || !"complete".equals(state)
                || !modulesHealthy
            ) return;
            // Clears authentication, raises the cover and bumps the generation, so pending auth,
            // timer and finishModuleLoad callbacks all stop.
            maintenanceNotice = notice;
            authShowing = false;
            authPending = false;
            nativeSessionCover = true;
            destinationState = "maintenance";
            OtaProgressView.handoff = null;
            generation = ++destinationGeneration;
        }
        ui.post(new Runnable() {
            @Override public void run() {
                if (
                    generation != destinationGeneration
                    || maintenanceNotice == null
                ) return;
                // Replaces any existing overlay with a fresh one that shows the notice.
                dismiss();
                ensureProgress();
                if (progress != null) progress.showMaintenance(notice);
            }
        });
    }

    /**
     * Refuses while maintenance is up, while authentication is already showing, or before a
     * complete, healthy startup.
     */
    private static void showAuthentication() {
        final int generation;
        synchronized (PreLoginUpdate.class) {
            if (
                maintenanceNotice != null
                || authShowing
                || !"complete".equals(state)
                || !modulesHealthy
            ) return;
            authPending = false;
            authShowing = true;
            // Lowering the cover makes later entry writes no-ops until a new handoff is consumed.
            nativeSessionCover = false;
            destinationState = "auth";
            OtaProgressView.handoff = null;
            generation = ++destinationGeneration;
        }
        ui.post(new Runnable() {
            @Override public void run() {
                if (
                    generation != destinationGeneration
                    || !authShowing
                ) return;
                dismiss();
                ensureProgress();
                if (progress != null) {
                    // Once authentication reports back, the overlay switches to its ready display,
                    // but only if this authentication is still the current generation.
                    progress.authenticateAgain(new Runnable() {
                        @Override public void run() {
                            if (
                                generation != destinationGeneration
                                || !authShowing
                                || progress == null
                            ) return;
                            progress.setReady(new Runnable() {
                                @Override public void run() {}
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the destination failure only for the phase that is still current, and only while the
     * cover is up. It touches the overlay, so callers run it on the main thread.
     */
    private static void showDestinationFailure(final int generation) {
        if (generation != destinationGeneration || !nativeSessionCover) return;
        destinationState = "failed";
        ensureProgress();
        if (progress == null) return;
        progress.setFailure(
            "Could not open the game. Retry to return to sign in.",
            new Runnable() {
            @Override public void run() {
                // Retry sets "retry", and onStorage accepts a new "waiting" from that state to
                // restart the 45 second watch.
                if (
                    generation != destinationGeneration
                    || !nativeSessionCover
                    || !"failed".equals(destinationState)
                ) return;
                destinationState = "retry";
                if (progress != null) {
                    progress.setStatus(
                        "Opening Chibi Wars",
                        "Returning to sign in..."
                    );
                }
                // Show the failure again if the retry does not complete in time.
                ui.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (
                            generation == destinationGeneration
                            && nativeSessionCover
                            && "retry".equals(destinationState)
                        ) showDestinationFailure(generation);
                    }
                }, 15000L);
            }
        }, new Runnable() {
            @Override public void run() { exitGame(); }
        });
    }

    /**
     * Synchronized, and ignored once requested or after modules start. It resets the health and
     * presentation flags for a fresh pass.
     */
    private static synchronized void start() {
        if (requested || modulesStarted) return;
        requested = true;
        modulesHealthy = false;
        loginPresented = false;
        state = "checking";
        Log.i("NH-OTA", "NH_OTA_PRELOGIN_BEGIN");
        ui.post(new Runnable() {
            @Override public void run() {
                if (!"checking".equals(state)) return;
                // With no usable activity, no check is made: a required pack becomes
                // "download-failed", and otherwise the state goes straight to "ready".
                if (activity == null || activity.isFinishing()) {
                    state = required() ? "download-failed" : "ready";
                    return;
                }
                ensureProgress();
                if (progress != null) {
                    progress.setStatus(
                        "Checking for updates",
                        "Checking the latest game resources..."
                    );
                }
                if (progress != null) {
                    // download starts only from this authenticate callback, so no check runs until
                    // the overlay reports back.
                    progress.authenticate(new Runnable() {
                        @Override public void run() { download(); }
                    });
                }
            }
        });
    }

    /**
     * Keeps at most one overlay, and none for a missing or finishing activity. Callers must
     * recheck progress for null afterwards.
     */
    private static void ensureProgress() {
        if (progress != null || activity == null || activity.isFinishing()) {
            return;
        }
        progress = new OtaProgressView(activity);
        progress.show();
        Log.i("NH-OTA", "NH_OTA_UPDATE_HUB_SHOWN");
    }

    /**
     * Runs the check on a daemon thread. status stays "manual-apk" when the engine is missing or
     * not capable, and becomes "channel-disabled" when the channel is not a non-empty string.
     */
    private static void download() {
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                boolean updateActivated = false;
                try {
                    Object channel = config == null
                        ? null : config.get("channelUrl");
                    String status = "manual-apk";
                    if (engine != null && engine.isCapable()) {
                        if (
                            channel instanceof String
                            && ((String) channel).length() > 0
                        ) {
                            OtaEngine.Source source = sourceOverride;
                            if (source == null) {
                                source = new OtaEngine.HttpSource(
                                    (String) channel,
                                    config != null
                                        && Boolean.TRUE.equals(
                                            config.get("allowLoopbackHttp")
                                        )
                                );
                            }
                            // Both progress callbacks post to the main thread and recheck
                            // "checking", so reports that arrive after a failure or state change
                            // draw nothing.
                            status = engine.check(source, new OtaEngine.ByteProgress() {
                                @Override public void changed(
                                    int done,
                                    int total
                                ) {
                                    // Only the first report, with no file done yet, changes the
                                    // status text. Byte counts arrive through bytesChanged.
                                    if (done != 0) return;
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            if (!"checking".equals(state)) return;
                                            ensureProgress();
                                            if (progress != null) {
                                                progress.setStatus(
                                                    "Downloading game resources",
                                                    "Your progress is saved. You can read Notice and Event during the update."
                                                );
                                            }
                                        }
                                    });
                                }

                                @Override public void bytesChanged(
                                    final long downloaded,
                                    final long total
                                ) {
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            if (!"checking".equals(state)) return;
                                            ensureProgress();
                                            if (progress != null) {
                                                progress.setProgressBytes(
                                                    downloaded,
                                                    total
                                                );
                                            }
                                        }
                                    });
                                }
                            });
                            // When the pack is optional, a pending restart is activated right
                            // away. updateActivated makes any exception from here on map to
                            // "activation-failed" rather than "download-failed".
                            if (
                                "restart-required".equals(status)
                                && !required()
                            ) {
                                updateActivated = true;
                                engine.activateBeforeRuntime();
                                status = "activated-before-login";
                                Log.i("NH-OTA", "NH_OTA_PRELOGIN_ACTIVATED");
                            }
                        } else {
                            status = "channel-disabled";
                        }
                        // Reports the final status through OtaBridge against the engine root, but
                        // only when the engine is capable.
                        OtaBridge.status(engine.root, status);
                    }
                    // A required pack needs a capable engine, a non-empty channel, a usable pack,
                    // and a status of "current" or "restart-required". An empty channelUrl, for
                    // example, throws here and ends in "download-failed" and the retry prompt.
                    if (required()) {
                        if (
                            engine == null
                            || !engine.isCapable()
                            || !(channel instanceof String)
                            || ((String) channel).length() == 0
                            || !engine.hasUsableResourcePack()
                        ) throw new IOException(
                            "A verified resource pack and update channel are required"
                        );
                        if (
                            !"current".equals(status)
                            && !"restart-required".equals(status)
                        ) throw new IOException(
                            "Update check did not authorize a resource route"
                        );
                        state = "awaiting-entry";
                        // "current" enters at once. "restart-required" waits for the user to tap
                        // the ready button posted below.
                        if ("current".equals(status)) {
                            enterGame();
                            return;
                        }
                    } else {
                        // An optional pack ends at "ready" and leaves the overlay up until the
                        // module report reaches finishModuleLoad.
                        state = "ready";
                        Log.i("NH-OTA", "NH_OTA_PRELOGIN_READY");
                        return;
                    }
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (!"awaiting-entry".equals(state)) return;
                            if (
                                activity == null
                                || activity.isFinishing()
                            ) return;
                            ensureProgress();
                            if (progress != null) {
                                progress.setReady(new Runnable() {
                                    @Override public void run() {
                                        enterGame();
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception ignored) {
                    // Catches every exception from the check and the activation, then posts the
                    // fatal or retry prompt that matches the state.
                    state = updateActivated
                        ? "activation-failed" : "download-failed";
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if ("activation-failed".equals(state)) {
                                showFatal();
                            } else {
                                showRetry();
                            }
                        }
                    });
                    Log.w(
                        "NH-OTA",
                        updateActivated
                            ? "NH_OTA_PRELOGIN_ACTIVATION_FAILED"
                            : "NH_OTA_PRELOGIN_DOWNLOAD_FAILED"
                    );
                }
            }
        }, "NH-prelogin-update");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The lock lets only one of the ready button and the automatic "current" path move out of
     * "awaiting-entry".
     */
    private static void enterGame() {
        synchronized (PreLoginUpdate.class) {
            if (!"awaiting-entry".equals(state) || modulesStarted) return;
            state = "activating";
        }
        ui.post(new Runnable() {
            @Override public void run() {
                if (
                    progress == null
                    || (
                        !"activating".equals(state)
                        && !"ready".equals(state)
                        && !"confirming-health".equals(state)
                    )
                ) return;
                progress.setStatus(
                    "Opening Chibi Wars",
                    "Preparing the latest game resources..."
                );
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // prepareBoot must return status "ready" with a non-empty resourceRoot string.
                    // Anything else becomes "activation-failed" and the fatal dialog.
                    if (
                        engine == null
                        || !engine.hasUsableResourcePack()
                    ) throw new IOException("Resource pack unavailable");
                    Map<String, Object> boot = engine.prepareBoot();
                    if (
                        !"ready".equals(boot.get("status"))
                        || !(boot.get("resourceRoot") instanceof String)
                        || ((String) boot.get("resourceRoot"))
                            .length() == 0
                    ) throw new IOException(
                        "Resource pack route unavailable"
                    );
                    state = "ready";
                    Log.i("NH-OTA", "NH_OTA_PRELOGIN_READY");
                } catch (Exception ignored) {
                    state = "activation-failed";
                    ui.post(new Runnable() {
                        @Override public void run() { showFatal(); }
                    });
                }
            }
        }, "NH-prelogin-enter");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs only from "download-failed" before modules start. It clears requested so that start's
     * guard lets a new pass through.
     */
    private static synchronized void retry() {
        if (modulesStarted || !"download-failed".equals(state)) return;
        requested = false;
        start();
    }

    /**
     * Finishes the activity and then kills this process.
     */
    private static void exitGame() {
        if (activity != null) activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A required pack offers Retry or Exit, on the overlay when one exists and otherwise in a
     * non-cancelable dialog. An optional pack closes the overlay and lets Continue accept the
     * installed resources by setting "ready" without another check.
     */
    private static void showRetry() {
        if (
            !"download-failed".equals(state)
            || activity == null
            || activity.isFinishing()
        ) return;
        if (required()) {
            if (progress != null) {
                progress.setFailure(new Runnable() {
                    @Override public void run() { retry(); }
                }, new Runnable() {
                    @Override public void run() { exitGame(); }
                });
                return;
            }
            new AlertDialog.Builder(activity)
                .setTitle("Couldn't check for updates")
                .setMessage("Check your connection and available storage, then try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        retry();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                })
                .show();
            return;
        }
        dismiss();
        new AlertDialog.Builder(activity)
            .setTitle(NativeTranslation.text(activity, "Update incomplete"))
            .setMessage(NativeTranslation.text(activity, "Check your connection and storage, then retry. You can also continue with the installed version."))
            .setCancelable(false)
            .setPositiveButton(NativeTranslation.text(activity, "Retry"), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { retry(); }
            })
            .setNegativeButton(NativeTranslation.text(activity, "Continue"), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { state = "ready"; }
            })
            .show();
    }

    /**
     * Shows the dialog only for "activation-failed" or "module-failed", and its only action exits
     * the process.
     */
    private static void showFatal() {
        if (
            (!"activation-failed".equals(state)
                && !"module-failed".equals(state))
            || activity == null
            || activity.isFinishing()
        ) return;
        new AlertDialog.Builder(activity)
            .setTitle(NativeTranslation.text(activity, "Unable to open the update"))
            .setMessage(NativeTranslation.text(activity, "Close and reopen the game to recover the update."))
            .setCancelable(false)
            .setPositiveButton(NativeTranslation.text(activity, "Close"), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { exitGame(); }
            })
            .show();
    }

    /**
     * Does nothing when no overlay exists, so repeated calls from attach, detach and the show
     * paths are harmless.
     */
    private static void dismiss() {
        if (progress == null) return;
        progress.dismiss();
        progress = null;
    }
}
