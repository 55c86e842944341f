/*
 * A thin wrapper that builds an AuthenticationApi through BaseService and forwards both sign-in
 * calls unchanged.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class AuthenticationService extends BaseService {

    private final AuthenticationApi api;

    public AuthenticationService(Context context) {
        super(context);
        // The interceptor reads AUTH_KEY on each request, so no Authorization header is sent
        // before confirm has supplied a key.
        api = createApi(AuthenticationApi.class);
    }

    public void request(String phone, String name, String email, String age, String gender, String language,
                        String refCode, Callback<AuthenticationApi.RequestResponse> callback) {
        api.request(phone, name, email, age, gender, language, refCode, callback);
    }

    public void confirm(int requestId, int code, Callback<AuthenticationApi.ConfirmationResponse> callback) {
        api.confirm(requestId, code, callback);
    }
}
