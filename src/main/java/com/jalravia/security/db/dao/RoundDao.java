/*
 * Manages Rounds records on a caller-supplied Realm and recomputes which rounds are active today.
 * save inserts a round when its RoundId is new; when the caller's counter equals the list size,
 * its success callback starts two chained async transactions. primeraQueryDiaSemana deactivates
 * rounds not scheduled for the current weekday, then segundaQueryUpdateFecha moves ended active
 * rounds forward a day and stores the active rounds' start and end times as JSON through SpUtil.
 * loadAllAsync and findByNameAsync list active, not yet ended rounds by start time.
 */
package com.jalravia.security.db.dao;

import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalravia.security.db.entity.Rounds;
import com.jalravia.security.utils.SpUtil;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RoundDao {

    private Realm mRealm;
    /**
     * Captured once when the DAO is built; loadAllAsync compares against this fixed moment, while
     * findByNameAsync reads the clock on each call.
     */
    Date currentTime;

    public RoundDao(@NonNull final Realm realm) {
        mRealm = realm;
        currentTime = Calendar.getInstance().getTime();
    }

    public RealmQuery<Rounds> where() {
        return mRealm.where(Rounds.class);
    }

    public RealmResults<Rounds> loadAllAsync() {
        // Also leaves out the one round whose id is stored under round_is_finalizada.
        return where()
                .equalTo("State", true)
                .notEqualTo("RoundId", SpUtil.getInstance().getString("round_is_finalizada"))
                .sort("Date_Inicio", Sort.ASCENDING)
                .greaterThan("Date_Fin", currentTime)
                .findAllAsync();
    }

    public RealmResults<Rounds> findByNameAsync(String nombre) {

        return where()
                .equalTo("State", true)
                .contains("Name", nombre, Case.INSENSITIVE)
                .sort("Date_Inicio", Sort.ASCENDING)
                .greaterThan("Date_Fin", Calendar.getInstance().getTime())
                .findAllAsync();

    }

    public void removeAll() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // For executeTransaction the realm argument and mRealm are the same instance, so
                // this delete runs inside the open transaction.
                mRealm.delete(Rounds.class);
            }
        });
    }


    /**
     * contador and mListRound come from the caller; only the call where they are equal starts the
     * weekday and date pass, and only if that round was new and its insert succeeded. Example:
     * with mListRound 4, only the save passing contador 4 triggers it.
     */
    public void save(Rounds roundsResponse, int contador, int mListRound) {

        final Rounds mCheckExist = mRealm.where(Rounds.class).equalTo("RoundId", roundsResponse.getRoundId()).findFirst();

        if (mCheckExist != null) {

            Log.e("RONDA EXISTE ", roundsResponse.getRoundId());

        } else {
            mRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {

                    Rounds mRound = realm.createObject(Rounds.class, roundsResponse.getRoundId());
                    mRound.setName(roundsResponse.getName());
                    mRound.setDescription(roundsResponse.getDescription());
                    mRound.setDateEnd(roundsResponse.getDateEnd());
                    mRound.setDateStart(roundsResponse.getDateStart());
                    mRound.setHourStart(roundsResponse.getHourStart());
                    mRound.setHourEnd(roundsResponse.getHourEnd());
                    mRound.setMonday(roundsResponse.isMonday());
                    mRound.setFriday(roundsResponse.isFriday());
                    mRound.setSaturday(roundsResponse.isSaturday());
                    mRound.setWednesday(roundsResponse.isWednesday());
                    mRound.setThursday(roundsResponse.isThursday());
                    mRound.setSunday(roundsResponse.isSunday());
                    mRound.setTuesday(roundsResponse.isTuesday());
                    mRound.setState(true);
                    // Date_Inicio and Date_Fin are built by the entity from the hour strings;
                    // queries and the daily shift use these fields, not DateStart or DateEnd.
                    mRound.setDate_Inicio(roundsResponse.toDateInicio(roundsResponse.getHourStart()));
                    mRound.setDate_Fin(roundsResponse.toDateFin(roundsResponse.getHourEnd()));
                }

            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
//                save success
                    if (mListRound == contador) {
                        Log.e("CONTADOR ROUND", " IGUALES");
                        primeraQueryDiaSemana();
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Log.e("ERROR RONDAS ", error.toString());
                }
            });
        }
    }


    /**
     * Runs over every round, inactive ones included. For the seven English day names the switch
     * only ever sets State false, so a round switched off on an earlier day stays off here.
     */
    public void primeraQueryDiaSemana() {

        // Taken before the async transaction, so all rounds are judged against the moment this
        // method was called.
        final Calendar actual = Calendar.getInstance();

        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Rounds> mRouns = realm.where(Rounds.class).findAll();
                for (Rounds doc : mRouns) {

                    // Locale.US keeps the day names in English so they match the case labels
                    // whatever the device language. Example: on a Tuesday, a round with tuesday
                    // false becomes inactive.
                    switch (actual.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)) {
                        case "Monday": {
                            if (!doc.isMonday())
                                doc.setState(false);
                            break;
                        }
                        case "Tuesday":
                            if (!doc.isTuesday())
                                doc.setState(false);
                            break;


                        case "Wednesday":
                            if (!doc.isWednesday())
                                doc.setState(false);
                            break;


                        case "Thursday":
                            if (!doc.isThursday())
                                doc.setState(false);
                            break;


                        case "Friday":
                            if (!doc.isFriday())
                                doc.setState(false);
                            break;


                        case "Saturday":

                            if (!doc.isSaturday())
                                doc.setState(false);
                            break;

                        case "Sunday":

                            if (!doc.isSunday())
                                doc.setState(false);
                            break;
                        default:
                            doc.setState(true);
                            break;
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.d("ROUNDS", "All rows updated. Called 'onSuccess' callback.");
                // Chained from onSuccess so the date shift sees the State values the weekday pass
                // committed.
                segundaQueryUpdateFecha();
            }
        });
    }

    private void segundaQueryUpdateFecha() {
        // Fixed before the transaction starts; active rounds ending earlier than this are treated
        // as finished.
        final Date fechaActual = Calendar.getInstance().getTime();

        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Rounds> mRound = realm.where(Rounds.class)
                        .equalTo("State", true)
                        .lessThan("Date_Fin", fechaActual).findAll();

                // rounds that already ended are moved to the next day
                for (Rounds doc : mRound) {
                    // Adds exactly one day to both ends: a round from 08:00 to 10:00 today,
                    // checked at 11:00, becomes 08:00 to 10:00 tomorrow. A round more than a day
                    // behind moves only one day per run.
                    doc.setDate_Inicio(new Date(doc.getDate_Inicio().getTime() + DateUtils.DAY_IN_MILLIS));
                    doc.setDate_Fin(new Date(doc.getDate_Fin().getTime() + DateUtils.DAY_IN_MILLIS));
                }

                // Only active rounds are exported, ordered by start, including the ones just
                // shifted.
                RealmResults<Rounds> results = realm.where(Rounds.class).equalTo("State", true).sort("Date_Inicio", Sort.ASCENDING).findAll();

                JsonArray mArregloFirst = new JsonArray();
                JsonObject mObjectReponse;
                for (Rounds doc : results) {
                    mObjectReponse = new JsonObject();
                    // Times go in as epoch milliseconds in string form, one object with Inicio and
                    // Fin per round.
                    mObjectReponse.addProperty("Inicio", String.valueOf(doc.getDate_Inicio().getTime()));
                    mObjectReponse.addProperty("Fin", String.valueOf(doc.getDate_Fin().getTime()));
                    mArregloFirst.add(mObjectReponse);
                }
                // Replaces the stored value with the whole array; with no active rounds it stores
                // "[]".
                SpUtil.getInstance().putString("round_array_first", String.valueOf(mArregloFirst));
            }

        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.d("ROUNDS", "All rows updated. Called 'onSuccess' callback.");
            }
        });
    }

    public RealmResults<Rounds> findAllByUpdate(String roundId) {
        // Matches by id in any State; the result starts empty and loads in the background.
        return mRealm.where(Rounds.class).equalTo("RoundId", roundId).findAllAsync();
    }


}
