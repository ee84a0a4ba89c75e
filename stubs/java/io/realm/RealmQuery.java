/*
 * Stand-in for Realm Java's io.realm.RealmQuery, written for this project (see io.realm.Realm):
 * the query operators this app uses, evaluated over the in-memory store. Conditions are ANDed;
 * or() splits the current group, and beginGroup()/endGroup() nest a group as one condition. The
 * sort applies to the whole result wherever it is called in the chain.
 */
package io.realm;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Builds an AND/OR tree of predicates over reflected fields and evaluates it in memory against the
 * rows the Realm instance returns, sorting the matches afterwards.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Schema schema;
    private final Group root = new Group();
    private final Deque<Group> open = new ArrayDeque<>();
    private Field sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.schema = Schema.of(clazz);
        open.push(root);
    }

    /**
     * A query over the objects of existing results: their condition and sort are kept.
     */
    RealmQuery(Realm realm, Class<E> clazz, Predicate base, Field sortField, Sort sortOrder) {
        this(realm, clazz);
        root.add(base);
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        // An unknown field name gives a null Field in this stub, so the query fails only when it
        // is evaluated, with a NullPointerException from reflection; Realm throws
        // IllegalArgumentException as soon as the condition is added.
        final Field f = schema.field(fieldName);
        add(obj -> Objects.equals(Schema.get(f, obj), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        final Field f = schema.field(fieldName);
        add(obj -> Objects.equals(Schema.get(f, obj), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, final String value) {
        final Field f = schema.field(fieldName);
        add(obj -> !Objects.equals(Schema.get(f, obj), value));
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        final Field f = schema.field(fieldName);
        final long time = value.getTime();
        add(obj -> {
            Date v = (Date) Schema.get(f, obj);
            return v != null && v.getTime() > time;
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        final Field f = schema.field(fieldName);
        final long time = value.getTime();
        add(obj -> {
            Date v = (Date) Schema.get(f, obj);
            return v != null && v.getTime() < time;
        });
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        final Field f = schema.field(fieldName);
        final boolean insensitive = casing == Case.INSENSITIVE;
        final String part = insensitive ? value.toLowerCase(Locale.ROOT) : value;
        add(obj -> {
            String v = (String) Schema.get(f, obj);
            if (v == null) {
                return false;
            }
            return (insensitive ? v.toLowerCase(Locale.ROOT) : v).contains(part);
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        open.peek().add(group);
        open.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        open.peek().or();
        return this;
    }

    public RealmQuery<E> endGroup() {
        open.pop();
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = schema.field(fieldName);
        this.sortOrder = sortOrder == null ? Sort.ASCENDING : sortOrder;
        return this;
    }

    /**
     * Live results, loaded now.
     */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, frozen(), sortField, sortOrder, true);
    }

    /**
     * Live results that load on this thread's Looper; listeners added now are called then.
     */
    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        RealmResults<E> results = new RealmResults<>(realm, clazz, frozen(), sortField, sortOrder, false);
        // In this stub the query runs on this thread when the posted task runs; Realm runs async
        // queries on a background thread.
        realm.handler().post(results::completeAsyncLoad);
        return results;
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> rows = evaluate(realm, clazz, frozen(), sortField, sortOrder);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        realm.checkOpen();
        return evaluate(realm, clazz, frozen(), null, null).size();
    }

    public Realm getRealm() {
        return realm;
    }

    // ---- evaluation ----

    interface Predicate {
        boolean test(Object obj);
    }

    private static final Comparator<Object> STRINGS;

    static {
        // In this stub, strings sort with a Spanish-locale Collator; Realm's own string sort does
        // not depend on a locale.
        Collator collator = Collator.getInstance(new Locale("es"));
        STRINGS = (a, b) -> collator.compare((String) a, (String) b);
    }

    /**
     * The objects of the class, as the Realm instance sees them, that match, in sort order (the
     * stored order when unsorted).
     */
    @SuppressWarnings("unchecked")
    static <E> List<E> evaluate(Realm realm, Class<E> clazz, Predicate filter, final Field sortField, Sort sortOrder) {
        List<E> result = new ArrayList<>();
        for (RealmObject obj : realm.rows(clazz)) {
            if (filter.test(obj)) {
                result.add((E) obj);
            }
        }
        if (sortField != null) {
            Comparator<E> byField = (a, b) -> compareValues(Schema.get(sortField, a), Schema.get(sortField, b));
            result.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // nulls first
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            return STRINGS.compare(a, b);
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot sort on a field of type " + a.getClass().getSimpleName());
    }

    private void add(Predicate p) {
        open.peek().add(p);
    }

    /**
     * A copy of the conditions, so later calls on this query do not change results already made.
     */
    private Predicate frozen() {
        return root.copy();
    }

    /**
     * OR of terms, each an AND of conditions. An empty query matches every object.
     */
    static final class Group implements Predicate {
        final List<List<Predicate>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        void add(Predicate p) {
            terms.get(terms.size() - 1).add(p);
        }

        void or() {
            terms.add(new ArrayList<>());
        }

        Group copy() {
            Group g = new Group();
            g.terms.clear();
            for (List<Predicate> term : terms) {
                g.terms.add(Collections.unmodifiableList(new ArrayList<>(term)));
            }
            return g;
        }

        @Override
        public boolean test(Object obj) {
            for (List<Predicate> term : terms) {
                boolean all = true;
                for (Predicate p : term) {
                    if (!p.test(obj)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
