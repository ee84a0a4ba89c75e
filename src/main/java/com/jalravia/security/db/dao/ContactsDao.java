/*
 * Thin wrapper over a caller-supplied Realm for the Contacts table: where() exposes an open query
 * and removeAll empties the table.
 */
package com.jalravia.security.db.dao;

import androidx.annotation.NonNull;

import com.jalravia.security.db.entity.Contacts;

import io.realm.Realm;
import io.realm.RealmQuery;

public class ContactsDao {

    private Realm mRealm;

    public ContactsDao(@NonNull final Realm realm) {
        mRealm = realm;
    }

    public RealmQuery<Contacts> where() {
        return mRealm.where(Contacts.class);
    }

    public void removeAll() {
        // executeTransaction runs the delete synchronously and commits on return, rolling back if
        // the body throws.
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Contacts.class).findAll().deleteAllFromRealm();
            }
        });
    }
}
