/*
 * Bundles the shared parts of the image cache: the config holder, metadata options, stale entry
 * remover, stream writer, chunk listener and change notifier. It adds a lock of its own and a
 * lastTrim time that starts at zero.
 */
package image.cache;

import engine.MetaHolder;
import engine.MetaSource;
import transport.ChunkListener;
import util.ChangeNotifier;
import writer.StreamWriter;

public final class ImageCacheContext {
    public final CacheConfigHolder registry;
    public final MetaHolder options;
    public final StaleEntryRemover manager;
    public final StreamWriter executor;
    public final ChunkListener transport;
    public final ChangeNotifier clock;
    public final Object lock;
    public long lastTrim;

    static {
        ImageCacheContext.class.toString();
    }

    public ImageCacheContext(CacheConfigHolder registry, MetaSource options, StaleEntryRemover manager, StreamWriter executor, ChunkListener transport, ChangeNotifier clock) {
        this.lock = new Object();
        this.lastTrim = 0L;
        this.registry = registry;
        this.options = options;
        this.manager = manager;
        this.executor = executor;
        this.transport = transport;
        this.clock = clock;
    }
}
