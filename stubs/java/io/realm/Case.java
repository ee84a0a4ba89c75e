/*
 * Stand-in for Realm Java's io.realm.Case, written for this project (see io.realm.Realm).
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
