// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/** Base class of the stored model classes. */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object, or null while it is unmanaged. */
    transient RealmCache realmCache;

    /** Removes this object from its Realm and from the stored RealmLists that link to it. */
    public final void deleteFromRealm() {
        RealmCache cache = realmCache;
        if (cache == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        cache.checkInTransaction();
        cache.delete(this);
    }
}
