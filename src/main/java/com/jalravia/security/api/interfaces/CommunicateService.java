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
 * calls related to communication entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface CommunicateService {

    /**
     * This getComunicate method gets the communication between
     * the client and the pertinent device
     *
     * @param SiteId     The ID of the current site
     * @param company_id The ID of the current company
     * @param take       The value of entries to be taken from the target
     * @param skip       The value of entries to be skipped
     * @return           An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Communicate/List")
    Call<ResponseBody> getComunicate(@Query("SiteId") String SiteId,
                                     @Query("CompanyId") String company_id,
                                     @Query("Take") String take,
                                     @Query("Skip") String skip);

    /**
     * This getComunicateChat method fetches the communication
     * between the different employees of the organization
     *
     * @param siteId         The ID of the current site
     * @param communicateId  The ID of the current communication
     * @param take           The number of entries to be taken
     * @param skip           The number of entries to be skipped
     * @return               An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Communicate/ListComment")
    Call<ResponseBody> getComunicateChat(@Query("SiteId") String siteId,
                                         @Query("CommunicateId") String communicateId,
                                         @Query("Take") String take,
                                         @Query("Skip") String skip);

    /**
     * This createChat method creates the communication entry
     * between the different employees of the organization
     *
     * @param jsonObject    The object with the required data
     * @return              An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Communicate/CreateComment")
    Call<ResponseBody> createChat(@Body JsonObject jsonObject);
}
