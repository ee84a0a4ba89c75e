/*
 * Calls the novelty web service in two ways. getCategory and getAreas each fetch a JSON array,
 * cache its raw text in SpUtil preferences and, unless called with isLogin true, pass it to the
 * array listener. createNovedad posts a multipart form, built either from current preferences, the
 * last location and up to two photos, or, in sync mode, from the first record of the offline queue
 * stored under "novelty_array_off". After a sync reply that parses and carries Confirmation, the
 * record is removed from the stored queue and SendData.novedades() is called; a network failure of
 * a fresh novelty hands the record to DataInOff.noveltyOff. The matching listener must be set
 * first whenever isLogin or isSync is false, because the callbacks call it without a null check.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.NoveltyService;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoveltyResponse {

    /**
     * Each request method overwrites this service and the call below, so they only ever hold the
     * most recent request.
     */
    private NoveltyService noveltyService;
    private Call<ResponseBody> noveltyCall;

    // SIMPLE
    private DataInterfaceAttendance mListener;

    /**
     * Three outcomes: the parsed body array, an HTTP error as "code message", or network failure
     * text from API.failureText.
     */
    public interface DataInterfaceAttendance {
        void responseData(JsonArray json);
        void responseFailed(String message);
        void responseNetwork(String be);
    }

    public void setOnDataListener(DataInterfaceAttendance eventListener) {
        this.mListener = eventListener;
    }

    // DATA
    private DataInterfaceAttendanceX mListenerX;
    public interface DataInterfaceAttendanceX {
        void responseData(JsonObject json);
        void responseFailed(String message);
        void responseNetwork(String be);
    }
    /**
     * Holds the offline queue read in sync mode; the callbacks reassign it from a fresh read of
     * the preference before removing the sent record.
     */
    private JsonArray jsonArray;

    public void setOnDataListenerX(DataInterfaceAttendanceX eventListener) {
        this.mListenerX = eventListener;
    }

    /**
     * With isLogin true the result is only cached and no listener is called. Requires "user_info"
     * to hold a JSON object with an access_token, which authorizes the request.
     */
    public void getCategory(final boolean isLogin) {
        JsonParser parser = new JsonParser();
        JsonObject userinfo = parser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        noveltyService = API.getApiAutorization(userinfo.get("access_token").getAsString()).create(NoveltyService.class);
        noveltyCall = noveltyService.getComboNovedades(SpUtil.getInstance().getString("device_id"));
        noveltyCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {

                    try {
                        JsonParser parser = new JsonParser();
                        // This local variable shadows the field, so the cached combo list never
                        // touches the offline queue held in the field.
                        JsonArray jsonArray = parser.parse(response.body().string()).getAsJsonArray();
                        //Save data into Sharepreferences
                        SpUtil.getInstance().putString("novelty_combos",String.valueOf(jsonArray));
                        if(!isLogin) {
                            mListener.responseData(jsonArray);
                        }
                    } catch (IOException e) {
                        // A failure while reading the body is only printed; no listener method
                        // runs, so the caller gets no callback for this case.
                        e.printStackTrace();
                    }

                } else {
                    if(!isLogin) {
                        // For example a 401 reply reaches the listener as "401 Unauthorized".
                        mListener.responseFailed(response.code() + " " + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                if(t !=null) {
                    if(!isLogin){mListener.responseNetwork(API.failureText(t));}}

            }
        });
    }

    /**
     * Same flow as getCategory, but the request also needs SiteId from "asistencia_info" and
     * CompanyId from "company_info", and the array is cached under "novelty_combos_areas".
     */
    public void getAreas(final boolean isLogin) {
        JsonParser parser = new JsonParser();
        JsonObject company = parser.parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
        JsonObject userinfo = parser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciainfo = parser.parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        noveltyService = API.getApiAutorization(userinfo.get("access_token").getAsString()).create(NoveltyService.class);
        noveltyCall = noveltyService.getAreas(asistenciainfo.get("SiteId").getAsString(),company.get("CompanyId").getAsString());
        noveltyCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e("AREAS REST", "I");
                if(response.isSuccessful()) {

                    try {
                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = parser.parse(response.body().string()).getAsJsonArray();
                        Log.e("AREAS REST", jsonArray.toString());
                        //Save data into Sharepreferences
                        SpUtil.getInstance().putString("novelty_combos_areas",String.valueOf(jsonArray));
                        if(!isLogin) {
                            mListener.responseData(jsonArray);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    if(!isLogin) {
                        mListener.responseFailed(response.code() + " " + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                if(t !=null) {
                    if(!isLogin){mListener.responseNetwork(API.failureText(t));}}

            }
        });
    }

    /**
     * With isSync false a new novelty is built from novedadId, areaId, new_location and the
     * current preferences. With isSync true the three string arguments are ignored and the head of
     * the offline queue is resent. new_location becomes the form comment and the history entry's
     * Name.
     */
    public void createNovedad(final String novedadId, final String areaId, final String new_location, final boolean isSync) {

        // Used only in onFailure, to queue a fresh novelty that could not be sent.
        final DataInOff dataInOff = new DataInOff();

        final RequestBody partDeviceId;
        final RequestBody partLatitude;
        final RequestBody partLongitude;
        final RequestBody partTime;
        final RequestBody partNoveltyId;
        final RequestBody partAreaId;
        final RequestBody partComment;

        final RequestBody partTimeDeviceIsUtc;
        String accessToken;
        // Offline
        final JsonObject globalJson;

        JsonParser parser = new JsonParser();
        JsonObject jsonObjectLocation = parser.parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        // One Calendar instance feeds the form time and the offline record time, so both carry the
        // same instant.
        Calendar calendar = Calendar.getInstance();

        List<MultipartBody.Part> files = new ArrayList<>();

        if (!isSync) {
            globalJson = new JsonObject();

            // Api Novedad
            JsonParser parser1 = new JsonParser();
            JsonObject jsonObjectUser = parser1.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

            // The token is also stored in the record as KeyOff, so a later sync authorizes with
            // the token from when the novelty was created.
            accessToken = jsonObjectUser.get("access_token").getAsString();

            // Adjuntar Fotos
            if (!SpUtil.getInstance().getString("novelty_url_photo").isEmpty()) {
                // An empty path preference means no photo. Each photo becomes a part named "file"
                // with the file's own name, so up to two parts share that field name.
                File file = new File(SpUtil.getInstance().getString("novelty_url_photo"));
                RequestBody fileBody2 = RequestBody.create(MediaType.parse("image/*"), file);
                files.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody2));
            }
            if (!SpUtil.getInstance().getString("novelty_url_photo_2").isEmpty()) {
                File file = new File(SpUtil.getInstance().getString("novelty_url_photo_2"));
                RequestBody fileBody2 = RequestBody.create(MediaType.parse("image/*"), file);
                files.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody2));
            }

            partDeviceId = RequestBody.create(MediaType.parse("text/plain"), SpUtil.getInstance().getString("device_id"));
            partLatitude = RequestBody.create(MediaType.parse("text/plain"), jsonObjectLocation.get("Latitude").getAsString());
            partLongitude = RequestBody.create(MediaType.parse("text/plain"), jsonObjectLocation.get("Longitude").getAsString());
            partTime = RequestBody.create(MediaType.parse("text/plain"), DateTimeUtils.saveDateTime(calendar));
            partNoveltyId = RequestBody.create(MediaType.parse("text/plain"), novedadId);
            partAreaId = RequestBody.create(MediaType.parse("text/plain"), areaId);
            partComment = RequestBody.create(MediaType.parse("text/plain"), new_location);
            // Sent as the text "true". The offline record stores boolean true, which getAsString
            // turns back into "true" when the sync branch rebuilds this part.
            partTimeDeviceIsUtc = RequestBody.create(MediaType.parse("text/plain"), "true");

            // Offline Safe json Object
            if (!SpUtil.getInstance().getString("novelty_url_photo").isEmpty()) {
                // Missing photos are stored as JsonNull rather than left out, because the sync
                // branch calls isJsonNull on get("file") and get("file2"), and get returns null
                // for an absent key.
                globalJson.addProperty("file", SpUtil.getInstance().getString("novelty_url_photo"));
            } else {
                globalJson.add("file", JsonNull.INSTANCE);
            }
            if (!SpUtil.getInstance().getString("novelty_url_photo_2").isEmpty()) {
                globalJson.addProperty("file2", SpUtil.getInstance().getString("novelty_url_photo_2"));
            } else {
                globalJson.add("file2", JsonNull.INSTANCE);
            }

            globalJson.addProperty("deviceId", SpUtil.getInstance().getString("device_id"));
            globalJson.addProperty("lat", jsonObjectLocation.get("Latitude").getAsString());
            globalJson.addProperty("lon", jsonObjectLocation.get("Longitude").getAsString());
            globalJson.addProperty("time", DateTimeUtils.saveDateTime(calendar));
            globalJson.addProperty("noveltyId", novedadId);
            globalJson.addProperty("areaId", areaId);
            globalJson.addProperty("comment", new_location);
            globalJson.addProperty("timeDeviceIsUtc", true);
            globalJson.addProperty("KeyOff", accessToken);

            //Datos historicos
            JsonObject historical = new JsonObject();
            // The history entry is written through DataInOff.historical before the request is
            // sent, so it exists whatever the outcome of the post.
            historical.addProperty("Name", new_location);
            historical.addProperty("Type", "Novedad");
            historical.addProperty("Date", DateTimeUtils.isoDateTimeShort(calendar));
            historical.addProperty("State", "3");
            DataInOff.historical(historical);

        } else {

            // The caller must only sync while the stored queue holds at least one record, since
            // get(0) on an empty JsonArray throws IndexOutOfBoundsException.
            jsonArray = parser.parse(SpUtil.getInstance().getString("novelty_array_off")).getAsJsonArray();
            globalJson = jsonArray.get(0).getAsJsonObject();

            accessToken = globalJson.get("KeyOff").getAsString();

            // A JsonNull entry means the record had no photo, so no part is added.
            if (!globalJson.get("file").isJsonNull()) {
                File file = new File(globalJson.get("file").getAsString());
                RequestBody fileBody2 = RequestBody.create(MediaType.parse("image/*"), file);
                files.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody2));
                Log.e("RESP A", String.valueOf(file));
            }
            if (!globalJson.get("file2").isJsonNull()) {
                File file = new File(globalJson.get("file2").getAsString());
                RequestBody fileBody2 = RequestBody.create(MediaType.parse("image/*"), file);
                files.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody2));
                Log.e("RESP B", String.valueOf(file));
            }

            partDeviceId = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("deviceId").getAsString());
            partLatitude = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("lat").getAsString());
            partLongitude = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("lon").getAsString());
            partTime = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("time").getAsString());
            partNoveltyId = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("noveltyId").getAsString());
            partAreaId = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("areaId").getAsString());
            partComment = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("comment").getAsString());
            partTimeDeviceIsUtc = RequestBody.create(MediaType.parse("text/plain"), globalJson.get("timeDeviceIsUtc").getAsString());
        }
        // The token comes from "user_info" for a fresh novelty or from the record's KeyOff in sync
        // mode.
        noveltyService = API.getApiAutorization(accessToken).create(NoveltyService.class);
        noveltyCall = noveltyService.create(partTimeDeviceIsUtc, partDeviceId, partTime, partLatitude, partLongitude, partNoveltyId, partAreaId,partComment, files);

        noveltyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {

                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(response.body().string()).getAsJsonObject();
                        Log.e("NOVEDAD ", String.valueOf(json.get("Confirmation").getAsBoolean()));
                        // The body's Confirmation flag, not the HTTP status alone, decides
                        // success.
                        if (json.get("Confirmation").getAsBoolean()) {

                            // A synced record that the server confirmed has its photo files
                            // deleted and is dropped from the stored queue.
                            if (isSync) {
                                Log.e("RESPONSE ", "TRUE");

                                // Eliminacion de archivos (1)
                                try {
                                    try {
                                        // getAsString on a JsonNull throws
                                        // UnsupportedOperationException; catching it here lets a
                                        // record without a first photo still reach the second
                                        // deletion.
                                        File file = new File(globalJson.get("file").getAsString());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } catch (UnsupportedOperationException ignored) {
                                    }

                                    // Eliminacion de archivos (2)
                                    try {
                                        File file = new File(globalJson.get("file2").getAsString());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } catch (UnsupportedOperationException ignored) {
                                    }

                                    // The photo path preferences used by the fresh branch are
                                    // cleared as well.
                                    SpUtil.getInstance().remove("novelty_url_photo");

                                    SpUtil.getInstance().remove("novelty_url_photo_2");
                                } catch (NullPointerException e) {
                                    Log.e("RESPONSE TRY ", e.toString());
                                }

                                // The queue is read again, so records queued meanwhile stay in it.
                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("novelty_array_off")).getAsJsonArray();
                                // JsonArray.remove drops the first element equal to the record;
                                // since both were parsed from the stored queue text, the contents
                                // match.
                                jsonArray.remove(globalJson);
                                SpUtil.getInstance().putString("novelty_array_off", jsonArray.toString());
                                //Eliminar lista offline. - fin
                                SendData.novedades();
                            }

                            if (!isSync) {
                                // Only a fresh novelty reports to the listener; a sync produces no
                                // callback.
                                mListenerX.responseData(json);
                            }

                        } else {
                            // Eliminacion de archivos (1) desconfirmacion.
                            Log.e("RESPONSE ", "TRUE");

                            if (!isSync) {
                                // For a fresh novelty the server's Message is passed on as the
                                // failure text.
                                mListenerX.responseFailed(json.get("Message").getAsString());
                            } else {
                                // A synced record the server rejects is also removed from the
                                // stored queue, so it is not resent.
                                try {
                                    File file = new File(globalJson.get("file").getAsString());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (NullPointerException | UnsupportedOperationException ignored) {
                                }

                                jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("novelty_array_off")).getAsJsonArray();
                                jsonArray.remove(globalJson);
                                SpUtil.getInstance().putString("novelty_array_off", jsonArray.toString());
                                //Eliminar lista offline. - fin
                                SendData.novedades();
                            }
                        }
                    } catch (IOException e) {
                        // A body read failure is only printed. In sync mode the record then stays
                        // in the queue.
                        e.printStackTrace();
                    }

                } else {
                    // In sync mode an HTTP error removes nothing, so the record stays at the head
                    // of the queue.
                    if (!isSync) {

                        mListenerX.responseFailed(response.code() + " " + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    // Only a fresh novelty is handed to dataInOff.noveltyOff, before the listener
                    // is told. A failed sync leaves the stored queue unchanged.
                    if (!isSync) {
                        //offline
                        dataInOff.noveltyOff(globalJson);
                        mListenerX.responseNetwork(API.failureText(t));
                    }
                }

            }
        });
    }

}
