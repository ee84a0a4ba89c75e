/*
 * Fetches the event list for the stored company, site and device ID, authorized with the user's
 * access token, and reports the result through the DataInterface listener. A confirmed reply goes
 * whole to responseData, and a refusal sends its "Message" to responseFailed. A non-2xx status
 * reports "code message" to responseFailed, and a transport failure reports API.failureText to
 * responseNetwork. Nothing is cached.
 */
package com.jalravia.security.api.responses;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.EventService;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventResponse {

    private Call<ResponseBody> eventCall;
    private EventService eventService;
    private DataInterface mListener;

    public interface DataInterface {
        void responseData(JsonObject jsonObject);
        void responseFailed(String message);
        void responseNetwork(String message);
    }

    /**
     * Set this before getList; every callback path uses mListener without a null check.
     */
    public void setOnDataListener(DataInterface dataListener) {
        this.mListener = dataListener;
    }

    public void getList() {
        // "user_info", "company_info" and "asistencia_info" must all hold JSON objects with the
        // fields read below, or this throws before sending.
        JsonObject jsonUserInfo = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        JsonObject jsonCompanyInfo = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
        JsonObject jsonSiteInfo = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

        eventService = API.getApiAutorization(jsonUserInfo.get("access_token").getAsString()).create(EventService.class);
        // The order is company ID, site ID, then device ID, which differs from the order
        // DocumentResponse passes its site and company IDs.
        eventCall = eventService.getList(jsonCompanyInfo.get("CompanyId").getAsString(), jsonSiteInfo.get("SiteId").getAsString(), SpUtil.getInstance().getString("device_id"));
        eventCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonObject.get("Confirmation").getAsBoolean()) {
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

}
