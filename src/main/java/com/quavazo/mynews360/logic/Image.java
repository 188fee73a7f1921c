/*
 * Turns image bytes into bitmaps sized for display, checking the in-memory BitmapCache before
 * downloading and caching every successful decode. Media are keyed by id and size, while team
 * logos and plain URL images are keyed by URL. Every path ends in decode, which reads only the
 * header first, picks a power-of-two subsample and then scales to the exact target. A null from
 * the download or the decoder is passed back as null and nothing is cached, so the next call tries
 * again.
 */
package com.quavazo.mynews360.logic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

/**
 * Downloads and decodes bitmaps. Raw bytes go through Download (and its disc cache, as the
 * DownloadOptions ask); decoded bitmaps are kept in BitmapCache.
 */
public class Image
{
    public static Bitmap download360Bitmap(String id, ImageSize size, ImageType type, Dimensions maxBounds, String path, boolean hardSize, DownloadOptions opts)
    {
        boolean byUrl = (type == ImageType.TEAM_LOGO);

        // A cleared soft reference counts as a miss. The key ignores maxBounds and hardSize, so a
        // cached bitmap is returned at whatever size it was first decoded.
        SoftReference<Bitmap> ref = byUrl ? BitmapCache.getBitmap(path) : BitmapCache.getBitmap(id, size);
        if (ref != null && ref.get() != null)
            return ref.get();

        byte[] data = Download.stream(path, opts);
        if (data == null)
            return null;

        Bitmap bitmap = decode(data, maxBounds, hardSize);
        if (bitmap == null)
            return null;

        if (byUrl)
            BitmapCache.cacheBitmap(bitmap, path);
        else
            BitmapCache.cacheBitmap(bitmap, id, size);
        return bitmap;
    }

    public static Bitmap download360Bitmap(String id, ImageSize size, String path, DownloadOptions opts)
    {
        return download360Bitmap(id, size, ImageType.IMAGE, null, path, false, opts);
    }

    public static Bitmap downloadRawBitmap(String url, DownloadOptions opts)
    {
        return downloadUrlBitmap(url, null, opts);
    }

    /**
     * Null bounds limit the image to the max texture size only.
     */
    public static Bitmap downloadAlbumBitmap(Dimensions bounds, String url, DownloadOptions opts)
    {
        return downloadUrlBitmap(url, bounds, opts);
    }

    private static Bitmap downloadUrlBitmap(String url, Dimensions bounds, DownloadOptions opts)
    {
        // Keyed by URL only, so raw and album loads of one URL share whichever bitmap was decoded
        // first.
        SoftReference<Bitmap> ref = BitmapCache.getBitmap(url);
        if (ref != null && ref.get() != null)
            return ref.get();

        byte[] data = Download.stream(url, opts);
        if (data == null)
            return null;

        Bitmap bitmap = decode(data, bounds, false);
        if (bitmap != null)
            BitmapCache.cacheBitmap(bitmap, url);
        return bitmap;
    }

    public static Bitmap convertToBitmap(byte[] data)
    {
        return decode(data, null, false);
    }

    /**
     * Caching under id and size lets a later download360Bitmap for the same media and size find it
     * in memory.
     */
    public static Bitmap convertToBitmap(byte[] data, String id, ImageSize size)
    {
        Bitmap bitmap = convertToBitmap(data);
        if (bitmap != null)
            BitmapCache.cacheBitmap(bitmap, id, size);
        return bitmap;
    }

    public static Bitmap getScaledBitmap(Resources res, int drawableId, int width, int height)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap getScaledBitmap(byte[] data, int width, int height)
    {
        // hardSize gives exactly width by height, and the result is not cached.
        return decode(data, new Dimensions(width, height), true);
    }

    /**
     * With hardSize the result is exactly the bounds; otherwise it keeps its aspect ratio and is
     * only shrunk to fit inside them. Null bounds mean the max texture size. Large images are
     * subsampled while decoding, so the full-size bitmap is never held in memory.
     */
    private static Bitmap decode(byte[] data, Dimensions bounds, boolean hardSize)
    {
        if (bounds == null)
            bounds = Device.getMaxTextureSize();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This header-only pass allocates no pixels and only sets outWidth and outHeight;
        // non-positive values mean the bytes are not a readable image.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0)
            return null;

        int targetWidth = bounds.getWidth();
        int targetHeight = bounds.getHeight();
        if (!hardSize)
        {
            // Example: 4000x3000 into 1000x1000 gives scale min(1, 0.25, 0.33) = 0.25, so the
            // target is 1000x750. The min with 1 means images are never enlarged here.
            float scale = Math.min(1f, Math.min((float) targetWidth / width, (float) targetHeight / height));
            targetWidth = Math.max(1, Math.round(width * scale));
            targetHeight = Math.max(1, Math.round(height * scale));
        }

        // Largest power of two that still leaves at least the target size
        int sampleSize = 1;
        // Continuing the example, halving twice gives 1000x750, which still meets the target, but
        // a third halving would not, so sampleSize is 4.
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight)
            sampleSize *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
            return null;

        // Rescales when subsampling did not land exactly on the target, and upscales a hardSize
        // image that is smaller than its bounds.
        if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight)
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        return bitmap;
    }
}
