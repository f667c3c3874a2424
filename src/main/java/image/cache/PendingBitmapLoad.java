/*
 * Decodes a session's cached bytes into a bitmap once for all callers waiting on it and posts the
 * result to each. ImageLoader queues callbacks and sets done when it starts a load.
 * ListenerNotifier later calls onData or onError, which clear done, take the queued callbacks
 * under the lock and post to each. The decoded bitmap is kept only through a weak reference, so
 * later loads reuse it until it is collected.
 */
package image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import ad.engine.AdError;
import ad.engine.ErrorCode;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import storage.CachedData;
import util.ListenerList;
import util.LoadResult;

public final class PendingBitmapLoad implements LoadSession.LoadListener {

    /**
     * Null until the first successful decode; onError leaves it unchanged.
     */
    public WeakReference bitmapRef;

    public final LoadSession entry;

    /**
     * Guarded by lock; replaced with an empty list each time results are handed out.
     */
    public ListenerList listeners;

    public final Object lock;

    public final String url;

    public final Handler handler;

    // true while a load is in progress
    public boolean done;

    public PendingBitmapLoad(LoadSession entry, String url, Handler handler) {
        this.entry = entry;
        this.url = url;
        this.handler = handler;
        this.lock = new Object();
        this.done = false;
        this.bitmapRef = null;
        this.listeners = new ListenerList();
    }

    @Override
    public final void onError(AdError error) {
        ArrayList list;
        synchronized (this.lock) {
            // Clearing done lets the next load start a fresh read instead of joining a finished
            // one.
            this.done = false;
            list = this.listeners.toList();
            this.listeners = new ListenerList();
        }

        Iterator it = list.iterator();
        while (it.hasNext()) {
            ImageLoader.LoadCallback callback = (ImageLoader.LoadCallback) it.next();
            ErrorDelivery delivery = new ErrorDelivery(callback, error);
            this.handler.post(delivery);
        }
    }

    @Override
    public final void onData(CachedData data) {
        LoadResult result;
        try {
            // Decodes the first data.length bytes of the buffer; a null return means those bytes
            // are not a valid image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data.bytes, 0, data.length);
            if (bitmap == null) {
                String message = String.format("BitmapFactory.decodeByteArray return null: URL: %s, Size: %d.", this.url,
                        Integer.valueOf(data.length));
                result = LoadResult.failure(
                        new AdError(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE, message, null, null));
            } else {
                result = LoadResult.success(bitmap);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory on a large image becomes an error result instead of escaping
            // to the notifier.
            String message = String.format("BitmapFactory.decodeByteArray raise OutOfMemoryError: URL: %s, Size: %d.",
                    this.url, Integer.valueOf(data.length));
            result = LoadResult.failure(
                    new AdError(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR, message, e, null));
        }

        if (!result.ok) {
            // Decode failures reach the callbacks through the same path as read failures.
            onError(result.error);
            return;
        }

        ArrayList list;
        synchronized (this.lock) {
            this.done = false;
            // Held weakly, so this cache alone does not keep the bitmap in memory.
            this.bitmapRef = new WeakReference<>((Bitmap) result.value);
            list = this.listeners.toList();
            this.listeners = new ListenerList();
        }

        Iterator it = list.iterator();
        while (it.hasNext()) {
            ImageLoader.LoadCallback callback = (ImageLoader.LoadCallback) it.next();
            Bitmap bitmap = (Bitmap) result.value;
            this.handler.post(new BitmapDelivery(callback, bitmap));
        }
    }

}
