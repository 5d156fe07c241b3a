/*
 * Holds one shared Volley ImageLoader whose bitmap cache lives on disk. init must run before
 * getImageLoader, which returns null until then. init opens a DiskLruCache in a folder under the
 * app's cache dir and wraps it in DiskImageCache. The loader consults that cache before fetching
 * through the given RequestQueue, and stores what it fetched through putBitmap.
 */
package com.neusoft.hcm.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Volley ImageLoader behind an image cache on disk (DiskLruCache).
 */
public class ImageCacheManager
{
    public enum CacheType
    {
        DISK
    }

    private static ImageCacheManager mInstance = new ImageCacheManager();

    private ImageLoader mImageLoader;

    public static ImageCacheManager getInstance()
    {
        return mInstance;
    }

    public void init(Context context, String uniqueName, int cacheSize,
            Bitmap.CompressFormat compressFormat, int quality, CacheType type, RequestQueue queue)
    {
        // Only the last path segment of uniqueName is used, so a/b/images still puts the cache in
        // <cacheDir>/images.
        File dir = new File(context.getCacheDir(), new File(uniqueName).getName());
        mImageLoader = new ImageLoader(queue, new DiskImageCache(dir, cacheSize, compressFormat, quality));
    }

    public ImageLoader getImageLoader()
    {
        return mImageLoader;
    }

    private static class DiskImageCache implements ImageLoader.ImageCache
    {
        private DiskLruCache mDiskCache;
        private final Bitmap.CompressFormat mFormat;
        private final int mQuality;

        DiskImageCache(File dir, int size, Bitmap.CompressFormat format, int quality)
        {
            mFormat = format;
            mQuality = quality;
            try
            {
                // This uses app version 1 and one value per entry; size is the byte limit past
                // which DiskLruCache evicts least recently used entries. If opening fails,
                // mDiskCache stays null, and both methods below then do nothing and always miss.
                mDiskCache = DiskLruCache.open(dir, 1, 1, size);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /** DiskLruCache keys allow only [a-z0-9_-]. */
        private static String key(String url)
        {
            // The key is the lowercase hex of hashCode plus the length, so a 30-character string
            // whose hash is 255 gets ff_30. A negative hash comes out in two's-complement hex
            // without a minus sign, so it stays within the allowed characters.
            return Integer.toHexString(url.hashCode()) + "_" + url.length();
        }

        @Override
        public Bitmap getBitmap(String url)
        {
            if (mDiskCache == null)
                return null;
            try
            {
                // A miss, a read error or a missing cache all come back as null, and the loader
                // then fetches the image.
                DiskLruCache.Snapshot snapshot = mDiskCache.get(key(url));
                if (snapshot == null)
                    return null;
                InputStream in = snapshot.getInputStream(0);
                try
                {
                    // decodeStream finishes before the finally closes the snapshot, so the stream
                    // is still open while it is read.
                    return BitmapFactory.decodeStream(in);
                }
                finally
                {
                    snapshot.close();
                }
            }
            catch (IOException e)
            {
                return null;
            }
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap)
        {
            if (mDiskCache == null)
                return;
            try
            {
                // edit returns null while another edit of the same key is in progress, and the
                // bitmap is then not stored.
                DiskLruCache.Editor editor = mDiskCache.edit(key(url));
                if (editor == null)
                    return;
                OutputStream out = editor.newOutputStream(0);
                // The entry is committed only when compress reports success; otherwise abort drops
                // the partly written value.
                boolean written = bitmap.compress(mFormat, mQuality, out);
                out.close();
                if (written)
                    editor.commit();
                else
                    editor.abort();
                // flush writes DiskLruCache's pending journal records after each put.
                mDiskCache.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
