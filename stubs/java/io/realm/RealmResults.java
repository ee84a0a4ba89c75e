/*
 * Stand-in for Realm Java's io.realm.RealmResults, written for this project (see io.realm.Realm):
 * a live, read-only list of the objects matching a query. It re-runs its query whenever the data
 * its Realm instance sees has changed. Iteration works on a snapshot, so objects may be changed
 * while iterating. Change listeners run on the Looper of the Realm's thread: once when async
 * results have loaded, then after each commit that changed the list or a field of its objects.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Predicate filter;
    private final Field sortField;
    private final Sort sortOrder;
    private boolean loaded;
    private List<E> rows = Collections.emptyList();
    private Object rowsKey;
    private int rowsModifications;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * What the listeners last saw: the objects and their field values.
     */
    private List<E> delivered;
    private List<Object[]> deliveredValues;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Predicate filter, Field sortField, Sort sortOrder, boolean loaded) {
        this.realm = realm;
        this.clazz = clazz;
        this.filter = filter;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.loaded = loaded;
    }

    private List<E> rows() {
        if (!loaded) {
            return rows;
        }
        Object key = realm.stateKey();
        int modifications = realm.stateModifications();
        if (key != rowsKey || modifications != rowsModifications) {
            rows = RealmQuery.evaluate(realm, clazz, filter, sortField, sortOrder);
            rowsKey = key;
            rowsModifications = modifications;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    /**
     * A query over these results' objects (their condition and sort are kept).
     */
    public RealmQuery<E> where() {
        realm.checkOpen();
        return new RealmQuery<>(realm, clazz, filter, sortField, sortOrder);
    }

    /**
     * Deletes the matching objects from the store; needs a write transaction. True when something
     * was deleted.
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> matches = RealmQuery.evaluate(realm, clazz, filter, null, null);
        for (E obj : matches) {
            ((RealmObject) obj).deleteFromRealm();
        }
        return !matches.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.checkOpen();
        if (loaded && delivered == null) {
            remember(rows());
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        realm.observe(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /**
     * The objects' stored fields as a JSON array.
     */
    public String asJSON() {
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        for (E obj : rows()) {
            array.add(gson.toJsonTree(obj, obj.getClass()));
        }
        return array.toString();
    }

    // ---- called by Realm / RealmQuery on the Realm's Looper ----

    void completeAsyncLoad() {
        if (loaded || realm.isClosed()) {
            return;
        }
        loaded = true;
        remember(rows());
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    void notifyIfChanged() {
        if (!loaded || listeners.isEmpty()) {
            return;
        }
        List<E> now = rows();
        if (delivered != null && !changed(now)) {
            return;
        }
        remember(now);
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    void dropListeners() {
        listeners.clear();
    }

    private boolean changed(List<E> now) {
        if (now.size() != delivered.size()) {
            return true;
        }
        for (int i = 0; i < now.size(); i++) {
            E obj = now.get(i);
            if (obj != delivered.get(i)
                    || !Arrays.equals(Schema.of(obj.getClass()).read(obj), deliveredValues.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void remember(List<E> now) {
        delivered = new ArrayList<>(now);
        deliveredValues = new ArrayList<>(now.size());
        for (E obj : now) {
            deliveredValues.add(Schema.of(obj.getClass()).read(obj));
        }
    }
}
