package com.jalravia.security.api.interfaces;

import com.jalravia.security.model.Login;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * This interface is used to handle all the api
 * calls related to user profile entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface ProfileService {

    /**
     * This getToken method gets the api token for the
     * current user logged in
     *
     * @param grant_type  The grant type for the security
     * @param username    The username of the current user
     * @param password    The password of the current user
     * @return            An instance of Call<Login> containing the response data
     */
    @FormUrlEncoded
    @POST("token")
    Call<Login> getToken(@Field("grant_type") String grant_type,
                         @Field("username") String username,
                         @Field("password") String password);

}
