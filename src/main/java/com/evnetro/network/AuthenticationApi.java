/*
 * Two-step sign-in over form-encoded POSTs, with each result delivered asynchronously to its
 * Callback. request sends the user's details and answers a requestId. confirm must then send that
 * same id with the numeric code to get the authKey, session token and refCode.
 */
package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface AuthenticationApi {

    @FormUrlEncoded
    @POST("/auth/request")
    void request(@Field("phone") String phone, @Field("name") String name, @Field("email") String email,
                 @Field("age") String age, @Field("gender") String gender, @Field("language") String language,
                 @Field("refCode") String refCode, Callback<RequestResponse> callback);

    @FormUrlEncoded
    @POST("/auth/confirm")
    void confirm(@Field("requestId") int requestId, @Field("code") int code, Callback<ConfirmationResponse> callback);

    class RequestResponse {
        /**
         * Gson fills this from the response; it is the value confirm expects back.
         */
        private int requestId;

        public int getRequestId() {
            return requestId;
        }
    }

    class ConfirmationResponse {
        private String authKey;
        private String sessionToken;
        private String refCode;

        public String getAuthKey() {
            return authKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getRefCode() {
            return refCode;
        }
    }
}
