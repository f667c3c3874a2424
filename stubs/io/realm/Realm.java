// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Realm instance over the in-memory store of its configuration. As in Realm, each thread gets one
 * reference-counted instance per configuration, and only one thread at a time can be inside a write
 * transaction. Objects are stored by reference: copyToRealm keeps and returns the object it is given.
 * Listeners are called after each commit (at once on the committing thread, through the Looper on
 * other threads).
 */
public class Realm implements Closeable {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    final RealmCache cache;
    final Thread thread = Thread.currentThread();
    final Looper looper = Looper.myLooper();
    int references;
    private volatile boolean closed;
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();

    Realm(RealmConfiguration configuration, RealmCache cache) {
        this.configuration = configuration;
        this.cache = cache;
    }

    /**
     * Sets the default configuration to "default.realm" in the context's files directory. Realm
     * ignores later calls; here a call with another application (a new Robolectric app in the same
     * JVM) starts that application on its own files directory, and so on an empty store.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != applicationContext) {
            applicationContext = app;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return RealmCache.of(configuration).acquire();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(cache, clazz, () -> cache.table(clazz));
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        cache.begin();
    }

    public void commitTransaction() {
        checkOpen();
        cache.checkInTransaction();
        cache.commit();
    }

    public void cancelTransaction() {
        checkOpen();
        cache.checkInTransaction();
        cache.cancel();
    }

    public boolean isInTransaction() {
        return !closed && cache.writer == Thread.currentThread();
    }

    /** Stores the object itself (and what it links to) and returns it. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        cache.checkInTransaction();
        cache.manage(object);
        return object;
    }

    public void deleteAll() {
        checkOpen();
        cache.checkInTransaction();
        cache.deleteAll();
    }

    /** The store is shared by all instances, so every instance already sees the latest data. */
    public void refresh() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.remove(listener);
    }

    /** Drops one reference; the last one closes the instance and cancels an open transaction. */
    @Override
    public void close() {
        if (closed || !cache.release(this)) {
            return;
        }
        if (cache.writer == Thread.currentThread()) {
            cache.cancel();
        }
        closed = true;
        listeners.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    void notifyChange() {
        for (RealmChangeListener<Realm> listener : listeners) {
            if (closed) {
                return;
            }
            listener.onChange(this);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
