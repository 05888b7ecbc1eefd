/*
 * Caches decoded album art in memory, keyed by URL and bounded by byte size, and loads the missing
 * art on a single background thread. getBigImage only reads the cache. fetch downloads and decodes
 * the art, stores it, and then posts the listener to the main thread, so by the time the listener
 * runs the art can be read with getBigImage. Failures are silent, with neither a listener call nor
 * a cache entry, so a later fetch of the same URL tries again.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps album art bitmaps in memory by URL, and fetches the art that is not cached yet
 */
public final class AlbumArtCache {

    /** Memory given to the cached bitmaps, in bytes */
    private static final int MAX_CACHE_SIZE = 12 * 1024 * 1024;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * sizeOf makes the budget count bytes, not entries: a 500 by 500 ARGB_8888 bitmap costs
     * 1,000,000 bytes, so about 12 of them fit in 12 MiB before the least recently used are
     * evicted.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * One worker thread runs the fetches one after another in the order they were submitted, and a
     * URL fetched twice is loaded twice.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Listener told on the main thread when a fetched art is cached
     */
    public interface FetchListener {
        /**
         * Called when the art of a URL has been fetched and cached
         * @param artUrl the art's URL
         * @param bitmap the art
         */
        void onFetched(@NonNull String artUrl, @NonNull Bitmap bitmap);
    }

    private AlbumArtCache() {
    }

    /**
     * Returns the cache
     * @return the single instance
     */
    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Returns the cached art of a URL
     * @param artUrl the art's URL
     * @return the cached bitmap, or null if it is not cached
     */
    @Nullable
    public Bitmap getBigImage(@NonNull String artUrl) {
        return mCache.get(artUrl);
    }

    /**
     * Loads the art of a URL off the main thread and caches it; a URL that can't be read or
     * decoded caches nothing and tells nobody
     * @param artUrl the art's URL (http, https or file)
     * @param listener told on the main thread once the art is cached
     */
    public void fetch(@NonNull final String artUrl, @NonNull final FetchListener listener) {
        // The handler targets the main looper whichever thread calls fetch.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mExecutor.execute(() -> {
            Bitmap bitmap;
            // java.net.URL reads http, https and file URLs; a malformed URL or a failed read
            // raises IOException, which ends the task quietly.
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return;
            }
            // decodeStream gives null for data that is not an image, and then nothing is cached or
            // posted.
            if (bitmap != null) {
                mCache.put(artUrl, bitmap);
                mainHandler.post(() -> listener.onFetched(artUrl, bitmap));
            }
        });
    }
}
