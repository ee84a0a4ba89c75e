/*
 * Downloads patrol rounds and per-round checkpoint details from a Retrofit round service into
 * Realm, and submits checkpoint activity results, queuing them in SpUtil for a later resend when
 * the server refuses them or the call fails. Every request reads the access token from the
 * "user_info" JSON in SpUtil, and the list and details calls also read SiteId from
 * "asistencia_info". Results reach the caller only through the DataInterface listener.
 * getListDetails and insertRecordsPoint share the counters and myRealm, and the listener fires
 * when the count of committed point inserts reaches the number of Data records. createRondaSync
 * takes the head of the "round_array_off" queue and calls SendData.rondas() after each successful
 * resend.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.RoundService;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Activities;
import com.jalravia.security.db.entity.Points;
import com.jalravia.security.db.entity.Rounds;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoundResponse {

    /**
     * Number of records the current request expects: the round count passed to the DAO in getList,
     * or the number of Data items whose inserts must commit in getListDetails.
     */
    private int totalRegistros=0;
    /**
     * Running count of handled records, reset to 0 at the start of each list request and raised
     * once per saved round or per committed point transaction.
     */
    private int contador=0;
    private Call<ResponseBody> roundCall;
    private DataInterface mListener;

    private RoundService roundService;
    /**
     * Handle of the latest async Realm transaction; each insertRecordsPoint call overwrites it.
     */
    private RealmAsyncTask realmAsyncTask;
    /**
     * Realm opened by getList and getListDetails; insertRecordsPoint queries through it, and the
     * details path closes it once every expected point insert has committed.
     */
    private Realm myRealm;
    private RealmResults<Rounds> realmResults;

    /**
     * Copy of getList's isLogin flag, read by the async callbacks to decide whether to notify the
     * listener at all.
     */
    private boolean isUpdate;

    public void setOnDataListener(DataInterface dataListener) {

        this.mListener = dataListener;
    }

    /**
     * The listener must be set before any request completes, because every callback path
     * dereferences it (getList(true), the login's download, excepted).
     */
    public interface DataInterface{
        public void responseData();

        public void responseFailed(String messge);

        public void responseNetwork(String messge);
    }

    /**
     * Replaces every stored round with the site's current list; the DAO receives the total and the
     * 1-based position, so 3 rounds give save(r1,3,1), save(r2,3,2), save(r3,3,3).
     */
    public void getList(boolean isLogin){
        // RealmManager is opened here, before the callback reaches RoundDao().
        RealmManager.open();
        isUpdate=isLogin;
        final Gson gson = new Gson();
        myRealm = Realm.getDefaultInstance();
        realmResults = myRealm.where(Rounds.class).findAll();
        totalRegistros=0;
        contador=0;
        // Both stored values must parse as JSON objects; getAsJsonObject throws otherwise, before
        // any request is sent.
        JsonObject userInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        final JsonObject asistenciaInfo = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        roundService = API.getApiAutorization(userInfo.get("access_token").getAsString()).create(RoundService.class);
        roundCall = roundService.getRondasList(asistenciaInfo.get("SiteId").getAsString());
        roundCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()){
                    try {

                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();

                        if(jsonObject.get("Confirmation").getAsBoolean()){

                            // Old rounds are removed only after a confirmed response, so a failed
                            // or refused request leaves the previous list in place.
                            RealmManager.RoundDao().removeAll();

                            Log.e("RONDAS ", String.valueOf(jsonObject.get("Rounds").getAsJsonArray().size()));
                            // Gson maps each element of the Rounds array onto a Rounds instance by
                            // field name.
                            Rounds[] rounds =gson.fromJson(jsonObject.get("Rounds").getAsJsonArray(),Rounds[].class);

                            totalRegistros=rounds.length;
                            for (Rounds round : rounds) {

                                contador=contador+1;
                                RealmManager.RoundDao().save(round,totalRegistros,contador);
                            }
                            // With isLogin true (the login sets no listener), every path stays
                            // silent.
                            if(!isUpdate)mListener.responseData();
                        }else{
                            // Same silence rule as the success path, read here from the parameter
                            // the anonymous callback captured.
                            if(!isLogin)mListener.responseFailed(jsonObject.get("Message").getAsString());
                        }

                    }catch (IOException e) {
                        // An unreadable body is only logged; no listener method runs on this path.
                        e.printStackTrace();
                    }
                }else{
                    // An HTTP error status is reported as "code message", for example "401
                    // Unauthorized".
                    if(!isUpdate)mListener.responseFailed(response.code()+" "+response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t!=null && !isUpdate){
                    try {
                        // getMessage() can be null, in which case toString() throws
                        // NullPointerException and the catch below sends a fixed network message
                        // instead.
                        mListener.responseNetwork(t.getMessage().toString());
                    }catch (NullPointerException e){
                        Log.e("FAILD RESPONDE ROUND",t.toString());
                        mListener.responseNetwork("Error de red");

                    }

                }
            }
        });
    }

    /**
     * Fetches the checkpoints of one round for this device and site and rebuilds the Points and
     * Activities tables; unlike getList it has no login mode and always notifies the listener.
     */
    public void getListDetails(String RoundId){
        myRealm = Realm.getDefaultInstance();
        realmResults = myRealm.where(Rounds.class).findAll();
        totalRegistros=0;
        contador=0;
        JsonObject userInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        final JsonObject asistenciaInfo = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        roundService = API.getApiAutorization(userInfo.get("access_token").getAsString()).create(RoundService.class);
        roundCall = roundService.getRondaDetails(SpUtil.getInstance().getString("device_id"),RoundId,asistenciaInfo.get("SiteId").getAsString());
        roundCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()){
                    try {

                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();

                        if(jsonObject.get("Confirmation").getAsBoolean()){

                            // Both tables are emptied before any insert, so checkpoints of a
                            // previously loaded round never remain beside the new ones.
                            RealmManager.ActivitiesDao().removeAll();
                            RealmManager.PointDao().removeAll();

                            // Target for the counter in insertRecordsPoint's success callback: 4
                            // Data items require 4 committed transactions before responseData
                            // fires.
                            totalRegistros=jsonObject.get("Data").getAsJsonArray().size();

                            JsonArray res = jsonObject.get("Data").getAsJsonArray();

                            // An empty Data array is reported as a failure, after the tables have
                            // already been cleared above.
                            if(res.size()==0){
                                mListener.responseFailed("No se encontraron registros");
                                return;
                            }
                            // Each item starts its own async transaction; this loop returns before
                            // any of them commits.
                            for (JsonElement item : res) {

                                JsonObject jData = item.getAsJsonObject();
                                insertRecordsPoint(jData);
                            }

                            // The listener hears once the inserts' async transactions have
                            // committed (see insertRecordsPoint).

                        }else{
                            mListener.responseFailed("No se encontraron registros");
                        }

                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    mListener.responseFailed(response.code()+" "+response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t!=null){
                    // Compares the first six characters case-insensitively with "Unable", so
                    // "Unable to resolve host" also shows the no-connection toast; String.valueOf
                    // turns a null message into "null", which does not match.
                    if(String.valueOf(t.getMessage()).regionMatches(true, 0, "Unable", 0, 6)){
                        ToastUtil.showToast("¡Sin conexión a internet!");
                    }
                    // The listener gets API.failureText's wording whether or not the toast
                    // appeared.
                    mListener.responseNetwork(API.failureText(t));
                    Log.e("WE", String.valueOf(t.getMessage()));
                }

            }
        });
    }

    /**
     * Resends the oldest queued result using the token stored with it under KeyOff, not the
     * current login; the queue must hold at least one item, since get(0) throws on an empty array.
     */
    public void createRondaSync(){

        new DataInOff();
        JsonArray array = new JsonParser().parse(SpUtil.getInstance().getString("round_array_off")).getAsJsonArray();
        final JsonObject jsonObject = array.get(0).getAsJsonObject();
        String mTokenSync = jsonObject.get("KeyOff").getAsString();
        // Each queued field is sent as a text/plain part, in the same order createRonda uses, with
        // null as the fifth argument.
        RequestBody reqRoundCheckPointId = RequestBody.create(MediaType.parse("text/plain"), jsonObject.get("checkPointActivityId").getAsString());
        RequestBody reqRoundCheckPointDetailId = RequestBody.create(MediaType.parse("text/plain"),jsonObject.get("checkPointDetailId").getAsString());
        RequestBody reqEnable = RequestBody.create(MediaType.parse("text/plain"),jsonObject.get("isComfirmation").getAsString());
        RequestBody reqComment = RequestBody.create(MediaType.parse("text/plain"), jsonObject.get("com").getAsString());

        roundService = API.getApiAutorization(mTokenSync).create(RoundService.class);
        roundCall = roundService.create(reqRoundCheckPointId,reqRoundCheckPointDetailId,reqEnable,reqComment,null);
        roundCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()){
                    try {

                        JsonObject jsonObjectRondas = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("RONDA SYNC ",jsonObjectRondas.toString());
                        // The item is dequeued and persisted only after a successful HTTP
                        // response. Failures leave it at the head of the queue for a later retry.
                        // The queue is read again, so rounds queued meanwhile stay in it.
                        JsonArray queued = new JsonParser().parse(SpUtil.getInstance().getString("round_array_off")).getAsJsonArray();
                        // JsonArray.remove(JsonElement) drops the first element equal to the sent
                        // item, and JsonObject equality compares members, so the freshly parsed
                        // copy still matches.
                        queued.remove(jsonObject);
                        SpUtil.getInstance().putString("round_array_off", queued.toString());
                        // Runs after the shortened queue is saved, so SendData.rondas() reads the
                        // queue without the item just sent.
                        SendData.rondas();

                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t==null){
                    t.getMessage().equalsIgnoreCase("");
                }
            }
        });

    }

    /**
     * Submits one checkpoint activity result; the listener always hears responseData() when a
     * response arrives, whether the server confirmed it or the same fields were queued through
     * dataInOff.rondaOff for createRondaSync.
     */
    public void createRonda(String checkPointActivityId,String checkPointDetailId, String confirmation,String comment) {
        final JsonObject jsonObject = new JsonObject() ;
        final DataInOff dataInOff = new DataInOff();
        JsonObject userInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        String mToken = userInfo.get("access_token").getAsString();
        RequestBody reqRoundCheckPointId = RequestBody.create(MediaType.parse("text/plain"), checkPointActivityId);
        RequestBody reqRoundCheckPointDetailId = RequestBody.create(MediaType.parse("text/plain"), checkPointDetailId);
        RequestBody reqEnable = RequestBody.create(MediaType.parse("text/plain"), confirmation);
        RequestBody reqComment = RequestBody.create(MediaType.parse("text/plain"), comment);

        // The offline copy uses the keys createRondaSync reads back (checkPointActivityId,
        // checkPointDetailId, isComfirmation, com, KeyOff), so both sides must be renamed
        // together.
        jsonObject.addProperty("checkPointActivityId",checkPointActivityId);
        jsonObject.addProperty("checkPointDetailId",checkPointDetailId);
        jsonObject.addProperty("isComfirmation",confirmation);
        jsonObject.addProperty("com",comment);
        // Storing the token used now lets a queued item be resent later with the same
        // authorization.
        jsonObject.addProperty("KeyOff",userInfo.get("access_token").getAsString());

        roundService = API.getApiAutorization(mToken).create(RoundService.class);
        roundCall = roundService.create(reqRoundCheckPointId,reqRoundCheckPointDetailId,reqEnable,reqComment,null);
        roundCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()){
                    try {


                        JsonObject jsonObjectRondas = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("RONDA REST",jsonObjectRondas.toString());
                        if(jsonObjectRondas.get("Confirmation").getAsBoolean()){

                            mListener.responseData();
                        }else{

                            // A refused submission is queued for resend yet reported to the
                            // listener exactly like a confirmed one.
                            dataInOff.rondaOff(jsonObject);
                            mListener.responseData();
                        }

                    }catch (IOException e) {
                        // An unreadable body is neither queued nor reported to the listener.
                        e.printStackTrace();
                    }
                }else{

                    // An HTTP error status also queues the result for resend.
                    dataInOff.rondaOff(jsonObject);
                    mListener.responseData();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t!=null || !(t.getMessage().equalsIgnoreCase(""))){
                    dataInOff.rondaOff(jsonObject);
                    mListener.responseData();
                }
            }
        });
    }

    /*
 * Metodo que inserta los Registro
 *
 */
    private  void insertRecordsPoint(final JsonObject pointsResponse){

        final Gson gson = new Gson();

        final Points pointsArr = gson.fromJson(pointsResponse,Points.class);

        // A CheckPointId already stored is skipped: no transaction starts and contador is not
        // advanced for it. The query reads through myRealm on the calling thread, so
        // getListDetails must have opened it first.
        Points points  = myRealm.where(Points.class)
                .equalTo("CheckPointId", pointsArr.getCheckPointId())
                .findFirst();

        if (points != null) {
            Log.e("POINT EXISTE ",pointsArr.getCheckPointId());
            return ;
        }

        // The transaction body runs on a background thread with its own realm argument, which is
        // why it reads only the captured final objects and not myRealm.
        realmAsyncTask = myRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {


                // The point is created with its CheckPointId as primary key; Realm throws if that
                // key already exists, which aborts the transaction and reaches OnError.
                Points point = realm.createObject(Points.class , pointsArr.getCheckPointId());

                point.setName(pointsArr.getName());
                point.setRoundCheckPointDetailId(pointsArr.getRoundCheckPointDetailId());
                point.setRoundId(pointsArr.getRoundId());
                point.setName(pointsArr.getName());
                point.setDescription(pointsArr.getDescription());
                point.setDescriptionTotal(pointsArr.getDescriptionTotal());
                point.setHourStart(pointsArr.getHourStart());
                point.setHourEnd(pointsArr.getHourEnd());
                point.setStart(pointsArr.getStart());
                point.setEnd(pointsArr.getEnd());
                point.setState(true);
                // Date fields are derived from the hour strings through Points.toDate, alongside
                // the raw hour values set above.
                point.setDate_Start(pointsArr.toDate(pointsArr.getHourStart()));
                point.setDate_End(pointsArr.toDate(pointsArr.getHourEnd()));

                // Activities sit at Activities.Data inside each point item; if that path is
                // missing, the call throws inside the transaction and OnError runs.
                JsonArray json2 = pointsResponse.get("Activities").getAsJsonObject().get("Data").getAsJsonArray();

                for (JsonElement item : json2) {

                    JsonObject itemData = item.getAsJsonObject();
                    Activities activity = gson.fromJson(itemData, Activities.class);
                    // Each activity is created under its own primary key and linked into the
                    // point's list, so the point and its activities commit together or not at all.
                    Activities  activities = realm.createObject(Activities.class, activity.getCheckPointActivityId());
                    activities.setName(activity.getName());
                    activities.setCheckPointId(activity.getCheckPointId());
                    activities.setRoundCheckPointDetailId(activity.getRoundCheckPointDetailId());
                    activities.setCheckPointName(activity.getCheckPointName());
                    activities.setCheckPointDescription(activity.getCheckPointDescription());
                    activities.setState(true);
                    point.getActivities().add(activities);

                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

                // Counts committed points; with 3 Data items the third commit brings contador to
                // 3, the listener fires once and myRealm is closed.
                contador=contador+1;
                if(totalRegistros==contador){
                    Log.e("CONTADOR POINT", " IGUALES");
                    mListener.responseData();
                    myRealm.close();
                }

            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable exception) {
                // A failed insert is reported with responseData() like a success, without
                // advancing contador or closing myRealm.
                mListener.responseData();
            }
        });
    }

}
