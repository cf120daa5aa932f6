/*
 * Tests the media requests the game makes by writing JSON to storage keys through OtaBridge and
 * reading a result key back. News banners and avatars are downloaded, checked and cached, and a
 * profile photo is picked, cropped in a dialog and returned. Each test starts a fresh game
 * activity after the host services start and tears it down afterwards. MediaEndpoints counts the
 * downloads, so a repeated request must be answered from the cache. The photo flow is driven
 * through Robolectric shadows of the package manager, content resolver, activity results and
 * dialogs.
 */
package com.nh.sourcecandidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.nh.ota.OtaBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaEndpoints;

/** News banner, avatar download and profile photo, through the storage keys the game writes. */
@RunWith(RobolectricTestRunner.class)
public class MediaKeysTest {
    private static final String ORIGIN = "https://localhost:18443";
    private static final String NAME = "3f6c2a1e-8b4d-4c2a-9e71-5d0b7a4c1f23.png", BANNER = "/game/news/image/" + NAME;
    private static final String NEWS = "__nh_news_banner_download__", NEWS_RESULT = "__nh_news_banner_result__";
    private static final String AVATAR = "__nh_profile_photo_download__";
    private static final String AVATAR_RESULT = "__nh_profile_photo_download_result__";
    private static final String PICK = "__nh_profile_photo_pick__", RESULT = "__nh_profile_photo_result__";
    /**
     * Set anew in start for each test; end pauses, stops and destroys it so no game outlives its
     * test.
     */
    private ActivityController<? extends Activity> controller;
    private Activity game;

    @Before
    public void start() throws Exception {
        AppRun.host();
        // follow builds SourceGameActivity through setup(), so the activity is created, started
        // and resumed before any key is written.
        controller = AppRun.follow(new Intent(RuntimeEnvironment.getApplication(), SourceGameActivity.class));
        game = controller.get();
    }

    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    /** Writes {url} to the key as the game does and polls the result key until it is filled. */
    private static String ask(String key, String url, String result) throws Exception {
        OtaBridge.onStorage(key, new JSONObject().put("url", url).toString());
        // An empty result means no answer yet; until keeps running the main looper so posted work
        // can fill it, and after 20 seconds the assertion fails.
        assertTrue(AppRun.until(() -> !OtaBridge.onReadStorage(result).isEmpty(), 20_000));
        return OtaBridge.onReadStorage(result);
    }

    private static String failed(String url, String error) throws Exception {
        // The failure payload the app is expected to write, holding the requested url plus an
        // error text, built the same way so the strings can compare equal.
        return new JSONObject().put("url", url).put("error", error).toString();
    }

    private static byte[] stub(String name) throws Exception {
        // Reads the fixture file under the directory named by the stubs.dir system property, so a
        // downloaded file can be compared byte for byte.
        return Files.readAllBytes(new File(System.getProperty("stubs.dir"), "backend/" + name).toPath());
    }

    @Test
    public void bannerFromBackendOriginIsCachedAndFetchedOnce() throws Exception {
        // The count is read first rather than assumed to be zero, because an earlier test in the
        // same process may already have fetched this banner.
        int before = MediaEndpoints.requests(BANNER);
        String first = ask(NEWS, ORIGIN + BANNER, NEWS_RESULT);
        JSONObject payload = new JSONObject(first);
        assertEquals(ORIGIN + BANNER, payload.getString("url"));
        assertArrayEquals(stub("news/" + NAME),
                Files.readAllBytes(new File(payload.getString("path")).toPath()));
        assertEquals(first, ask(NEWS, ORIGIN + BANNER, NEWS_RESULT));
        // Two asks but only one more request: the second answer, identical to the first, came from
        // the cache.
        assertEquals(before + 1, MediaEndpoints.requests(BANNER));
        // The same server under another host name, and a name the backend lacks, both fail.
        for (String url : new String[] {"https://127.0.0.1:18443" + BANNER,
                ORIGIN + "/game/news/image/00000000-0000-0000-0000-000000000000.png"}) {
            assertEquals(failed(url, "Could not load banner"), ask(NEWS, url, NEWS_RESULT));
        }
    }

    @Test
    public void avatarMustBe128SquareAndIsCached() throws Exception {
        String path = "/game/profile/avatar/7f3a9c.png";
        int before = MediaEndpoints.requests(path);
        String first = ask(AVATAR, ORIGIN + path, AVATAR_RESULT);
        JSONObject payload = new JSONObject(first);
        assertEquals(ORIGIN + path, payload.getString("url"));
        Bitmap avatar = BitmapFactory.decodeFile(payload.getString("path"));
        // The payload's path points at the saved file, which is decoded here to check that it is
        // 128 by 128.
        assertEquals(128, avatar.getWidth());
        assertEquals(128, avatar.getHeight());
        assertEquals(first, ask(AVATAR, ORIGIN + path, AVATAR_RESULT));
        assertEquals(before + 1, MediaEndpoints.requests(path));
        // 64x64, then unknown to the backend.
        for (String bad : new String[] {"2b81d4", "ffff"}) {
            String other = ORIGIN + "/game/profile/avatar/" + bad + ".png";
            assertEquals(failed(other, "Could not load photo"), ask(AVATAR, other, AVATAR_RESULT));
        }
    }

    /** Writes the pick key and returns the picker the app started, or null. */
    private ShadowActivity.IntentForResult pick() {
        // The looper is idled before and after the write, so the pick request is handled on the
        // main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        OtaBridge.onStorage(PICK, "1");
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which is how a refused second pick shows up.
        return shadowOf(game).getNextStartedActivityForResult();
    }

    /** Hands the picked image back as Android does and waits for the crop dialog. */
    private Dialog crop(ShadowActivity.IntentForResult picker, Uri picked) throws Exception {
        // Delivers RESULT_OK with the picked URI as the activity result, which is what a real
        // picker would hand back.
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickedPhotoIsCroppedToA128PngOrCancelled() throws Exception {
        // The device's system photo picker.
        ComponentName photoPicker = new ComponentName("com.android.providers.media.module", "PhotoPickerActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(photoPicker);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_PICK_IMAGES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(photoPicker, filter);
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1");
        byte[] photo = stub("news/" + NAME);
        // Reading the picked URI yields the banner fixture's bytes, with a fresh stream on each
        // open.
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));

        ShadowActivity.IntentForResult picker = pick();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // While the pick is still open, the result key stays empty.
        assertEquals("", OtaBridge.onReadStorage(RESULT));
        Dialog dialog = crop(picker, picked);
        // A second pick while this one is open starts nothing.
        assertNull(pick());
        AppRun.find(dialog.getWindow().getDecorView(), "Use photo").performClick();
        assertFalse(dialog.isShowing());
        JSONObject saved = new JSONObject(OtaBridge.onReadStorage(RESULT));
        byte[] png = Files.readAllBytes(new File(saved.getString("path")).toPath());
        // The result carries both the saved file's path and a data URL, and the data URL must be
        // exactly that file's bytes in unwrapped base64.
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), saved.getString("dataUrl"));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());

        // A second full round, this time ending with Cancel, which writes the cancelled error.
        dialog = crop(pick(), picked);
        AppRun.find(dialog.getWindow().getDecorView(), "Cancel").performClick();
        assertEquals("{\"error\":\"cancelled\"}", OtaBridge.onReadStorage(RESULT));
        // Backing out of the picker cancels too.
        shadowOf(game).receiveResult(pick().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"error\":\"cancelled\"}", OtaBridge.onReadStorage(RESULT));
    }
}
