// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/**
 * The accessor interface Realm's annotation processor generates for app.model.SyncData; the model
 * implements it with plain field reads and writes.
 */
public interface app_model_SyncDataRealmProxyInterface {
    String realmGet$userId();
    String realmGet$data();
    long realmGet$createdAt();
    long realmGet$modifiedAt();
    int realmGet$mainVersion();
    int realmGet$minorVersion();
    void realmSet$userId(String value);
    void realmSet$modifiedAt(long value);
    void realmSet$mainVersion(int value);
    void realmSet$minorVersion(int value);
}
