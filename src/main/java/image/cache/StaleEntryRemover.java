/*
 * Closes and drops disk cache sessions whose file name matches no key still in use. The keys in
 * use are the given set plus the keys of each active CacheSet in cacheSets. Each key's URL is
 * turned into a file name. Every store session whose name is not among them is marked closed, has
 * cleanup posted on its handler, and is removed from the store's map.
 */
package image.cache;

import engine.KeyEncoder;
import model.CacheKey;
import storage.CacheStore;
import util.ListenerList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * 删掉 CacheStore 里不再使用的缓存条目
 */
public final class StaleEntryRemover {
    public ListenerList cacheSets;
    public CacheStore diskCache;

    public StaleEntryRemover(CacheStore diskCache) {
        this.diskCache = diskCache;
        this.cacheSets = new ListenerList();
    }

    /**
     * Synchronized so removal passes do not interleave; the store lock is taken next, and each
     * session lock is nested inside it.
     */
    public final synchronized void removeUnused(HashSet ALL_CACHED_KEYS) {
        HashSet kvs = new HashSet();
        kvs.addAll(ALL_CACHED_KEYS);
        Iterator it = this.cacheSets.toList().iterator();
        while (it.hasNext()) {
            CacheSet next = (CacheSet) it.next();
            if (next.active) {
                // Inactive sets add no keys, so their entries can be removed.
                kvs.addAll(next.entries.keySet());
            }
        }
        CacheStore store = this.diskCache;
        HashSet names = new HashSet();
        Iterator keys = kvs.iterator();
        while (keys.hasNext()) {
            CacheKey key = (CacheKey) keys.next();
            String url = key.url;
            String name = KeyEncoder.encode(url);
            if (name == null) {
                // Fallback when encoding gives null: each non-alphanumeric character becomes an
                // underscore, so a/b.png becomes a_b_png.
                name = url.replaceAll("[^a-zA-Z0-9]", "_");
            }
            names.add(name);
        }
        synchronized (store.lock) {
            Iterator entries = store.sessions.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                if (!names.contains(entry.getKey())) {
                    LoadSession session = (LoadSession) entry.getValue();
                    boolean alreadyClosed;
                    synchronized (session.lock) {
                        alreadyClosed = session.closed;
                        session.closed = true;
                    }
                    // Cleanup is posted only when this pass flips closed from false, so a session
                    // this method closes again is not cleaned twice.
                    if (!alreadyClosed) {
                        session.handler.post(new EntryCleanupTask(session));
                    }
                    // Entries are dropped through the iterator, because removing from the map
                    // directly during this loop would throw ConcurrentModificationException.
                    entries.remove();
                }
            }
        }
    }
}
