// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/**
 * The accessor interface Realm's annotation processor generates for app.model.Measurement; the model
 * implements it with plain field reads and writes.
 */
public interface app_model_MeasurementRealmProxyInterface {
    String realmGet$label();
    int realmGet$unit();
    int realmGet$value();
    void realmSet$label(String value);
    void realmSet$unit(int value);
    void realmSet$value(int value);
}
