/*
 * Maps cache keys to load sessions and carries an active flag; StaleEntryRemover keeps the keys of
 * active sets. getEntry returns null for an unknown key.
 */
package image.cache;

import model.CacheKey;

import java.util.HashMap;
import java.util.Map;

public final class CacheSet {
    public final Map entries;
    public boolean active;

    public CacheSet(HashMap entries) {
        this.entries = entries;
        this.active = true;
    }

    public final LoadSession getEntry(CacheKey key) {
        return (LoadSession) this.entries.get(key);
    }
}
