/*
 * Sends attendance requests to the server through the Retrofit AttendanceService and passes the
 * outcome to one DataInterfaceAttendance listener. Each public method reads what it needs from
 * SpUtil preferences, builds either a JSON body or multipart parts, and enqueues one asynchronous
 * call. Those preferences are JSON strings for user info, last location and attendance info, plus
 * a photo path and the device id. Most replies are handled the same way: a 2xx body is parsed as
 * JSON and its Confirmation flag chooses responseData or responseFailed, a non-2xx status goes to
 * responseFailed, and a transport failure goes to responseNetwork. The two photo uploads instead
 * write or delete local state and resend themselves when the transport fails. setOnDataListener
 * must be called before any method whose reply reaches the listener.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.AttendanceService;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;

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

public class AsistenciaResponse {

    /**
     * Rebuilt by every request method, so it only holds the service used by the latest request.
     */
    private AttendanceService attendanceService;
    /**
     * Overwritten by each request, so it refers only to the most recently enqueued call.
     */
    private Call<ResponseBody> attendanceCall;
    /**
     * Receives results from create, finish, asistenciOnly, asistenciOnlyMulti and
     * finishMultiattendance; the photo-only uploads do not use it. If it is null, those callbacks
     * throw a NullPointerException.
     */
    private DataInterfaceAttendance mListener;

    public void setOnDataListener(DataInterfaceAttendance listener) {
        mListener = listener;
    }

    //Api Call
    public void create() {

        // Registers attendance with a photo. The photo goes as the multipart part "file", and
        // device id, last latitude and longitude and the current device time go as plain-text
        // parts.
        Calendar calendar = Calendar.getInstance();
        String currentTime = DateTimeUtils.saveDateTime(calendar);

        // Both stored values must parse to JSON objects: last_location needs Latitude and
        // Longitude, and user_info needs access_token. Otherwise an exception is thrown here or
        // below, before any request is made or the listener is called.
        JsonObject locationInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        // The photo path comes from user_url_photo, and the file's own name is used as the
        // multipart filename.
        File imgFile = new File(SpUtil.getInstance().getString("user_url_photo"));
        //creación del objeto RequestBody
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imgFile);
        //Objeto MultipartBody.Part para el envio de las imágenes
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", imgFile.getName(), requestFile);

        // This part carries the stored device_id.
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), SpUtil.getInstance().getString("device_id"));
        RequestBody latitud = RequestBody.create(MediaType.parse("text/plain"), locationInfoJson.get("Latitude").getAsString());
        RequestBody longitud = RequestBody.create(MediaType.parse("text/plain"), locationInfoJson.get("Longitude").getAsString());
        RequestBody date = RequestBody.create(MediaType.parse("text/plain"), currentTime);
        // Sent as the literal text "true"; the JSON-body methods below send TimeDeviceIsUtc as a
        // boolean instead.
        RequestBody timeDeviceIsUtc = RequestBody.create(MediaType.parse("text/plain"), "true");

        // The client is built with the user's access token, and the argument order must match
        // AttendanceService.create.
        attendanceService = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(AttendanceService.class);
        attendanceCall = attendanceService.create(timeDeviceIsUtc, description, date, latitud, longitud, file);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A 2xx body is read once with string(). An IOException while reading is only
                // printed, and the listener is not called.
                if (response.isSuccessful()) {
                    try {
                        JsonObject data = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // When Confirmation is false, Exception and Message are joined for the
                        // listener; for example, Exception "E" and Message "M" give "E -AA- M".
                        if (data.get("Confirmation").getAsBoolean() == true) {
                            mListener.responseData(data);
                        } else {

                            // A Message equal to this no-face text, compared ignoring case, is
                            // only logged, and the listener gets no call for that reply.
                            if (data.get("Message").getAsString().equalsIgnoreCase("No se reconoció ningún rostro en la fotografía enviada, tome otra.")) {
                                Log.e("FACE API NO ", " RECONOCIÓ");
                            } else {
                                mListener.responseFailed(data.get("Exception").getAsString() + " -AA- " + data.get("Message").getAsString());
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx status is passed on as code and reason phrase, for example "401
                    // Unauthorized".
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure, meaning no HTTP reply at all, is turned into text by
                // API.failureText and sent to responseNetwork.
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });

    }

    //Api Call
    public void finish() {

        // Closes the stored attendance. Its Id is read from asistencia_info, which must be a JSON
        // object holding Id.
        JsonObject asistenciaInfoPlus = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        Calendar calendar = Calendar.getInstance();
        JsonObject json = new JsonObject();
        json.addProperty("AssistanceId", asistenciaInfoPlus.get("Id").getAsString());
        // The finish time is the moment of this call, flagged as UTC by the next property.
        json.addProperty("TimeFinish", DateTimeUtils.saveDateTime(calendar));
        json.addProperty("TimeFinishIsUtc", true);

        // Uses API.getApi() rather than the token-built client used by create, so user_info is not
        // read here.
        attendanceService = API.getApi().create(AttendanceService.class);
        attendanceCall = attendanceService.fin(json);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // A false Confirmation goes straight to responseFailed as "Exception -AA-
                        // Message", without the no-face special case of create.
                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            mListener.responseData(jResponse);
                        } else {
                            mListener.responseFailed(jResponse.get("Exception").getAsString() + " -AA- " + jResponse.get("Message").getAsString());
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });

    }

    //Api Call
    public void asistenciOnly() {

        // Registers attendance without a photo, sending one JSON body.
        JsonObject locationInfoJson;
        // Among the methods here, only this one guards the location parse. A stored value that is
        // not a JSON object makes getAsJsonObject throw IllegalStateException, which is reported
        // at once through responseFailed as disabled GPS, and the method ends before any request.
        try {
            locationInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        } catch (IllegalStateException e) {
            mListener.responseFailed("GPS Desactivado. Debes activa tu GPS, reiniciar la aplicación e intentar nuevamente.");
            return;
        }

        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        Calendar calendar = Calendar.getInstance();
        JsonObject json = new JsonObject();
        Log.e("HORA UTC ", DateTimeUtils.saveDateTime(calendar));
        // Body fields: DeviceId, TimeDevice, Latitude and Longitude as strings, and
        // TimeDeviceIsUtc as the boolean true.
        json.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        json.addProperty("TimeDevice", DateTimeUtils.saveDateTime(calendar));
        json.addProperty("Latitude", locationInfoJson.get("Latitude").getAsString());
        json.addProperty("Longitude", locationInfoJson.get("Longitude").getAsString());
        json.addProperty("TimeDeviceIsUtc", true);

        Log.e("JSON ", json.toString());

        // The token-built client is used, and a confirmed reply reaches responseData as a whole.
        attendanceService = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(AttendanceService.class);
        attendanceCall = attendanceService.asistenciaOnly(json);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            mListener.responseData(jResponse);
                        } else {
                            mListener.responseFailed(jResponse.get("Exception").getAsString() + " -AA- " + jResponse.get("Message").getAsString());
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });

    }

    //Api Call
    public void fotoOnly() {

        // Uploads the photo for the stored attendance Id. The outcome goes to preferences and
        // logs, not to the listener.
        JsonObject asistenciaInfo = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        File imgFile = new File(SpUtil.getInstance().getString("user_url_photo"));
        //creación del objeto RequestBody
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imgFile);
        //Objeto MultipartBody.Part para el envio de las imágenes
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", imgFile.getName(), requestFile);
        // The attendance Id is sent as a plain-text part ahead of the file part.
        RequestBody idasistnecia = RequestBody.create(MediaType.parse("text/plain"), asistenciaInfo.get("Id").getAsString());

        attendanceService = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(AttendanceService.class);
        attendanceCall = attendanceService.fotoOnly(idasistnecia, file);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        Log.e("ENVIO DE FOTO ", jResponse.toString());
                        // On confirmation, the server's Image value is saved as user_photo_name
                        // for later use.
                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            SpUtil.getInstance().putString("user_photo_name", jResponse.get("Image").getAsString());
                        } else {

                            // The Exception text is cut at the first ':' and the prefix compared
                            // ignoring case. If it equals this exception class name, Image is
                            // still saved; for example, "…FaceAPIException: no face" stores it,
                            // while any other exception stores nothing.
                            if (jResponse.get("Exception").getAsString().split(":")[0].equalsIgnoreCase("Microsoft.ProjectOxford.Face.FaceAPIException")) {
                                SpUtil.getInstance().putString("user_photo_name", jResponse.get("Image").getAsString());
                            }

                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-2xx replies are only logged and not resent.
                    Log.e("FOTO ", response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    Log.e("FOTO ", String.valueOf(t.getMessage()));
                    // Only a transport failure triggers a resend. reenviarFoto runs fotoOnly
                    // again, which rereads the stored path, Id and token. Each further transport
                    // failure starts another resend, with no count kept and no delay.
                    reenviarFoto();
                }
            }
        });

    }


    /**
     * Resend entry point used by fotoOnly's failure callback.
     */
    public void reenviarFoto() {
        fotoOnly();
    }

    //==ASISTENCIAS DE MULTIASISTENTE=================================================================

    public void asistenciOnlyMulti() {

        // Same JSON request as asistenciOnly, but the token comes from
        // multiasistencia_user_info_temp, while device id and location are the device's own. The
        // location parse is not guarded here, so a stored value that is not an object throws out
        // of this method.
        JsonObject locationInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("last_location")).getAsJsonObject();
        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString("multiasistencia_user_info_temp")).getAsJsonObject();

        Calendar calendar = Calendar.getInstance();
        JsonObject json = new JsonObject();
        json.addProperty("DeviceId", SpUtil.getInstance().getString("device_id"));
        json.addProperty("TimeDevice", DateTimeUtils.saveDateTime(calendar));
        json.addProperty("Latitude", locationInfoJson.get("Latitude").getAsString());
        json.addProperty("Longitude", locationInfoJson.get("Longitude").getAsString());
        json.addProperty("TimeDeviceIsUtc", true);

        attendanceService = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(AttendanceService.class);
        attendanceCall = attendanceService.asistenciaOnly(json);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            mListener.responseData(jResponse);
                        } else {
                            mListener.responseFailed(jResponse.get("Exception").getAsString() + " -AA- " + jResponse.get("Message").getAsString());
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });

    }

    //Api Call
    public void fotoOnlyMultiasistencia() {

        // Multi-attendance photo upload. The attendance Id, the token and the photo path all come
        // from the multiasistencia temp keys.
        JsonObject asistenciaInfo = new JsonParser().parse(SpUtil.getInstance().getString("multiasistencia_asistencia_info_temp")).getAsJsonObject();
        JsonObject userInfoJson = new JsonParser().parse(SpUtil.getInstance().getString ("multiasistencia_user_info_temp")).getAsJsonObject();

        File imgFile = new File(SpUtil.getInstance().getString("multiasistencia_url_photo_temp"));
        //creación del objeto RequestBody
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imgFile);
        //Objeto MultipartBody.Part para el envio de las imágenes
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", imgFile.getName(), requestFile);

        RequestBody idasistnecia = RequestBody.create(MediaType.parse("text/plain"), asistenciaInfo.get("Id").getAsString());

        attendanceService = API.getApiAutorization(userInfoJson.get("access_token").getAsString()).create(AttendanceService.class);
        attendanceCall = attendanceService.fotoOnly(idasistnecia, file);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        // The reply is parsed but not inspected: Confirmation is not checked, so
                        // any 2xx body that parses as a JSON object goes on to the local file
                        // deletion below.
                        new JsonParser().parse(response.body().string()).getAsJsonObject();

                        try {
                            // The path is read again from preferences when the reply arrives, so
                            // it is whatever the key holds at that moment. A NullPointerException
                            // in this block is swallowed and the file is left in place.
                            File file = new File(SpUtil.getInstance().getString("multiasistencia_url_photo_temp"));
                            if (file.exists()) {
                                file.delete();
                            }

                        }catch (NullPointerException e){

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-2xx replies are only logged; the temp photo is kept and no resend is
                    // started.
                    Log.e("FOTO ", response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    Log.e("FOTO ", String.valueOf(t.getMessage()));
                    // A transport failure resends through reenviarFotoMulti, rereading all temp
                    // keys each time, the same way fotoOnly does.
                    reenviarFotoMulti();
                }
            }
        });

    }


    /**
     * Resend entry point used by fotoOnlyMultiasistencia's failure callback.
     */
    public void reenviarFotoMulti() {
        fotoOnlyMultiasistencia();
    }

    //Api Call
    public void finishMultiattendance(String assistanceId) {

        // Finishes the attendance whose Id is passed in, instead of reading it from preferences.
        // The body, the API.getApi() client and the reply handling are the same as in finish.
        Calendar calendar = Calendar.getInstance();
        JsonObject json = new JsonObject();
        json.addProperty("AssistanceId", assistanceId);
        json.addProperty("TimeFinish", DateTimeUtils.saveDateTime(calendar));
        json.addProperty("TimeFinishIsUtc", true);

        attendanceService = API.getApi().create(AttendanceService.class);
        attendanceCall = attendanceService.fin(json);
        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        JsonObject jResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jResponse.get("Confirmation").getAsBoolean() == true) {
                            mListener.responseData(jResponse);
                        } else {
                            mListener.responseFailed(jResponse.get("Exception").getAsString() + " -AA- " + jResponse.get("Message").getAsString());
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });

    }

    //INTERFAZ para los tipos de estados de la respuesta
    public interface DataInterfaceAttendance {
        /**
         * Receives the whole parsed reply of a confirmed request.
         */
        void responseData(JsonObject data);

        /**
         * Receives "Exception -AA- Message" for refused requests, "code message" for non-2xx
         * replies, or, from asistenciOnly, the GPS text.
         */
        void responseFailed(String data);

        /**
         * Called with the transport error's message when no reply arrived, or with the error
         * itself when it carries no message.
         */
        void responseNetwork(String data);
    }
}
