/*
 * Sends records carrying an IsStart flag to BankService and keeps a queue of unsent records in the
 * banca_array_off preference. A live call (isSync false) builds the record with send, reports the
 * reply to the listener, and on transport failure hands the record to DataInOff.bancaOff. A sync
 * call sends the first queued record; once the server answers with either a confirmed or a refused
 * reply, it removes that record from the queue and calls SendData.banca. Each record carries its
 * own access token under KeyOff, and the request is authorized with that stored token, not the
 * current one.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.BankService;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BankResponse {

    private BankService bankService;
    private Call<ResponseBody> bankCall;
    private DataInterface mListener;
    /**
     * Copy of the queue array. It is reread before each write so that it reflects records added
     * while a request was in flight.
     */
    private JsonArray jsonArray;

    public void setOnDataListener(DataInterface listener) {
        mListener = listener;
    }

    //Api Call
    public void create(final boolean isStart, final boolean isSync) {

        final DataInOff dataInOff = new DataInOff();
        final JsonObject json;

        // Sync mode needs a non-empty queue, because get(0) on an empty array throws before any
        // request is made.
        if (!isSync) {
            json = send(isStart);
        } else {
            jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("banca_array_off")).getAsJsonArray();
            json = jsonArray.get(0).getAsJsonObject();
        }

        // The access token in "KeyOff" is kept out of the log
        JsonObject loggedJson = new JsonParser().parse(json.toString()).getAsJsonObject();
        loggedJson.remove("KeyOff");
        Log.e("BANCA JSON ", loggedJson.toString());

        // The client is built from the record's own KeyOff token, so queued records keep the token
        // they were created with.
        bankService = API.getApiAutorization(json.get("KeyOff").getAsString()).create(BankService.class);
        bankCall = bankService.create(json);
        bankCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("BANCA RESPONSE ", jResponse.toString());

                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            if (isSync) {
                                // The queue is read again, so records queued meanwhile stay in it.
                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("banca_array_off")).getAsJsonArray();
                                // JsonArray.remove drops the first element equal in content to the
                                // sent record, the saved queue is written back, and SendData.banca
                                // is then called.
                                jsonArray.remove(json);
                                SpUtil.getInstance().putString("banca_array_off", jsonArray.toString());
                                SendData.banca();
                            }

                            if (!isSync) {
                                mListener.responseData(jResponse);
                            }

                        } else {
                            if (!isSync) {
                                mListener.responseFailed(jResponse.get("Message").getAsString());
                            }

                            // A refused sync record is also removed from the queue, so it is not
                            // sent again.
                            if (isSync) {
                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("banca_array_off")).getAsJsonArray();
                                jsonArray.remove(json);
                                SpUtil.getInstance().putString("banca_array_off", jsonArray.toString());
                                SendData.banca();
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx reply is only logged. In sync mode the record stays first in the
                    // queue and no further send is started here.
                    Log.e("BANCA FAIL B ", response.body() + " " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {

                    // Only live records are queued on transport failure. A failed sync send leaves
                    // the queue unchanged and does not notify the listener.
                    if (!isSync) {
                        dataInOff.bancaOff(json);
                        mListener.responseNetwork(API.failureText(t));
                    }
                }
            }
        });

    }

    /**
     * Builds a live record from the current device id, the SiteId in stored asistencia_info, the
     * current Date flagged as UTC, isStart, and the user's token under KeyOff.
     */
    private JsonObject send(boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        JsonObject json = new JsonObject();

        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaInfoPlus = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();


        json.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        json.addProperty("SiteId", asistenciaInfoPlus.get("SiteId").getAsString());
        json.addProperty("Date", DateTimeUtils.saveDateTime(calendar));
        json.addProperty("IsStart", isStart);
        json.addProperty("KeyOff", userInfoJson.get("access_token").getAsString());
        json.addProperty("TimeDeviceIsUtc", true);

        return json;
    }

    //INTERFAZ para los tipos de estados de la respuesta
    public interface DataInterface {
        void responseData(JsonObject data);

        void responseFailed(String data);

        void responseNetwork(String data);
    }
}
