package com.jalravia.security;

/**
 * Holds permission name strings as compile-time constants.
 */
public final class Manifest {

    /**
     * Names here start with this package name, com.jalravia.security.
     */
    public static final class permission {
        /**
         * Permission required to receive Google Cloud Messaging
         */
        public static final String C2D_MESSAGE = "com.jalravia.security.permission.C2D_MESSAGE";
    }
}
