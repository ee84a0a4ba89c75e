package com.jalravia.security.api.interfaces;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * This interface is used to handle all the api
 * calls related to attendance entries where
 * please note that all the Service interface
 * of the api directory also uses exactly what
 * this class does but it may or may not have lines
 * of code
 */
public interface AttendanceService {

    /**
     * This create method creates the attendance
     * entry for the current user
     *
     * @param TimeDeviceIsUtc              Boolean value indicating whether or not the time for the
     *                                     device is UTC
     * @param DeviceId                     The ID of the current device
     * @param TimeDevice                   The time for the device
     * @param Latitude                     The latitude which the device is currently located
     * @param Longitude                    The longitude which the device is currently located
     * @param multipartBodyPartAssistance  The image
     * @return                             An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/Assistance/create")
    Call<ResponseBody> create(@Part("TimeDeviceIsUtc") RequestBody TimeDeviceIsUtc,
                              @Part("DeviceId") RequestBody DeviceId,
                              @Part("TimeDevice") RequestBody TimeDevice,
                              @Part("Latitude") RequestBody Latitude,
                              @Part("Longitude") RequestBody Longitude,
                              @Part MultipartBody.Part multipartBodyPartAssistance);

    /**
     * This asistenciaOnly method creates the attendance with
     * the defined values
     *
     * @param jsonObject    The json object with the required values
     * @return              An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Assistance/OnlyCreate")
    Call<ResponseBody> asistenciaOnly(@Body JsonObject jsonObject);

    /**
     * This fin method creates the finishing attendance entry
     *
     * @param jsonObject    The json object with the required values
     * @return              An instance of Call<ResponseBody> containing the response data
     */
    @Headers({"Content-Type: application/json"})
    @POST("api/Assistance/Finish")
    Call<ResponseBody> fin(@Body JsonObject jsonObject);

    /**
     * This fotoOnly method creates the photo entry
     *
     * @param assistanceId  The ID of the attendance
     * @param photo         The image
     * @return              An instance of Call<ResponseBody> containing the response data
     */
    @Multipart
    @POST("api/Assistance/ImgCreate")
    Call<ResponseBody> fotoOnly(@Part("AssistanceId") RequestBody assistanceId,
                                @Part MultipartBody.Part photo);
}
