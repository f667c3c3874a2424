// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * A list field of a model. Once its owner is stored it is managed: adding then needs a write
 * transaction and stores the added object too. where() queries the list's current elements; the
 * stand-in also allows it on an unmanaged list.
 */
public class RealmList<E> extends ArrayList<E> {
    transient RealmCache cache;
    transient Class<?> elementClass;

    public RealmList() {
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        return new RealmQuery<>(cache, (Class<E>) elementClass, this::snapshot);
    }

    @Override
    public boolean add(E object) {
        link(object);
        return super.add(object);
    }

    @Override
    public void add(int location, E object) {
        link(object);
        super.add(location, object);
    }

    private void link(E object) {
        RealmCache c = cache;
        if (c == null) {
            return;
        }
        c.checkInTransaction();
        if (object == null && elementClass != null && RealmModel.class.isAssignableFrom(elementClass)) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        if (object instanceof RealmModel) {
            c.manage(object);
        }
    }

    private List<E> snapshot() {
        RealmCache c = cache;
        if (c == null) {
            return new ArrayList<>(this);
        }
        synchronized (c) {
            return new ArrayList<>(this);
        }
    }

    /** Drops every link to a deleted object. */
    void unlink(Object object) {
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i) == object) {
                super.remove(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void restore(Object[] contents) {
        super.clear();
        for (Object o : contents) {
            super.add((E) o);
        }
    }
}
