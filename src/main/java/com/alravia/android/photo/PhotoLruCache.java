/*
 * An in-memory LRU of decoded bitmaps keyed by photo URL, shared across the process and sized in
 * bytes; both photo tasks read it before downloading and write to it after.
 */
package com.alravia.android.photo;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class PhotoLruCache {

    private LruCache<String, Bitmap> mMemoryCache;

    private static PhotoLruCache instance;

    /**
     * Built on the first call from the application context, so the cache holds no activity.
     */
    public static PhotoLruCache getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoLruCache(context.getApplicationContext());
        }
        return instance;
    }

    private PhotoLruCache(Context context) {
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = mgr.getMemoryClass();

        // An eighth of the app's memory class, in bytes, capped at 2 MB.
        int cacheSize = 1024 * 1024 * memoryClass / 8;

        // e.g. memory class 16 gives exactly 2 MB and is kept; 64 gives 8 MB and is cut to 2 MB; 8
        // gives 1 MB.
        if (cacheSize > 2 * 1024 * 1024) {
            cacheSize = 2 * 1024 * 1024;
        }

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public Bitmap getPhoto(String key) {
        // Returns null on a miss; a hit becomes the most recently used entry.
        return mMemoryCache.get(key);
    }

    public void addPhoto(String key, Bitmap value) {
        // Adding may evict the least recently used bitmaps until the total byte size fits the
        // limit.
        mMemoryCache.put(key, value);
    }
}
