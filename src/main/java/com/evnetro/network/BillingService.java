/*
 * Builds a BillingApi through BaseService and forwards allRecords; the history arrives on the
 * callback, and callers read the raw response body.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class BillingService extends BaseService {

    private final BillingApi api;

    public BillingService(Context context) {
        super(context);
        api = createApi(BillingApi.class);
    }

    public void allRecords(String e164, Callback<BuyMinutesApi.ProductsListResponse> callback) {
        api.allRecords(e164, callback);
    }
}
