/*
 * Forwards a callback-call request to a CallbackApi built on BaseService's authenticated adapter.
 * Failures carry a BasicApiErrorResponse body with the codes that CallbackApi documents.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class CallbackService extends BaseService {

    private final CallbackApi api;

    public CallbackService(Context context) {
        super(context);
        api = createApi(CallbackApi.class);
    }

    public void request(String ani, String dest, String callerId, int type, int economy, Callback<CallbackApi.RequestResponse> callback) {
        api.request(ani, dest, callerId, type, economy, callback);
    }
}
