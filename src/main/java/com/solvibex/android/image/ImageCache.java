/*
 * Stores bitmaps by URL in an LruCache whose limit and entry sizes are both counted in bytes. The
 * least recently used bitmaps are evicted once the total passes the limit.
 */
package com.solvibex.android.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An in-memory cache of bitmaps by URL. The caller recycles each bitmap once native code has its
 * pixels, so the cache keeps its own copy and hands out a fresh copy on every hit.
 */
public class ImageCache {
    /**
     * The limit is an eighth of the heap's maximum, clamped to int. With a 512 MiB heap it is 64
     * MiB, room for sixteen 1024 x 1024 ARGB_8888 bitmaps of 4 MiB each.
     */
    private final LruCache<String, Bitmap> bitmaps =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public Bitmap getBitmap(String url) {
        Bitmap cached = bitmaps.get(url);
        return cached != null ? cached.copy(cached.getConfig(), false) : null;
    }

    public void putBitmap(String url, Bitmap bitmap) {
        // When the copy gives null, nothing is stored and any earlier entry for the url stays.
        Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
        if (copy != null) {
            bitmaps.put(url, copy);
        }
    }
}
