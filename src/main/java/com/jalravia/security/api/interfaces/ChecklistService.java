package com.jalravia.security.api.interfaces;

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
 * calls related to checklist entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface ChecklistService {

    /**
     * This getSite method gets the details of the
     * site with respect to the parent site
     * specified
     *
     * @param query        The query parameters
     * @param code         The search code term
     * @param parentSite   The ID of the parent site
     * @param current_site The ID of the requested site
     * @return             An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/combo/SiteForParent")
    Call<ResponseBody> getSite(@Query("query") String query,
                               @Query("code") String code,
                               @Query("ParentSiteId") String parentSite,
                               @Query("SiteId") String current_site);

    /**
     * This getSiteForCompany method gets the site details
     * for the current person
     *
     * @param query        The query parameters
     * @param siteId       The ID of the requested site
     * @param code         The search code term
     * @return             An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Combo/SiteForPerson")
    Call<ResponseBody> getSiteForCompany(@Query("query") String query,
                                         @Query("SiteId") String siteId,
                                         @Query("code") String code);

    /**
     * This createQuestionResponse method creates the
     * question response entry for the checklist question.
     *
     * @param timeDeviceIsUtc                 Boolean value indicating whether or not the time for the
     *                                        device is UTC
     * @param checkListQuestionId             The ID of the current checklist question
     * @param timeDevice                      The time for the device
     * @param deviceId                        The device that generated the entry
     * @param comment                         The comments
     * @param score                           The score of the response
     * @param isCorrect                       Boolean value indicating whether or not the response
     *                                        was correct or wrong
     * @param checkListResponseId             The ID of the checklist response
     * @param checkListId                     The ID of the current checklist
     * @param siteId                          The ID of the current site
     * @param deviceSiteId                    The mapped site ID of the current device
     * @param listMultipartBodyPartAssistance The image
     * @return                                An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/Checklist/CreateQuestionResponse")
    Call<ResponseBody> createQuestionResponse(@Part("TimeDeviceIsUtc") RequestBody timeDeviceIsUtc,
                                              @Part("CheckListQuestionId") RequestBody checkListQuestionId,
                                              @Part("TimeDevice") RequestBody timeDevice,
                                              @Part("DeviceId") RequestBody deviceId,
                                              @Part("Comment") RequestBody comment,
                                              @Part("Score") RequestBody score,
                                              @Part("IsCorrect") RequestBody isCorrect,
                                              @Part("CheckListResponseId") RequestBody checkListResponseId,
                                              @Part("CheckListId") RequestBody checkListId,
                                              @Part("SiteId") RequestBody siteId,
                                              @Part("DeviceSiteId") RequestBody deviceSiteId,
                                              @Part MultipartBody.Part listMultipartBodyPartAssistance);

    /**
     * This getCheckListForSite method gets the checklist details
     *
     * @param siteId        The ID of the current site
     * @param take        The number of entries to be taken
     * @param skip        The number of entries to be skipped
     * @return                                An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Checklist/ListForSite")
    Call<ResponseBody> getCheckListForSite(@Query("SiteId") String siteId,
                                           @Query("Take") String take,
                                           @Query("Skip") String skip);
}
