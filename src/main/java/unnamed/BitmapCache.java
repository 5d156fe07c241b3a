/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by file path and bounded by bytes, not
 * by entries.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded pushed images by file path, in an eighth of the app's memory.
 */
public class BitmapCache
{
    private static BitmapCache instance;

    /**
     * Budget in bytes is maxMemory()/8, e.g. a 64 MB heap gives 8 MB; past it the least recently
     * used bitmaps are evicted.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
            {
                @Override
                protected int sizeOf(String path, Bitmap bitmap)
                {
                    // A bitmap's pixel bytes: 100 x 100 at 4 bytes a pixel has 400 row bytes, so
                    // it counts 40000.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };

    public static synchronized BitmapCache getInstance()
    {
        if (instance == null)
        {
            instance = new BitmapCache();
        }
        return instance;
    }

    /** The bitmap of this file, or null while none is cached. */
    public Bitmap get(String path)
    {
        return cache.get(path);
    }

    public void put(String path, Bitmap bitmap)
    {
        cache.put(path, bitmap);
    }
}
