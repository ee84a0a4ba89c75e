package com.jalravia.security.api.interfaces;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to visit entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface VisitService {

    /**
     * This getActivities method gets the details of
     * the activities related to the site ID specified
     *
     * @param query     The query term to filter the results
     * @param SiteId    The ID of the current site
     * @return          An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Combo/VisitType")
    Call<ResponseBody> getActivities(@Query("query") String query,
                                     @Query("SiteId") String SiteId);

    /**
     * This create method creates an instance of the
     * visit entry in the system
     *
     * @param object  The object containing the required data
     * @return        An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Visit/Create")
    Call<ResponseBody> create(@Body JsonObject object);

    /**
     * This createVisitObservation method enters the
     * observations made during the visit entry
     *
     * @param VisitId         The ID of the current Visit
     * @param Description     Any additional comment to be added
     * @param photo           The image used to capture the observation
     * @return                An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/visit/CreateVisitComment")
    Call<ResponseBody> createVisitObservation(@Part("VisitId") RequestBody VisitId,
                                              @Part("Description") RequestBody Description,
                                              @Part MultipartBody.Part photo);

    /**
     * This finish method finishes the visit entry
     *
     * @param object  The object containing the required data
     * @return        An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/visit/Finish")
    Call<ResponseBody> finish(@Body JsonObject object);
}
