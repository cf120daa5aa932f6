/*
 * Runs the launch sequence: a timed splash, then an announcement panel, then a hand-off to the
 * game activity. A StartupFlow holds the stage and the remaining splash time; onResume and onPause
 * start and stop its clock, and the finishSplash runnable polls it until the splash is over. The
 * announcement text is fetched on one worker thread from the configured backend and posted back to
 * the main thread. There it fills fields that onSaveInstanceState saves, so recreation neither
 * replays the splash nor refetches. When the asset config sets updateHub, no announcement is
 * fetched or shown and the game opens right after the splash.
 */
package com.nh.sourcecandidate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

// Shows the studio splash and the announcement before handing over to the game activity.
public final class StartupActivity extends Activity {
  /**
   * Shown when the fetch fails, and used as the content default when restoring a saved state that
   * lacks it.
   */
  private static final String FALLBACK =
      "Announcements are unavailable right now. You can continue to the game.";
  private static final int BACKGROUND = 0xff000000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reposts itself until the flow reports the splash done; a negative delay means the clock is
   * paused, so the chain stops and onResume restarts it.
   */
  private final Runnable finishSplash = new Runnable() {
    @Override public void run() {
      // A post can still arrive after teardown, so a destroyed activity or a missing flow ends the
      // chain.
      if (destroyed || flow == null) {
        return;
      }
      long now = SystemClock.uptimeMillis();
      if (flow.finishSplash(now)) {
        showAnnouncement();
        return;
      }
      long delay = flow.nextSplashDelay(now);
      if (delay >= 0) {
        handler.postDelayed(this, delay);
      }
    }
  };

  private StartupFlow flow;
  private TextView titleView;
  private TextView contentView;
  private ExecutorService requests;
  /**
   * Volatile because the worker thread sets and clears it while onDestroy on the main thread reads
   * it to disconnect a request in flight.
   */
  private volatile HttpURLConnection connection;
  /**
   * Set in onDestroy and checked by main-thread callbacks so a late timer or fetch result does not
   * touch a finished activity.
   */
  private boolean destroyed;
  private boolean updateHub;
  /**
   * Saved with the state so a recreated activity reuses the fetched text instead of requesting it
   * again.
   */
  private boolean noticeLoaded;
  private String noticeTitle = "";
  private String noticeContent = "Loading announcement…";

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    AppTaskIdentity.apply(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setNavigationBarColor(BACKGROUND);
    // A missing, unreadable or malformed config leaves updateHub false, so the announcement is
    // shown.
    try (InputStream input = getAssets().open("branding/startup.json")) {
      updateHub = new JSONObject(readLimited(input, 4096)).optBoolean("updateHub", false);
    } catch (Exception ignored) {
      updateHub = false;
    }
    // If a game session is already running, the whole startup sequence is skipped.
    if (NativePlatform.hasActiveGame()) {
      openGame();
      return;
    }
    // A fresh launch starts at SPLASH with the full 1200 ms; a restored state resumes at the saved
    // stage and time, which the StartupFlow constructor clamps to a valid stage and to 0..1200 ms.
    int stage = saved == null ? StartupFlow.SPLASH : saved.getInt("startupStage");
    long remaining = saved == null ? StartupFlow.SPLASH_MILLIS : saved.getLong("splashRemaining");
    flow = new StartupFlow(stage, remaining);
    if (saved != null) {
      noticeLoaded = saved.getBoolean("noticeLoaded");
      noticeTitle = saved.getString("noticeTitle", "");
      noticeContent = saved.getString("noticeContent", FALLBACK);
    }
    // A saved GAME stage means the announcement was already closed, so the game opens directly.
    if (flow.stage() == StartupFlow.GAME) {
      openGame();
      return;
    }
    if (flow.stage() == StartupFlow.SPLASH) {
      showSplash();
    } else {
      // Recreation after the splash must not replay or visually reset it.
      showAnnouncement();
    }
    // The fetch starts during the splash, so the text may already be loaded when the panel
    // appears.
    if (!updateHub && !noticeLoaded) {
      loadAnnouncement();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Only the splash has a clock; resume starts it and the callback is scheduled for the time
    // left, e.g. 700 ms if 500 ms had run before a pause.
    if (flow != null && flow.stage() == StartupFlow.SPLASH) {
      long now = SystemClock.uptimeMillis();
      flow.resume(now);
      handler.postDelayed(finishSplash, flow.remaining(now));
    }
  }

  @Override protected void onPause() {
    // Removing the callback first keeps a pending finish from firing while paused; pause then
    // banks the unused time.
    handler.removeCallbacks(finishSplash);
    if (flow != null) {
      flow.pause(SystemClock.uptimeMillis());
    }
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    if (flow != null) {
      state.putInt("startupStage", flow.stage());
      // remaining() counts the time since the last resume, so a save taken mid-splash records the
      // true time left.
      state.putLong("splashRemaining", flow.remaining(SystemClock.uptimeMillis()));
      state.putBoolean("noticeLoaded", noticeLoaded);
      state.putString("noticeTitle", noticeTitle);
      state.putString("noticeContent", noticeContent);
    }
    super.onSaveInstanceState(state);
  }

  @Override protected void onDestroy() {
    destroyed = true;
    // Disconnecting unblocks a worker waiting on network I/O, and shutdownNow interrupts it so
    // readLimited aborts.
    handler.removeCallbacksAndMessages(null);
    HttpURLConnection current = connection;
    if (current != null) {
      current.disconnect();
    }
    if (requests != null) {
      requests.shutdownNow();
    }
    super.onDestroy();
  }

  private void showSplash() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    ImageView logo = new ImageView(this);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("TansCorp");
    // A missing or undecodable logo image falls back to a text label in the same place.
    try (InputStream input = getAssets().open("branding/tanscorp-splash.png")) {
      Drawable image = Drawable.createFromStream(input, null);
      if (image == null) {
        throw new IOException("Invalid studio logo");
      }
      logo.setImageDrawable(image);
      root.addView(logo, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    } catch (IOException ignored) {
      TextView fallback = label("TansCorp", 34, Color.WHITE, true);
      fallback.setGravity(Gravity.CENTER);
      root.addView(fallback, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    setStartupContent(root);
  }

  private void showAnnouncement() {
    // With updateHub the panel is never built: the flow moves straight from ANNOUNCEMENT to GAME.
    if (updateHub) {
      if (flow.closeAnnouncement()) {
        openGame();
      }
      return;
    }
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    root.setPadding(dp(24), dp(20), dp(24), dp(20));

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24), dp(18), dp(24), dp(18));
    panel.setBackground(rounded(0xfff7f4ed, 18));
    // The panel is 640 dp wide at most, capped to the screen width minus the 24 dp root padding on
    // each side; e.g. a 360 dp screen gives 312 dp.
    int width = Math.min(dp(640),
        getResources().getDisplayMetrics().widthPixels - dp(48));
    root.addView(panel, new FrameLayout.LayoutParams(width,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    panel.addView(label("CHIBI WARS", 12, 0xff686358, true));
    TextView heading = label("Announcement", 25, Color.BLACK, true);
    heading.setPadding(0, dp(3), 0, dp(12));
    panel.addView(heading);

    ScrollView notice = new ScrollView(this);
    notice.setFillViewport(true);
    LinearLayout inner = new LinearLayout(this);
    inner.setOrientation(LinearLayout.VERTICAL);
    inner.setPadding(0, 0, 0, dp(12));
    titleView = label(noticeTitle, 18, Color.BLACK, true);
    titleView.setPadding(0, 0, 0, dp(8));
    inner.addView(titleView);
    contentView = label(noticeContent, 16, 0xff474a52, false);
    contentView.setLineSpacing(dp(4), 1f);
    inner.addView(contentView);
    notice.addView(inner, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 lets the scrolling notice take all the vertical space left after the
    // headings and the close button.
    panel.addView(notice, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    Button close = new Button(this);
    close.setText("Close");
    close.setAllCaps(false);
    close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    close.setTextColor(Color.BLACK);
    close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    close.setBackground(rounded(0xffffbe56, 12));
    LinearLayout.LayoutParams closeParams =
        new LinearLayout.LayoutParams(dp(144), dp(46));
    closeParams.gravity = Gravity.END;
    panel.addView(close, closeParams);
    close.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // closeAnnouncement returns true only once, so repeated taps open the game a single time.
        if (flow.closeAnnouncement()) {
          openGame();
        }
      }
    });
    // Fills in any text already loaded or restored; a fetch that finishes later updates these same
    // views through updateAnnouncementText.
    updateAnnouncementText();
    setStartupContent(root);
  }

  private void setStartupContent(FrameLayout root) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // The base padding is captured once so each inset pass adds the insets to it instead of
      // piling them onto padding set by an earlier pass.
      final int left = root.getPaddingLeft();
      final int top = root.getPaddingTop();
      final int right = root.getPaddingRight();
      final int bottom = root.getPaddingBottom();
      // Android 15+ enforces edge-to-edge. Supply our solid background while
      // keeping system and display-cutout controls outside the interactive box.
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets safe = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(left + safe.left, top + safe.top,
            right + safe.right, bottom + safe.bottom);
        return insets;
      });
    }
    setContentView(root);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // Asks for an inset pass now that the listener is attached and the root is the content view.
      root.requestApplyInsets();
    }
  }

  private void updateAnnouncementText() {
    // Before the announcement panel exists there are no views; fetched text waits in the fields
    // until showAnnouncement reads them.
    if (titleView == null || contentView == null) {
      return;
    }
    titleView.setText(noticeTitle);
    // An empty title hides its view so no blank line is left above the content.
    titleView.setVisibility(noticeTitle.length() == 0 ? View.GONE : View.VISIBLE);
    contentView.setText(noticeContent);
  }

  private void openGame() {
    // CLEAR_TOP with SINGLE_TOP reuses an existing game activity instead of stacking a new one;
    // finish removes this activity from the back stack, and the zero transition drops the
    // animation.
    startActivity(new Intent(this, SourceGameActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
    overridePendingTransition(0, 0);
  }

  private void loadAnnouncement() {
    // One fetch runs on one thread; shutdown after submitting lets the thread exit when done,
    // while onDestroy can still interrupt it.
    requests = Executors.newSingleThreadExecutor();
    requests.execute(new Runnable() {
      @Override public void run() {
        String loadedTitle = "";
        String loadedContent = FALLBACK;
        try {
          JSONObject config;
          try (InputStream input = getAssets().open("branding/startup.json")) {
            config = new JSONObject(readLimited(input, 4096));
          }
          // Trailing slashes are stripped so the path joins cleanly, e.g. a base ending in /api/
          // becomes /api/notice.
          URL url = new URL(config.getString("backendHttp")
              .replaceAll("/+$", "") + "/notice");
          String protocol = url.getProtocol();
          // Only http and https endpoints are accepted; any other scheme falls back to the default
          // text.
          if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IOException("Unsupported announcement endpoint");
          }
          connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(2500);
          connection.setReadTimeout(2500);
          // Redirects are not followed, so a 3xx response counts as non-200 and ends in the
          // fallback.
          connection.setInstanceFollowRedirects(false);
          connection.setRequestProperty("Accept", "application/json");
          // A non-200 status, a timeout or any exception below leaves the fallback text with an
          // empty title.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Announcement unavailable");
          }

          final JSONObject notice;
          try (InputStream success = connection.getInputStream()) {
            notice = new JSONObject(readLimited(success, 65536));
          }

          // Title and content are capped at 200 and 20000 characters after decoding; going over
          // fails the load, it does not truncate.
          loadedTitle = decodeNotice(notice.getString("title"), 200);
          if ("Recovery Server".equals(loadedTitle)) {
            loadedTitle = "Chibi Wars";
          }
          loadedContent = decodeNotice(notice.getString("content"), 20000);
          // Content that decodes but is blank shows a no-announcements message rather than the
          // failure text.
          if (loadedContent.trim().length() == 0) {
            loadedContent = "No announcements at the moment.";
          }
        } catch (Exception ignored) {
          loadedContent = FALLBACK;
        } finally {
          // Runs on every path so the connection is released and the field cleared, leaving
          // onDestroy nothing stale to disconnect.
          HttpURLConnection current = connection;
          if (current != null) {
            current.disconnect();
          }
          connection = null;
        }

        final String title = loadedTitle;
        final String content = loadedContent;
        // Results are applied on the main thread, where the fields and views are used.
        handler.post(new Runnable() {
          @Override public void run() {
            if (destroyed) {
              return;
            }
            noticeTitle = title;
            noticeContent = content;
            noticeLoaded = true;
            updateAnnouncementText();
          }
        });
      }
    });
    requests.shutdown();
  }

  /**
   * Reads the whole stream as UTF-8 and fails once the total would pass maximumBytes; e.g. with
   * 4096, after two full 2048-byte reads any further data throws. The interrupt flag is checked
   * after each read, so shutdownNow stops a long download.
   */
  private static String readLimited(InputStream input, int maximumBytes)
      throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    for (;;) {
      int count = input.read(buffer);
      if (count == -1) {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
      // Stop reading as soon as the worker has been interrupted.
      if (Thread.currentThread().isInterrupted()) {
        throw new IOException("Cancelled");
      }
      if (output.size() + count > maximumBytes) {
        throw new IOException("Announcement too large");
      }
      output.write(buffer, 0, count);
    }
  }

  // Notice fields are Base64-encoded JSON string literals; the decoded text is length-bounded.
  private static String decodeNotice(String data, int maximumCharacters)
      throws Exception {
    // The Base64 text decodes to JSON whose first value must be a string within the limit; a
    // number, an object or an over-long string is rejected.
    String decoded = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    Object value = new JSONTokener(decoded).nextValue();
    if (value instanceof String && ((String) value).length() <= maximumCharacters) {
      return (String) value;
    }
    throw new IOException("Invalid announcement text");
  }

  private TextView label(String text, int sizeSp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    view.setTextColor(color);
    view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
    return view;
  }

  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radiusDp));
    return shape;
  }

  /**
   * Converts density-independent pixels to pixels, rounding to the nearest; e.g. 24 dp at density
   * 2.0 is 48 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
