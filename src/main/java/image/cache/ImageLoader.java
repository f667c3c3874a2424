/*
 * Loads a cached bitmap for a key and delivers it, or an error, to a callback through a Handler
 * rather than by a direct call. load finds the key's session in the cache set and gets or creates
 * that session's single PendingBitmapLoad. It then hands over a bitmap the weak reference still
 * holds, joins a decode already running, or starts one by adding the pending load as a session
 * listener. A missing key or a closed session is reported as a posted error.
 */
package image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import ad.engine.AdError;
import ad.engine.ErrorCode;
import java.lang.ref.Reference;
import model.CacheKey;
import util.LoadResult;

public final class ImageLoader {

    public final CacheSet cache;

    public final Handler mainHandler;

    public ImageLoader(CacheSet cache) {
        // Main-looper handler, passed into each PendingBitmapLoad as well, so deliveries from this
        // loader run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.cache = cache;
    }

    public final CacheImageView create(Context caller, CacheKey key) {
        CacheImageView view = new CacheImageView(caller, this, key);
        // The load starts right away; the view is returned before the bitmap arrives and stays
        // empty until the callback sets it.
        view.loader.load(view.request, new ImageViewCallback(view));
        return view;
    }

    public final void load(CacheKey key, ImageLoader.LoadCallback callback) {
        LoadSession session = this.cache.getEntry(key);
        if (session == null) {
            Handler handler = this.mainHandler;
            ImageLoader.MissingFileNotifier notifier = new ImageLoader.MissingFileNotifier(callback);
            handler.post(notifier);
        } else {
            String url = key.url;
            Handler handler = this.mainHandler;
            LoadResult result;
            synchronized (session.lock) {
                if (session.closed) {
                    result = LoadResult.failure(new AdError(ErrorCode.CACHE_LOAD_BITMAP_CLOSED));
                } else {
                    // One PendingBitmapLoad per session, created on first use and reused, so loads
                    // of the same key share one decode.
                    if (session.loader == null) {
                        session.loader = new PendingBitmapLoad(session, url, handler);
                    }
                    result = LoadResult.success(session.loader);
                }
            }
            if (!result.ok) {
                this.mainHandler.post(new ImageLoader.ResultNotifier(callback, result));
                return;
            }

            PendingBitmapLoad pending = (PendingBitmapLoad) result.value;
            Bitmap bitmap;
            synchronized (pending.lock) {
                // A decode is already running: queue the callback, and PendingBitmapLoad posts the
                // result to it when the decode finishes or fails.
                if (pending.done) {
                    pending.listeners.add(callback);
                    return;
                }

                Reference ref = pending.bitmapRef;
                if (ref != null) {
                    bitmap = (Bitmap) ref.get();
                } else {
                    bitmap = null;
                }

                // Never decoded, or the weak bitmap was collected: queue the callback and set done
                // under the same lock, so later callers join this load instead of starting
                // another.
                if (bitmap == null) {
                    pending.listeners.add(callback);
                    pending.bitmapRef = null;
                    pending.done = true;
                }
            }

            // A live bitmap is posted straight to the callback without reading the file again.
            if (bitmap != null) {
                Handler deliveryHandler = pending.handler;
                BitmapDelivery delivery = new BitmapDelivery(callback, bitmap);
                deliveryHandler.post(delivery);
            } else {
                LoadSession entry = pending.entry;
                synchronized (entry.lock) {
                    entry.listeners.add(pending);
                    // Not written yet: FetchTask notifies the listeners once the cache is ready.
                    if (!(entry.enabled || entry.closed)) {
                        return;
                    }
                }
                // The session is already enabled or closed, so FetchTask will not notify; the
                // posted notifier reads the file, or fails the listeners if the session is closed.
                ListenerNotifier notifier = new ListenerNotifier(entry);
                entry.handler.post(notifier);
            }
        }
    }

    /**
     * Posts only the error of a result; load builds one only when result.ok is false.
     */
    public static final class ResultNotifier implements Runnable {
        public final ImageLoader.LoadCallback callback;

        public final LoadResult result;

        public ResultNotifier(ImageLoader.LoadCallback callback, LoadResult result) {
            this.callback = callback;
            this.result = result;
        }

        @Override
        public final void run() {
            ImageLoader.LoadCallback target = this.callback;
            AdError error = this.result.error;
            target.onError(error);
        }
    }

    /**
     * Reports that the cache set has no session for the requested key.
     */
    public static final class MissingFileNotifier implements Runnable {
        public final ImageLoader.LoadCallback callback;

        public MissingFileNotifier(ImageLoader.LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            ImageLoader.LoadCallback target = this.callback;
            AdError error = new AdError(ErrorCode.BITMAP_DECODER_LOCAL_CACHE_FILE_NOT_FOUND);
            target.onError(error);
        }
    }

    /**
     * Receives the outcome of a load; ImageLoader and PendingBitmapLoad call it only through
     * posted Runnables, on the handler's thread.
     */
    public interface LoadCallback {

        void onBitmapLoaded(Bitmap bitmap);

        void onError(AdError error);
    }
}
