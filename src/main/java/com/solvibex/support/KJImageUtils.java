/*
 * Converts image data between raw pixel buffers, Bitmaps and Base64 strings for native code, and
 * saves pixel buffers to the device photo library. The three format constants arrive as numbers
 * inside string parameter maps. They choose the compression format and, when saving, also the MIME
 * type and which pixel converter runs. writeToSavedPhotosAlbum chains the helpers: it builds a
 * Bitmap from raw bytes, inserts a MediaStore row, then compresses into that row or deletes it on
 * failure. Instances are registered and removed by ID the same way as other native-backed objects,
 * but the actual work is done in static methods.
 */
package com.solvibex.support;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.solvibex.android.KJActivity;
import com.solvibex.foundation.KJObjectManager;
import com.solvibex.foundation.KJObjectNative;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

public class KJImageUtils implements KJObjectNative {
    /**
     * These values are matched against the image_format_type map entry; any other number leaves no
     * compress format chosen.
     */
    public static final int KJImageFormatType_jpeg = 1;
    public static final int KJImageFormatType_png = 2;
    public static final int KJImageFormatType_webp = 3;

    /**
     * Native handle stored at construction; none of the methods shown read it back.
     */
    long _internal = 0;

    /**
     * Returns a copy of the bitmap's raw rows, or null for a null or recycled bitmap; other
     * configs are first copied to ARGB_8888 so each pixel takes four bytes.
     */
    public static byte[] getPixels (Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // Sized from getRowBytes, which counts every byte of a row, so the array fits what
            // copyPixelsToBuffer writes; a 10×5 ARGB_8888 bitmap with 40-byte rows gives 200
            // bytes.
            byte[] pixels = new byte[bitmap.getRowBytes() * bitmap.getHeight()];
            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            buffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(buffer);
            return pixels;
        }
        return null;
    }


    KJImageUtils(long _internal) {
        this._internal = _internal;
    }

    /**
     * Returns null; the instance is registered under nativeId_ inside the runnable passed to
     * safeUiThread.
     */
    static Object createNativeStatic(long internal_, String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJImageUtils imageUtils = new KJImageUtils(internal_);
                KJObjectManager.addNativeObject(nativeId_, imageUtils);
            }
        });
        return null;
    }

    public static void releaseNativeStatic(String nativeId_) {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                KJImageUtils imageUtils = (KJImageUtils) KJObjectManager.nativeObject(nativeId_);
                if (imageUtils != null) {
                    imageUtils.releaseNative();
                    KJObjectManager.removeNativeObject(nativeId_);
                }
            }
        });
    }

    /**
     * Every map value is required: a missing or non-numeric size, format or quality makes
     * Integer.parseInt throw NumberFormatException before any decoding.
     */
    public static String resizeBase64ImageString(String nativeId_, Hashtable<String, String> fParamMap_) {
        String base64String = fParamMap_.get("base64_string");
        int width = Integer.parseInt(fParamMap_.get("resize_width"));
        int height = Integer.parseInt(fParamMap_.get("resize_height"));
        int imageFormatType = Integer.parseInt(fParamMap_.get("image_format_type"));
        int compressionQuality = Integer.parseInt(fParamMap_.get("compression_quality"));   
        
        Bitmap.CompressFormat compressFormat = null;
        // Unrecognised format numbers leave compressFormat null.
        switch (imageFormatType) {
            case KJImageFormatType_jpeg:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;

            case KJImageFormatType_png:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;

            case KJImageFormatType_webp:
                compressFormat = Bitmap.CompressFormat.WEBP;
                break;
        }
        // Input is decoded with DEFAULT flags, while the result is encoded with NO_WRAP so it
        // comes back as one string without line breaks.
        byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
        // BitmapFactory returns null for bytes it cannot decode, and createScaledBitmap cannot
        // scale a null bitmap.
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        // Scales to exactly width by height without keeping the aspect ratio, with filtering
        // turned off.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        resizedBitmap.compress(compressFormat, compressionQuality, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Requires at least w*h*4 bytes: a 2×2 image needs 16 bytes, so a 15-byte array is rejected,
     * while longer arrays pass the check.
     */
    public static Bitmap rgbaToBitmap(byte[] rgba, int w, int h) {
        int expected = w * h * 4;
        if (rgba.length < expected) {
            throw new IllegalArgumentException("rgba size " + rgba.length + " < expected " + expected);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Copies the bytes in order as the bitmap's raw memory, with no channel reordering or
        // alpha conversion.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        return bmp;
    }

    /**
     * Decodes any format BitmapFactory recognises; the result's size comes from the encoded data,
     * and the result is null if decoding fails.
     */
    public static Bitmap convertPngBase64ToBitmap(String base64, int w, int h) {
        byte[] imageBytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
    
    /**
     * Picks the layout from the exact buffer length: with w=2 and h=1, 6 bytes are read as RGB, 8
     * as RGBA with alpha discarded, and 7 throw IllegalArgumentException.
     */
    public static Bitmap convertPixelsToOpaqueBitmap(byte[] decodedBytes, int w, int h) {

        int pixelCount = w * h;
        if (decodedBytes.length == pixelCount * 3) {
            // RGB 데이터를 Bitmap으로 변환
            int[] pixels = new int[pixelCount];
            for (int i = 0, j = 0; i < pixelCount; i++, j += 3) {
                // Masking with 0xFF turns signed Java bytes into 0 to 255, so byte -1 becomes 255
                // instead of sign-extending across the packed pixel.
                int r = decodedBytes[j] & 0xFF;
                int g = decodedBytes[j + 1] & 0xFF;
                int b = decodedBytes[j + 2] & 0xFF;
                // Packs a fully opaque ARGB int: r=0x12, g=0x34 and b=0x56 give 0xFF123456.
                pixels[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } else if (decodedBytes.length == pixelCount * 4) {
            // RGBA 데이터를 Bitmap으로 변환 (알파 채널은 무시하고 불투명 처리)
            int[] pixels = new int[pixelCount];
            // Steps four bytes per pixel but reads only the first three, so the fourth byte never
            // reaches the bitmap.
            for (int i = 0, j = 0; i < pixelCount; i++, j += 4) {
                int r = decodedBytes[j] & 0xFF;
                int g = decodedBytes[j + 1] & 0xFF;
                int b = decodedBytes[j + 2] & 0xFF;
                pixels[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } else {
            throw new IllegalArgumentException("Unexpected buffer size");
        }
    }

    /**
     * Returns at once and does the conversion, insert and write inside safeUiThread; width,
     * height, format and quality must all be numeric strings in paramMap_, or parseInt throws
     * inside the runnable.
     */
    public static void writeToSavedPhotosAlbum(Hashtable<String, String> paramMap_, byte[] imageData_)
    {
        KJActivity.safeUiThread(new Runnable() {
            @Override
            public void run() {
                int nWidth = Integer.parseInt(paramMap_.get("width"));
                int nHeight = Integer.parseInt(paramMap_.get("height"));
                int imageFormatType = Integer.parseInt(paramMap_.get("image_format_type"));
                int compressionQuality = Integer.parseInt(paramMap_.get("compression_quality"));   
                
                Bitmap.CompressFormat compressFormat = null;
                String mimeType = null;
                switch (imageFormatType) {
                    case KJImageFormatType_jpeg:
                        compressFormat = Bitmap.CompressFormat.JPEG;
                        mimeType = "image/jpeg";
                        break;
        
                    case KJImageFormatType_png:
                        compressFormat = Bitmap.CompressFormat.PNG;
                        mimeType = "image/png";
                        break;
        
                    case KJImageFormatType_webp:
                        compressFormat = Bitmap.CompressFormat.WEBP;
                        mimeType = "image/webp";
                        break;
                }

          
                Bitmap bitmap  = null;
                // Pixel data that doesn't fit width and height leaves bitmap null.
                try {
                    // JPEG keeps no alpha, so JPEG saves use the opaque converter, which also
                    // accepts 3-byte pixels; every other type, including an unknown one, needs
                    // four bytes per pixel.
                    if (compressFormat ==  Bitmap.CompressFormat.JPEG) {
                        bitmap = convertPixelsToOpaqueBitmap(imageData_, nWidth, nHeight);
                    } else {
                        bitmap = rgbaToBitmap(imageData_, nWidth, nHeight);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.TITLE, paramMap_.get("title"));
                contentValues.put(MediaStore.Images.Media.DESCRIPTION, paramMap_.get("description"));
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                        
                // The MediaStore row is created before any data is written; a null Uri means
                // nothing was inserted, and the method then ends without a message.
                Uri imageUri = KJActivity.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (imageUri != null) {
                    OutputStream fos = null;
                    try {
                        // Deletes the row just inserted so no empty entry is left in the photo
                        // library when no bitmap could be built.
                        if (bitmap == null) {
                            KJDebug.showAlert("writeToSavedPhotosAlbum Bitmap is null : " + bitmap);
                            KJActivity.context().getContentResolver().delete(imageUri, null, null);
                            return;
                        }
                        
                        // The compress call that follows falls back to JPEG when the format number
                        // was not recognised.
                        fos = KJActivity.context().getContentResolver().openOutputStream(imageUri);

                        // 저장 형식을 등록한 MIME 타입과 맞춤
                        bitmap.compress(compressFormat != null ? compressFormat : Bitmap.CompressFormat.JPEG,
                                compressionQuality, fos);

                        // This close covers only the success path; the catch block below closes
                        // the stream again for failures.
                        if (fos != null) {
                            fos.close();
                        }
                
                    } catch (Exception e) {
                        // Any failure, including errors from compress or the stream, shows a
                        // debug-only alert, logs under the faceswap tag and deletes the row so a
                        // half-written image is not kept.
                        e.printStackTrace();
                        KJDebug.showAlert("writeToSavedPhotosAlbum error : " + e.toString());
                        Log.e("faceswap", "writeToSavedPhotosAlbum error : " + e.toString());
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception closeError) {
                            closeError.printStackTrace();
                        }
                        KJActivity.context().getContentResolver().delete(imageUri, null, null);
                    }
                }
            }
        });        
    }

    /**
     * Holds no resources of its own, so the registry removal in releaseNativeStatic is the only
     * cleanup.
     */
    @Override
    public void releaseNative() {

    }
}
