/*
 * Queries and updates Points records on a caller-supplied Realm, grouped by RoundId. Most list
 * queries keep only rows with State true sorted by Name, and findByName adds a case-insensitive
 * substring match on Name. update sets State false and writes the record back, so a deactivated
 * point leaves those lists and countActivos while count still includes it.
 */
package com.jalravia.security.db.dao;

import androidx.annotation.NonNull;

import com.jalravia.security.db.entity.Points;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;

public class PointDao {

    private Realm mRealm;

    Date currentTime;

    public PointDao(@NonNull final Realm realm) {
        mRealm = realm;
        currentTime = Calendar.getInstance().getTime();
    }

    public RealmQuery<Points> where() {
        return mRealm.where(Points.class);
    }

    public RealmResults<Points> findByName(String roundId, String nombre) {

        // Example: nombre "gate" matches points named "Main Gate" and "gatehouse" in that round,
        // active ones only.
        return mRealm.where(Points.class)
                .equalTo("RoundId", roundId)
                .equalTo("State", true)
                .contains("Name", nombre, Case.INSENSITIVE)
                .sort("Name", Sort.ASCENDING)
                .findAllAsync();
    }

    /**
     * Runs synchronously, unlike loadAllAsync, so the rows are ready when it returns.
     */
    public RealmResults<Points> findAllBy(String roundId) {
        return mRealm.where(Points.class)
                .equalTo("RoundId", roundId)
                .equalTo("State", true)
                .sort("Name", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Same filter and order as findAllBy, but the result starts empty and loads in the background.
     */
    public RealmResults<Points> loadAllAsync(String roundId) {
        return mRealm.where(Points.class)
                .equalTo("RoundId", roundId)
                .equalTo("State", true)
                .sort("Name", Sort.ASCENDING).findAllAsync();
    }

    public RealmResults<Points> findAllByUpdate(String mCheckPoinId) {
        // Matches any State, so deactivated points are included too.
        return mRealm.where(Points.class).equalTo("CheckPointId", mCheckPoinId).findAllAsync();
    }

    /**
     * Must not run inside a transaction already open on this Realm; on failure the transaction is
     * cancelled and the exception rethrown, on success the managed copy is returned.
     */
    public Points update(Points points) {
        try {
            mRealm.beginTransaction();

            points.setState(false);
            final Points mPoint = mRealm.copyToRealmOrUpdate(points);
            mRealm.commitTransaction();
            return mPoint;
        } catch (Exception e) {
            mRealm.cancelTransaction();
            throw e;
        }
    }

    public Points finddBy(final String RoundId) {
        // First point of the round in any State, or null when the round has none.
        final Points mPoint = mRealm.where(Points.class)
                .equalTo("RoundId", RoundId).findFirst();
        return mPoint;
    }

    public void deleteRounds(final RealmResults<Points> points) {
        // The results must come from this Realm on this thread; every row they hold is deleted in
        // one synchronous transaction.
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                points.deleteAllFromRealm();
            }
        });
    }

    /**
     * Counts active and deactivated points alike. Example: a round with 5 points, 2 of them passed
     * through update, gives count 5 and countActivos 3.
     */
    public long count(String roundId) {
        return mRealm.where(Points.class)
                .equalTo("RoundId", roundId).count();
    }

    public long countActivos(String roundId) {
        return mRealm.where(Points.class)
                .equalTo("RoundId", roundId)
                .equalTo("State", true).count();
    }

    public void removeAll() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Points.class).findAll().deleteAllFromRealm();
            }
        });
    }
}
