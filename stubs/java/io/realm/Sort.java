/*
 * Stand-in for Realm Java's io.realm.Sort, written for this project (see io.realm.Realm).
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
