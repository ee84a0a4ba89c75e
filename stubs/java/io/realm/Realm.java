/*
 * Stand-in for Realm Java's io.realm API, written for this project: an in-memory object store
 * with only the members this app calls. Realm's engine is Android-native (and needs a Gradle
 * bytecode transformer), so it cannot run on the JVM.
 *
 * How it behaves:
 * - Realm.init(Context) starts an empty database for each new application (a new process).
 * - getDefaultInstance() returns the calling thread's cached instance and counts references;
 *   close() releases one, and the last one closes the instance (later use of it throws).
 * - Entities extend RealmObject; the objects returned by createObject / copyToRealmOrUpdate /
 *   queries are the stored instances, so setters called in a write transaction change the data.
 *   cancelTransaction() puts back the values every stored object had when the transaction began.
 * - Write transactions are serialised (one at a time). executeTransactionAsync runs on a background
 *   thread and posts onSuccess / onError to the caller's Looper.
 * - An instance on a Looper thread sees other threads' commits when its Looper runs the refresh
 *   posted by the commit (as Realm does); live RealmResults then re-run their query and their
 *   change listeners are called when their objects or field values changed.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    private static final String TAG = "Realm";

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> CACHED = new ThreadLocal<>();
    private static ExecutorService asyncExecutor;

    private final MemoryStore store;
    private final Handler handler;
    private int references;
    private boolean closed;
    private boolean inTransaction;
    /**
     * The committed data this instance sees (Looper threads only; others always see the latest).
     */
    private MemoryStore.Snapshot view;
    /**
     * Results with change listeners, kept until the instance closes.
     */
    private final List<RealmResults<?>> observed = new ArrayList<>();

    private Realm(MemoryStore store) {
        this.store = store;
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
        this.view = store.latest();
        if (handler != null) {
            store.looperInstances.add(this);
        }
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (app != applicationContext) {
            applicationContext = app;
            MemoryStore.resetAll();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            configuration = defaultConfiguration;
        }
        return acquire(MemoryStore.forConfiguration(configuration));
    }

    private static Realm acquire(MemoryStore store) {
        Realm realm = CACHED.get();
        if (realm == null || realm.closed || realm.store != store) {
            realm = new Realm(store);
            CACHED.set(realm);
        }
        realm.references++;
        return realm;
    }

    private static synchronized ExecutorService asyncExecutor() {
        if (asyncExecutor == null) {
            asyncExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "realm-async-transaction");
                t.setDaemon(true);
                return t;
            });
        }
        return asyncExecutor;
    }

    @Override
    public void close() {
        if (closed) {
            Log.w(TAG, "Realm has been closed already.");
            return;
        }
        if (--references > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.looperInstances.remove(this);
        for (RealmResults<?> results : observed) {
            results.dropListeners();
        }
        observed.clear();
        if (CACHED.get() == this) {
            CACHED.remove();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed while not in a write transaction.");
        }
        inTransaction = false;
        view = store.commit();
    }

    public void cancelTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Can't cancel a non existing write transaction.");
        }
        inTransaction = false;
        store.cancel();
        view = store.latest();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        checkOpen();
        asyncExecutor().execute(() -> {
            Throwable failure = null;
            Realm realm = acquire(store);
            try {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
            } catch (Throwable e) {
                failure = e;
                if (realm.inTransaction) {
                    realm.cancelTransaction();
                }
            } finally {
                realm.close();
            }
            final Throwable error = failure;
            if (error != null && onError == null) {
                Log.e(TAG, "Async transaction failed", error);
            }
            if (handler != null) {
                // Posted after the refresh that the commit posted, so the caller already sees the
                // new data when onSuccess runs.
                handler.post(() -> {
                    if (error == null) {
                        if (onSuccess != null) {
                            onSuccess.onSuccess();
                        }
                    } else if (onError != null) {
                        onError.onError(error);
                    }
                });
            }
        });
        return new RealmAsyncTask();
    }

    /**
     * Creates and stores a new object with the given primary key; the key must not exist yet.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Schema schema = Schema.of(clazz);
        MemoryStore.Transaction t = store.transaction();
        List<RealmObject> table = t.table(clazz);
        if (schema.find(table, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
        }
        RealmObject obj = schema.newInstance();
        Schema.set(schema.primaryKey, obj, primaryKeyValue);
        obj.realmStore = store;
        table.add(obj);
        t.modifications++;
        return (E) obj;
    }

    /**
     * Stores the object by its primary key: an object already managed is returned as it is; else
     * the stored object with the same key gets this object's field values, or a new stored copy is
     * made. Linked objects and lists are stored the same way. Returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return upsert(store.transaction(), object);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends RealmObject> E upsert(MemoryStore.Transaction t, E object) {
        Schema schema = Schema.of(object.getClass());
        List<RealmObject> table = t.table(object.getClass());
        for (RealmObject o : table) {
            if (o == object) {
                return object;
            }
        }
        RealmObject target = schema.find(table, schema.key(object));
        boolean created = target == null;
        if (created) {
            target = schema.newInstance();
            target.realmStore = store;
        }
        for (Field f : schema.fields) {
            Object value = Schema.get(f, object);
            if (value instanceof RealmObject) {
                value = upsert(t, (RealmObject) value);
            } else if (value instanceof List) {
                RealmList copy = new RealmList();
                for (Object element : (List<?>) value) {
                    copy.add(element instanceof RealmObject ? upsert(t, (RealmObject) element) : element);
                }
                Object current = Schema.get(f, target);
                if (current instanceof List && current != value) {
                    ((List) current).clear();
                    ((List) current).addAll(copy);
                    continue;
                }
                value = copy;
            }
            Schema.set(f, target, value);
        }
        schema.initLists(target);
        if (created) {
            table.add(target);
        }
        t.modifications++;
        return (E) target;
    }

    /**
     * Deletes every stored object of the class.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        MemoryStore.Transaction t = store.transaction();
        t.table(clazz).clear();
        t.modifications++;
    }

    // ---- used by RealmQuery / RealmResults ----

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    boolean isClosed() {
        return closed;
    }

    Handler handler() {
        return handler;
    }

    /**
     * The table as this instance sees it now.
     */
    List<RealmObject> rows(Class<?> clazz) {
        if (inTransaction) {
            return store.transaction().rows(clazz);
        }
        return currentView().rows(clazz);
    }

    /**
     * Changes whenever the data this instance sees may have changed (used to re-run live queries).
     */
    Object stateKey() {
        return inTransaction ? store.transaction() : currentView();
    }

    int stateModifications() {
        return inTransaction ? store.transaction().modifications : 0;
    }

    private MemoryStore.Snapshot currentView() {
        if (handler == null) {
            view = store.latest();
        }
        return view;
    }

    void observe(RealmResults<?> results) {
        for (RealmResults<?> r : observed) {
            if (r == results) {
                return;
            }
        }
        observed.add(results);
    }

    /**
     * Called from the thread that committed: the refresh runs on this instance's Looper.
     */
    void postRefresh() {
        handler.post(this::refresh);
    }

    private void refresh() {
        if (closed) {
            return;
        }
        if (!inTransaction) {
            view = store.latest();
        }
        for (RealmResults<?> results : new ArrayList<>(observed)) {
            results.notifyIfChanged();
        }
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
