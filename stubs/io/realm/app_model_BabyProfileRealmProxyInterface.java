// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/**
 * The accessor interface Realm's annotation processor generates for app.model.BabyProfile; the model
 * implements it with plain field reads and writes.
 */
public interface app_model_BabyProfileRealmProxyInterface {
    String realmGet$name();
    String realmGet$title();
    int realmGet$unitCode();
    int realmGet$firstVersion();
    int realmGet$secondVersion();
    void realmSet$name(String value);
    void realmSet$title(String value);
    void realmSet$unitCode(int value);
    void realmSet$firstVersion(int value);
    void realmSet$secondVersion(int value);
}
