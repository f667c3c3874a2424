// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/** Marker for classes Realm can store; RealmObject implements it. */
public interface RealmModel {
}
