package com.solvibex.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.solvibex.android.KJActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import nativeside.NativeSide;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KUImageConnectionTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        NativeSide.reset();
        Robolectric.buildActivity(KJActivity.class).setup();
        // Port 0 lets the system pick a free port, which server.url() then fills in.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One fully opaque colour in every pixel survives the lossless PNG round trip byte for
        // byte.
        bitmap.eraseColor(0xFF00FF00);
        return bitmap;
    }

    private void servePng(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image(width, height).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each enqueued response answers the next request, in order.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
    }

    /** Runs the main looper until native code has had `count` bitmaps, for at most 10 s. */
    private static List<NativeSide.Call> bitmaps(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // After the deadline it returns what it has, so a shortfall fails the caller's assert
        // instead of hanging.
        while (NativeSide.calls("nativeInitBitmapDC").size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return NativeSide.calls("nativeInitBitmapDC");
    }

    private static void assertBitmap(NativeSide.Call call, int width, int height) {
        // ARGB_8888 takes 4 bytes a pixel, so a 5 by 3 image gives 60.
        ByteBuffer expected = ByteBuffer.allocate(width * height * 4);
        image(width, height).copyPixelsToBuffer(expected);
        assertEquals(List.of(width, height), call.args.subList(0, 2));
        assertArrayEquals(expected.array(), (byte[]) call.args.get(2));
        // 17 is the handle given to createNativeStatic.
        assertEquals(17L, call.args.get(3));
    }

    @Test
    public void anImageReachesNativeCodeAndTheSameUrlAgainComesFromTheCache() throws Exception {
        servePng(5, 3);
        String url = server.url("/avatar.png").toString();
        // The handle is filed under the key image-cache, which later loads name.
        KUImageConnection.createNativeStatic(17L, "image-cache");

        KUImageConnection.asyncWithContentsURLString("image-cache", url);
        assertBitmap(bitmaps(1).get(0), 5, 3);
        KUImageConnection.asyncWithContentsURLString("image-cache", url);
        // The second load still reaches native code, yet the server saw a single request.
        assertBitmap(bitmaps(2).get(1), 5, 3);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aMissingImageGivesNoCallback() throws Exception {
        // The 404 answers the first load and the PNG the second.
        server.enqueue(new MockResponse().setResponseCode(404));
        servePng(2, 2);
        KUImageConnection.createNativeStatic(17L, "image-missing");

        KUImageConnection.asyncWithContentsURLString("image-missing", server.url("/missing.png").toString());
        // Loads run one at a time, so once the next one arrives the missing one has ended.
        KUImageConnection.asyncWithContentsURLString("image-missing", server.url("/present.png").toString());
        List<NativeSide.Call> bitmaps = bitmaps(1);
        assertEquals(1, bitmaps.size());
        assertBitmap(bitmaps.get(0), 2, 2);
    }
}
