package com.jalravia.security.api.interfaces;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to round entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have
 * lines of code
 */
public interface RoundService {

    /**
     * This getRondasList method gets the list of
     * rounds for a particular site specified
     *
     * @param site_id  The ID of the current site
     * @return         An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Round/ListForSite")
    Call<ResponseBody> getRondasList(@Query("SiteId") String site_id);

    /**
     * This create method provides a response for the
     * activity
     *
     * @param CheckPointActivityId      The ID of the check point activity
     * @param RoundCheckPointDetailId   The ID of the round check point details
     * @param IsConfirmed               Boolean value indicating whether or not the entry
     *                                  was confirmed
     * @param Description               Any additional comment
     * @param listMultipartBodyPartAssistance The list of the images for the entry
     * @return                          An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/CheckPoint/CreateActivityResponse")
    Call<ResponseBody> create(@Part("CheckPointActivityId") RequestBody CheckPointActivityId,
                              @Part("RoundCheckPointDetailId") RequestBody RoundCheckPointDetailId,
                              @Part("IsConfirmed") RequestBody IsConfirmed,
                              @Part("Description") RequestBody Description,
                              @Part List<MultipartBody.Part> listMultipartBodyPartAssistance);

    /**
     * This getRondaDetails method gets the details of the round
     *
     * @param device_id The ID of the current device
     * @param round_id  The ID of the pertinent round
     * @param site_id   The ID of the current site
     * @return          An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/CheckPoint/List")
    Call<ResponseBody> getRondaDetails(@Query("DeviceId") String device_id,
                                       @Query("RoundId") String round_id,
                                       @Query("SiteId") String site_id);

}
