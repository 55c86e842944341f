/*
 * Sends chat messages to a separate parse-server endpoint. It replaces BaseService's back-end
 * address and basic auth with Parse's application-id and client-key headers.
 */
package com.evnetro.network;

import android.content.Context;

import com.evnetro.R;

import retrofit.Callback;
import retrofit.RequestInterceptor;

/**
 * Talks to parse-server directly (parse_server_url) with the app id and client key.
 */
public class ParseService extends BaseService {

    private final ParseApi api;

    public ParseService(Context context) {
        super(context);
        api = createApi(ParseApi.class, this.context.getString(R.string.parse_server_url), new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("X-Parse-Application-Id", ParseService.this.context.getString(R.string.parse_application_id));
                request.addHeader("X-Parse-Client-Key", ParseService.this.context.getString(R.string.parse_client_key));
            }
        });
    }

    public void sendMessage(String text, Callback<ParseApi.ParseResponse> callback) {
        // getAuthUser joins the country code and number without "+": "55" and "11987654321" give
        // "5511987654321", which is sent in the e164 field.
        api.sendMessage(new ParseApi.Message(getAuthUser(), text), callback);
    }
}
