package com.zalnomex.facecall.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The memory cache of an {@link ImageWorker}: bitmaps by key, the least recently used dropped
 * first once their size passes the limit. It also holds the helpers for the disk caches.
 */
public class ImageCache {
    // Default memory cache size in kilobytes
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * Create a new ImageCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            /**
             * Measure item size in kilobytes rather than units which is more practical
             * for a bitmap cache
             */
            @Override
            protected int sizeOf(String key, Bitmap value) {
                final int bitmapSize = value.getByteCount() / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }

    /**
     * Adds a bitmap to the memory cache. A null key or bitmap is not stored.
     */
    void addBitmapToMemCache(String data, Bitmap value) {
        if (data != null && value != null) {
            mMemoryCache.put(data, value);
        }
    }

    /**
     * Get from memory cache.
     *
     * @return The bitmap if found in cache, null otherwise
     */
    Bitmap getBitmapFromMemCache(String data) {
        return data == null ? null : mMemoryCache.get(data);
    }

    void removeBitmapFromMemCache(String data) {
        if (data != null) {
            mMemoryCache.remove(data);
        }
    }

    /**
     * Empties the memory cache.
     */
    void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * The settings of an ImageCache.
     */
    public static class ImageCacheParams {
        int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * @param context A context to use.
         * @param diskCacheDirectoryName A unique subdirectory name naming this cache. The cache
         *                               keeps its bitmaps in memory only, so no folder is made.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * Sets the memory cache size to a share of the largest heap the app may use.
         *
         * @param percent the share, for example 0.4 for 40%
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Get a usable cache directory (external if available, internal otherwise). The directory is
     * not created.
     *
     * @param context The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    /**
     * Check how much usable space is available at a given path.
     *
     * @param path The path to check
     * @return The space available in bytes
     */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable for using as a
     * disk filename: the lowercase hex MD5 of its UTF-8 bytes.
     */
    public static String hashKeyForDisk(String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
