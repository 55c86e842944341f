package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface CallbackApi {

    /**
     * type 1 normal, 2 inverted; economy 0 or 5. A null callerId shows the ani to the destination.
     * Errors answer a BasicApiErrorResponse: 1 invalid destination, 2 destination not served by
     * callback, 3 first leg (ani) not allowed, 4 second leg not allowed (no credit).
     */
    @FormUrlEncoded
    @POST("/callback")
    void request(@Field("ani") String ani, @Field("dest") String dest, @Field("callerId") String callerId,
                 @Field("type") int type, @Field("economy") int economy, Callback<RequestResponse> callback);

    class RequestResponse {
        private long callId;

        public long getCallId() {
            return callId;
        }
    }
}
