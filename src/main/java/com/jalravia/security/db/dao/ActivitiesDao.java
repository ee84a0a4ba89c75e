/*
 * Wraps a caller-supplied Realm to query, count, deactivate and delete Activities records. Lookups
 * filter on CheckPointId and keep only rows whose State is true, so once update sets State false a
 * record drops out of both findAllBy and count.
 */
package com.jalravia.security.db.dao;

import androidx.annotation.NonNull;

import com.jalravia.security.db.entity.Activities;
import com.jalravia.security.db.entity.Points;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;

public class ActivitiesDao {

    private Realm mRealm;

    Date currentTime;

    public ActivitiesDao(@NonNull final Realm realm) {
        mRealm = realm;
        currentTime = Calendar.getInstance().getTime();
    }

    public RealmQuery<Activities> where() {
        return mRealm.where(Activities.class);
    }

    public RealmResults<Activities> findAllBy(String mCheckPoinId) {
        // getRealm() returns the Realm behind the Points query, so this is really a query on
        // Activities; findAllAsync returns a result that starts empty and fills in later.
        return mRealm.where(Points.class)
                .getRealm()
                .where(Activities.class)
                .equalTo("CheckPointId", mCheckPoinId)
                .sort("Name", Sort.ASCENDING)
                .equalTo("State", true)
                .findAllAsync();
    }

    /**
     * Must not run inside a transaction already open on this Realm. On any failure the transaction
     * is cancelled and the exception rethrown; on success the managed copy is returned, not the
     * argument.
     */
    public Activities update(Activities activities) {
        try {
            mRealm.beginTransaction();

            activities.setState(false);
            final Activities mPoint = mRealm.copyToRealmOrUpdate(activities);
            mRealm.commitTransaction();
            return mPoint;
        } catch (Exception e) {
            mRealm.cancelTransaction();
            throw e;
        }
    }

    public long count(String mCheckPoinId) {
        return mRealm.where(Points.class)
                .getRealm()
                .where(Activities.class)
                .equalTo("CheckPointId", mCheckPoinId)
                .equalTo("State", true).count();
    }

    public void removeAll() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Activities.class).findAll().deleteAllFromRealm();
            }
        });
    }

}
