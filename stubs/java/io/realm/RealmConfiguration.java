/*
 * Stand-in for Realm Java's io.realm.RealmConfiguration, written for this project (see
 * io.realm.Realm). The name selects the in-memory store; nothing is written to disk.
 */
package io.realm;

public class RealmConfiguration {

    private final String name = "default.realm";

    private RealmConfiguration() {
    }

    String getName() {
        return name;
    }

    public static class Builder {

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
