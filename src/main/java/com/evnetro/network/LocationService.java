/*
 * Builds a LocationApi with BaseService's authenticated adapter and forwards send. The call
 * returns at once, and its outcome reaches the callback.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class LocationService extends BaseService {

    private final LocationApi api;

    public LocationService(Context context) {
        super(context);
        api = createApi(LocationApi.class);
    }

    public void send(double lat, double lng, float accuracy, Callback<LocationApi.SendResponse> callback) {
        api.send(lat, lng, accuracy, callback);
    }
}
