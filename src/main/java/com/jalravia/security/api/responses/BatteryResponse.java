/*
 * Reports the device battery level, together with the last stored location, to BatteryService
 * using the user's access token. A confirmed reply sets the battery_is_low preference to true.
 * Refused replies, non-2xx replies and transport failures are only logged, and create does not
 * call the listener.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.BatteryService;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BatteryResponse {
    /**
     * Service of the latest report, replaced on each call to create.
     */
    private BatteryService batteryervice;
    /**
     * Call of the latest report, replaced on each call to create.
     */
    private Call<ResponseBody> bankCall;
    private DataInterface mListener;

    public void setOnDataListener(DataInterface listener) {
        mListener = listener;
    }

    //Api Call
    public void create(String level) {

        // user_info must hold access_token, and last_location must be a JSON object with Latitude
        // and Longitude; otherwise this throws before anything is sent.
        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject locationInfo = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();

        JsonObject json = new JsonObject();
        json.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        // level is sent exactly as the caller passes it, as a string.
        json.addProperty("BatteryLevel", level);
        json.addProperty("Latitude", locationInfo.get("Latitude").getAsString());
        json.addProperty("Longitude", locationInfo.get("Longitude").getAsString());


        Log.e("BATTERY", json.toString());

        batteryervice = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(BatteryService.class);
        bankCall = batteryervice.create(json);
        bankCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();

                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            // The flag is set only on confirmation, so a refused or failed report
                            // leaves it as it was.
                            SpUtil.getInstance().putBoolean("battery_is_low", true);
                        } else {
                            Log.e("BATERIA BAJA ", jResponse.get("Message").getAsString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("BATERIA BAJA ", response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    // No resend is attempted. String.valueOf logs a null message as "null" instead
                    // of throwing.
                    Log.e("BATERIA BAJA ", String.valueOf(t.getMessage()));
                }
            }
        });

    }

    //INTERFAZ para los tipos de estados de la respuesta
    public interface DataInterface {
        void responseData(JsonObject data);

        void responseFailed(String data);

        void responseNetwork(String data);
    }
}
