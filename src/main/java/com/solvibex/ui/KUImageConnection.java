/*
 * Fetches images by URL for a native object and passes the decoded pixels to native code through
 * nativeInitBitmapDC. The static entry points run their work through KJActivity.safeUiThread, look
 * up the instance registered under a string id in KJObjectManager, and forward create, load,
 * cancel and release to it. Each instance loads on its own single-thread executor, checking its
 * ImageCache before downloading with the shared OkHttpClient. The class also carries a URL-keyed
 * memory and disk cache that needs initWebImageCache before its other methods, plus static helpers
 * for sampled file decoding and cache-directory pruning.
 */
package com.solvibex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.solvibex.android.KJActivity;
import com.solvibex.android.image.ImageCache;
import com.solvibex.foundation.KJObjectManager;
import com.solvibex.foundation.KJObjectNative;
import com.solvibex.support.KJImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class KUImageConnection implements KJObjectNative {

    /**
     * Returns null at once; the instance is built and registered inside the runnable given to
     * safeUiThread, so a lookup by nativeId_ finds it only once that runnable has run.
     */
    static Object createNativeStatic(final long internal_, final String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KUImageConnection connection = new KUImageConnection(internal_);
                KJObjectManager.addNativeObject(nativeId_, connection);
            }

        });
        return null;
    }

    public static void releaseNativeStatic(final String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KUImageConnection connection = (KUImageConnection) KJObjectManager.nativeObject(nativeId_);
                if (connection != null) {
                    // shutdown lets an already submitted load finish but accepts no new ones; the
                    // entry is then removed, so later calls with this id find nothing and do
                    // nothing.
                    connection.releaseNative();
                    KJObjectManager.removeNativeObject(nativeId_);
                }
            }
        });
    }

    public static void asyncWithContentsURLString(final String nativeId_, final String url_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KUImageConnection connection = (KUImageConnection) KJObjectManager.nativeObject(nativeId_);
                if (connection != null) {
                    connection.asyncWithContentsURLString(url_);
                }
            }
        });
    }

    public static void cancel(final String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KUImageConnection connection = (KUImageConnection) KJObjectManager.nativeObject(nativeId_);
                if (connection != null) {
                    connection.cancel();
                }
            }
        });
    }
    
    long _internal = 0L;
    private ExecutorService executorService = Executors.newSingleThreadExecutor(); // 用于后台去加载网络图片的单线程
    private ImageCache imageCache = new ImageCache();
    private volatile Call currentCall; // 当前网络请求
    /**
     * One client shared by every instance, so all connections use the same settings and connection
     * pool.
     */
    static OkHttpClient client = new OkHttpClient();
    
    KUImageConnection(final long internal_) {
        _internal = internal_;
    }

    @Override
    public void releaseNative() {
        executorService.shutdown();
    }
    
    void asyncWithContentsURLString(final String url_) {
        executorService.execute(new Runnable() {
            public void run() {
                // 先从缓存中查找
                Bitmap bitmap = imageCache.getBitmap(url_);
                // A cache hit is sent straight to native code without any network request.
                if (bitmap != null) {
                    sendBitmapToNative(bitmap);
                    return;
                }

                // 如果没有缓存图片，则从网络加载图片，并将图片缓存
                Request request = new Request.Builder().url(url_).build();
                Call call = client.newCall(request);
                // Stored so cancel can reach it from another thread; each new request replaces the
                // previous one, so cancel only affects the latest.
                currentCall = call;
                InputStream is = null;
                Response response = null;
                try {
                    // Blocks this executor thread; a cancelled call or a network error surfaces as
                    // IOException and is only printed.
                    response = call.execute();
                    if (response.isSuccessful() && response.body() != null) {
                        is = response.body().byteStream();
                        // decodeStream returns null for data it cannot decode, and then nothing is
                        // cached or sent; a non-success status is dropped the same way.
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        if (bm != null) {
                            // 将图片缓存
                            imageCache.putBitmap(url_, bm);
                            sendBitmapToNative(bm);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
    }

    private void sendBitmapToNative(Bitmap bitmap_) {
        final int width = bitmap_.getWidth();
        final int height = bitmap_.getHeight();
        final byte[] pixels = KJImageUtils.getPixels(bitmap_);
        // The check requires 4 bytes per pixel, e.g. a 100 x 50 bitmap needs at least 20000 bytes;
        // a null or shorter array is dropped without calling native code.
        if (pixels != null && pixels.length >= (width * height * 4)) {
            // Only the pixel array and dimensions reach native code; the bitmap is recycled on the
            // queued thread after nativeInitBitmapDC returns.
            KJActivity.safeQueueEvent(()-> {
                nativeInitBitmapDC(width, height, pixels, _internal);
                bitmap_.recycle();
            });
        }
    }


    /**
     * Before the first network request currentCall is null and nothing happens.
     */
    void cancel() {
        // 如果当前请求不为空，则取消当前的网络请求
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    static int imageFileCacheSize = 100; // 如果本地硬盘缓存图片达到100张，则删除时间最旧的那张文件
    static int maxImagePixelSize = 1024; // 获取显示的最大图片宽度，如果超过该值，则进行缩放
    static boolean bUseFileCache = false; // 默认不使用文件缓存
    // 获取本地硬盘缓存文件的路径
    static String imageFileCachePath = Environment.getExternalStorageDirectory() + "/Android/data/" + KJActivity.getActivity().getPackageName() + "/cache/";

    // 通过文件路径来构建一个图片
    static Bitmap SafeDecodeBitmapFile(String strFilePath) {

        Log.e("ImageLayer", "SafeDecodeBitmapFile : " + strFilePath);

        File file = new File(strFilePath);
        // A missing file yields null without decoding.
        if(!file.exists())
            return null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 设置只解码边沿属性，不加载图片内容（创建不包含图片的bitmap对象）
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(strFilePath, options);

        // Example: a 4000 x 3000 file has 12,000,000 pixels, above 1024 x 1024, so sampleSize =
        // 1024 / 4000 = 0.256; log(0.256)/log(0.5) is about 1.97, which rounds to 2, so
        // inSampleSize = 4 and it decodes at about 1000 x 750. Smaller images decode at full size.
        if(options.outHeight * options.outWidth >= maxImagePixelSize * maxImagePixelSize) {
            double sampleSize = 0;
            if (options.outHeight > options.outWidth) {
                sampleSize = maxImagePixelSize / (double) options.outHeight;
            } else {
                sampleSize = maxImagePixelSize / (double) options.outWidth;
            }
            // 根据缩放比例进行缩放
            options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(sampleSize) / Math.log(0.5)));
        }

        // 开启图片回收功能
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        // 默认也加载进来的
        options.inDither = true;

        return BitmapFactory.decodeFile(strFilePath, options);
    }

    // 管理目录文件，如果文件超过一定的数量，最旧的文件将会被删除。
    private static void ManageFileCache(String strCachePath) {

        Log.e("ImageLayer", "ManageFileCache path : " + strCachePath);

        File[] arrFiles = null;

        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // Deletes the oldest file and lists the directory again until fewer than
        // imageFileCacheSize files remain. With 102 files, three deletions leave 99.
        while(true) {

            Log.e("ImageLayer", "arrFiles.length");
            arrFiles = new File(strCachePath).listFiles();

            Log.e("ImageLayer", "arrFiles.length : " + arrFiles.length);

            if (arrFiles.length < imageFileCacheSize) {
                return;
            }

            File oldestFile = null;
            long oldestModifiedTime = Long.MAX_VALUE;

            for(File file : arrFiles) {

                if (file.lastModified() < oldestModifiedTime) {
                    oldestModifiedTime = file.lastModified();
                    oldestFile = file;
                }
            }

            if (oldestFile != null) {
                oldestFile.delete();
            }
        }
    }

    // 删除最旧的文件
    private void DeleteTheOldestFile(String strCachePath) {

        // Single-pass form: removes at most one file, and only when the directory holds
        // imageFileCacheSize or more; e.g. 100 files become 99, while 99 are left alone.
        File[] arrFiles = null;
        arrFiles = new File(strCachePath).listFiles();

        if (arrFiles.length < imageFileCacheSize) {
            return;
        }

        File oldestFile = null;
        long oldestModifiedTime = Long.MAX_VALUE;

        for(File file : arrFiles) {

            if (file.lastModified() < oldestModifiedTime) {
                oldestModifiedTime = file.lastModified();
                oldestFile = file;
            }
        }

        if (oldestFile != null) {
            oldestFile.delete();
        }
    }

    /** 磁盘缓存路径的名字 */ 
    private static final String DISK_CACHE_PATH = "/web_image_cache/"; 

    /**缓存*/ 
    private ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache; 

    /**
     * Set in initWebImageCache from whether the cache directory exists; while false, disk reads
     * return null and disk writes are skipped.
     */
    private boolean diskCacheEnabled = false; 

    private String diskCachePath; 

     /**
      * Separate single-thread executor, so disk writes run one at a time off the caller's thread.
      */
     private ExecutorService writeThread; 
     
    /** 
     * 初始化缓存 
     * @param context 
     */ 
    public void initWebImageCache(Context context) { 
        // memoryCache and writeThread are only assigned here, so get, put, remove and clear throw
        // NullPointerException if called before this.
        memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(); 
        context.getApplicationContext();
        diskCachePath = imageFileCachePath + DISK_CACHE_PATH;
            File file = new File(diskCachePath); 
            file.mkdirs(); 
            diskCacheEnabled = file.exists(); 
        writeThread = Executors.newSingleThreadExecutor(); 
    }

    /**
     * Memory is checked first, then disk; a disk hit is also put into memory, so the next get for
     * that URL skips the file read.
     */
    public Bitmap get(String url) { 
        Bitmap bitmap = getBitmapFromMemory(url); 
        if (bitmap == null) { 
            bitmap = getBitmapFromDisk(url); 
            if (bitmap != null) { 
                cacheBitmapToMemory(url, bitmap); 
            } 
        } 
        return bitmap; 
    } 


    /** 
     * 缓存图片 
     * @param url 
     * @param bitmap 
     */ 
    public void put(final String url, final Bitmap bitmap) { 
        cacheBitmapToMemory(url, bitmap); 
        // Memory is updated before returning while the disk write is only queued, so the file may
        // not exist yet right after put.
        cacheBitmapToDisk(url, bitmap); 
    } 


    /** 
     * 删除缓存 
     * @param url 
     */ 
    public void remove(String url) { 
        if (url == null) { 
            return; 
        } 
        memoryCache.remove(getCacheKey(url)); 
            File file = new File(diskCachePath, getCacheKey(url)); 
            if (file.exists() && file.isFile()) { 
                file.delete(); 
            } 
    } 

    /** 
     * 清除全部缓存 
     */ 
    public void clear() {
        memoryCache.clear(); 
            File file = new File(diskCachePath); 
            if (file.exists() && file.isDirectory()) { // 如果是个文件夹 
                for (File f : file.listFiles()) { 
                    if (f.exists() && f.isFile()) { 
                        f.delete(); 
                    } 
                } 
            } 
    } 

    private void cacheBitmapToMemory(String url, Bitmap bitmap) { 
        // SoftReference lets the garbage collector drop the bitmap under memory pressure;
        // getBitmapFromMemory then sees null and get falls back to disk.
        memoryCache.put(getCacheKey(url), new SoftReference<>(bitmap));
    } 

    private void cacheBitmapToDisk(final String url, final Bitmap bitmap) { 
        writeThread.execute(new Runnable() { 
            @Override 
            public void run() { 
                if (diskCacheEnabled) { 
                    BufferedOutputStream bos = null; 
                    try { 
                        bos = new BufferedOutputStream(new FileOutputStream(new File(diskCachePath, getCacheKey(url))), 2 * 1024); 
                        // Always written as PNG; on FileNotFoundException nothing is written and
                        // the exception is printed.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos); 
                    } catch (FileNotFoundException e) {
                        e.printStackTrace(); 
                    } finally { 
                        if (bos != null) { 
                            try {
                                bos.flush();
                                bos.close(); 
                            } catch (IOException e) { 
                                // 关闭失败时忽略
                            } 
                        } 
                    } 
                } 
            } 
        }); 
    } 

    private Bitmap getBitmapFromMemory(String url) { 
        Bitmap bitmap = null; 
        SoftReference<Bitmap> softReference = memoryCache.get(getCacheKey(url)); 
        if (softReference != null) { 
            bitmap = softReference.get(); 
        } 
        return bitmap; 
    } 

    private Bitmap getBitmapFromDisk(String url) { 
        if (diskCacheEnabled) { 
            String cacheFile = getFilePath(url); 
            if (new File(cacheFile).exists()) { 
                return BitmapFactory.decodeFile(cacheFile); 
            } 
        } 
        return null; 
    } 

    private String getFilePath(String url) { 
        return diskCachePath + getCacheKey(url); 
    } 

    private static String getCacheKey(String url) { 
        if (url == null) { 
            throw new RuntimeException("Null url passed in"); 
        } 
        return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+"); 
    } 
    
    private static void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    private static native void nativeInitBitmapDC(int width, int height, byte[] data_, long internal);

    
    /**
     * InputStream wrapper whose skip keeps going until n bytes are skipped or the stream ends.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the wrapped stream skips nothing, one byte is read to tell a stall from the
                // end: -1 stops the loop, otherwise that byte counts as skipped. E.g. n = 10 with
                // skips of 4 then 0 and a successful read gives a total of 5, and the loop
                // continues.
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
