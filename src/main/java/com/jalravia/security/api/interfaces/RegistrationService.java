package com.jalravia.security.api.interfaces;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to registration entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have
 * lines of code
 */
public interface RegistrationService {

    /**
     * This getQR method gets the QR code requested
     * using the parameters for the specific
     * entry of the user
     *
     * @param companyId  The ID of the current company
     * @param ruc        The Employer ID of the user
     * @param qrOptional Comments
     * @return           An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Company/GetForQR")
    Call<ResponseBody> getQR(@Query("CompanyId") String companyId,
                             @Query("Ruc") String ruc,
                             @Query("QrOptional") String qrOptional);

    /**
     * This createDispositivo method generates the registration entry
     * in the system
     *
     * @param jsonObject The object with the required data
     * @return           An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/device/create")
    Call<ResponseBody> createDispositivo(@Body JsonObject jsonObject);
}
