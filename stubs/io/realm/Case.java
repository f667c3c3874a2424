// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

/** Whether string conditions compare letter case. */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
