/*
 * Builds a ConsultApi through BaseService and forwards creditsWithCache; the adapter adds the
 * basic-auth header once AUTH_KEY is stored.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class ConsultService extends BaseService {

    private final ConsultApi api;

    public ConsultService(Context context) {
        super(context);
        api = createApi(ConsultApi.class);
    }

    public void creditsWithCache(String user, Callback<ConsultApi.CreditsResponse> callback) {
        api.creditsWithCache(user, callback);
    }
}
