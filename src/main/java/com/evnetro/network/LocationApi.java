/*
 * Posts one location fix as the form fields lat, lng and accuracy. The reply is an empty
 * SendResponse, so only success or failure carries information.
 */
package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface LocationApi {

    @FormUrlEncoded
    @POST("/location")
    void send(@Field("lat") double lat, @Field("lng") double lng, @Field("accuracy") float accuracy, Callback<SendResponse> callback);

    /**
     * Callers only log success or failure.
     */
    class SendResponse {
    }
}
