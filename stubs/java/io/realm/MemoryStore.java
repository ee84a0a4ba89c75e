/*
 * Part of the stand-in for Realm Java (see io.realm.Realm), written for this project: the
 * in-memory database behind one RealmConfiguration. Committed data is an immutable Snapshot (one
 * list of objects per entity class); a write transaction works on copies of the tables it touches
 * and, on commit, publishes a new Snapshot. One write transaction at a time (a lock, as Realm's
 * write lock). The objects themselves are shared: the stored instance is the managed object.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class MemoryStore {

    private static final Map<String, MemoryStore> STORES = new HashMap<>();

    /**
     * Drops every store: a new application (a new process) starts with an empty database.
     */
    static synchronized void resetAll() {
        STORES.clear();
    }

    static synchronized MemoryStore forConfiguration(RealmConfiguration configuration) {
        MemoryStore store = STORES.get(configuration.getName());
        if (store == null) {
            store = new MemoryStore();
            STORES.put(configuration.getName(), store);
        }
        return store;
    }

    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile Snapshot latest = new Snapshot(0, Collections.<Class<?>, List<RealmObject>>emptyMap());
    /**
     * The open write transaction; only read by the thread holding writeLock.
     */
    private Transaction transaction;
    /**
     * Open Realm instances of Looper threads: each is refreshed on its Looper after a commit.
     */
    final List<Realm> looperInstances = new CopyOnWriteArrayList<>();

    private MemoryStore() {
    }

    Snapshot latest() {
        return latest;
    }

    /**
     * The transaction of the calling thread, or IllegalStateException when it holds none.
     */
    Transaction transaction() {
        if (!writeLock.isHeldByCurrentThread() || transaction == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        return transaction;
    }

    /**
     * Waits for the write lock (another thread's transaction), then opens a transaction on the
     * latest data.
     */
    Transaction begin() {
        writeLock.lock();
        transaction = new Transaction(latest);
        return transaction;
    }

    Snapshot commit() {
        Transaction t = transaction();
        Snapshot committed = t.toSnapshot();
        latest = committed;
        transaction = null;
        writeLock.unlock();
        for (Realm realm : looperInstances) {
            realm.postRefresh();
        }
        return committed;
    }

    /**
     * Rolls back: the tables are dropped and the field values every stored object had at the
     * start are put back.
     */
    void cancel() {
        Transaction t = transaction();
        t.rollback();
        transaction = null;
        writeLock.unlock();
    }

    void delete(RealmObject obj) {
        Transaction t = transaction();
        List<RealmObject> table = t.table(obj.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == obj) {
                table.remove(i);
                t.modifications++;
                return;
            }
        }
        throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
    }

    /**
     * Committed data: never changed once published.
     */
    static final class Snapshot {
        final long version;
        private final Map<Class<?>, List<RealmObject>> tables;

        Snapshot(long version, Map<Class<?>, List<RealmObject>> tables) {
            this.version = version;
            this.tables = tables;
        }

        List<RealmObject> rows(Class<?> type) {
            List<RealmObject> rows = tables.get(type);
            return rows == null ? Collections.<RealmObject>emptyList() : rows;
        }
    }

    static final class Transaction {
        private final Snapshot base;
        private final Map<Class<?>, List<RealmObject>> working = new HashMap<>();
        private final Map<RealmObject, Object[]> before = new IdentityHashMap<>();
        /**
         * Counts inserts and deletes, so live results of the writing thread see them at once.
         */
        int modifications;

        Transaction(Snapshot base) {
            this.base = base;
            for (List<RealmObject> table : base.tables.values()) {
                for (RealmObject obj : table) {
                    before.put(obj, Schema.of(obj.getClass()).read(obj));
                }
            }
        }

        /**
         * The table as this transaction sees it.
         */
        List<RealmObject> rows(Class<?> type) {
            List<RealmObject> rows = working.get(type);
            return rows != null ? rows : base.rows(type);
        }

        /**
         * The table, copied for writing on first use.
         */
        List<RealmObject> table(Class<?> type) {
            List<RealmObject> rows = working.get(type);
            if (rows == null) {
                rows = new ArrayList<>(base.rows(type));
                working.put(type, rows);
            }
            return rows;
        }

        Snapshot toSnapshot() {
            Map<Class<?>, List<RealmObject>> tables = new HashMap<>(base.tables);
            for (Map.Entry<Class<?>, List<RealmObject>> e : working.entrySet()) {
                tables.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            return new Snapshot(base.version + 1, Collections.unmodifiableMap(tables));
        }

        void rollback() {
            for (Map.Entry<RealmObject, Object[]> e : before.entrySet()) {
                Schema.of(e.getKey().getClass()).write(e.getKey(), e.getValue());
            }
            working.clear();
        }
    }
}
