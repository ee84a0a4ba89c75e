package com.jalravia.security.api.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to contact entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface ContactService {
    /**
     * This getContact method gets the details of the
     * contact from the server
     *
     * @param site_id     The ID of the current site
     * @param company_id  The ID of the current company
     * @param take        The number of entries to be taken
     * @param skip        The number of entries to be skipped
     * @return            An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Contact/List")
    Call<ResponseBody> getContact(@Query("SiteId") String site_id,
                                  @Query("CompanyId") String company_id,
                                  @Query("Take") String take,
                                  @Query("Skip") String skip);
}
