// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/**
 * The accessor interface Realm's annotation processor generates for app.model.DiaryEntry; the model
 * implements it with plain field reads and writes.
 */
public interface app_model_DiaryEntryRealmProxyInterface {
    String realmGet$babyId();
    int realmGet$date();
    String realmGet$diary();
    String realmGet$imageUrl();
    long realmGet$createdAt();
    long realmGet$modifiedAt();
    boolean realmGet$deleted();
    int realmGet$mainVersion();
    int realmGet$minorVersion();
    void realmSet$babyId(String value);
    void realmSet$date(int value);
    void realmSet$diary(String value);
    void realmSet$imageUrl(String value);
    void realmSet$createdAt(long value);
    void realmSet$modifiedAt(long value);
    void realmSet$deleted(boolean value);
    void realmSet$mainVersion(int value);
    void realmSet$minorVersion(int value);
}
