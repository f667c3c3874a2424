/*
 * Keeps the current cache snapshot next to a lock object. It also keeps a list that starts out
 * holding that first snapshot, and a separate list of config listeners that addListener appends
 * to.
 */
package image.cache;

import util.ListenerList;

/**
 * 持有 CacheSnapshot 的状态容器
 */
public final class CacheConfigHolder {

    public final Object lock;
    public ListenerList snapshotListeners;
    public ListenerList snapshots;
    public CacheSnapshot snapshot;

    public CacheConfigHolder(CacheSnapshot snapshot) {
        this.lock = new Object();
        this.snapshot = snapshot;
        this.snapshots = new ListenerList();
        this.snapshots.add(snapshot);
        this.snapshotListeners = new ListenerList();
    }

    public final void addListener(ConfigListener listener) {
        this.snapshotListeners.add(listener);
    }
}
