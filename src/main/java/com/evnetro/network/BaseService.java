package com.evnetro.network;

import android.content.Context;
import android.util.Base64;

import com.evnetro.R;
import com.evnetro.preferences.Preferences;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Builds the back end's RestAdapter for every service: endpoint from api_url, HTTP basic auth with
 * the user (country code + number) and AUTH_KEY once signed in, and log level FULL so callers can
 * read response.getBody() as a TypedByteArray.
 */
public abstract class BaseService {

    protected final Context context;

    public BaseService(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getAuthUser() {
        return Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
    }

    protected <T> T createApi(Class<T> api) {
        return createApi(api, context.getString(R.string.api_url), new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                String authKey = Preferences.getString(Preferences.Key.AUTH_KEY);
                if (!authKey.isEmpty()) {
                    String credentials = getAuthUser() + ":" + authKey;
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                }
            }
        });
    }

    protected <T> T createApi(Class<T> api, String endpoint, RequestInterceptor interceptor) {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(interceptor)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build()
                .create(api);
    }
}
