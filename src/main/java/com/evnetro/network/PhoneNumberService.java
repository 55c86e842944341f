/*
 * Builds a PhoneNumberApi through BaseService and forwards the live and cached operator lookups
 * unchanged. Each takes the same e164 path value and replies on the given callback.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class PhoneNumberService extends BaseService {

    private final PhoneNumberApi api;

    public PhoneNumberService(Context context) {
        super(context);
        api = createApi(PhoneNumberApi.class);
    }

    public void consultOperatorAndCountry(String e164, Callback<PhoneNumberApi.ConsultResponse> callback) {
        api.consultOperatorAndCountry(e164, callback);
    }

    public void consultOperatorAndCountryFromCache(String e164, Callback<PhoneNumberApi.ConsultResponse> callback) {
        api.consultOperatorAndCountryFromCache(e164, callback);
    }
}
