/*
 * Builds the update hub's view tree once in the constructor and then swaps its status area from
 * step to step: setStatus and setProgressBytes show work in progress, while setReady, setFailure
 * and showMaintenance replace the bar with buttons or a notice. show attaches the tree and starts
 * a LauncherNews loader whose feeds are posted to the UI thread and drawn only while that loader
 * is still current; dismiss closes it and detaches the tree. authenticate and authenticateAgain
 * run signIn, which checks the account saved in the startup-session preferences on a worker
 * thread, records the outcome in the static handoff and then resumes on the UI thread.
 */
package com.nh.ota;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nh.sourcecandidate.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The update hub: a full-screen overlay over the activity's content with the current step, the
 * download progress, the step's buttons and the launcher news. PreLoginUpdate keeps one at a time
 * and calls it on the UI thread.
 */
final class OtaProgressView {
    /**
     * The confirmed saved account's JSON, which the game reads through __nh_startup_handoff__.
     * Null when there is nothing to hand over.
     */
    static volatile String handoff;

    /** Longer notices are dropped rather than cut, so a truncated notice is never shown. */
    private static final int MAINTENANCE_LIMIT = 2000;
    private static final int GOLD = Color.rgb(237, 199, 117);
    private static final int WHITE = Color.rgb(250, 244, 225);
    private static final int MUTED = Color.rgb(160, 181, 203);
    private static final int PANEL = 0xe6091a2d;

    private final Activity activity;
    private final float density;
    private final FrameLayout root;
    private final LinearLayout status;
    private final TextView title;
    private final TextView message;
    private final ProgressBar bar;
    private final TextView size;
    private final LinearLayout actions;
    private final LinearLayout newsPanel;
    private final LinearLayout newsList;
    /**
     * The loader started by the latest show; dismiss clears it, and feed callbacks compare against
     * it so results from a loader that is no longer current are dropped.
     */
    private LauncherNews news;
    /**
     * Set by showMaintenance and never cleared, so a feed arriving later cannot bring the news
     * panel back over a notice.
     */
    private boolean maintenance;

    OtaProgressView(Activity activity) {
        this.activity = activity;
        // Scale from dp to pixels; every size in this class goes through dp.
        density = activity.getResources().getDisplayMetrics().density;
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Taps on the hub must never reach the game surface underneath.
        root.setClickable(true);
        // The artwork fills the screen and is cropped instead of stretched.
        ImageView backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setImageResource(R.drawable.chibi_wars_artwork);
        root.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A translucent dark layer between the artwork and the content.
        View scrim = new View(activity);
        scrim.setBackgroundColor(0xa6050d18);
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Side by side on a landscape screen, stacked on a portrait one.
        boolean wide = activity.getResources().getDisplayMetrics().widthPixels
                > activity.getResources().getDisplayMetrics().heightPixels;
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        status = new LinearLayout(activity);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(dp(8), dp(8), dp(8), dp(8));
        // In landscape the status column takes weight 1 of the width; in portrait it takes only
        // its natural height.
        content.addView(status, wide
                ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        status.addView(new StudioWordmarkView(activity), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        title = label("", 22, WHITE, true);
        title.setPadding(0, dp(12), 0, dp(4));
        status.addView(title);
        message = label("", 15, MUTED, false);
        status.addView(message);
        // The bar starts indeterminate until setProgressBytes learns a total; with a maximum of
        // 1000 each step is a tenth of a percent.
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(GOLD));
        bar.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(12));
        barParams.topMargin = dp(14);
        status.addView(bar, barParams);
        size = label("", 13, MUTED, false);
        size.setPadding(0, dp(4), 0, 0);
        // The size line stays hidden until byte counts arrive.
        size.setVisibility(View.GONE);
        status.addView(size);
        actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(14), 0, 0);
        status.addView(actions);

        newsPanel = new LinearLayout(activity);
        newsPanel.setOrientation(LinearLayout.VERTICAL);
        newsPanel.setBackground(rounded(PANEL, 16, 0xffb9995a));
        newsPanel.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Hidden until the first feed arrives, so an empty panel is never shown.
        newsPanel.setVisibility(View.GONE);
        // Beside the status the panel has weight 1.2, so of 2200 free pixels it gets 1200 and the
        // status 1000; in portrait its height 0 and weight 1 give it whatever height the status
        // leaves.
        LinearLayout.LayoutParams panelParams = wide
                ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2f)
                : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        panelParams.setMargins(dp(8), dp(8), dp(8), dp(8));
        content.addView(newsPanel, panelParams);
        // Long feeds scroll inside the panel while the status column stays fixed.
        ScrollView scroll = new ScrollView(activity);
        newsList = new LinearLayout(activity);
        newsList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(newsList, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        newsPanel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The host may draw edge to edge, so the hub's content keeps clear of bars and cutouts
        // while the backdrop still fills the screen.
        final int pad = dp(16);
        // Each edge takes the larger of the system window inset and the cutout's safe inset, then
        // adds the 16dp pad: a top bar of 63px, a safe top of 110px and a pad of 44px give a top
        // padding of 154px.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int l = insets.getSystemWindowInsetLeft(), t = insets.getSystemWindowInsetTop();
            int r = insets.getSystemWindowInsetRight(), b = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout c = insets.getDisplayCutout();
                l = Math.max(l, c.getSafeInsetLeft()); t = Math.max(t, c.getSafeInsetTop());
                r = Math.max(r, c.getSafeInsetRight()); b = Math.max(b, c.getSafeInsetBottom());
            }
            content.setPadding(pad + l, pad + t, pad + r, pad + b);
            return insets;
        });
        // Padding in use until the first insets are dispatched.
        content.setPadding(pad, pad, pad, pad);
    }

    void show() {
        // A second show while attached returns here, so it neither adds the view again nor starts
        // a second loader.
        if (root.getParent() != null) return;
        // Added to the content frame after the host's own layout, so it draws over the game
        // surface that the host places inside that layout.
        activity.addContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Asks for an insets pass so the listener pads the content of the view just added.
        root.requestApplyInsets();
        final LauncherNews loader = new LauncherNews(activity);
        // Stored before load starts, so even a callback that arrives at once finds its loader
        // current.
        news = loader;
        loader.load(new LauncherNews.Listener() {
            @Override public void changed(final LauncherNews.Feed feed) {
                // LauncherNews calls this on its worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // After dismiss sets news to null, or a later show replaces it, feeds from
                        // this loader are ignored.
                        if (news == loader) showNews(feed);
                    }
                });
            }
        });
    }

    /**
     * Works when never shown or called twice: the loader and the parent are each checked for null
     * first.
     */
    void dismiss() {
        if (news != null) news.close();
        news = null;
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) parent.removeView(root);
    }

    void setStatus(String title, String message) {
        // The title and message arrive as source text and are looked up through NativeTranslation.
        this.title.setText(NativeTranslation.text(activity, title));
        this.message.setText(NativeTranslation.text(activity, message));
        // A new step replaces the buttons of the previous one.
        actions.removeAllViews();
        bar.setVisibility(View.VISIBLE);
        // The bar keeps its mode across steps, so the size line reappears only if an earlier
        // setProgressBytes had a known total.
        size.setVisibility(bar.isIndeterminate() ? View.GONE : View.VISIBLE);
    }

    void setProgressBytes(long done, long total) {
        bar.setVisibility(View.VISIBLE);
        size.setVisibility(View.VISIBLE);
        // Without a known total only the downloaded size is shown.
        if (total <= 0) {
            bar.setIndeterminate(true);
            // Sizes use 1048576 bytes per MB and Locale.US, so the decimal point is always a dot:
            // 3,145,728 bytes shows 3.0 MB.
            size.setText(String.format(Locale.US, "%.1f MB", done / 1048576.0));
            return;
        }
        bar.setIndeterminate(false);
        // Computed in long before the int cast, with done capped at total: 5,242,880 of 20,971,520
        // bytes gives 250, a quarter of the bar, and any done past total gives the full 1000.
        bar.setProgress((int) (Math.min(done, total) * 1000 / total));
        size.setText(String.format(Locale.US, "%.1f MB / %.1f MB",
                done / 1048576.0, total / 1048576.0));
    }

    /**
     * showActions hides the bar and size line; start runs on the UI thread when the button is
     * clicked.
     */
    void setReady(final Runnable start) {
        this.title.setText(NativeTranslation.text(activity, "Ready to play"));
        this.message.setText(NativeTranslation.text(activity, "The latest game resources are ready."));
        showActions(button("Start", true, new Runnable() {
            // The flag lives in this button's own listener, so each call to setReady starts with a
            // fresh guard.
            private boolean started;

            @Override public void run() {
                // Runs start once, however often the button is tapped.
                if (started) return;
                started = true;
                start.run();
            }
        }));
    }

    void setFailure(Runnable retry, Runnable exit) {
        setFailure(null, retry, exit);
    }

    /**
     * A null message falls back to the generic connection and storage hint; Retry gets the primary
     * style and Exit the secondary.
     */
    void setFailure(String message, Runnable retry, Runnable exit) {
        title.setText(NativeTranslation.text(activity, "Something went wrong"));
        this.message.setText(NativeTranslation.text(activity, message != null ? message
                : "Check your connection and available storage, then try again."));
        showActions(button("Retry", true, retry), button("Exit", false, exit));
    }

    void authenticate(Runnable next) {
        signIn("Checking your saved account...", next);
    }

    void authenticateAgain(Runnable next) {
        signIn("Restoring your saved account...", next);
    }

    /**
     * The centring set here is never undone, since no other method resets these gravities.
     */
    void showMaintenance(String notice) {
        maintenance = true;
        title.setText(NativeTranslation.text(activity, "Maintenance"));
        // The notice is the server's own text and is shown as it came.
        message.setText(notice);
        actions.removeAllViews();
        bar.setVisibility(View.GONE);
        size.setVisibility(View.GONE);
        newsPanel.setVisibility(View.GONE);
        // Alone on the hub, the notice sits in the middle of the screen.
        status.setGravity(Gravity.CENTER);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * CRLF and lone CR become LF, every other control character including tabs is dropped, and the
     * result is trimmed: "Down\r\nback\tsoon " becomes "Down\nbacksoon". Null, blank and
     * over-limit input all give null.
     */
    static String normalizeMaintenance(String value) {
        if (value == null) return null;
        String text = value.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || !Character.isISOControl(c)) out.append(c);
        }
        String notice = out.toString().trim();
        return notice.isEmpty() || notice.length() > MAINTENANCE_LIMIT ? null : notice;
    }

    /**
     * Restores the account GameplayAccountBridge remembered. A confirmed one becomes the handoff;
     * a rejected one is forgotten; a failed check only leaves the handoff empty. The network work
     * runs off the UI thread, and next always runs on it afterwards.
     */
    private void signIn(String line, final Runnable next) {
        // setStatus clears the previous buttons and shows the bar while the check runs.
        setStatus("Signing in", line);
        final SharedPreferences session =
                activity.getSharedPreferences("startup-session", Activity.MODE_PRIVATE);
        // Read on the UI thread before the worker starts; the forget step compares against this
        // value.
        final String saved = session.getString("account", null);
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                Map<String, Object> restored = null;
                try {
                    // restore receives request for its backend calls and a step that forgets the
                    // account; a non-null result is what counts as a confirmed account.
                    restored = SavedStartupSession.restore(saved, new SavedStartupSession.Request() {
                        @Override public Map<String, Object> get(String path, String sign) throws Exception {
                            return request(path, sign);
                        }
                    }, new Runnable() {
                        @Override public void run() {
                            // Only the account that was checked is forgotten, never one saved
                            // meanwhile.
                            if (saved.equals(session.getString("account", null))) {
                                // commit writes synchronously, which is fine here since this runs
                                // on the worker thread.
                                session.edit().remove("account").commit();
                            }
                            Log.i("NH-OTA", "NH_OTA_SESSION_FORGOTTEN");
                        }
                    });
                } catch (Exception ignored) {
                    Log.w("NH-OTA", "NH_OTA_SESSION_CHECK_FAILED");
                }
                // Written before next is posted, and the field is volatile, so next sees the
                // outcome of this check.
                handoff = restored == null ? null : saved;
                if (restored != null) Log.i("NH-OTA", "NH_OTA_SESSION_RESTORED");
                activity.runOnUiThread(next);
            }
        }, "NH-startup-session");
        // A daemon thread does not keep the process alive if the app is shutting down.
        worker.setDaemon(true);
        worker.start();
    }

    private Map<String, Object> request(String path, String sign) throws Exception {
        // The backend base comes from the branding/startup.json asset, read through OtaEngine with
        // 8192 as its limit.
        Map<String, Object> config = Json.object(Json.parse(OtaEngine.utf8(OtaEngine.read(
                activity.getAssets().open("branding/startup.json"), 8192))));
        // Trailing slashes are trimmed before the path is added, so a base ending in /api// and
        // the path /me give .../api/me.
        URL url = new URL(Json.text(config, "backendHttp").replaceAll("/+$", "") + path);
        // The sign token is a credential, so it only travels over HTTPS.
        if (!"https".equals(url.getProtocol())) throw new java.io.IOException("Backend is not HTTPS");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so the token only reaches the configured backend.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + sign);
            // Reading the response code sends the request and waits within the timeouts set above.
            int status = connection.getResponseCode();
            // An error body is read too, since it can carry the UNAUTHORIZED answer.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The reply must be a JSON object, read through OtaEngine with a limit of 1 << 20
            // bytes; anything else throws.
            return Json.object(Json.parse(OtaEngine.utf8(OtaEngine.read(body, 1 << 20))));
        } finally {
            // The connection is released on success and on every failure.
            connection.disconnect();
        }
    }

    /**
     * Each feed rebuilds the whole list, notices before events; the panel shows only when there is
     * at least one entry and no maintenance notice is up.
     */
    private void showNews(LauncherNews.Feed feed) {
        newsList.removeAllViews();
        section("Notice", feed.notices);
        section("Event", feed.events);
        boolean any = !feed.notices.isEmpty() || !feed.events.isEmpty();
        newsPanel.setVisibility(any && !maintenance ? View.VISIBLE : View.GONE);
    }

    private void section(String name, List<LauncherNews.Entry> entries) {
        if (entries.isEmpty()) return;
        TextView header = label(name, 17, GOLD, true);
        // The first header sits flush with the top; later headers get a 10dp gap.
        header.setPadding(0, newsList.getChildCount() == 0 ? 0 : dp(10), 0, dp(6));
        newsList.addView(header);
        for (LauncherNews.Entry entry : entries) newsList.addView(card(entry));
    }

    private View card(LauncherNews.Entry entry) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(rounded(0xff18314b, 10, 0xff49657b));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(8);
        card.setLayoutParams(params);

        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // The meta row is added only when a tag or a date is present, and the date is indented 8dp
        // only when a tag comes before it.
        if (!entry.tag.isEmpty()) {
            TextView tag = plain(entry.tag, 11, 0xff2b1e0d, true);
            tag.setBackground(rounded(GOLD, 6, GOLD));
            tag.setPadding(dp(6), dp(1), dp(6), dp(1));
            meta.addView(tag);
        }
        if (!entry.date.isEmpty()) {
            TextView date = plain(entry.date, 12, MUTED, false);
            date.setPadding(entry.tag.isEmpty() ? 0 : dp(8), 0, 0, 0);
            meta.addView(date);
        }
        if (meta.getChildCount() > 0) card.addView(meta);
        // Feed text goes through plain, so it is shown as the feed sent it, without translation.
        TextView heading = plain(entry.title, 16, WHITE, true);
        heading.setPadding(0, dp(4), 0, dp(2));
        card.addView(heading);
        if (!entry.summary.isEmpty()) card.addView(plain(entry.summary, 13, MUTED, false));
        // Cards without a body get no click listener and do not react to taps.
        if (!entry.body.isEmpty()) {
            final TextView body = plain(entry.body, 14, WHITE, false);
            body.setPadding(0, dp(8), 0, 0);
            body.setLineSpacing(dp(2), 1f);
            body.setVisibility(View.GONE);
            card.addView(body);
            // A tap opens the full text in place; another tap folds it away.
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }
        return card;
    }

    private void showActions(Button... buttons) {
        actions.removeAllViews();
        bar.setVisibility(View.GONE);
        size.setVisibility(View.GONE);
        for (Button button : buttons) {
            // Every button is 132 by 46 dp with a 12dp gap before each one after the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(132), dp(46));
            if (actions.getChildCount() > 0) params.leftMargin = dp(12);
            actions.addView(button, params);
        }
    }

    /**
     * The action runs on every tap; the run-once guard is added by setReady, not here.
     */
    private Button button(String text, boolean primary, final Runnable action) {
        Button button = new Button(activity);
        button.setText(NativeTranslation.text(activity, text));
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(primary ? Color.rgb(43, 30, 13) : WHITE);
        button.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                primary ? new int[]{0xffffdfa0, 0xffd6a347} : new int[]{0xff18314b, 0xff12263c});
        shape.setCornerRadius(dp(10));
        shape.setStroke(dp(1), primary ? 0xffffe4ae : 0xff49657b);
        button.setBackground(shape);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                action.run();
            }
        });
        return button;
    }

    /**
     * label translates its text first; plain shows text as given.
     */
    private TextView label(String text, int sizeSp, int color, boolean bold) {
        return plain(NativeTranslation.text(activity, text), sizeSp, color, bold);
    }

    private TextView plain(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    private GradientDrawable rounded(int color, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(16) is 44 and dp(14) is 38.5, which rounds
     * to 39.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
