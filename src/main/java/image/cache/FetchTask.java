/*
 * Prepares a session's write cache by writing an empty byte array to its file, then marks the
 * session enabled and reports completion to the stream listener. A closed session or a failed
 * write reports an error instead and leaves enabled unchanged. Load listeners that queued while
 * the session was not yet enabled are then served by posting a ListenerNotifier.
 */
package image.cache;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import storage.CacheStorage;
import storage.FileCacheHandle;
import storage.FileCacheStorage;
import util.LoadResult;

public final class FetchTask implements Runnable {
    public final LoadSession entry;
    public final LoadSession.StreamListener listener;

    public FetchTask(LoadSession entry, LoadSession.StreamListener listener) {
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public final void run() {
        LoadSession session;
        synchronized (this.entry.lock) {
            session = this.entry;
            if (session.closed) {
                this.listener.onError(new AdError(ErrorCode.CACHE_PREPARE_CLOSED));
                return;
            }
        }
        FileCacheHandle handle = (FileCacheHandle) session.writeCache;
        CacheStorage storage = handle.storage;
        String name = handle.name;
        byte[] bytes = new byte[0];
        LoadResult result = ((FileCacheStorage) storage).write(name, bytes);
        if (!result.ok) {
            this.listener.onError(result.error);
            return;
        }

        boolean hasListeners;
        synchronized (this.entry.lock) {
            // Listeners are checked in the same locked block that sets enabled. A listener added
            // after this sees enabled in ImageLoader.load and posts its own notifier, so none is
            // left waiting.
            hasListeners = !this.entry.listeners.isEmpty();
            this.entry.enabled = true;
        }
        this.listener.onComplete();
        if (hasListeners) {
            LoadSession target = this.entry;
            target.handler.post(new ListenerNotifier(target));
        }
    }
}
