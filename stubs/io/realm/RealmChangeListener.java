// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/** Called after a write transaction commits, with the Realm or RealmResults it was added to. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
