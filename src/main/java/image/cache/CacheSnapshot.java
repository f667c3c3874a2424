/*
 * Holds one cache state: the cache data, the config bundle it was built with, and its creation
 * time in milliseconds.
 */
package image.cache;

import config.ConfigBundle;
import ad.engine.CacheData;

public final class CacheSnapshot {

    public final CacheData data;
    public final ConfigBundle info;
    public final long time;

    public CacheSnapshot(CacheData data, ConfigBundle info, long time) {
        this.data = data;
        this.info = info;
        this.time = time;
    }
}
