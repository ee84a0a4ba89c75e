/*
 * Keeps Photos records on a caller-supplied Realm: save inserts a copy of name, module and url
 * under a freshly generated random UUID string in a background transaction, findFirst and getAll
 * read records back, and removeFind deletes by PhotoId.
 */
package com.jalravia.security.db.dao;

import android.util.Log;

import androidx.annotation.NonNull;

import com.jalravia.security.db.entity.Photos;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class PhotoDao {

    private Realm mRealm;

    Date currentTime;

    public PhotoDao(@NonNull final Realm realm) {
        mRealm = realm;
        currentTime = Calendar.getInstance().getTime();
    }

    public RealmQuery<Photos> where() {
        return mRealm.where(Photos.class);
    }


    public void save(Photos photosCreate) {
        // The id is generated on the caller's thread before the async transaction and captured by
        // it, so each call makes a new row even for identical input.
        UUID id = UUID.randomUUID();
        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Photos mPoints = realm.createObject(Photos.class, String.valueOf(id));
                mPoints.setName(photosCreate.getName());
                mPoints.setModule(photosCreate.getModule());
                mPoints.setUrl(photosCreate.getUrl());
            }

        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Success and failure are only logged; save returns before either happens.
                Log.e("FOTO"," GUARDADA ");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.e("ERROR FOTO ", error.toString());
            }
        });
    }

    /**
     * Returns null when the table is empty; with no sort the row returned is not tied to insertion
     * order.
     */
    public Photos findFirst() {
        return mRealm.where(Photos.class).findFirst();
    }


    public void removeFind(final String phtoId) {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every row with that PhotoId; an unknown id deletes nothing.
                realm.where(Photos.class).equalTo("PhotoId", phtoId).findAll().deleteAllFromRealm();
            }
        });
    }

    /**
     * Synchronous, live result on this Realm that reflects later inserts and deletes.
     */
    public RealmResults<Photos> getAll() {
        return mRealm.where(Photos.class).findAll();
    }

}
