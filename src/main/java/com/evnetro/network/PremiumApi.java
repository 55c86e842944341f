/*
 * Claims a store purchase with the back end using its sku and purchase token. Subscriptions and
 * one-off products use separate form-encoded paths, and both answer with ClaimResponse.
 */
package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface PremiumApi {

    @FormUrlEncoded
    @POST("/claims/subscription")
    void claimSubscription(@Field("sku") String sku, @Field("token") String token, Callback<ClaimResponse> callback);

    @FormUrlEncoded
    @POST("/claims/product")
    void claimProduct(@Field("sku") String sku, @Field("token") String token, Callback<ClaimResponse> callback);

    /**
     * Also the error body: a token claimed before answers "Token already claimed".
     */
    class ClaimResponse {
        /**
         * This is read from success and error bodies alike; Gson leaves it null when the JSON
         * omits it.
         */
        private String errorMessage;

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
