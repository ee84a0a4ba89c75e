/*
 * Wraps the visit requests of the app: fetching activity options, starting a visit from a scanned
 * QR, posting an observation with an optional photo, and finishing the visit. Each method reads
 * its inputs as JSON text from SpUtil: user_info for the access token, asistencia_info for the
 * site, last_location for coordinates and is_visit_info for the current visit. It then builds a
 * VisitService from the token and enqueues an asynchronous Retrofit call. Results go to the array
 * listener for getActivities and to the object listener for the other three methods, so the right
 * listener must be set before calling.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.VisitService;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitResponse {
    /**
     * Receives getActivities results; finish also reports HTTP errors to it when it is set.
     */
    private DataInterfaceAttendance mListener;

    /**
     * Receives all outcomes of create, createObservation and finish, including the QR check
     * failure in create; those paths call it without a null check.
     */
    private DataInterfaceAttendanceX mListenerX;

    /**
     * Holds only the most recently enqueued call, because every request method overwrites it.
     */
    private Call<ResponseBody> visitCall;

    private VisitService visitService;

    /**
     * Three outcome channels: the parsed body, an HTTP or server rejection as text, and network
     * failure text from API.failureText.
     */
    public interface DataInterfaceAttendance {
        void responseData(JsonArray jsonArray);
        void responseFailed(String response);
        void responseNetwork(String response);
    }

    /**
     * Same three channels as the array listener, but success delivers a JSON object.
     */
    public interface DataInterfaceAttendanceX {
        void responseData(JsonObject jsonObject);
        void responseFailed(String response);
        void responseNetwork(String response);
    }

    public void setOnDataListener(DataInterfaceAttendance listener) {
        this.mListener = listener;
    }

    public void setOnDataListenerX(DataInterfaceAttendanceX listener) {
        this.mListenerX = listener;
    }

    /**
     * With isLogin true this is a silent prefetch: the array is still cached but no listener
     * method runs, so mListener may be unset in that mode.
     */
    public void getActivities(boolean isLogin){
        JsonObject jsonObjectUser = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        final JsonObject jsonObjectSite = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info"))
                .getAsJsonObject();

        String token = jsonObjectUser.get("access_token").getAsString();

        visitService = API.getApiAutorization(token).create(VisitService.class);
        visitCall = visitService.getActivities("", jsonObjectSite.get("SiteId").getAsString());
        visitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonArray jsonArray = new JsonParser().parse(response.body().string()).getAsJsonArray();
                        // Caching happens before the isLogin check, so the visit_combos entry is
                        // refreshed in both modes.
                        SpUtil.getInstance().putString("visit_combos", String.valueOf(jsonArray));
                        if (!isLogin){
                            mListener.responseData(jsonArray);
                        }
                    }catch (IOException e){
                        // A failed body read is only printed, and no listener is notified in this
                        // case.
                        e.printStackTrace();
                    }
                }else {
                    if (!isLogin){
                        mListener.responseFailed(response.code() + " " + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Network failures are reported only outside login mode, like the other outcomes.
                if (t != null){
                    if (!isLogin){
                        mListener.responseNetwork(API.failureText(t));
                    }
                }
            }
        });
    }

    /**
     * The QR code is checked before any request is made. A code shorter than 36 chars shows a
     * toast, is reported to mListenerX as a failure and returns.
     */
    public void create(String activityId, String code){
        // All three stored entries must parse as JSON objects, and last_location must hold numeric
        // Latitude and Longitude, or parsing throws before any validation.
        JsonObject jsonObjectUser = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        final JsonObject jsonObjectSite = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info"))
                .getAsJsonObject();
        JsonObject jsonObjectLast = new JsonParser().parse(SpUtil.getInstance().getString("last_location"))
                .getAsJsonObject();
        Calendar calendar = Calendar.getInstance();

        JsonObject obj = new JsonObject();
        obj.addProperty("LatitudeStart", jsonObjectLast.get("Latitude").getAsDouble());
        obj.addProperty("LongitudeStart", jsonObjectLast.get("Longitude").getAsDouble());
        obj.addProperty("VisitTypeId", activityId);
        obj.addProperty("SiteId", jsonObjectSite.get("SiteId").getAsString());
        obj.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        // The payload marks TimeDevice as UTC through the TimeDeviceIsUtc flag that follows.
        obj.addProperty("TimeDevice", DateTimeUtils.saveDateTime(calendar));
        obj.addProperty("TimeDeviceIsUtc", true);
        Log.e("VISITA MENU ",obj.toString());
        // Dynamic QR: 36-char site id, one separator char, then the QR time
        if (code.length() > 36){
            obj.addProperty("IsDynamic", true);
            // Example: a 50-char code gives QrSiteId from chars 0–35, skips char 36, and gives
            // QrTimeDevice from chars 37–49; a 37-char code yields an empty QrTimeDevice.
            obj.addProperty("QrTimeDevice", code.substring(37));
            obj.addProperty("QrSiteId", code.substring(0, 36));
        }else if (code.length() == 36){
            // Exactly 36 chars is a static QR: the whole code is the site id, and QrTimeDevice is
            // sent as an explicit JSON null rather than left out.
            obj.addProperty("IsDynamic", false);
            obj.add("QrTimeDevice", JsonNull.INSTANCE);
            obj.addProperty("QrSiteId", code);
        }else {
            ToastUtil.showToast("¡El QR no es válido!");
            mListenerX.responseFailed("¡El QR no es válido!");
            return;
        }

        String token = jsonObjectUser.get("access_token").getAsString();

        visitService = API.getApiAutorization(token).create(VisitService.class);
        visitCall = visitService.create(obj);
        visitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("RESPONDE VISIT ",jsonObject.toString());
                        // A 2xx reply can still be a rejection: Confirmation decides, and a false
                        // value routes the server's Message text to responseFailed.
                        if (jsonObject.get("Confirmation").getAsBoolean()){
                            mListenerX.responseData(jsonObject);
                        }else {
                            mListenerX.responseFailed(jsonObject.get("Message").getAsString());

                        }


                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }else {

                    // A non-2xx reply is reported as code plus reason, e.g. "404 Not Found".
                    mListenerX.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null){
                    mListenerX.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    /**
     * Sends a multipart request with three parts: the current visit Id from is_visit_info, the
     * observation text, and a photo read from the path stored under visit_url_photo.
     */
    public void createObservation(String text){
        JsonObject jsonObjectUser = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject jsonObject = new JsonParser().parse(SpUtil.getInstance().getString("is_visit_info")).getAsJsonObject();

        // These stay null when no photo path is stored, so the service receives a null file part.
        MultipartBody.Part body = null;
        File file = null;

        if (!SpUtil.getInstance().getString("visit_url_photo").isEmpty()) {
            file = new File(SpUtil.getInstance().getString("visit_url_photo"));
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
            body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        }

        RequestBody identifier = RequestBody.create(MediaType.parse("text/plain"), jsonObject.get("Id").getAsString());
        RequestBody com = RequestBody.create(MediaType.parse("text/plain"), text);

        final JsonObject obj = new JsonObject();
        obj.addProperty("id", jsonObject.get("Id").getAsString());
        obj.addProperty("com", text);
        // String.valueOf turns a missing file into the text "null".
        obj.addProperty("file", String.valueOf(file));
        obj.addProperty("KeyOff", jsonObjectUser.get("access_token").getAsString());

        String token = jsonObjectUser.get("access_token").getAsString();

        visitService = API.getApiAutorization(token).create(VisitService.class);
        visitCall = visitService.createVisitObservation(identifier, com, body);
        visitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();

                        if (jsonObject.get("Confirmation").getAsBoolean()){
                            mListenerX.responseData(jsonObject);
                        }else {
                            // Unlike create and finish, a rejection here reports the Exception
                            // field, not Message.
                            mListenerX.responseFailed(jsonObject.get("Exception").getAsString());
                        }


                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }else {
                    mListenerX.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null){
                    mListenerX.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    /**
     * Closes the visit stored in is_visit_info, using the latest stored coordinates as the end
     * point.
     */
    public void finish(){
        JsonObject jsonObject = new JsonParser().parse(SpUtil.getInstance().getString("is_visit_info")).getAsJsonObject();
        JsonObject jsonObjectLast = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        Calendar calendar = Calendar.getInstance();

        final JsonObject obj = new JsonObject();
        obj.addProperty("LatitudeEnd", jsonObjectLast.get("Latitude").getAsDouble());
        obj.addProperty("LongitudeEnd", jsonObjectLast.get("Longitude").getAsDouble());
        obj.addProperty("VisitId", jsonObject.get("Id").getAsString());
        obj.addProperty("TimeFinish", DateTimeUtils.saveDateTime(calendar));
        obj.addProperty("TimeFinishIsUtc", true);

        JsonObject objOff = new JsonObject();

        objOff.addProperty("Name", "[ FIN ] " + jsonObject.get("Site").getAsString());
        objOff.addProperty("Type", "Visita");
        objOff.addProperty("Date", DateTimeUtils.isoDateTimeShort(calendar));
        objOff.addProperty("State", "3");

        // The history entry is written before the request is sent, so it is recorded even if the
        // finish call later fails.
        DataInOff.historical(objOff);

        JsonObject jsonObjectUser = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        String token = jsonObjectUser.get("access_token").getAsString();

        visitService = API.getApiAutorization(token).create(VisitService.class);
        visitCall = visitService.finish(obj);
        visitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();

                        if (jsonObject.get("Confirmation").getAsBoolean()){
                            mListenerX.responseData(jsonObject);
                        }else {
                            mListenerX.responseFailed(jsonObject.get("Message").getAsString());
                        }


                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }else {
                    // On an HTTP error both listeners get the same code and message; mListener
                    // only when it is set.
                    if (mListener != null) {
                        if (response.code() != 401) {
                            mListener.responseFailed(response.code() + " " + response.message());
                        }else {
                            mListener.responseFailed(response.code() + " " + response.message());
                        }
                    }
                    // The object listener gets every HTTP error, whether or not mListener is set.
                    mListenerX.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null){
                    // Network failures go only to the object listener.
                    mListenerX.responseNetwork(API.failureText(t));
                }
            }
        });
    }

}
