/*
 * Bitmap memory cache for Volley's ImageLoader, keyed by URL and bounded by total bitmap bytes;
 * least recently used entries are evicted once the sum passes the limit.
 */
package com.belderen.sdkx4b.core;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

public class ImageLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public ImageLruCache() {
        super(maxCacheSize());
    }

    /**
     * 返回一个合理的内存空间
     */
    public static int maxCacheSize() {
        // One eighth of the heap limit, so a 256 MB heap gives a 32 MB cache. The unit is bytes
        // because sizeOf counts each bitmap's byte count.
        int maxSize = (int) Runtime.getRuntime().maxMemory();
        return maxSize / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    /**
     * 获取缓存区中的bitmap
     *
     * @param url
     * @return 如果没有, 则返回null
     */
    @Override
    public Bitmap getBitmap(String url) {
        Log.d("ImageLruCache", "getBitmap url-->" + url);
        return get(url);
    }

    /**
     * 添加bitmap到缓存区中
     *
     * @param url
     * @param bitmap
     */
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        Log.d("ImageLruCache", "putBitmap url-->" + url);
        put(url, bitmap);
    }

}
