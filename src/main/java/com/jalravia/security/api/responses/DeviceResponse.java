/*
 * Registers this phone with the server for the stored company and reports the outcome through the
 * DataInterface listener. responseDeviceApi() sends the phone number, the Android ID, the
 * telephony device ID and the CompanyId without an access token. A confirmed reply is passed whole
 * to responseData. A refusal, a non-2xx status or a network error each map to their own callback.
 */
package com.jalravia.security.api.responses;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.RegistrationService;
import com.jalravia.security.utils.SpUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceResponse {

    private Call<ResponseBody> deviceCall;
    private RegistrationService registrationService;
    private DataInterface mListener;

    /**
     * Exactly one of these is called per request, except when the body cannot be read, which calls
     * none.
     */
    public interface DataInterface {
        void responseData(JsonObject jsonObject);
        void responseFailed(String message);
        void responseNetwork(String message);
    }

    /**
     * Must be called before responseDeviceApi, because every callback path uses mListener without
     * a null check.
     */
    public void setOnDataListener(DataInterface dataListener) {
        this.mListener = dataListener;
    }

    public void responseDeviceApi(Context context,String number) {

        // "company_info" must hold a JSON object with a CompanyId, or parsing fails before the
        // request is made.
        JsonObject jsonCompanyInfo = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs phone-state permission on Android; its result is sent
        // as "Imei".
        String deviceId = tm.getDeviceId();

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("Number", number);
        // The "Mac" field is filled with Settings.Secure.ANDROID_ID, not a hardware address.
        jsonObject.addProperty("Mac", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObject.addProperty("Imei", deviceId);
        jsonObject.addProperty("CompanyId", jsonCompanyInfo.get("CompanyId").getAsString());

        registrationService = API.getApi().create(RegistrationService.class);
        deviceCall = registrationService.createDispositivo(jsonObject);
        deviceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                       JsonObject jsonObject = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonObject.get("Confirmation").getAsBoolean()){
                        mListener.responseData(jsonObject);
                        }else{
                            mListener.responseFailed(jsonObject.get("Message").getAsString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    // For example, a 404 reply reaches the listener as "404 Not Found", built from
                    // the status code and its message.
                    mListener.responseFailed(response.code() + " " + response.message());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                if (t != null)
                {
                    mListener.responseNetwork(API.failureText(t));
                }
            }
        });
    }


}
