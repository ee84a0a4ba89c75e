/*
 * Sends guard "control" check-ins to the server, either one live record or a batch taken from the
 * offline queue. create() builds the payload with send() and posts it. When the server refuses it,
 * the status is not 2xx, or the network fails, create() stores the record through
 * DataInOff.controlOff. createOff() posts a queued array in one request and clears the
 * "control_array_off" preference after any 2xx response with a readable body. Both paths build
 * their authorized service from the "KeyOff" token carried inside the payload, so send() must keep
 * writing that field.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.ControlService;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ControlResponse {

    /**
     * Reassigned on every call, so these fields only ever hold the latest request and service, not
     * a history of them.
     */
    private Call<ResponseBody> controlCall;
    private ControlService controlService;


    /**
     * Precondition: the array is non-empty and its first element is an object with a string
     * "KeyOff", because that token authorizes the whole batch.
     */
    public void createOff(final JsonArray jsonArray) {

        JsonObject jsonFin = new JsonObject();
        jsonFin.add("Data", jsonArray);

        // Logged copy without the access tokens
        JsonObject loggedFin = new JsonParser().parse(jsonFin.toString()).getAsJsonObject();
        // Only the parsed copy loses "KeyOff"; jsonFin, which is what gets sent, still carries the
        // token in every element.
        for (JsonElement element : loggedFin.getAsJsonArray("Data")) {
            if (element.isJsonObject()) {
                element.getAsJsonObject().remove("KeyOff");
            }
        }
        Log.e("ARRAY CONTROL ", loggedFin.toString());

        controlService = API.getApiAutorization(jsonArray.get(0).getAsJsonObject().get("KeyOff").getAsString()).create(ControlService.class);

        controlCall = controlService.createOff(jsonFin);
        controlCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.e("CONTROL SYNC PRIMERO  ", String.valueOf(response.body()));

                // The queue key is removed whenever the status is 2xx and the body parses,
                // whatever its "Confirmation" says. A non-2xx status or a network failure leaves
                // the stored queue untouched.
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("CONTROL SYNC ", jsonObject.toString());
                        SpUtil.getInstance().remove("control_array_off");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("CONTROL PRIEMRO  ", String.valueOf(t));

            }
        });


    }

    /**
     * isValid is passed through unchanged as the "IsValid" string of both the control record and
     * its history entry.
     */
    public void create(String isValid) {

        final DataInOff dataInOff = new DataInOff();

        // send() also writes the history entry, so that entry exists even if the request later
        // fails.
        final JsonObject finalJsonObject = send(isValid);

        // Logged copy without the access token
        JsonObject loggedObject = new JsonParser().parse(finalJsonObject.toString()).getAsJsonObject();
        loggedObject.remove("KeyOff");
        Log.e("CONTROL ", String.valueOf(loggedObject));

        controlService = API.getApiAutorization(finalJsonObject.get("KeyOff").getAsString()).create(ControlService.class);

        controlCall = controlService.create(finalJsonObject);
        controlCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("CONTROL REST", jsonObject.toString());
                        // Both branches show the same toast. A refusal still queues the record
                        // through controlOff, while a confirmation stores nothing.
                        if (jsonObject.get("Confirmation").getAsBoolean()) {
                            ToastUtil.showToast("Control registrado");
                        } else {
                            dataInOff.controlOff(finalJsonObject);
                            ToastUtil.showToast("Control registrado");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx status is handled like a refusal: the record is queued offline and
                    // the user sees the success toast.
                    dataInOff.controlOff(finalJsonObject);
                    ToastUtil.showToast("Control registrado");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                if (t != null || !t.getMessage().equalsIgnoreCase("")) {
                    // After a transport failure the record goes to the offline queue with the same
                    // message plus a trailing period. An IOException while reading the body shows
                    // no toast and queues nothing.
                    dataInOff.controlOff(finalJsonObject);
                    ToastUtil.showToast("Control registrado.");
                }
            }
        });
    }


    /**
     * Reads "user_info", "last_location", "control_marcacion_envio" and "control_intervalo" from
     * SpUtil. The JSON entries must be present and parseable or this throws before anything is
     * sent.
     */
    private JsonObject send(String isValid) {

        //Obteniendo Información de trabajador
        JsonObject jsonUserInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        //Formato de Hora Actual
        Calendar calendar = Calendar.getInstance();

        //Último valor de ubicación
        JsonObject locationObject = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();

        //Último Registro de Marcación
        Calendar calendarReg = Calendar.getInstance();
        calendarReg.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion_envio"));

        //Siguiente registro de marcación
        Calendar calendarReg2 = Calendar.getInstance();
        // TimeControlNext is the last send time plus the interval in minutes. For example, a
        // stored time of 10:00 and an interval of 30 gives 10:30 here, while TimeControl stays
        // 10:00.
        calendarReg2.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion_envio"));
        calendarReg2.add(Calendar.MINUTE, SpUtil.getInstance().getInt("control_intervalo"));

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("TimeControlDevice", DateTimeUtils.saveDateTime(calendar));
        jsonObject.addProperty("TimeControl", DateTimeUtils.saveDateTime(calendarReg));
        jsonObject.addProperty("TimeControlNext", DateTimeUtils.saveDateTime(calendarReg2));
        jsonObject.addProperty("IsValid", isValid);
        jsonObject.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        // Coordinates are sent as strings here, unlike the numeric values in the location payload.
        jsonObject.addProperty("Latitude", locationObject.get("Latitude").getAsString());
        jsonObject.addProperty("Longitude", locationObject.get("Longitude").getAsString());
        // The access token rides in the body as "KeyOff"; create() and createOff() read it back
        // from here to authorize the request.
        jsonObject.addProperty("KeyOff", jsonUserInfo.get("access_token").getAsString());
        jsonObject.addProperty("TimeControlDeviceIsUtc", true);
        jsonObject.addProperty("TimeControlIsUtc", true);
        jsonObject.addProperty("TimeControlNextIsUtc", true);

        JsonObject jsonHis = new JsonObject();
        // The history entry is named after the last send time, but dated with the current device
        // time.
        jsonHis.addProperty("Name", DateTimeUtils.saveDateTime(calendarReg));
        jsonHis.addProperty("Type", "Control");
        jsonHis.addProperty("Date", DateTimeUtils.isoDateTimeShort(calendar));
        jsonHis.addProperty("State", isValid);

        DataInOff.historical(jsonHis);

        return jsonObject;
    }

}
