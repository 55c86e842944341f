package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface BuyMinutesApi {

    /**
     * Body: {"packages":{"products":[...],"suscriptions":[...]}}; callers parse the raw body.
     */
    @GET("/users/{e164}/packages")
    void products(@Path("e164") String e164, Callback<ProductsListResponse> callback);

    /**
     * Callers read the raw body (response.getBody()), not the converted object.
     */
    class ProductsListResponse {
    }
}
