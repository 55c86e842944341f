/*
 * Fetches the user's remaining normal and economy minutes. Both are floats, so partial minutes
 * such as 12.5 are kept, and the caller supplies the user path segment.
 */
package com.evnetro.network;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface ConsultApi {

    @GET("/users/{user}/credits")
    void creditsWithCache(@Path("user") String user, Callback<CreditsResponse> callback);

    class CreditsResponse {
        private float minutes;
        private float minutesEconomy;

        public float getMinutes() {
            return minutes;
        }

        public float getMinutesEconomy() {
            return minutesEconomy;
        }
    }
}
