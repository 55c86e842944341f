package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface UserApi {

    /**
     * gender: 0 unknown, 1 male, 2 female. Null fields are left out and keep their stored value.
     */
    @FormUrlEncoded
    @POST("/user/update")
    void update(@Field("name") String name, @Field("email") String email, @Field("birthYear") String birthYear,
                @Field("gender") String gender, Callback<UpdateResponse> callback);

    /**
     * The server answers the stored profile; callers only need the success.
     */
    class UpdateResponse {
    }
}
