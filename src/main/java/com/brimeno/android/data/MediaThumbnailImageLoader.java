/*
 * Serves video thumbnails keyed by MediaUtils ids. A hit returns the cached bitmap at once. A miss
 * returns null and queues a decode on the shared pool, which reads a video frame, normalizes it to
 * size by size*3/4 at the given quality, caches it and posts it to the callback. The callback also
 * gets the id, so a caller can check that the row still wants that picture.
 */
package com.brimeno.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.MediaUtils;

/**
 * Thumbnails of library videos by media id: kept once decoded, decoded off the UI thread and
 * handed back on it.
 */
public class MediaThumbnailImageLoader {

    public interface ImageCallback {
        void imageDecoded(Bitmap bitmap, int id);
    }

    private final int size;
    private final int quality;
    /**
     * Holds at most 100 bitmaps, counted by entry and not by bytes, and drops the least recently
     * used first.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(100);
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called
     * decodeThumbnail.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap emptyBitmap;

    public MediaThumbnailImageLoader(Context context, int size, int quality) {
        this.size = size;
        this.quality = quality;
    }

    /**
     * The kept thumbnail, or null while it is decoded; the callback then gets it on the UI thread.
     */
    public Bitmap decodeThumbnail(Context context, final int id, final ImageCallback callback) {
        Bitmap bitmap = cache.get(id);
        final String path = MediaUtils.getDataPath(id);
        // An id with no known path returns null and never calls back.
        if (bitmap == null && path != null) {
            AsyncTaskPools.sThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    // A frame that can't be read leaves no cache entry and no callback, so the
                    // caller keeps its placeholder.
                    if (frame != null) {
                        final Bitmap thumbnail = MediaUtils.normalizeBitmap(frame, size, quality);
                        putCache(id, thumbnail);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.imageDecoded(thumbnail, id);
                            }
                        });
                    }
                }
            });
        }
        return bitmap;
    }

    public Bitmap createEmptyBitmap(Context context) {
        if (emptyBitmap == null) {
            // Uses the same 4:3 box as the thumbnails, so size 320 gives 320x240, and one instance
            // is shared by every caller.
            emptyBitmap = Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888);
            emptyBitmap.eraseColor(Color.DKGRAY);
        }
        return emptyBitmap;
    }

    public void putCache(int id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }
}
