/*
 * Stand-in for Realm Java's io.realm.annotations.PrimaryKey, written for this project: marks the
 * field the in-memory store (see io.realm.Realm) uses for primary-key lookups and upserts.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
