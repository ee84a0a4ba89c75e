/*
 * Loads the communications list and the messages of one communication for the attendance site, and
 * posts new messages to it. Each method reads the stored user and attendance JSON from SpUtil,
 * builds an authorized CommunicateService with the saved access token, and enqueues one request.
 * All three reply handlers are the same: the body is parsed as a JSON object and its
 * "Confirmation" flag decides between responseData and responseFailed. All three report to the
 * single DataInterface, so the caller has to know which request it started.
 */
package com.jalravia.security.api.responses;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.CommunicateService;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunicateResponse {

    /**
     * Overwritten by every request; only the latest call and service are kept.
     */
    private Call<ResponseBody> communicateCall;
    private DataInterface mListener;
    private CommunicateService communicateService;

    public void setOnDataListener(DataInterface listener) {
        mListener = listener;
    }

    /**
     * Besides the user and attendance records, this also needs the stored company record for its
     * "CompanyId"; the last two arguments are the fixed strings "25" and "0".
     */
    public void getList() {
        JsonObject companyResponse = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        communicateService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(CommunicateService.class);

        communicateCall = communicateService.getComunicate(asistenciaResponse.get("SiteId").getAsString(), companyResponse.get("CompanyId").getAsString(),"25","0");
        communicateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // The reply must be a JSON object with a boolean "Confirmation"; when that
                        // is false, it must also carry a string "Message" for the failure text.
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        boolean respuesta = jsonObject.get("Confirmation").getAsBoolean();
                        if (respuesta) {
                            mListener.responseData(jsonObject);
                        } else {
                            mListener.responseFailed(jsonObject.get("Message").getAsString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-2xx replies become the status code and reason phrase, for example "500
                    // Internal Server Error".
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures are reported through responseNetwork using API.failureText.
                if (t != null) {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });
    }

    /**
     * Fetches the messages of the communication with the given id for the attendance site, with
     * the fixed strings "20" and "0" as the last two arguments.
     */
    public void getMessage(String incidentId) {
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        communicateService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(CommunicateService.class);

        communicateCall = communicateService.getComunicateChat(asistenciaResponse.get("SiteId").getAsString(), incidentId,"20","0");
        communicateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        boolean respuesta = jsonObject.get("Confirmation").getAsBoolean();
                        if (respuesta) {
                            mListener.responseData(jsonObject);
                        } else {
                            mListener.responseFailed(jsonObject.get("Message").getAsString());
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

    /**
     * Sends a new message to the communication with the given id. The body is a JSON object, not
     * form fields.
     */
    public void create(String incidentId, String description) {
        JsonObject accessResponse = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject asistenciaResponse = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        // Besides the caller's text and id, the body carries a fixed Code of 2, the attendance
        // SiteId and the stored device id.
        JsonObject object = new JsonObject();
        object.addProperty("Description",description);
        object.addProperty("CommunicateId",incidentId);
        object.addProperty("Code",2);
        object.addProperty("SiteId",asistenciaResponse.get("SiteId").getAsString());
        object.addProperty("DeviceId",SpUtil.getInstance().getString("device_id"));

        communicateService = API.getApiAutorization(accessResponse.get("access_token").getAsString()).create(CommunicateService.class);
        communicateCall = communicateService.createChat(object);
        communicateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        boolean respuesta = jsonObject.get("Confirmation").getAsBoolean();
                        if (respuesta) {
                            mListener.responseData(jsonObject);
                        } else {
                            mListener.responseFailed(jsonObject.get("Message").getAsString());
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

    /**
     * Callbacks shared by getList, getMessage and create.
     */
    public interface DataInterface {
        void responseData(JsonObject response);

        void responseFailed(String response);

        void responseNetwork(String response);
    }

}
