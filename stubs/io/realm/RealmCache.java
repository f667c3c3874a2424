// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per configuration path: the stored objects by class (held by reference), the
 * RealmLists of stored objects, one Realm instance per thread (reference counted, as Realm does),
 * the write lock and the change listeners of RealmResults.
 */
final class RealmCache {
    private static final Map<String, RealmCache> CACHES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Set<RealmList<?>> lists = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Thread, Realm> realms = new HashMap<>();
    private final List<Registration> resultsListeners = new ArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped by every commit and cancel, so RealmResults know when to evaluate again. */
    volatile long version;
    /** The thread inside a write transaction, or null. */
    volatile Thread writer;
    private Snapshot snapshot;

    private RealmCache(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    static synchronized RealmCache of(RealmConfiguration configuration) {
        return CACHES.computeIfAbsent(configuration.getPath(), p -> new RealmCache(configuration));
    }

    // region instances

    synchronized Realm acquire() {
        Realm realm = realms.get(Thread.currentThread());
        if (realm == null) {
            realm = new Realm(configuration, this);
            realms.put(realm.thread, realm);
        }
        realm.references++;
        return realm;
    }

    /** True when this was the instance's last reference. */
    synchronized boolean release(Realm realm) {
        if (--realm.references > 0) {
            return false;
        }
        realms.remove(realm.thread);
        return true;
    }

    // endregion

    // region transactions

    void begin() {
        // The lock is reentrant, so a second begin on the thread that is already writing gets
        // through and replaces the snapshot, unlike Realm, which throws IllegalStateException when
        // a write transaction is already open.
        writeLock.lock();
        synchronized (this) {
            writer = Thread.currentThread();
            snapshot = new Snapshot();
        }
    }

    void commit() {
        synchronized (this) {
            snapshot = null;
            writer = null;
            version++;
        }
        // On a thread that holds no transaction this throws IllegalMonitorStateException, after
        // writer and version have already been changed, where Realm throws IllegalStateException.
        writeLock.unlock();
        notifyListeners();
    }

    /** Puts back the objects, field values and list contents seen at begin. */
    void cancel() {
        synchronized (this) {
            // Without an open transaction the snapshot is null and this throws
            // NullPointerException, where Realm throws IllegalStateException.
            snapshot.restore();
            snapshot = null;
            writer = null;
            version++;
        }
        writeLock.unlock();
    }

    void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // endregion

    // region objects

    /** Stores the object and, as Realm's copy does, the objects its fields and RealmLists link to. */
    synchronized void manage(Object object) {
        if (!(object instanceof RealmObject)) {
            throw new IllegalArgumentException("Only RealmObject subclasses can be stored: " + object.getClass().getName());
        }
        RealmObject model = (RealmObject) object;
        if (model.realmCache == this) {
            return;
        }
        // The instance passed in becomes managed itself, unlike Realm's copy, which leaves the
        // given object unmanaged and returns a separate managed copy.
        model.realmCache = this;
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(model);
        for (Field field : fields(object.getClass()).values()) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                manage(value);
            } else if (value instanceof RealmList) {
                bind((RealmList<?>) value, elementClass(field));
            }
        }
    }

    private void bind(RealmList<?> list, Class<?> elementClass) {
        list.cache = this;
        list.elementClass = elementClass;
        lists.add(list);
        for (Object element : list.toArray()) {
            if (element instanceof RealmModel) {
                manage(element);
            }
        }
    }

    /** Removes the object from the store and from every stored RealmList that links to it. */
    synchronized void delete(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.removeIf(o -> o == object);
        }
        // The deleted object keeps its field values and can still be read, unlike Realm, where
        // reading a deleted object throws IllegalStateException.
        object.realmCache = null;
        for (RealmList<?> list : lists) {
            list.unlink(object);
        }
        for (Field field : fields(object.getClass()).values()) {
            Object value = read(field, object);
            if (value instanceof RealmList && lists.remove(value)) {
                ((RealmList<?>) value).cache = null;
            }
        }
    }

    synchronized void deleteAll() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                object.realmCache = null;
            }
        }
        for (RealmList<?> list : lists) {
            list.cache = null;
        }
        tables.clear();
        lists.clear();
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> table(Class<E> clazz) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
    }

    // endregion

    // region fields

    /** The stored fields of a model class and its superclasses: not static, not transient. */
    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> out = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, transient and synthetic fields are skipped, so fields marked
                    // with Realm's @Ignore annotation are stored and snapshotted too, unlike
                    // Realm, which does not store them.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || out.containsKey(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    out.put(f.getName(), f);
                }
            }
            return out;
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return field;
    }

    static Object value(Object object, String name) {
        return read(field(object.getClass(), name), object);
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> elementClass(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    // endregion

    // region listeners

    synchronized void addResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        resultsListeners.add(new Registration(results, listener));
    }

    synchronized void removeResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        resultsListeners.removeIf(r -> r.results == results && r.listener == listener);
    }

    synchronized void removeResultsListeners(RealmResults<?> results) {
        resultsListeners.removeIf(r -> r.results == results);
    }

    /** Calls the listeners of one RealmResults, e.g. when an async query has loaded. */
    void notifyResults(RealmResults<?> results) {
        for (Registration r : registrations()) {
            if (r.results == results) {
                r.fire();
            }
        }
    }

    /**
     * After a commit every open Realm and every RealmResults with listeners is told: at once on the
     * committing thread, through its Looper on another thread, not at all on a thread without one.
     */
    private void notifyListeners() {
        List<Realm> open;
        synchronized (this) {
            open = new ArrayList<>(realms.values());
        }
        for (Realm realm : open) {
            deliver(realm.thread, realm.looper, realm::notifyChange);
        }
        for (Registration r : registrations()) {
            deliver(r.thread, r.looper, r::fire);
        }
    }

    private synchronized List<Registration> registrations() {
        return new ArrayList<>(resultsListeners);
    }

    static void deliver(Thread owner, Looper looper, Runnable call) {
        if (owner == Thread.currentThread()) {
            call.run();
        } else if (looper != null) {
            new Handler(looper).post(call);
        }
    }

    private final class Registration {
        final RealmResults<?> results;
        final RealmChangeListener<?> listener;
        final Thread thread = Thread.currentThread();
        final Looper looper = Looper.myLooper();

        Registration(RealmResults<?> results, RealmChangeListener<?> listener) {
            this.results = results;
            this.listener = listener;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void fire() {
            synchronized (RealmCache.this) {
                if (!resultsListeners.contains(this)) {
                    return;
                }
            }
            ((RealmChangeListener) listener).onChange(results);
        }
    }

    // endregion

    /** The state a cancelled transaction returns to. */
    private final class Snapshot {
        final Map<Class<?>, List<RealmObject>> savedTables = new LinkedHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        final Map<RealmList<?>, Object[]> contents = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (RealmObject object : e.getValue()) {
                    List<Object> fieldValues = new ArrayList<>();
                    for (Field f : fields(object.getClass()).values()) {
                        fieldValues.add(read(f, object));
                    }
                    values.put(object, fieldValues.toArray());
                }
            }
            for (RealmList<?> list : lists) {
                contents.put(list, list.toArray());
            }
        }

        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!values.containsKey(object)) {
                        object.realmCache = null;
                    }
                }
            }
            for (RealmList<?> list : lists) {
                if (!contents.containsKey(list)) {
                    list.cache = null;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                RealmObject object = e.getKey();
                int i = 0;
                for (Field f : fields(object.getClass()).values()) {
                    try {
                        f.set(object, e.getValue()[i++]);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                object.realmCache = RealmCache.this;
            }
            lists.clear();
            for (Map.Entry<RealmList<?>, Object[]> e : contents.entrySet()) {
                e.getKey().restore(e.getValue());
                e.getKey().cache = RealmCache.this;
                lists.add(e.getKey());
            }
        }
    }
}
