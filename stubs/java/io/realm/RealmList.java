/*
 * Stand-in for Realm Java's io.realm.RealmList, written for this project (see io.realm.Realm).
 * A plain list: managed objects keep their lists in the in-memory store as they are.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
