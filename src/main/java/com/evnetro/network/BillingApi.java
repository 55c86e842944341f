package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface BillingApi {

    /**
     * Body: {"history":[{account, calldate, ani, dest, detail, type, description, billsec, amount}]},
     * read raw by the caller.
     */
    @GET("/users/{e164}/history")
    void allRecords(@Path("e164") String e164, Callback<BuyMinutesApi.ProductsListResponse> callback);
}
