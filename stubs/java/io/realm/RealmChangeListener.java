/*
 * Stand-in for Realm Java's io.realm.RealmChangeListener, written for this project (see
 * io.realm.Realm). Listeners run on the Looper of the thread that added them.
 */
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
