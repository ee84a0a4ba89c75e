/*
 * Posts device location records to the server without an access token, either a fresh fix or the
 * head of the offline queue. The constructor does the whole job. With isSync false it builds a
 * record with send() and queues it through DataInOff.locationOff only when the network fails. With
 * isSync true it sends the first element of "location_array_off", removes that element after any
 * 2xx reply with a parseable body, and calls SendData.location to keep draining. A sync failure
 * leaves the element queued and stops the chain.
 */
package com.jalravia.security.api.responses;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.LocationService;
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

public class LocationResponse {

    private Call<ResponseBody> locationCall;
    private LocationService locationService;
    /**
     * Holds the parsed offline queue only in sync mode. It is re-read from preferences before each
     * removal rather than reused.
     */
    private JsonArray jsonArray;

    /**
     * With isSync true, "location_array_off" must hold a non-empty JSON array whose first element
     * is an object, or the constructor throws.
     */
    public LocationResponse(final Context ctx, final boolean isSync) {

        final DataInOff dataInOff = new DataInOff();

        final JsonObject finalJsonObject;
        if (!isSync) {
            finalJsonObject = send(ctx);
        } else {
            jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("location_array_off")).getAsJsonArray();
            finalJsonObject = jsonArray.get(0).getAsJsonObject();
        }

        locationService = API.getApi().create(LocationService.class);

        // The record is passed to the service as its JSON string, not as a JsonObject.
        locationCall = locationService.regitroLocation(finalJsonObject.toString());
        locationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        @SuppressWarnings("deprecation") JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonObject.get("Confirmation").getAsBoolean()) {
                            if (isSync) {
                                // The record is removed on both Confirmation true and false, so a
                                // server refusal is not retried. Only a non-2xx status, an
                                // unreadable body or a network failure leaves it queued.
                                // The queue is read again, so records queued meanwhile stay in it.
                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("location_array_off")).getAsJsonArray();
                                // JsonArray.remove(JsonElement) removes the first element equal to
                                // the sent record, compared by content, and does nothing if none
                                // matches.
                                jsonArray.remove(finalJsonObject);
                                SpUtil.getInstance().putString("location_array_off", jsonArray.toString());
                                // Draining continues one record per request: each success starts
                                // the next send from the updated queue.
                                SendData.location(ctx);
                            }
                        } else {
                            if (isSync) {
                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("location_array_off")).getAsJsonArray();
                                jsonArray.remove(finalJsonObject);
                                SpUtil.getInstance().putString("location_array_off", jsonArray.toString());
                                SendData.location(ctx);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        Log.e("JsonSyntaxException  ", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null || !t.getMessage().equalsIgnoreCase("")) {
                    // Only a fresh record is queued on failure; in sync mode the record is already
                    // in the queue, so nothing is added.
                    if (!isSync) dataInOff.locationOff(finalJsonObject);
                }

            }
        });


    }

    /**
     * Builds one location record from the stored last fix, the battery state and the login state.
     */
    private JsonObject send(Context context) {

        String filePath = "";
        String applicationId = "";
        String nombre = "";

        //Obteniendo nivel de bateria
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // This is the raw EXTRA_LEVEL value, or -1 when the extra is absent; it is later sent as
        // an int without applying EXTRA_SCALE.
        double level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // When logged out, Filepath, ApplicationUserId and CompleteName stay as empty strings, so
        // the record is still complete.
        if (SpUtil.getInstance().getBoolean("is_login")) {
            //Obteniendo información de trabajador
            JsonObject jsonUserInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
            if (!SpUtil.getInstance().getString("user_photo_name").isEmpty()) {
                filePath = SpUtil.getInstance().getString("user_photo_name");
            }
            applicationId = jsonUserInfo.get("ApplicationUserId").getAsString();
            nombre = jsonUserInfo.get("CompleteName").getAsString();
        }

        //Obteniendo último valor de ubicación
        JsonObject jsonLocationInfo = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();

        //Formatendo Hora
        Calendar calendar = Calendar.getInstance();


        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("Latitude", jsonLocationInfo.get("Latitude").getAsDouble());
        jsonObject.addProperty("Longitude", jsonLocationInfo.get("Longitude").getAsDouble());
        // The stored Accuracy value is sent under the key "precision".
        jsonObject.addProperty("precision", jsonLocationInfo.get("Accuracy").getAsDouble());
        jsonObject.addProperty("Altitude", jsonLocationInfo.get("Altitude").getAsDouble());
        // TimeGPS is the time the record is built, not a time read from the stored fix.
        jsonObject.addProperty("TimeGPS", DateTimeUtils.saveDateTime(calendar));
        jsonObject.addProperty("BatteryLevel", (int) level);
        jsonObject.addProperty("SignalStrength", "3");
        jsonObject.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        jsonObject.addProperty("Filepath", filePath);
        jsonObject.addProperty("ApplicationUserId", applicationId);
        jsonObject.addProperty("CompleteName", nombre);
        jsonObject.addProperty("IsLogged", SpUtil.getInstance().getBoolean("is_login"));
        // The interval is read as an int from preferences and sent as is.
        jsonObject.addProperty("Interval", SpUtil.getInstance().getInt("location_intervalo"));
        jsonObject.addProperty("Version", "2.2.2");
        jsonObject.addProperty("Api", String.valueOf(Build.VERSION.SDK_INT));
        jsonObject.addProperty("TimeGPSIsUtc", true);

        return jsonObject;
    }
}
