package com.jalravia.security.api.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * This interface is used to handle all the api
 * calls related to location entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface LocationService {

    /**
     * This regitroLocation method enters the location
     * related to the current user
     *
     * @param array  The string value with the json data
     * @return       An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Location/create")
    Call<ResponseBody> regitroLocation(@Body String array);
}
