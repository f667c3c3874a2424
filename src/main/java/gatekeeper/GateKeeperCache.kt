package gatekeeper

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache for feature gatekeepers. Use [setGateKeepers] to cache gatekeepers. GateKeepers
 * for a client should be cached together. if the cache has any gatekeepers for the provided app id,
 * they will be replaced.
 */
class GateKeeperCache {
    private val cache = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Returns latest cached gatekeepers for an app id.
     * @param appId to look up in the cache.
     * @return the latest set of gatekeepers cached. null if the app id is not found in the cache.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? =
        cache[appId]?.let {
            // Returns a snapshot list. ConcurrentHashMap does not define its order. An app id
            // cached with an empty list gives an empty list, not null.
            it.map { (_, gk) -> gk }
        }

    /**
     * Stores latest gatekeepers for an app id, replacing any gatekeepers already cached for it.
     * @param appId to update in the cache.
     * @param gateKeeperList to map to this app id.
     */
    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // The new map is filled completely before one put replaces the old one, so readers see the
        // old set or the new set, never a partial mix.
        ConcurrentHashMap<String, GateKeeper>().let { gcMap ->
            for (gk in gateKeeperList) {
                // When two gatekeepers share a name, the later one in the list wins.
                gcMap[gk.name] = gk
            }
            cache[appId] = gcMap
        }
    }
}
