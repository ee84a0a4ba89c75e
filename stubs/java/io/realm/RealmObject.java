/*
 * Stand-in for Realm Java's io.realm.RealmObject, written for this project: the base class of the
 * entities kept by the in-memory store (see io.realm.Realm). An object is managed once the store
 * holds it (createObject, copyToRealmOrUpdate); the stored instance is the managed object.
 */
package io.realm;

public abstract class RealmObject {

    /**
     * The store holding this object, null while unmanaged. Transient, so Gson neither reads nor
     * writes it.
     */
    transient MemoryStore realmStore;

    public RealmObject() {
    }

    /**
     * Removes this object from the store. Must run inside a write transaction of this thread.
     */
    public final void deleteFromRealm() {
        realmStore.delete(this);
    }
}
