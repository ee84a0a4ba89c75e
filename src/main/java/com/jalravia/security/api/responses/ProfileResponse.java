/*
 * Requests a login token for a user from the email and the company's Ruc, without an authorization
 * header. The identifier is "email@Ruc", using RucParent when ExistParentCompany is true, and it
 * is sent as both credential values with the literal "password". On a confirmed reply the listener
 * receives a small JSON object with access_token, ApplicationUserId, CompleteName and Role.
 * setOnDataListener must be called first.
 */
package com.jalravia.security.api.responses;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.API;
import com.jalravia.security.api.interfaces.ProfileService;
import com.jalravia.security.model.Login;
import com.jalravia.security.utils.SpUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileResponse {

    private ProfileService profileService;
    private Call<Login> profileCall;

    //Data Listener
    private DataInterface mListener;
    public interface DataInterface {
        void responseData(JsonObject json);
        void responseFailed(String message);
        void responseNetwork(String be);
    }
    public void setOnDataListener(DataInterface eventListener) {
        this.mListener = eventListener;
    }

    /**
     * For example, email "user1" with Ruc "4567" produces the identifier "user1@4567".
     */
    public void responsePerfileApi(String email) {
        //Api Login
        JsonParser parser = new JsonParser();
        JsonObject companyInfo = parser.parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();

        String EmailRuc;
        String username = email;
        String ruc;

        if(companyInfo.get("ExistParentCompany").getAsBoolean()){
            ruc = companyInfo.get("RucParent").getAsString();
        } else {
            ruc = companyInfo.get("Ruc").getAsString();
        }

        EmailRuc = username + "@" + ruc;

        // The plain API client is used because no token exists yet.
        profileService = API.getApi().create(ProfileService.class);
        profileCall = profileService.getToken("password",EmailRuc,EmailRuc);
        profileCall.enqueue(new Callback<Login>() {

            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                // The body is read before the status check; for an unsuccessful reply Retrofit
                // returns null here, which the else branch never touches.
                Login login = response.body();
                if(response.isSuccessful()) {

                    try {
                        // Stops early with the server's message when the approval flag reads
                        // "false". If the flag is null, the resulting exception is swallowed and
                        // the confirmation check still runs.
                        if(login.getIsAprovated().toString().equalsIgnoreCase("false")) {
                            mListener.responseFailed(login.getMessage());
                            return;
                        }
                    } catch (Exception e){

                    }

                    try {
                        // Any exception here, such as a null field, is only printed, and no
                        // listener method runs.
                        if (login.getConfirmation().toString().equalsIgnoreCase("true")) {

                            JsonObject json = new JsonObject();
                            json.addProperty("access_token",login.getAccessToken());
                            json.addProperty("ApplicationUserId",login.getApplicationUserId());
                            json.addProperty("CompleteName",login.getCompleteName());
                            json.addProperty("Role",login.getRole());

                            mListener.responseData(json);

                        } else {

                            mListener.responseFailed(login.getMessage()+". Exception "+login.getException());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // A 400 reply is shown as a fixed wrong-credentials message. Other codes
                    // arrive as "code message", for example "500 Internal Server Error".
                    if(response.code()!=400) {
                        mListener.responseFailed(response.code() + " " + response.message());
                    }else{
                        mListener.responseFailed("Credencial incorrecta. Por favor intente nuevamente.");
                    }
                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {

                if(t !=null)
                    mListener.responseNetwork(API.failureText(t));
            }
        });
    }
}
