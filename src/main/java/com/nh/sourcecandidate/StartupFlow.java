/*
 * Tracks the startup stage and a pausable splash countdown measured on uptime the caller supplies.
 * The activity calls resume and pause around its visible period and polls finishSplash.
 * finishSplash and closeAnnouncement each advance one stage and return true only on that
 * transition.
 */
package com.nh.sourcecandidate;

// Splash timing is independent of Activity callback identity so rotation and ordinary
// pause/resume cannot restart it, shorten it, or skip the announcement stage.
final class StartupFlow {
  static final int SPLASH = 0;
  static final int ANNOUNCEMENT = 1;
  static final int GAME = 2;
  static final long SPLASH_MILLIS = 1200L;

  private int stage;
  private long remainingMillis;
  /**
   * -1 while paused; otherwise the uptime when the current running stretch began.
   */
  private long resumedAt = -1L;

  StartupFlow(int savedStage, long savedRemainingMillis) {
    stage = savedStage >= SPLASH && savedStage <= GAME ? savedStage : SPLASH;
    remainingMillis = Math.max(0L, Math.min(SPLASH_MILLIS, savedRemainingMillis));
  }

  int stage() {
    return stage;
  }

  void resume(long now) {
    if (stage == SPLASH && resumedAt < 0) {
      resumedAt = now;
    }
  }

  long remaining(long now) {
    long elapsed = resumedAt < 0 ? 0 : Math.max(0L, now - resumedAt);
    return Math.max(0L, remainingMillis - elapsed);
  }

  long nextSplashDelay(long now) {
    if (stage != SPLASH || resumedAt < 0) {
      return -1L;
    }
    return Math.max(1L, remaining(now));
  }

  void pause(long now) {
    // Banks the unused time, e.g. 1200 ms minus 500 ms of running leaves 700 ms.
    remainingMillis = remaining(now);
    resumedAt = -1L;
  }

  boolean finishSplash(long now) {
    if (stage != SPLASH || resumedAt < 0 || remaining(now) > 0L) {
      return false;
    }
    stage = ANNOUNCEMENT;
    remainingMillis = 0L;
    resumedAt = -1L;
    return true;
  }

  boolean closeAnnouncement() {
    if (stage != ANNOUNCEMENT) {
      return false;
    }
    stage = GAME;
    return true;
  }
}
