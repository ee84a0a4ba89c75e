/*
 * Fetches checklist data for the site stored in the attendance record and posts checklist answers,
 * all as asynchronous Retrofit calls. Each public method first reads the stored user and
 * attendance JSON from SpUtil, builds an authorized ChecklistService with the saved access token,
 * then enqueues one request. getRegion and getPuesto parse the reply as a JSON array and report to
 * DataInterfaceChecklist, while getTareas and create parse a JSON object and report to
 * DataInterfaceChecklistX. The matching listener has to be set before a request is started,
 * because every callback calls it directly.
 */
package com.jalravia.security.api.responses;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.ChecklistService;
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

public class ChecklistResponse {

    /**
     * Each request method replaces both the service and this call, so only the latest request is
     * referenced; nothing here cancels an earlier one that is still running.
     */
    private Call<ResponseBody> checklistCall;
    private ChecklistService checklistService;

    /**
     * Receives the array replies of getRegion and getPuesto; mListenerX below receives the object
     * replies of getTareas and create.
     */
    private DataInterfaceChecklist mListener;
    private DataInterfaceChecklistX mListenerX;

    public void setOnDataListener(DataInterfaceChecklist listener) {
        mListener = listener;
    }

    public void setOnDataListenerX(DataInterfaceChecklistX listener) {
        mListenerX = listener;
    }

    /**
     * Loads the entries for the attendance site with a fixed "3" argument and hands the parsed
     * array to mListener.
     */
    public void getRegion() {

        // Both stored strings must parse as JSON objects, and they must hold "access_token" and
        // "SiteId", or the call is never enqueued.
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        checklistService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(ChecklistService.class);

        checklistCall = checklistService.getSiteForCompany("", asistenciaResponse.get("SiteId").getAsString(), "3");
        checklistCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The body can be read only once, so it is read straight into the parser;
                        // a reply that is not a JSON array fails here instead of reaching the
                        // listener.
                        JsonArray jsonObject = new JsonParser().parse(response.body().string()).getAsJsonArray();
                        Log.e("CHECK",jsonObject.toString());
                        mListener.responseData(jsonObject);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // HTTP errors are reported as the status code and reason phrase joined by a
                    // space, for example "404 Not Found".
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network and conversion failures go to responseNetwork, with the text produced by
                // API.failureText.
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    /**
     * Works like getRegion but with a fixed "4" argument and the caller's regionId, so a region
     * picked from getRegion's array can be passed in here.
     */
    public void getPuesto(String regionId) {
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        checklistService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(ChecklistService.class);
        checklistCall = checklistService.getSite("","4",regionId,asistenciaResponse.get("SiteId").getAsString());
        checklistCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonArray jsonObject = new JsonParser().parse(response.body().string()).getAsJsonArray();
                        mListener.responseData(jsonObject);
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

    /**
     * Needs only the access token, since the site id comes from the caller. The object reply is
     * passed on whole, without the Confirmation check that create makes.
     */
    public void getTareas(String SiteId) {
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        checklistService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(ChecklistService.class);
        checklistCall = checklistService.getCheckListForSite(SiteId, "50", "0");
        checklistCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        mListenerX.responseData(jsonObject);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListenerX.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListenerX.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    /**
     * Posts one checklist answer as multipart text fields. The answer option, question, checklist,
     * comment and coordinates come from the caller; the time, device id, checklist name and site
     * id come from the clock and stored preferences.
     */
    public void create(String valueAnswer,String checklistQuestionId,String checklistId,String comment,String latitude,String longitude) {

        Calendar calendar = Calendar.getInstance();

        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        RequestBody answerOptionId = RequestBody.create(MediaType.parse("text/plain"), valueAnswer);
        // The event time is the device clock at the moment of the call, formatted by
        // DateTimeUtils.saveDateTime.
        RequestBody eventTime = RequestBody.create(MediaType.parse("text/plain"), DateTimeUtils.saveDateTime(calendar));
        RequestBody deviceId = RequestBody.create(MediaType.parse("text/plain"), SpUtil.getInstance().getString("device_id"));
        RequestBody checkListQuestionId2 = RequestBody.create(MediaType.parse("text/plain"), checklistQuestionId);
        RequestBody RCorrective = RequestBody.create(MediaType.parse("text/plain"), comment);
        RequestBody deviceLatitude = RequestBody.create(MediaType.parse("text/plain"), latitude);
        RequestBody deviceLongitude = RequestBody.create(MediaType.parse("text/plain"), longitude);
        RequestBody checkListId = RequestBody.create(MediaType.parse("text/plain"), checklistId);
        // The checklist name is not a parameter; it is read from the "checklist_name_puesto"
        // preference, so that must be saved before answers are sent.
        RequestBody checkListName = RequestBody.create(MediaType.parse("text/plain"), SpUtil.getInstance().getString("checklist_name_puesto"));
        RequestBody siteId = RequestBody.create(MediaType.parse("text/plain"), asistenciaResponse.get("SiteId").getAsString());
        RequestBody idAllRecord = RequestBody.create(MediaType.parse("text/plain"), "true");
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();

        checklistService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(ChecklistService.class);

        // The final argument is null, so the request carries no file part.
        checklistCall = checklistService.createQuestionResponse(idAllRecord,answerOptionId, eventTime, deviceId,checkListQuestionId2, RCorrective, deviceLatitude,deviceLongitude, checkListId, checkListName, siteId,null);
        checklistCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // A successful HTTP reply can still be a rejection: only "Confirmation"
                        // true reaches responseData, otherwise the server's "Message" becomes the
                        // failure text.
                        boolean respuesta = jsonObject.get("Confirmation").getAsBoolean();
                        if (respuesta) {
                            mListenerX.responseData(jsonObject);
                        } else {
                            mListenerX.responseFailed(jsonObject.get("Message").getAsString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    mListenerX.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    mListenerX.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String fileUrl) {
        File file = new File(fileUrl);
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * Callbacks for the object replies of getTareas and create.
     */
    public interface DataInterfaceChecklistX {
        void responseData(JsonObject response);

        void responseFailed(String response);

        void responseNetwork(String response);
    }

    /**
     * Callbacks for the array replies of getRegion and getPuesto.
     */
    public interface DataInterfaceChecklist {
        void responseData(JsonArray response);

        void responseFailed(String response);

        void responseNetwork(String response);
    }

}
