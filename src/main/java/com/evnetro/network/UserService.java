/*
 * Passes profile updates straight to the generated user API along with the caller's callback, so
 * the result arrives only through that callback.
 */
package com.evnetro.network;

import android.content.Context;

import retrofit.Callback;

public class UserService extends BaseService {

    private final UserApi api;

    public UserService(Context context) {
        super(context);
        api = createApi(UserApi.class);
    }

    public void update(String name, String email, String birthYear, String gender, Callback<UserApi.UpdateResponse> callback) {
        api.update(name, email, birthYear, gender, callback);
    }
}
