/*
 * Builds a new snapshot from an old one. Records whose keys are in allowed are moved out into
 * filtered, and added records are appended. additions is merged into the record map, and map
 * entries whose key no longer belongs to any record are dropped. For example, records keyed A and
 * B with allowed = [B] and one added record C leave records A, C, and a map entry for B is
 * removed. The result carries the given metadata, the config stamp and the current time.
 */
package image.cache;

import config.ConfigBundle;
import ad.engine.CacheData;
import model.CacheRecord;
import model.RecordKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SnapshotBuilder {
    public final List filtered;
    public final List allowed;
    public final Map metadata;
    public final ImageCacheContext context;
    public final List added;
    public final Map additions;
    public final ConfigBundle stamp;

    public SnapshotBuilder(ImageCacheContext context, ArrayList filtered, ArrayList allowed, List added,
            HashMap additions, HashMap metadata, ConfigBundle stamp) {
        this.context = context;
        this.filtered = filtered;
        this.allowed = allowed;
        this.added = added;
        this.additions = additions;
        this.metadata = metadata;
        this.stamp = stamp;
    }

    public final CacheSnapshot rebuild(CacheSnapshot snapshot) {
        // Working on copies leaves the old snapshot's list and map untouched.
        ArrayList records = new ArrayList(snapshot.data.records);
        HashMap map = new HashMap(snapshot.data.recordMap);
        // filtered is shared output; clearing it first means it holds only this call's removals.
        this.filtered.clear();
        for (CacheRecord rec : (ArrayList<CacheRecord>) records) {
            if (this.allowed.contains(rec.key)) {
                this.filtered.add(rec);
            }
        }

        // removeAll uses equals on records, so every copy of a filtered record is removed,
        // duplicates included.
        records.removeAll(this.filtered);
        records.addAll(this.added);
        map.putAll(this.additions);
        HashSet keys = new HashSet();
        for (CacheRecord rec2 : (ArrayList<CacheRecord>) records) {
            keys.add(rec2.key);
        }
        // Stale keys are collected first and removed afterwards, because removing from the map
        // while walking its key set would throw ConcurrentModificationException.
        ArrayList staleKeys = new ArrayList();
        for (RecordKey key : (Set<RecordKey>) map.keySet()) {
            if (!keys.contains(key)) {
                staleKeys.add(key);
            }
        }

        for (RecordKey staleKey : (ArrayList<RecordKey>) staleKeys) {
            map.remove(staleKey);
        }
        long currentTimeMillis = System.currentTimeMillis();
        return new CacheSnapshot(new CacheData(records, map, this.metadata), this.stamp, currentTimeMillis);
    }
}
