/*
 * Serves every load listener waiting on a session. Under the session lock it takes the whole
 * listener list. Outside the lock it fails each listener with a read-closed error if the session
 * is closed. Otherwise it reads the cache file once and gives the same data, or the same read
 * error, to each listener.
 */
package image.cache;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import storage.CacheStorage;
import storage.CachedData;
import storage.FileCacheHandle;
import storage.FileCacheStorage;
import util.LoadResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListenerNotifier implements Runnable {

    public final LoadSession entry;

    public ListenerNotifier(LoadSession entry) {
        this.entry = entry;
    }

    @Override
    public final void run() {
        List listeners;
        boolean closed;
        synchronized (entry.lock) {
            LoadSession session = entry;
            listeners = session.listeners;
            closed = session.closed;
            if (listeners.isEmpty()) {
                // Nothing is waiting, so return before any file read.
                return;
            }
            // A fresh list lets listeners that arrive during the read queue up for a later
            // notifier instead of being lost.
            entry.listeners = new ArrayList();
        }

        if (closed) {
            Iterator it = listeners.iterator();

            while (it.hasNext()) {
                ((LoadSession.LoadListener) it.next()).onError(new AdError(ErrorCode.CACHE_READ_CLOSED));
            }

        } else {
            FileCacheHandle handle = (FileCacheHandle) entry.readCache;
            CacheStorage storage = handle.storage;
            String name = handle.name;
            LoadResult result = ((FileCacheStorage) storage).read(name);

            Iterator it;
            if (result.ok) {
                it = listeners.iterator();

                while (it.hasNext()) {
                    ((LoadSession.LoadListener) it.next()).onData((CachedData) result.value);
                }

            } else {
                it = listeners.iterator();

                while (it.hasNext()) {
                    ((LoadSession.LoadListener) it.next()).onError(result.error);
                }

            }
        }
    }
}
