// Stand-in for Realm (io.realm): in-memory object store; the native library can't load on the JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions on the objects of a class, a RealmList or a RealmResults. Conditions are ANDed; or()
 * splits the current group into alternatives, and beginGroup()/endGroup() nest, so
 * "a, b, or(), c" means (a AND b) OR c. Field names are checked against the model class when it is
 * known. Later sort() calls take precedence over earlier ones, which break ties.
 */
public class RealmQuery<E> {
    private final RealmCache cache;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    /** Each group is a list of alternatives; each alternative is a list of ANDed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    RealmQuery(RealmCache cache, Class<E> clazz, Supplier<List<E>> source) {
        this.cache = cache;
        this.clazz = clazz;
        this.source = source;
        groups.push(newGroup());
    }

    // region conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, String.class, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        // An empty values array matches nothing here, unlike Realm, which throws
        // IllegalArgumentException when no values are given.
        return condition(fieldName, Number.class, v -> {
            for (Integer x : values) {
                if (same(v, x, Case.SENSITIVE)) return true;
            }
            return false;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, Number.class, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, Number.class, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, Boolean.class, v -> same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, String.class, v -> !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, Number.class, v -> !same(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, value) <= 0);
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, int from, int to) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, from) >= 0 && compareNumbers(v, to) <= 0);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return condition(fieldName, Number.class, v -> v != null && compareNumbers(v, from) >= 0 && compareNumbers(v, to) <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null 'value' required.");
        }
        return condition(fieldName, String.class, v -> v != null && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Missing left-parenthesis before right-parenthesis");
        }
        Predicate<Object> group = freeze(groups.pop());
        current().add(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    /** Conditions are ANDed anyway; this only reads better. */
    public RealmQuery<E> and() {
        return this;
    }

    // endregion

    // region sort and find

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sorts.add(comparator(clazz, fieldName, sortOrder));
        return this;
    }

    /** The first field decides; each later one breaks ties of the ones before it. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> combined = comparator(clazz, fieldNames[0], sortOrders[0]);
        for (int i = 1; i < fieldNames.length; i++) {
            combined = combined.thenComparing(comparator(clazz, fieldNames[i], sortOrders[i]));
        }
        sorts.add(combined);
        return this;
    }

    /** Live results: they evaluate this query again whenever the store has changed. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(cache, clazz, source, freeze(root()), new ArrayList<>(sorts));
    }

    /** Like findAll; the listeners of the results are called once the results are "loaded". */
    public RealmResults<E> findAllAsync() {
        Looper looper = Looper.myLooper();
        if (cache == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        if (looper == null) {
            throw new IllegalStateException("Async query cannot be created on current thread. Realm cannot be automatically updated on a thread without a looper.");
        }
        // The query is not run on a background thread, unlike in Realm. It is built here like
        // findAll, and only the listener call is posted to the Looper.
        RealmResults<E> results = findAll();
        new Handler(looper).post(() -> cache.notifyResults(results));
        return results;
    }

    public E findFirst() {
        List<E> all = findAll().evaluate();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().evaluate().size();
    }

    // endregion

    // region helpers

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private List<Predicate<Object>> current() {
        List<List<Predicate<Object>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private List<List<Predicate<Object>>> root() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing right-parenthesis");
        }
        return groups.peek();
    }

    /** A copy of the group as one condition, unaffected by later calls on this query. */
    private static Predicate<Object> freeze(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        for (List<Predicate<Object>> alternative : group) {
            alternatives.add(new ArrayList<>(alternative));
        }
        return o -> {
            for (List<Predicate<Object>> alternative : alternatives) {
                boolean all = true;
                for (Predicate<Object> p : alternative) {
                    if (!p.test(o)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        };
    }

    private RealmQuery<E> condition(String fieldName, Class<?> kind, Predicate<Object> test) {
        checkField(clazz, fieldName, kind);
        current().add(o -> test.test(RealmCache.value(o, fieldName)));
        return this;
    }

    /** Realm rejects unknown fields and values of the wrong type when the query is built. */
    private static void checkField(Class<?> clazz, String fieldName, Class<?> kind) {
        if (clazz == null) {
            return;
        }
        Field field = RealmCache.field(clazz, fieldName);
        Class<?> type = field.getType();
        boolean ok = kind == null
                || (kind == Number.class ? Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class && type != char.class)
                : kind == Boolean.class ? type == boolean.class || type == Boolean.class
                : kind.isAssignableFrom(type));
        if (!ok) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + kind.getSimpleName()
                    + ", expected " + type.getSimpleName() + ".");
        }
    }

    static Comparator<Object> comparator(Class<?> clazz, String fieldName, Sort sortOrder) {
        checkField(clazz, fieldName, null);
        Comparator<Object> ascending = (a, b) -> compareValues(RealmCache.value(a, fieldName), RealmCache.value(b, fieldName));
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers(a, (Number) b);
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean same(Object fieldValue, Object value, Case casing) {
        if (value == null || fieldValue == null) {
            return value == fieldValue;
        }
        if (value instanceof Number) {
            return compareNumbers(fieldValue, (Number) value) == 0;
        }
        if (value.getClass() != fieldValue.getClass()) {
            throw new IllegalArgumentException("Type mismatch: " + fieldValue.getClass().getSimpleName() + " field, "
                    + value.getClass().getSimpleName() + " value.");
        }
        return casing == Case.INSENSITIVE ? ((String) value).equalsIgnoreCase((String) fieldValue) : value.equals(fieldValue);
    }

    private static int compareNumbers(Object fieldValue, Number value) {
        if (!(fieldValue instanceof Number)) {
            throw new IllegalArgumentException("Type mismatch: " + fieldValue.getClass().getSimpleName() + " field is not numeric.");
        }
        Number n = (Number) fieldValue;
        if (integral(n) && integral(value)) {
            return Long.compare(n.longValue(), value.longValue());
        }
        return Double.compare(n.doubleValue(), value.doubleValue());
    }

    private static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    // endregion
}
