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
 * calls related to novelty entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface NoveltyService {

    /**
     * This getComboNovedades method parses
     * all the novelties matching the device id
     *
     * @param device_id   The ID of the current device
     * @return            An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Novelty/combo")
    Call<ResponseBody> getComboNovedades(@Query("DeviceId") String device_id);


    /**
     * This getAreas method parses all the areas matching
     * a currently defined company site
     *
     * @param site_id     The ID of the current site
     * @param company_id  The ID of the current company
     * @return            An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Combo/AreaForSite")
    Call<ResponseBody> getAreas(@Query("SiteId") String site_id,
                                @Query("CompanyId") String company_id);

    /**
     * This create method creates an unique novelty entry based on the parameters
     * defined for its creation
     *
     * @param TimeDeviceIsUtc             Boolean value indicating whether or not the device is UTC
     * @param DeviceId                    The ID of the current device
     * @param TimeDevice                  A timestamp value
     * @param Latitude                    The latitude which the device is currently located at
     * @param Longitude                   The longitude which the device is currently located at
     * @param NoveltyTypeId               The novelty type ID
     * @param AreaId                      The pertinent area ID
     * @param Comment                     Any additional comment that needs to be added
     * @param listMultipartBodyPartAssistance The list of images with which this novelty was created
     * @return                            An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/Novelty/Create")
    Call<ResponseBody> create(@Part("TimeDeviceIsUtc") RequestBody TimeDeviceIsUtc,
                              @Part("DeviceId") RequestBody DeviceId,
                              @Part("TimeDevice") RequestBody TimeDevice,
                              @Part("Latitude") RequestBody Latitude,
                              @Part("Longitude") RequestBody Longitude,
                              @Part("NoveltyTypeId") RequestBody NoveltyTypeId,
                              @Part("AreaId") RequestBody AreaId,
                              @Part("Comment") RequestBody Comment,
                              @Part List<MultipartBody.Part> listMultipartBodyPartAssistance);
}
