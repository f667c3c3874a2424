// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm.internal;

/**
 * Implemented by Realm's generated proxy classes. The stand-in stores the model objects themselves,
 * so no object is ever a proxy and model constructors skip this call.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
