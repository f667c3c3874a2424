/*
 * Bundles a name-keyed map and an id-keyed map with a config bundle, keeping the caller's maps
 * rather than copies.
 */
package ad.engine;

import java.util.HashMap;
import java.util.Map;

import storage.ConfigBundle;

public final class ResourceMaps {
    public final Map nameIndex;
    public final Map idIndex;
    public final ConfigBundle store;

    public ResourceMaps(HashMap nameIndex, HashMap idIndex, ConfigBundle store) {
        this.nameIndex = nameIndex;
        this.idIndex = idIndex;
        this.store = store;
    }
}
