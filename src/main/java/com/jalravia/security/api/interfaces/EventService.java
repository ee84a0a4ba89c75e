package com.jalravia.security.api.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to event entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface EventService {

    /**
     * This getList method gets the list of events
     * entering the system
     *
     * @param company_id  The ID of the current company
     * @param siteId      The ID of the current site
     * @param device_id   The ID of the current device
     * @return            An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/event/listSupervisor?Take=350&Skip=0")
    Call<ResponseBody> getList(@Query("CompanyId") String company_id,
                               @Query("SiteId") String siteId,
                               @Query("DeviceId") String device_id);
}
