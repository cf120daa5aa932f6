/*
 * Loads launcher news cards on one background thread and passes them to a listener up to twice.
 * The first call gets a local feed: the bundled asset, replaced by the cached download when that
 * parses. The second gets a fresh feed fetched over HTTPS from the URL in the OTA config asset.
 * Every source goes through the same size cap, schema check and per-field sanitizing. close() sets
 * a shared volatile flag, disconnects any live request and stops the worker, and the flag is
 * checked between steps so nothing is published or cached after closing.
 */
package com.nh.ota;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LauncherNews {
    /**
     * Caps both streamed reads and parse input at 262144 bytes.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Total card limit shared by notices and events together.
     */
    static final int MAX_CARDS = 20;

    static final class Entry {
        final String id;
        final String title;
        final String summary;
        final String body;
        final String date;
        final String tag;

        Entry(String id, String title, String summary, String body, String date, String tag) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.body = body;
            this.date = date;
            this.tag = tag;
        }
    }

    static final class Feed {
        final List<Entry> notices;
        final List<Entry> events;

        Feed(List<Entry> notices, List<Entry> events) {
            // The lists are copied before wrapping, so later changes to the caller's lists cannot
            // reach the feed.
            this.notices = Collections.unmodifiableList(new ArrayList<>(notices));
            this.events = Collections.unmodifiableList(new ArrayList<>(events));
        }

        static Feed empty() {
            return new Feed(Collections.emptyList(), Collections.emptyList());
        }
    }

    interface Listener {
        void changed(Feed feed);
    }

    private final Context context;
    /**
     * The task shuts this executor down when it ends, so a load call made after that is rejected
     * and silently ignored.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    /**
     * Kept in a field so close() on another thread can disconnect a request that is blocked
     * reading.
     */
    private volatile HttpURLConnection connection;

    LauncherNews(Context context) {
        this.context = context;
    }

    void load(final Listener listener) {
        if (closed) return;
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Bundled feed first, then the cached download overrides it if readable.
                        Feed initial = Feed.empty();
                        try (InputStream is = context.getAssets().open("branding/news.json")) {
                            initial = parse(read(is));
                        } catch (IOException | JSONException ignored) {
                        }
                        // Only saveCache writes this file, and only after a downloaded body has
                        // parsed.
                        File cache = new File(context.getFilesDir(), "launcher-news-v1.json");
                        try (InputStream is = new FileInputStream(cache)) {
                            initial = parse(read(is));
                        } catch (IOException | JSONException ignored) {
                        }
                        // The listener runs on the worker thread, not the caller's thread.
                        publish(listener, initial);
                        if (closed) return;
                        String url;
                        try (InputStream is = context.getAssets().open("ota/config.json")) {
                            // A missing config asset, bad JSON or a non-string newsUrl either ends
                            // the task through the outer catch or yields an empty URL.
                            url = text(new JSONObject(read(is)), "newsUrl", 2048).trim();
                        }
                        if (url.isEmpty()) return;
                        // A malformed URL throws MalformedURLException, an IOException, which the
                        // outer catch swallows.
                        URL news = new URL(url);
                        // Only plain HTTPS without embedded credentials is accepted.
                        if (!"https".equalsIgnoreCase(news.getProtocol()) || news.getUserInfo() != null) return;
                        HttpURLConnection http = (HttpURLConnection) news.openConnection();
                        connection = http;
                        // Rechecked after storing the connection, because close() may have run
                        // before the field was set and found nothing to disconnect.
                        if (closed) {
                            http.disconnect();
                            return;
                        }
                        http.setConnectTimeout(5000);
                        http.setReadTimeout(5000);
                        // Redirects are not followed, so a 3xx response fails the HTTP_OK check
                        // below rather than leaving the HTTPS-only host.
                        http.setInstanceFollowRedirects(false);
                        http.setRequestProperty("Accept", "application/json");
                        http.setRequestProperty("Accept-Encoding", "identity");
                        http.setUseCaches(false);
                        // An unknown length reports -1 and passes this check; read() still
                        // enforces the cap while streaming.
                        if (http.getResponseCode() != HttpURLConnection.HTTP_OK || http.getContentLength() > MAX_BYTES) return;
                        String body;
                        try (InputStream is = http.getInputStream()) {
                            body = read(is);
                        }
                        // Parsing before saving means an invalid body never overwrites the cache.
                        Feed fresh = parse(body);
                        if (closed) return;
                        saveCache(cache, body);
                        publish(listener, fresh);
                    } catch (IOException | JSONException | RuntimeException ignored) {
                    } finally {
                        HttpURLConnection http = connection;
                        connection = null;
                        if (http != null) http.disconnect();
                        worker.shutdown();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void publish(final Listener listener, final Feed feed) {
        if (closed) return;
        listener.changed(feed);
    }

    void close() {
        closed = true;
        HttpURLConnection http = connection;
        if (http != null) http.disconnect();
        // shutdownNow interrupts the worker, and read() checks that interrupt after each chunk.
        worker.shutdownNow();
    }

    static Feed parse(String json) throws JSONException, IOException {
        // Measured in UTF-8 bytes, the same unit read() counts.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException("Feed is too large");
        JSONObject root = new JSONObject(json);
        // A missing schema defaults to 0 and is rejected, so only schema 1 is accepted.
        if (root.optInt("schema", 0) != 1) throw new JSONException("Unsupported news schema");
        List<Entry> notices = entries(root.optJSONArray("notices"), MAX_CARDS);
        // Events get the remaining slots: 15 notices leave room for 5 events.
        List<Entry> events = entries(root.optJSONArray("events"), MAX_CARDS - notices.size());
        return new Feed(notices, events);
    }

    private static List<Entry> entries(JSONArray input, int limit) {
        ArrayList<Entry> out = new ArrayList<>();
        if (input == null) return out;
        // At most MAX_CARDS array slots are scanned, and skipped items still use up slots; with 25
        // items whose first 20 lack titles, nothing is returned.
        for (int i = 0; i < Math.min(input.length(), MAX_CARDS) && out.size() < limit; i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) continue;
            String title = text(item, "title", 120).trim();
            if (title.isEmpty()) continue;
            out.add(new Entry(text(item, "id", 80), title, text(item, "summary", 260), text(item, "body", 12000),
                    text(item, "date", 40), text(item, "tag", 36)));
        }
        return out;
    }

    // Returns the string value truncated to limit, keeping only newlines, tabs and printable characters.
    private static String text(JSONObject item, String name, int limit) {
        Object raw = item.opt(name);
        // Numbers, booleans and JSON null become "" instead of being converted.
        if (!(raw instanceof String)) return "";
        // CR and CRLF are normalized first, so a CRLF pair counts as one character toward the
        // limit.
        String value = ((String) raw).replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder out = new StringBuilder(Math.min(value.length(), limit));
        for (int i = 0; i < value.length() && out.length() < limit; i++) {
            char c = value.charAt(i);
            // Drops control characters below 32 other than newline and tab, and drops DEL.
            if (c == '\n' || c == '\t' || (c >= 32 && c != 127)) out.append(c);
        }
        return out.toString();
    }

    private String read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) break;
            if (closed || Thread.currentThread().isInterrupted()) throw new IOException("News request cancelled");
            // For example, 259000 bytes already held plus a 4096-byte chunk gives 263096, which is
            // over 262144 and throws.
            if (out.size() + read > MAX_BYTES) throw new IOException("Feed is too large");
            out.write(buffer, 0, read);
        }
        // Decoding only after the whole stream is read avoids splitting multibyte UTF-8 sequences
        // across buffers.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void saveCache(File target, String data) {
        // Writing to a temporary file and then renaming means a later read finds either the old
        // cache or the complete new one.
        File tmp = new File(target.getPath() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            // The temporary file is removed when closed or when the rename fails, leaving the
            // existing cache in place.
            if (closed || !tmp.renameTo(target)) tmp.delete();
        } catch (IOException ignored) {
            tmp.delete();
        }
    }
}
