/*
 * Stand-in for Realm Java's io.realm.RealmAsyncTask, written for this project (see
 * io.realm.Realm). The app only keeps the handle that executeTransactionAsync returns.
 */
package io.realm;

public final class RealmAsyncTask {

    RealmAsyncTask() {
    }
}
