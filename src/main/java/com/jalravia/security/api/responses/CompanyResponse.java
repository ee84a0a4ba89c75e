/*
 * Looks up a device or company by a tracker value through an unauthenticated RegistrationService
 * call. The reply is passed to DataInterface only when its "Confirmation" flag is true, otherwise
 * the server's "Message" is reported.
 */
package com.jalravia.security.api.responses;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.RegistrationService;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyResponse {

    private Call<ResponseBody> deviceCall;
    private RegistrationService registrationService;
    private DataInterface mListener;

    /**
     * Sends the tracker in one of two query slots chosen by isId, leaving the other null. isId is
     * also sent as the text "true" or "false". Unlike the other response classes, this call needs
     * no stored token.
     */
    public void responseDeviceApi(String tracker, boolean isId) {
        registrationService = API.getApi().create(RegistrationService.class);
        if (isId) {
            // For example responseDeviceApi("X", true) calls getQR(null, "X", "true"), and with
            // false it calls getQR("X", null, "false").
            deviceCall = registrationService.getQR(null, tracker, String.valueOf(isId));
        } else {
            deviceCall = registrationService.getQR(tracker, null, String.valueOf(isId));
        }
        deviceCall.enqueue(new Callback<ResponseBody>() {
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
                    // Non-2xx replies are reported as code and reason phrase, for example "401
                    // Unauthorized".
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

    public void setOnDataListener(DataInterface listener) {
        this.mListener = listener;
    }

    public interface DataInterface {
        void responseData(JsonObject response);

        void responseFailed(String response);

        void responseNetwork(String response);
    }
}
