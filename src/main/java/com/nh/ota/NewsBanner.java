/*
 * Downloads a news banner PNG on a single background thread when the page writes a request key,
 * and publishes the outcome as JSON that the page reads back through a second key. write only
 * bumps the request generation and clears the result. The worker checks the URL against the
 * configured backend, reuses a cached file if it is still a valid PNG or else downloads, validates
 * and renames one into the cache, and then prunes the cache. finish keeps only the newest
 * request's payload, so a slow earlier download cannot overwrite a later one.
 */
package com.nh.ota;

import android.app.Activity;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NewsBanner {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final long MAX_CACHE_BYTES = 64L * 1024 * 1024;
    /**
     * Empty while a request is pending or before any request. Otherwise it holds a JSON object
     * with url and either path or error. It is volatile so read sees the worker's write without
     * locking.
     */
    private static volatile String result = "";
    /**
     * Guarded by the class lock. Each worker captures its own value so finish can discard results
     * from superseded requests.
     */
    private static long generation;

    private NewsBanner() {
    }

    static String read(final String key) {
        return "__nh_news_banner_result__".equals(key) ? result : null;
    }

    static boolean write(final Activity owner, String key, final String value) {
        if (!"__nh_news_banner_download__".equals(key)) return false;
        final long request;
        // Incrementing and clearing under one lock means readers see an empty result from now
        // until this request, or a newer one, finishes.
        synchronized (NewsBanner.class) { request = ++generation; result = ""; }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String url = "";
                try {
                    // Every failure, including this one, reaches the catch below and is published
                    // as an error payload.
                    if (owner == null || value == null || value.length() > 4096) throw new IOException("Invalid request");
                    url = new JSONObject(value).getString("url");
                    String backend;
                    try (InputStream in = owner.getAssets().open("branding/startup.json")) {
                        backend = new JSONObject(new String(bounded(in, 8192), "UTF-8")).getString("backendHttp");
                    }
                    URL target = new URL(url);
                    URL base = new URL(backend);
                    // The target must match the backend's authority exactly, so host and port must
                    // agree. User info, a query, a fragment, uppercase hex or any other path is
                    // rejected.
                    if (!"https".equals(target.getProtocol()) || !"https".equals(base.getProtocol())
                            || !target.getAuthority().equals(base.getAuthority())
                            || target.getUserInfo() != null || target.getQuery() != null || target.getRef() != null
                            || !target.getPath().matches("/game/news/image/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.png")) {
                        throw new IOException("Invalid banner origin");
                    }
                    File directory = new File(owner.getCacheDir(), "news-banners");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache unavailable");
                    // The name is the validated UUID plus .png, so it cannot contain path
                    // separators.
                    File banner = new File(directory, target.getPath().substring(target.getPath().lastIndexOf('/') + 1));
                    if (!validFile(banner)) {
                        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                        // A redirect status fails the HTTP_OK check instead of leaving the checked
                        // origin.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setRequestProperty("Accept", "image/png");
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        byte[] data;
                        try {
                            // An unknown length of -1 passes here, and bounded then enforces the 2
                            // MiB cap while reading.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLength() > MAX_BYTES) throw new IOException("Banner unavailable");
                            try (InputStream download = connection.getInputStream()) { data = bounded(download, MAX_BYTES); }
                        } finally {
                            connection.disconnect();
                        }
                        if (!validPng(data)) throw new IOException("Invalid banner image");
                        // Partial writes go to a name that the cache lookup never uses.
                        File pending = new File(directory, banner.getName() + ".pending");
                        try (FileOutputStream out = new FileOutputStream(pending)) { out.write(data); }
                        if (!pending.renameTo(banner)) {
                            pending.delete();
                            throw new IOException("Cache unavailable");
                        }
                    }
                    // Marking the file newest makes prune, which deletes the oldest files first,
                    // keep recently used banners.
                    banner.setLastModified(System.currentTimeMillis());
                    prune(directory, banner);
                    finish(request, new JSONObject().put("url", url).put("path", banner.getAbsolutePath()).toString());
                } catch (Exception error) {
                    try { finish(request, new JSONObject().put("url", url).put("error", "Could not load banner").toString()); }
                    catch (Exception unavailable) { finish(request, "{\"error\":\"Could not load banner\"}"); }
                }
            }
        });
        return true;
    }

    private static synchronized void finish(long request, String payload) {
        if (request == generation) result = payload;
    }

    /**
     * Cached bytes are revalidated on every use, so a truncated or altered file triggers a fresh
     * download.
     */
    private static boolean validFile(File file) {
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) return false;
        try (InputStream in = new FileInputStream(file)) {
            return validPng(bounded(in, MAX_BYTES));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Checks the standard 8-byte PNG signature, then decodes bounds only and requires at most 2048
     * by 1024 with a PNG mime type.
     */
    private static boolean validPng(byte[] data) {
        if (data.length < 24 || (data[0] & 255) != 137 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G'
                || data[4] != 13 || data[5] != 10 || data[6] != 26 || data[7] != 10) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outWidth > 0 && options.outWidth <= 2048 && options.outHeight > 0 && options.outHeight <= 1024
                && "image/png".equals(options.outMimeType);
    }

    /**
     * Deletes in ascending modification time, skipping keep, until the total is at most 64 MiB. A
     * failed delete leaves the total unchanged, so the next file is tried.
     */
    private static void prune(File directory, File keep) {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override public int compare(File left, File right) { return Long.compare(left.lastModified(), right.lastModified()); }
        });
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= MAX_CACHE_BYTES || file.equals(keep)) continue;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    /**
     * Throws as soon as buffering the next chunk would exceed limit, so the buffer never grows
     * past limit.
     */
    private static byte[] bounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (out.size() + count > limit) throw new IOException("Image too large");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
