/*
 * Lets a caller drive profile photo picking and avatar downloads through string keys, then poll
 * for JSON results with read. Writing the pick key opens an image picker on the UI thread.
 * onActivityResult then reads and downsamples the chosen image on a worker thread and opens the
 * crop dialog, and the dialog's save callback stores a PNG of at most 96 KiB and publishes its
 * path and data URL. Writing the download key starts a thread that checks the URL against the
 * bundled backend, reuses or fetches a 128x128 avatar into the cache, and publishes its path. The
 * result strings, the picking flag and the generation counter are shared across threads.
 */
package com.nh.ota;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class ProfilePhoto {
    /**
     * Keys accepted by write to start work; read answers the two result keys.
     */
    private static final String PICK = "__nh_profile_photo_pick__";
    private static final String RESULT = "__nh_profile_photo_result__";
    private static final String DOWNLOAD = "__nh_profile_photo_download__";
    private static final String DOWNLOAD_RESULT = "__nh_profile_photo_download_result__";
    /**
     * 16 MiB cap on a picked image before decoding.
     */
    private static final int MAX_IMPORT = 16_777_216;
    /**
     * 96 KiB cap on a stored or downloaded profile photo PNG.
     */
    private static final int MAX_PROFILE_PHOTO = 98_304;
    private static final int PICK_CODE = 4182;
    /**
     * Incremented per download request; a worker publishes only if its generation is still the
     * latest, so an older, slower download cannot overwrite a newer result.
     */
    private static final AtomicLong DOWNLOAD_GENERATION = new AtomicLong();
    /**
     * Empty means still pending; otherwise holds JSON with either a path or an error.
     */
    private static volatile String result = "";
    private static volatile String downloadResult = "";
    /**
     * True from the moment a picker opens until the crop dialog closes or the pick fails, so a
     * second pick request during that time is ignored.
     */
    private static volatile boolean picking;

    private ProfilePhoto() {
    }

    /**
     * Returns null for any other key so the caller can tell unknown keys from a pending empty
     * result.
     */
    static String read(String key) {
        if (RESULT.equals(key)) return result;
        if (DOWNLOAD_RESULT.equals(key)) return downloadResult;
        return null;
    }

    /**
     * Returns true when the key was handled here, even if no work could start, and false for keys
     * this class does not own.
     */
    static boolean write(Activity activity, String key, String value) {
        if (PICK.equals(key)) {
            if (activity == null) return true;
            // The flag check and reset run on the UI thread, so pick requests are serialized
            // there.
            activity.runOnUiThread(() -> {
                if (picking) return;
                picking = true;
                result = "";
                try {
                    Intent picker = null;
                    // The system photo picker is preferred on Android 13 and later; if no activity
                    // resolves it, the document picker below is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        picker = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        picker.setType("image/*");
                        if (picker.resolveActivity(activity.getPackageManager()) == null) picker = null;
                    }
                    if (picker == null) {
                        picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        picker.setType("image/*");
                        picker.addCategory(Intent.CATEGORY_OPENABLE);
                    }
                    activity.startActivityForResult(picker, PICK_CODE);
                } catch (Exception ignored) {
                    picking = false;
                    result = error("Photo picker unavailable");
                }
            });
            return true;
        }
        if (DOWNLOAD.equals(key)) {
            // Claiming a new generation before clearing the result makes any still-running older
            // download drop its answer.
            long generation = DOWNLOAD_GENERATION.incrementAndGet();
            downloadResult = "";
            if (activity == null) {
                downloadResult = error("Photo viewer unavailable");
                Log.w("NH-ProfilePhoto", "NH_PROFILE_PHOTO_NO_ACTIVITY");
                return true;
            }
            new Thread(() -> {
                String requestedUrl = "";
                String phase = "config";
                try {
                    String backend;
                    try (InputStream stream = activity.getAssets().open("branding/startup.json")) {
                        JSONObject config = new JSONObject(new String(bounded(stream, 8_192), "UTF-8"));
                        backend = config.getString("backendHttp");
                    }
                    // value must be JSON with a string url field; a parse failure lands in the
                    // catch and publishes an error for this generation.
                    JSONObject request = new JSONObject(value);
                    requestedUrl = request.getString("url");
                    URL requested = new URL(requestedUrl);
                    URL configured = new URL(backend);
                    // Only avatars served over https by the configured backend are accepted
                    if (!"https".equals(requested.getProtocol()) || !requested.getAuthority().equals(configured.getAuthority()) || !requested.getPath().matches("/game/profile/avatar/[a-fA-F0-9-]+\\.png") || requested.getQuery() != null) {
                        throw new IOException();
                    }
                    // The file name is the last path segment, which the regex limits to hex digits
                    // and dashes plus .png.
                    String name = requested.getPath().substring(requested.getPath().lastIndexOf('/') + 1);
                    File cached = new File(activity.getCacheDir(), "avatar-" + name);
                    // A cached file is reused only if it is nonempty, within the size cap and
                    // still decodes as 128x128; otherwise it is fetched again and overwritten.
                    if (cached.isFile() && cached.length() > 0 && cached.length() <= MAX_PROFILE_PHOTO) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(cached.getAbsolutePath(), bounds);
                        if (bounds.outWidth == 128 && bounds.outHeight == 128) {
                            if (DOWNLOAD_GENERATION.get() == generation) downloadResult = new JSONObject().put("url", requestedUrl).put("path", cached.getAbsolutePath()).toString();
                            return;
                        }
                    }
                    phase = "connect";
                    HttpURLConnection connection = (HttpURLConnection) requested.openConnection();
                    // Redirects are not followed, so a 301 or 302 fails with phase http-301 or
                    // http-302.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(10_000);
                    byte[] bytes;
                    try {
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            phase = "http-" + code;
                            throw new IOException();
                        }
                        phase = "read";
                        try (InputStream stream = connection.getInputStream()) {
                            // A body over 96 KiB throws during reading, before any decoding.
                            bytes = bounded(stream, MAX_PROFILE_PHOTO);
                        }
                    } finally {
                        // Runs whether the status check or the read fails, so the connection is
                        // always released.
                        connection.disconnect();
                    }
                    phase = "decode";
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Bytes that are not an image leave outWidth at -1, so they fail this check as
                    // well.
                    if (bounds.outWidth != 128 || bounds.outHeight != 128) throw new IOException();
                    phase = "cache";
                    // Only bytes that passed the checks above are written to the cache.
                    // Written to a temporary file first, so the cache name only ever holds a whole
                    // download.
                    File partial = File.createTempFile("avatar-", ".part", activity.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(partial)) {
                        output.write(bytes);
                    }
                    // If the rename fails, the temporary file is removed and the download fails; a
                    // previous cached file is left as it was.
                    if (!partial.renameTo(cached)) {
                        partial.delete();
                        throw new IOException();
                    }
                    if (DOWNLOAD_GENERATION.get() == generation) downloadResult = new JSONObject().put("url", requestedUrl).put("path", cached.getAbsolutePath()).toString();
                    Log.i("NH-ProfilePhoto", "NH_PROFILE_PHOTO_READY");
                } catch (Exception error) {
                    // Only the stage and exception type are logged, so a failure shows whether
                    // config, connect, HTTP status, read, decode or cache broke.
                    Log.w("NH-ProfilePhoto", "NH_PROFILE_PHOTO_FAILED stage=" + phase + " type=" + error.getClass().getSimpleName());
                    try {
                        if (DOWNLOAD_GENERATION.get() == generation) {
                            downloadResult = new JSONObject().put("url", requestedUrl).put("error", "Could not load photo").toString();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, "ProfilePhotoDownload").start();
            return true;
        }
        return false;
    }

    /**
     * Returns false for other request codes so the host activity can route them elsewhere; a
     * cancel or empty result ends the pick with a cancelled error.
     */
    public static boolean onActivityResult(Activity activity, int request, int outcome, Intent data) {
        if (request != PICK_CODE) return false;
        if (outcome != Activity.RESULT_OK || data == null || data.getData() == null) {
            picking = false;
            result = error("cancelled");
            return true;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            try {
                byte[] source;
                // The stream is read fully into memory on this worker thread, capped at 16 MiB.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    source = bounded(input, MAX_IMPORT);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
                // A bounds-only decode checks the size first; an unreadable image or a side over
                // 20,000 px is rejected before any pixels are allocated.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20_000 || bounds.outHeight > 20_000) throw new IOException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
                if (decoded == null) throw new IOException();
                // The dialog must be shown on the UI thread; picking stays true until its closed
                // callback.
                activity.runOnUiThread(() -> crop(activity, decoded));
            } catch (Exception ignored) {
                picking = false;
                result = error("Could not open this image");
            }
        }, "ProfilePhotoImport").start();
        return true;
    }

    private static void crop(Activity activity, Bitmap source) {
        ModernProfilePhotoDialog.show(activity, source, new ModernProfilePhotoDialog.Listener() {
            @Override
            public String save(Bitmap selected) {
                try {
                    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    selected.compress(Bitmap.CompressFormat.PNG, 100, encoded);
                    byte[] bytes = encoded.toByteArray();
                    // A PNG over 96 KiB is refused here, so the user is asked to try another
                    // image.
                    if (bytes.length > MAX_PROFILE_PHOTO) throw new IOException();
                    // The timestamp gives each saved preview its own file name.
                    File output = new File(activity.getCacheDir(), "profile-photo-preview-" + System.currentTimeMillis() + ".png");
                    try (FileOutputStream file = new FileOutputStream(output)) {
                        file.write(bytes);
                    }
                    result = new JSONObject().put("path", output.getAbsolutePath()).put("dataUrl", "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)).toString();
                    return null;
                } catch (Exception ignored) {
                    return "Could not prepare this photo. Please try another image.";
                } finally {
                    selected.recycle();
                }
            }

            @Override
            public void cancelled() {
                // Only sets the result; picking is cleared by closed, which is expected to follow.
                result = error("cancelled");
            }

            @Override
            public void closed() {
                picking = false;
            }
        });
    }

    /**
     * Reads the whole stream, throwing as soon as the total would pass limit; exactly limit bytes
     * is accepted. With limit 8192, a read that would bring the total to 8193 throws. A null
     * stream also throws.
     */
    private static byte[] bounded(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException();
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Builds {"error": message}, falling back to an empty JSON object if building it throws.
     */
    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
}
