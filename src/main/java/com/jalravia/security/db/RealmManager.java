package com.jalravia.security.db;

import com.jalravia.security.db.dao.ActivitiesDao;
import com.jalravia.security.db.dao.AttendancesDao;
import com.jalravia.security.db.dao.ContactsDao;
import com.jalravia.security.db.dao.PhotoDao;
import com.jalravia.security.db.dao.PointDao;
import com.jalravia.security.db.dao.RoundDao;

import io.realm.Realm;

/**
 * Holds the UI-thread Realm used by the DAOs. Every open() takes the default instance, which Realm
 * caches per thread and counts, and every close() gives one back, so the Realm stays open while
 * any screen that opened it is still alive. Each DAO accessor returns a new DAO on that Realm.
 */
public class RealmManager {

    private static Realm mRealm;

    public static void open() {
        mRealm = Realm.getDefaultInstance();
    }

    public static void close() {
        mRealm.close();
    }

    public static PhotoDao PhotoDao() {
        return new PhotoDao(mRealm);
    }

    public static RoundDao RoundDao() {
        return new RoundDao(mRealm);
    }

    public static PointDao PointDao() {
        return new PointDao(mRealm);
    }

    public static ActivitiesDao ActivitiesDao() {
        return new ActivitiesDao(mRealm);
    }

    public static AttendancesDao AttendancesDao() {
        return new AttendancesDao(mRealm);
    }

    public static ContactsDao ContactsDao() {
        return new ContactsDao(mRealm);
    }
}
