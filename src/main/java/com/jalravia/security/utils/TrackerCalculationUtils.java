package com.jalravia.security.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.SimService;
import com.jalravia.security.api.responses.BatteryResponse;
import com.jalravia.security.api.responses.ZonaResponse;
import com.jalravia.security.azure.FirebaseService;
import com.jalravia.security.ui.activities.main.SplashActivity;

import java.util.Calendar;
import java.util.Date;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.jalravia.security.base.TrackerContants.*;

/**
 * The checks of the background pass (TrackerValidation). Each one decides from the values stored
 * through SpUtil whether something is due, sends it, and records what it sent so the next pass
 * does not repeat it.
 */
public class TrackerCalculationUtils {

    // A round is announced from this many minutes before its start until its end.
    private static final int ROUND_AVISO_MINUTOS = 5;
    private static final int ROUND_NOTIFICATION_ID = 2;

    /**
     * True when "location_intervalo" minutes have passed since "location_datetime"; the time is
     * then moved to now. Without a stored position there is nothing to send, so the time is left
     * as it is and the location goes out on the first pass that has one.
     */
    public static boolean sendLocation() {
        if (readObject(ST_LAST_LOCATION) == null) return false;

        long now = System.currentTimeMillis();
        long last = SpUtil.getInstance().getLong(ST_LOCATION_DATETIME);
        long intervalo = SpUtil.getInstance().getInt(ST_LOCATION_INTEVALO) * DateUtils.MINUTE_IN_MILLIS;

        if (now - last >= intervalo) {
            SpUtil.getInstance().putLong(ST_LOCATION_DATETIME, now);
            return true;
        }
        return false;
    }

    /**
     * Reports a low battery once: when the level drops under "battery_level" and
     * "battery_is_low" is not set (BatteryResponse sets it when the server confirms). Back above
     * the threshold the flag is cleared, so the next drop is reported again.
     */
    public static void sendBateria(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int porcentaje = level * 100 / scale;

        int umbral = SpUtil.getInstance().getInt(ST_BATTERY_LEVEL);

        if (porcentaje < umbral) {
            if (!SpUtil.getInstance().getBoolean(ST_BATTERY_IS_LOW)) {
                new BatteryResponse().create(String.valueOf(porcentaje));
            }
        } else if (SpUtil.getInstance().getBoolean(ST_BATTERY_IS_LOW)) {
            SpUtil.getInstance().putBoolean(ST_BATTERY_IS_LOW, false);
        }
    }

    /**
     * Compares the SIM state and operator with those stored in "sim_json". The first reading is
     * only stored. A change is sent to api/Event/CreateSIM, and the new state is stored once the
     * server has answered, so a failed send is tried again on the next pass.
     */
    public static void verificarSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int simState = telephonyManager.getSimState();
        String operador = "";
        String nombreOperador = "";
        if (simState == TelephonyManager.SIM_STATE_READY) {
            operador = nullToEmpty(telephonyManager.getSimOperator());
            nombreOperador = nullToEmpty(telephonyManager.getSimOperatorName());
        }

        final JsonObject simActual = new JsonObject();
        simActual.addProperty("SimState", simState);
        simActual.addProperty("SimOperator", operador);
        simActual.addProperty("SimOperatorName", nombreOperador);

        String guardado = SpUtil.getInstance().getString(ST_SIM_JSON);
        if (guardado.isEmpty()) {
            SpUtil.getInstance().putString(ST_SIM_JSON, simActual.toString());
            return;
        }
        if (guardado.equals(simActual.toString())) return;

        JsonObject userInfo = readObject(ST_USER_INFO);
        if (userInfo == null) return;
        String token = userInfo.get("access_token").getAsString();

        JsonObject json = new JsonObject();
        json.addProperty("DeviceId", SpUtil.getInstance().getString(ST_DEVICE_ID));
        json.addProperty("SimState", simState);
        json.addProperty("SimOperator", operador);
        json.addProperty("SimOperatorName", nombreOperador);
        json.add("Previous", new JsonParser().parse(guardado));
        JsonObject lastLocation = readObject(ST_LAST_LOCATION);
        json.addProperty("Latitude", lastLocation != null ? lastLocation.get("Latitude").getAsString() : "");
        json.addProperty("Longitude", lastLocation != null ? lastLocation.get("Longitude").getAsString() : "");
        json.addProperty("TimeDevice", DateTimeUtils.saveDateTime(Calendar.getInstance()));
        json.addProperty("TimeDeviceIsUtc", true);

        Call<ResponseBody> simCall = API.getApiAutorization(token).create(SimService.class).create(json);
        simCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    SpUtil.getInstance().putString(ST_SIM_JSON, simActual.toString());
                } else {
                    Log.e("SIM ", response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("SIM ", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Reads "round_array_first" ([{"Inicio":"ms","Fin":"ms"}], sorted by start) and posts one
     * notification for the first round that starts within ROUND_AVISO_MINUTOS or is running. The
     * start time is kept in "round_fecha_visto", so each round start is announced once.
     */
    public static void notificacionRonda(Context context) {
        String rondas = SpUtil.getInstance().getString(ST_ROUND_ARRAY_FIRTS);
        if (rondas.isEmpty()) return;

        JsonArray array = new JsonParser().parse(rondas).getAsJsonArray();

        long now = System.currentTimeMillis();
        long visto = SpUtil.getInstance().getLong(ST_ROUND_FECHA_VISTO);

        for (JsonElement aux : array) {
            JsonObject ronda = aux.getAsJsonObject();
            long inicio = Long.parseLong(ronda.get("Inicio").getAsString());
            long fin = Long.parseLong(ronda.get("Fin").getAsString());

            if (now >= inicio - ROUND_AVISO_MINUTOS * DateUtils.MINUTE_IN_MILLIS && now < fin) {
                if (inicio == visto) return;
                SpUtil.getInstance().putLong(ST_ROUND_FECHA_VISTO, inicio);
                String mensaje = now < inicio
                        ? "Ronda se activará el " + DateTimeUtils.dateSpanish(new Date(inicio))
                        : "Ronda activa hasta el " + DateTimeUtils.dateSpanish(new Date(fin));
                showNotification(context, mensaje);
                return;
            }
        }
    }

    /**
     * Geofence check on "last_location". Three passes in a row outside the site's zone
     * (zona_is_out_one, _two, _three) count as leaving it; then ZonaResponse.create() reports it
     * once, again on later passes only while the server has not answered ("zona_is_send"). Back
     * inside, all the flags are cleared.
     */
    public static void sendZona() {
        JsonObject lastLocation = readObject(ST_LAST_LOCATION);
        if (lastLocation == null) return;

        double latitude = lastLocation.get("Latitude").getAsDouble();
        double longitude = lastLocation.get("Longitude").getAsDouble();

        if (HaversineUtils.indoor(latitude, longitude)) {
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_ONE, false);
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_TWO, false);
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_THREE, false);
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_SEND, false);
            return;
        }

        if (!SpUtil.getInstance().getBoolean(ST_ZONA_IS_OUT_ONE)) {
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_ONE, true);
        } else if (!SpUtil.getInstance().getBoolean(ST_ZONA_IS_OUT_TWO)) {
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_TWO, true);
        } else if (!SpUtil.getInstance().getBoolean(ST_ZONA_IS_OUT_THREE)
                || !SpUtil.getInstance().getBoolean(ST_ZONA_IS_SEND)) {
            SpUtil.getInstance().putBoolean(ST_ZONA_IS_OUT_THREE, true);
            new ZonaResponse().create();
        }
    }

    private static void showNotification(Context context, String mensaje) {
        String channelId = context.getString(R.string.default_notification_channel_id);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ROUND_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_logo_st)
                .setContentTitle("Ronda")
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Same channel, with the same settings, as NumberActivity and FirebaseService create;
        // creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, FirebaseService.NOTIFICATION_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(ROUND_NOTIFICATION_ID, builder.build());
    }

    /**
     * The stored value as a JSON object, or null when it is empty or not an object.
     */
    private static JsonObject readObject(String key) {
        JsonElement element = new JsonParser().parse(SpUtil.getInstance().getString(key));
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
