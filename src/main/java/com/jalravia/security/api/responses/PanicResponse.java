/*
 * Sends a panic alert. The device first vibrates for one second. A JSON body with the device id
 * and the last stored latitude and longitude is then posted with the access token from
 * "user_info". The reply's Confirmation flag selects responseData or responseFailed, and network
 * errors go to responseNetwork. setOnDataListener must be called before create, since every
 * callback uses the listener without a null check.
 */
package com.jalravia.security.api.responses;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.PanicService;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PanicResponse {

    /**
     * Overwritten on each create call, so it only holds the latest alert.
     */
    private PanicService panicService;
    private Call<ResponseBody> panicCall;

    private DataInterface mListener;

    public interface DataInterface {
        void responseData(JsonObject json);
        void responseFailed(String message);
        void responseNetwork(String be);
    }

    /**
     * Requires "last_location" and "user_info" in preferences as JSON objects.
     */
    public void create(Context context) {

        // Any error while vibrating, such as a missing vibrator service, is only logged, so the
        // alert is still sent.
        try {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        } catch (Exception e) {
            Log.e(" Exception ", "vibrator");
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        JsonObject userinfo = parser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        // Body keys are DeviceId, Latitude and Longitude, with the coordinates copied as strings.
        JsonObject jsonNoveltyOff = new JsonObject();
        jsonNoveltyOff.addProperty("DeviceId",SpUtil.getInstance().getString("device_id"));
        jsonNoveltyOff.addProperty("Latitude",jsonObject.get("Latitude").getAsString());
        jsonNoveltyOff.addProperty("Longitude",jsonObject.get("Longitude").getAsString());

        panicService = API.getApiAutorization(userinfo.get("access_token").getAsString()).create(PanicService.class);
        panicCall = panicService.create(jsonNoveltyOff);
        panicCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(response.body().string()).getAsJsonObject();
                        // A false Confirmation passes the server's Message to responseFailed.
                        if(json.get("Confirmation").getAsBoolean()){

                            mListener.responseData(json);
                        }else{
                            mListener.responseFailed(json.get("Message").getAsString());
                        }
                    }catch (IOException e){
                        // A body read failure is only printed, and the listener is not called.
                        e.printStackTrace();
                    }
                }else{
                    mListener.responseFailed(response.code()+" "+response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t !=null)
                    mListener.responseNetwork(API.failureText(t));
            }
        });
    }
    public void setOnDataListener(DataInterface eventListener) {
        this.mListener = eventListener;
    }
}
