package com.evnetro.network;

import android.content.Context;
import android.util.Log;

import com.evnetro.R;
import com.evnetro.preferences.Preferences;

import in.ureport.flowrunner.models.FlowContact;

import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * RapidPro client: endpoint rapidpro_url, header "Authorization: Token <rapidpro_token>". The
 * user's contact is the urn "tel:+" followed by the auth user.
 */
public class RapidProService extends BaseService {

    private final RapidProApi rapidProApi;

    public RapidProService(Context context) {
        super(context);
        final String token = context.getString(R.string.rapidpro_token);
        rapidProApi = createApi(RapidProApi.class, context.getString(R.string.rapidpro_url), new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "Token " + token);
            }
        });
    }

    public RapidProApi getApi() {
        return rapidProApi;
    }

    public String getUrn() {
        return "tel:+" + getAuthUser();
    }

    /**
     * Registers the user with the name from Preferences and these groups, and stores the contact's
     * uuid as RAPIDPRO_USER_UUID. A failure is only logged; the next start tries again.
     */
    public void registerContact(List<String> groups) {
        RapidProApi.ContactRequest contactRequest = new RapidProApi.ContactRequest(
                Preferences.getString(Preferences.Key.NAME), getUrn(), groups);
        rapidProApi.saveContact(contactRequest, new Callback<FlowContact>() {
            @Override
            public void success(FlowContact flowContact, Response response) {
                Preferences.putString(Preferences.Key.RAPIDPRO_USER_UUID, flowContact.getUuid());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("RapidProService", "registerContact", error);
            }
        });
    }
}
