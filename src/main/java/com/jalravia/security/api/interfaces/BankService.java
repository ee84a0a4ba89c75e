package com.jalravia.security.api.interfaces;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * This interface is used to handle all the api
 * calls related to bank entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface BankService {

    /**
     * This create method creates the bank entry
     *
     * @param jsonObject  The json object with the required data
     * @return            An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Banking/Update")
    Call<ResponseBody> create(@Body JsonObject jsonObject);
}
