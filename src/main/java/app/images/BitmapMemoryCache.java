/*
 * An LRU bitmap cache that Volley's ImageLoader reads and writes by string id, with capacity and
 * entry cost both measured in kilobytes.
 */
package app.images;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapMemoryCache() {
        this(defaultCacheSize());
    }

    public BitmapMemoryCache(int maxSize) {
        super(maxSize);
    }

    public static int defaultCacheSize() {
        // The maximum heap is converted to KB so that one eighth of it uses the same unit that
        // sizeOf returns.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    @Override
    public Bitmap getBitmap(String id) {
        return this.get(id);
    }

    @Override
    public void putBitmap(String id, Bitmap bitmap) {
        this.put(id, bitmap);
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        // Integer division makes any bitmap under 1 KB count as 0 against the limit.
        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
    }
}
