package com.jalravia.security.api.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * This interface is used to handle all the api
 * calls related to document entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface DocumentService {
    /**
     * This getDocuments method gets the document
     * property as per the user choice
     *
     * @param siteId     The ID of the current site
     * @param company_id The ID of the current company
     * @param take       The number of entries to be taken
     * @param skip       The number of entries to be skipped
     * @return           An instance of Call<ResponseBody> containing the response data
     */
    @GET("api/Documentation/List")
    Call<ResponseBody> getDocuments(@Query("SiteId") String siteId,
                                    @Query("CompanyId") String company_id,
                                    @Query("Take") String take,
                                    @Query("Skip") String skip);
}
