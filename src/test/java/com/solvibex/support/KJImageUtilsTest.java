/*
 * Tests KJImageUtils' resizing of base64 images and its saving of raw pixel buffers to the media
 * store, using Robolectric's bitmap and content resolver support. Parameters travel as a Hashtable
 * of strings. A resize returns base64 text, and a save adds a MediaStore row. In debug mode a
 * failure shows as an alert dialog, which the last test reads.
 */
package com.solvibex.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Base64;

import com.solvibex.android.KJActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KJImageUtilsTest {
    /**
     * Opaque red as an ARGB int: alpha 0xFF, red 0xFF, green and blue 0.
     */
    private static final int RED = 0xFFFF0000;

    private KJActivity activity;

    @Before
    public void start() {
        NativeSide.reset();
        activity = Robolectric.buildActivity(KJActivity.class).setup().get();
    }

    /**
     * Takes alternating keys and values, so the argument count must be even.
     */
    private static Hashtable<String, String> params(String... keysAndValues) {
        Hashtable<String, String> params = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String resized(int formatType) {
        // The source is all red at 8 x 4, so any pixel of the 4 x 2 result should still be red,
        // whatever filter the scaling uses.
        Bitmap source = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first argument is a native id. The source is base64 PNG text, halved to 4 x 2 in the
        // given format at quality 90.
        return KJImageUtils.resizeBase64ImageString("image-utils", params(
                "base64_string", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT),
                "resize_width", "4", "resize_height", "2",
                "image_format_type", String.valueOf(formatType), "compression_quality", "90"));
    }

    @Test
    public void resizeGivesTheImageAtTheNewSize() {
        byte[] png = Base64.decode(resized(KJImageUtils.KJImageFormatType_png), Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Bytes 1 to 3 of a PNG file spell PNG, which shows the output really is PNG.
        assertEquals("PNG", new String(png, 1, 3));
        // (3, 1) is the bottom-right pixel of the 4 x 2 result.
        assertEquals(RED, bitmap.getPixel(3, 1));
    }

    @Test
    public void resizeEncodesJpegAndWebpWhenAsked() {
        byte[] jpeg = Base64.decode(resized(KJImageUtils.KJImageFormatType_jpeg), Base64.NO_WRAP);
        // JPEG data starts with the bytes 0xFF 0xD8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        byte[] webp = Base64.decode(resized(KJImageUtils.KJImageFormatType_webp), Base64.NO_WRAP);
        // A WebP file holds WEBP at byte 8, after the RIFF tag and the length.
        assertEquals("WEBP", new String(webp, 8, 4));
    }

    /** Saves 3 x 2 red pixels, then reads the row and its image. */
    private Bitmap save(int formatType, byte[] pixels, String mimeType) throws Exception {
        // The title and description should land in the saved row's columns.
        KJImageUtils.writeToSavedPhotosAlbum(params("width", "3", "height", "2",
                "image_format_type", String.valueOf(formatType), "compression_quality", "100",
                "title", "Sunset", "description", "Saved by the game"), pixels);

        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri saved;
        try (Cursor row = resolver.query(images, null, null, null, null)) {
            // The newest row is taken to be the last one the query returns.
            assertTrue(row.moveToLast());
            assertEquals("Sunset", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));
            assertEquals("Saved by the game",
                    row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
            assertEquals(mimeType, row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            // The row id is appended to the collection URI to open the saved image.
            saved = ContentUris.withAppendedId(images, row.getLong(row.getColumnIndexOrThrow(BaseColumns._ID)));
        }
        try (InputStream image = resolver.openInputStream(saved)) {
            Bitmap bitmap = BitmapFactory.decodeStream(image);
            // The saved image keeps the 3 x 2 size given by width and height.
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            return bitmap;
        }
    }

    /** Red pixels as RGBA in the platform's ARGB_8888 memory order, as native code hands them. */
    private static byte[] rgba() {
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(RED);
        ByteBuffer pixels = ByteBuffer.allocate(red.getByteCount());
        red.copyPixelsToBuffer(pixels);
        return pixels.array();
    }

    @Test
    public void saveWritesRgbaPixelsAsPng() throws Exception {
        // (2, 1) is the last pixel, so a red result there shows the whole buffer was read in RGBA
        // order.
        assertEquals(RED, save(KJImageUtils.KJImageFormatType_png, rgba(), "image/png").getPixel(2, 1));
    }

    @Test
    public void saveWritesRgbOrRgbaPixelsAsJpeg() throws Exception {
        // The pixels are 3 x 2 at 3 or 4 bytes each, giving 18 and 24 bytes. Only each pixel's
        // first byte, red, is set.
        byte[] rgb = new byte[3 * 2 * 3];
        byte[] rgba = new byte[3 * 2 * 4];
        for (int i = 0; i < 6; i++) {
            rgb[i * 3] = (byte) 0xFF;
            // In the 4-byte buffer the alpha byte stays 0, yet the JPEG reads back opaque, since
            // JPEG stores no alpha.
            rgba[i * 4] = (byte) 0xFF;
        }
        for (byte[] pixels : new byte[][] {rgb, rgba}) {
            int color = save(KJImageUtils.KJImageFormatType_jpeg, pixels, "image/jpeg").getPixel(2, 1);
            assertEquals(0xFF, color >>> 24);
            // JPEG is lossy, so each color channel is compared within 8 of its target.
            assertEquals(0xFF, (color >> 16) & 0xFF, 8);
            assertEquals(0, (color >> 8) & 0xFF, 8);
            assertEquals(0, color & 0xFF, 8);
        }
    }

    @Test
    public void saveWithTooFewPixelsReportsTheMissingImage() {
        // The debug flag is set so that the failure shows as an alert.
        NativeSide.setDebug(true);
        // 8 bytes cannot fill 3 x 2 pixels at 3 or 4 bytes each, so no image can be made from
        // them.
        KJImageUtils.writeToSavedPhotosAlbum(params("width", "3", "height", "2",
                "image_format_type", String.valueOf(KJImageUtils.KJImageFormatType_png),
                "compression_quality", "100", "title", "Sunset", "description", ""), new byte[8]);
        // The alert is shown from the main looper, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Bitmap is null"));
    }
}
