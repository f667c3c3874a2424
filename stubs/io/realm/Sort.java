// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/** Sort order of a query. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
