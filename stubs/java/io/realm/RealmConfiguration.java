/*
 * Stand-in for Realm Java's io.realm.RealmConfiguration, written for this project (see
 * io.realm.Realm). The name selects the in-memory store; nothing is written to disk, so there is
 * never a schema to migrate and schemaVersion/deleteRealmIfMigrationNeeded are only recorded.
 * allowWritesOnUiThread(false) makes synchronous write transactions on the main thread fail.
 */
package io.realm;

public class RealmConfiguration {

    private final String name;
    private final long schemaVersion;
    private final boolean deleteRealmIfMigrationNeeded;
    private final boolean allowWritesOnUiThread;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    String getName() {
        return name;
    }

    boolean isAllowWritesOnUiThread() {
        return allowWritesOnUiThread;
    }

    public static class Builder {

        private String name = "default.realm";
        private long schemaVersion = 0;
        private boolean deleteRealmIfMigrationNeeded = false;
        private boolean allowWritesOnUiThread = true;

        public Builder() {
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
