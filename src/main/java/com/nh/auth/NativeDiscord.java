/*
 * Runs at most one Discord authorization attempt at a time, driving native code from the main
 * looper. start checks its inputs on a posted runnable, records the attempt in the shared static
 * active field, calls native begin and schedules PUMP, which calls native tick every 25 ms until
 * the attempt ends. Native code reports back through onResult, matched by request id. Each attempt
 * ends through finish, which may deliver the callback, or cancel, which stays silent. Both clear
 * active, stop PUMP and abort the native request.
 */
package com.nh.auth;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Keep;

import com.discord.socialsdk.DiscordSocialSdkInit;

import java.util.function.BiConsumer;

@Keep
public final class NativeDiscord {
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Pre-incremented for each attempt, so ids start at 1 and a late onResult or abort for an older
   * attempt can be told apart.
   */
  private static long sequence;
  /**
   * The single in-flight attempt, or null; while it is set, start answers BUSY.
   */
  private static Attempt active;

  private NativeDiscord() {}

  static {
    System.loadLibrary("discord_partner_sdk");
    System.loadLibrary("chibi-discord-auth");
  }

  @Keep
  public static boolean available() {
    return true;
  }

  @Keep
  public static CancellationSignal start(Activity activity, String clientId,
      String verifier, String challenge, BiConsumer<String[], String> callback) {
    CancellationSignal signal = new CancellationSignal();
    // Deferring to the main looper means the signal is returned before any check runs, and the
    // callback is never invoked from inside start.
    UI.post(() -> {
      if (signal.isCanceled() || activity.isFinishing() || activity.isDestroyed()) return;
      // Verifier and challenge must each be exactly 43 characters from A–Z, a–z, 0–9, '_' and '-';
      // a 42-character verifier is rejected here.
      if (!"1560241932893028422".equals(clientId)
          || !verifier.matches("[A-Za-z0-9_-]{43}")
          || !challenge.matches("[A-Za-z0-9_-]{43}")) {
        callback.accept(null, "DISCORD_INVALID_RESPONSE");
        return;
      }
      if (active != null) {
        callback.accept(null, "BUSY");
        return;
      }
      Attempt attempt = new Attempt(++sequence, activity, signal, callback);
      active = attempt;
      // The listener posts cancel instead of calling it, so cancel runs on the main looper; by
      // then cancel ignores an attempt that has already ended.
      signal.setOnCancelListener(() -> UI.post(() -> cancel(attempt)));
      try {
        DiscordSocialSdkInit.setEngineActivity(activity);
        begin(attempt.id, clientId, verifier, challenge);
        UI.post(PUMP);
      } catch (RuntimeException | LinkageError error) {
        finish(attempt, null, "DISCORD_NATIVE_UNAVAILABLE");
      }
    });
    return signal;
  }

  // Called from native code with the outcome of an attempt.
  @Keep
  private static void onResult(long requestId, String code, String redirect, int status) {
    Attempt attempt = active;
    // Results for another id, or after the signal was cancelled, are dropped without ending the
    // attempt.
    if (attempt == null || attempt.id != requestId || attempt.cancellation.isCanceled()) return;
    if (status != 0) {
      // Status 7 maps to DISCORD_CANCELLED; every other nonzero status maps to
      // DISCORD_AUTH_FAILED.
      finish(attempt, null, status == 7 ? "DISCORD_CANCELLED" : "DISCORD_AUTH_FAILED");
      return;
    }
    // Bound every string crossing the JNI boundary.
    if (code == null || code.isEmpty() || code.length() > 4096
        || !"discord-1560241932893028422:/authorize/callback".equals(redirect)) {
      finish(attempt, null, "DISCORD_INVALID_RESPONSE");
      return;
    }
    // Success passes the code and redirect, in that order, with a null error.
    finish(attempt, new String[] {code, redirect}, null);
  }

  private static void finish(Attempt attempt, String[] response, String error) {
    // The identity check makes finish run once per attempt; later calls for the same or an older
    // attempt do nothing.
    if (active != attempt) return;
    active = null;
    UI.removeCallbacks(PUMP);
    // Native abort is posted here to run later, whereas cancel calls it directly.
    UI.post(() -> abort(attempt.id));
    Activity owner = attempt.owner;
    if (!attempt.cancellation.isCanceled() && !owner.isFinishing() && !owner.isDestroyed())
      attempt.callback.accept(response, error);
  }

  private static void cancel(Attempt attempt) {
    if (active != attempt) return;
    active = null;
    UI.removeCallbacks(PUMP);
    abort(attempt.id);
  }

  private static native void begin(long requestId, String clientId, String verifier,
      String challenge);
  private static native void tick();
  private static native void abort(long requestId);

  private static final class Attempt {
    final long id;
    final Activity owner;
    final CancellationSignal cancellation;
    final BiConsumer<String[], String> callback;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes from construction on the elapsedRealtime clock,
     * which keeps counting during deep sleep.
     */
    final long deadline = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;

    Attempt(long id, Activity owner, CancellationSignal cancellation,
        BiConsumer<String[], String> callback) {
      this.id = id;
      this.owner = owner;
      this.cancellation = cancellation;
      this.callback = callback;
    }
  }

  private static final Runnable PUMP = new Runnable() {
    @Override
    public void run() {
      Attempt attempt = active;
      if (attempt == null) return;
      if (attempt.cancellation.isCanceled() || attempt.owner.isFinishing()
          || attempt.owner.isDestroyed()) {
        cancel(attempt);
        return;
      }
      if (SystemClock.elapsedRealtime() >= attempt.deadline) {
        finish(attempt, null, "DISCORD_AUTH_EXPIRED");
        return;
      }
      try { tick(); }
      catch (RuntimeException | LinkageError error) {
        finish(attempt, null, "DISCORD_NATIVE_UNAVAILABLE");
      }
      // If tick, onResult or the error path ended the attempt, active no longer matches and the
      // loop stops rescheduling.
      if (active == attempt) UI.postDelayed(this, 25);
    }
  };
}
