/*
 * Stores and removes Attendances records on a caller-supplied Realm. save checks on the calling
 * thread whether the AttendanceId already exists, showing a toast and logging if so, and otherwise
 * inserts a new record in a background transaction stamped with the current date. loadAllAsync
 * lists every record sorted by Name; removeAll and removeFind delete synchronously.
 */
package com.jalravia.security.db.dao;

import android.util.Log;

import androidx.annotation.NonNull;

import com.jalravia.security.db.entity.Attendances;
import com.jalravia.security.utils.ToastUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class AttendancesDao {

    private Realm mRealm;

    public AttendancesDao(@NonNull final Realm realm) {
        mRealm = realm;
    }

    public RealmQuery<Attendances> where() {
        return mRealm.where(Attendances.class);
    }

    public long count() {
        return mRealm.where(Attendances.class).count();
    }

    public RealmResults<Attendances> loadAllAsync() {
        return where().sort("Name", Sort.ASCENDING).findAllAsync();
    }

    public void save(Attendances attendancesResponse) {
        // Only the AttendanceId is compared; an existing record keeps its old name and company.
        final Attendances mCheckExist = mRealm.where(Attendances.class).equalTo("AttendanceId", attendancesResponse.getAttendanceId()).findFirst();

        if (mCheckExist != null) {
            ToastUtil.showToast("¡Persona ya registrada!");
            Log.e("PERSONA EXISTE ", attendancesResponse.getAttendanceId());
        } else {
            mRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The id becomes the primary key; only name, company and a fresh start date
                    // are copied from the argument, any other fields it carries are not.
                    Attendances mPoints = realm.createObject(Attendances.class, attendancesResponse.getAttendanceId());
                    mPoints.setName(attendancesResponse.getName());
                    mPoints.setCompanyName(attendancesResponse.getCompanyName());
                    mPoints.setDateInicio(new Date());
                }

            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
//                save success
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Errors are only logged, not rethrown, so the caller of save gets no signal
                    // that the insert failed.
                    Log.e("ERROR MUTIASISTENCIA ", error.toString());
                }
            });
        }
    }

    public void removeAll() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Attendances.class).findAll().deleteAllFromRealm();
            }
        });
    }

    public void removeFind(final String AttendanceId) {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every row with that id; an unknown id deletes nothing.
                realm.where(Attendances.class).equalTo("AttendanceId", AttendanceId).findAll().deleteAllFromRealm();
            }
        });
    }

}
