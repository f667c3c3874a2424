// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The live, read-only result of a query: it evaluates the query again when read after the store has
 * changed (and on every read while a write transaction is open), so it reflects later commits.
 * Iterators work on the elements as they were when the iteration began, as Realm's do.
 */
public class RealmResults<E> extends AbstractList<E> {
    final RealmCache cache;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final Predicate<Object> filter;
    private final List<Comparator<Object>> sorts;
    private List<E> evaluated;
    private long evaluatedVersion = -1;

    RealmResults(RealmCache cache, Class<E> clazz, Supplier<List<E>> source, Predicate<Object> filter,
                 List<Comparator<Object>> sorts) {
        this.cache = cache;
        this.clazz = clazz;
        this.source = source;
        this.filter = filter;
        this.sorts = sorts;
    }

    synchronized List<E> evaluate() {
        boolean reusable = cache != null && cache.writer == null;
        long version = cache != null ? cache.version : -1;
        if (reusable && evaluated != null && evaluatedVersion == version) {
            return evaluated;
        }
        List<E> out = new ArrayList<>();
        for (E e : source.get()) {
            if (filter.test(e)) {
                out.add(e);
            }
        }
        for (Comparator<Object> sort : sorts) {
            out.sort(sort);   // stable, so earlier sorts break the ties of later ones
        }
        if (reusable) {
            evaluated = out;
            evaluatedVersion = version;
        }
        return out;
    }

    @Override
    public E get(int location) {
        return evaluate().get(location);
    }

    @Override
    public int size() {
        return evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(evaluate()).iterator();
    }

    public E first() {
        List<E> all = evaluate();
        if (all.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return all.get(0);
    }

    public E last() {
        List<E> all = evaluate();
        if (all.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return all.get(all.size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(cache, clazz, this::evaluate);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<Comparator<Object>> more = new ArrayList<>(sorts);
        more.add(RealmQuery.comparator(clazz, fieldName, sortOrder));
        return new RealmResults<>(cache, clazz, source, filter, more);
    }

    /** Called after each commit to this Realm, and once when an async query has loaded. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (cache == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        cache.addResultsListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (cache != null) {
            cache.removeResultsListener(this, listener);
        }
    }

    public void removeAllChangeListeners() {
        if (cache != null) {
            cache.removeResultsListeners(this);
        }
    }
}
