/*
 * Builds a BuyMinutesApi through BaseService and forwards products; the result arrives on the
 * callback as a raw body that the caller parses.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class BuyMinutesService extends BaseService {

    private final BuyMinutesApi api;

    public BuyMinutesService(Context context) {
        super(context);
        api = createApi(BuyMinutesApi.class);
    }

    public void products(String e164, Callback<BuyMinutesApi.ProductsListResponse> callback) {
        api.products(e164, callback);
    }
}
