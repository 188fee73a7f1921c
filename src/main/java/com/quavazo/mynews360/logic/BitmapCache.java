/*
 * Keeps decoded bitmaps in a static in-memory map so they can be reused, keyed either by an image
 * id plus size or by a SHA-256 hex hash of a trimmed URL. Each cacheBitmap call wraps the bitmap
 * in a HandlerCache that holds a soft reference and an estimated byte size. It adds that size to a
 * running total and stores the entry under the key the entry builds for itself. getBitmap rebuilds
 * the same key from its arguments and returns the reference only while the bitmap has not been
 * reclaimed. All of this state is static and shared, and this class does no synchronization.
 */
package com.quavazo.mynews360.logic;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap Caching
 *
 */
public abstract class BitmapCache
{
	private static final String TAG = "==BitmapCache==";
	
	/**
	 * Upper bound of 100 MB, lowered at class load when the heap is smaller.
	 */
	private static final long MAX_MEMORY_CACHE_SIZE = 104857600L; // 100MB

	// This will change depending on the Android device and heap memory available.
	private static long _maxMemoryCacheSize = MAX_MEMORY_CACHE_SIZE;

	static
	{
		// Device.getMaxMemory already subtracts a 15 MB reserve, so the cap is the smaller of 100
		// MB and the heap limit minus 45 MB; a 128 MB heap gives 113 - 30 = 83 MB.
		final long allottedMemorySpace = Device.getMaxMemory();
	
		final int KeepAvailableSize = 30; // Keep 30MB of the heap free
		if (_maxMemoryCacheSize > allottedMemorySpace - (1048576L * KeepAvailableSize))
		{
			_maxMemoryCacheSize = (allottedMemorySpace - (1048576L * KeepAvailableSize));
		}
		
		Utils.log_d(TAG, "Memory Cache Initialized at " + _maxMemoryCacheSize / 1048576f + "MB", false);
	}
	
	/**
	 * Current memory cache size in bytes.
	 */
	private static long _currentMemoryCacheSize = 0;

	/**
	 * Bitmap Cache.
	 * Map key is the memory key of the cached entry
	 */
	private static Map<String, HandlerCache> _memoryCache = new HashMap<String, HandlerCache>();

	private static SoftReference<Bitmap> getBitmapFromMemory(final String imageId, final ImageSize imageSize)
	{
		return getBitmapFromMemoryWithKey(HandlerCache.createMemoryKey(imageId, imageSize));
	}
	
	private static SoftReference<Bitmap> getBitmapFromMemory(final String url)
	{
		return getBitmapFromMemoryWithKey(HandlerCache.createMemoryKey(url));
	}
	
	/**
	 * Returns null both when no entry exists and when the soft referent has been cleared; a
	 * returned reference can still be cleared later, so callers must check get() again.
	 */
	private static SoftReference<Bitmap> getBitmapFromMemoryWithKey(final String key)
	{
		if (_memoryCache.containsKey(key) == true)
		{
			HandlerCache handlerCache = _memoryCache.get(key);
			if (handlerCache != null)
			{
				// Remember, bitmaps can be dropped from memory
				if ((handlerCache.Bitmap != null) && (handlerCache.Bitmap.get() != null))
				{
					Utils.log_d(TAG, "Bitmap found in memory. Key: " + key, false);
					return handlerCache.Bitmap;
				}

				Utils.log_d(TAG, "Bitmap NOT found in memory. Key: " + key, false);
			}
		}

		Utils.log_d(TAG, "Bitmap cache not established for Key: " + key, false);
		return null;
	}
	
	/**
	 * Adds a bitmap to the memory cache and tracks its size.
	 * @param handlerCache
	 */
	private static void addBitmapToMemory(final HandlerCache handlerCache)
	{
		_currentMemoryCacheSize = _currentMemoryCacheSize + handlerCache.Size;

		// The key comes from the entry itself, so it matches what the static createMemoryKey
		// overloads produce at lookup time; a repeated key replaces the earlier map entry.
		_memoryCache.put(handlerCache.createMemoryKey(), handlerCache);

		Utils.log_d(TAG, "Added bitmap to Memory. Key: " + handlerCache.createMemoryKey(), false);
	}
	
	public static void cacheBitmap(final Bitmap bitmap, final String imageId, final ImageSize imageSize)
	{
		final HandlerCache handlerCache = new HandlerCache(bitmap, imageId, imageSize);
		addBitmapToMemory(handlerCache);
	}
	
	public static void cacheBitmap(final Bitmap bitmap, final String url)
	{
		final HandlerCache handlerCache = new HandlerCache(bitmap, url);
		addBitmapToMemory(handlerCache);
	}
	
	public static SoftReference<Bitmap> getBitmap(final String imageId, final ImageSize imageSize)
	{
		SoftReference<Bitmap> bitmap = getBitmapFromMemory(imageId, imageSize);
		if (bitmap != null) return bitmap;
		
		return null;
	}
	
	public static SoftReference<Bitmap> getBitmap(final String url)
	{
		SoftReference<Bitmap> bitmap = getBitmapFromMemory(url);
		if (bitmap != null) return bitmap;

		return null;
	}
	
	/**
	 * Reference to a cached bitmap in memory.
	 * 
	 */
	private static class HandlerCache
	{
		/**
		 * A soft reference lets the garbage collector reclaim the bitmap under memory pressure
		 * while the map entry stays behind.
		 */
		private SoftReference<Bitmap> Bitmap = null;
		public String ImageId = "";
		public int Size = 0;
		public ImageSize ImageSize = null;
		
		public String UrlKey = "";
		
		public HandlerCache(final Bitmap bitmap, final String url)
		{
			this.Bitmap = new SoftReference<Bitmap>(bitmap);
			this.Size = getBitmapSize(bitmap);
			// Stores the already hashed key, so createMemoryKey() returns the same string that
			// getBitmap(url) computes.
			this.UrlKey = HandlerCache.createMemoryKey(url);
		}
		
		public HandlerCache(final Bitmap bitmap, final String imageId, final ImageSize imageSize)
		{
			this.Bitmap = new SoftReference<Bitmap>(bitmap);
			this.ImageId = imageId;
			this.Size = getBitmapSize(bitmap);
			this.ImageSize = imageSize;
		}
		
		public String getFileName()
		{
			return HandlerCache.getFileName(ImageId);
		}
		
		/**
		 * Estimates four bytes per pixel, so 100 x 50 gives 20,000; null yields -1.
		 */
		public static int getBitmapSize(final Bitmap bitmap)
		{
			if (bitmap == null) return -1;

			return (bitmap.getWidth() * bitmap.getHeight() * 4);
		}
		
		public static String getFileName(final String imageId)
		{
			return (imageId + ".jpg");
		}
		
		public String createMemoryKey()
		{
			// Entries cached by url use the hashed url key
			if (Utils.isNEW(UrlKey) == true)
			{
				return ImageId + "_" + ImageSize;
			}

			return UrlKey;
		}
		
		public static String createMemoryKey(final String imageId, final ImageSize imageSize)
		{
			return imageId + "_" + imageSize;
		}
		
		public static String createMemoryKey(final String url)
		{
			// Trimming before hashing makes URLs that differ only in surrounding whitespace share
			// one key.
			return Hasher.sha256(url.trim()).asHex();
		}
	}
	
}
