package com.evnetro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.evnetro.network.RapidProApi;
import com.evnetro.network.RapidProService;
import com.evnetro.preferences.Preferences;

import in.ureport.flowrunner.models.FlowContact;
import in.ureport.flowrunner.models.FlowDefinition;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Asks RapidPro for the user's runs (newest first) and loads the definition of the flow of the
 * newest run that is not completed, with the user's contact (for @contact fields). Null when
 * there is no such run or RapidPro cannot be reached.
 */
public class GetLastFlowDefinitionLoader extends AsyncTaskLoader<FlowDefinition> {

    public GetLastFlowDefinitionLoader(Context context) {
        super(context);
    }

    @Override
    public FlowDefinition loadInBackground() {
        String contactUuid = Preferences.getString(Preferences.Key.RAPIDPRO_USER_UUID);
        RapidProApi rapidProApi = new RapidProService(getContext()).getApi();
        try {
            for (RapidProApi.Run run : rapidProApi.listRuns(contactUuid).getResults()) {
                if (!run.isCompleted()) {
                    FlowDefinition flowDefinition = rapidProApi.getFlowDefinition(run.getFlowUuid());
                    List<FlowContact> contacts = rapidProApi.listContacts(contactUuid).getResults();
                    if (!contacts.isEmpty()) {
                        flowDefinition.setContact(contacts.get(0));
                    }
                    return flowDefinition;
                }
            }
        } catch (RetrofitError error) {
            Log.e("GetLastFlowDefinition", "loadInBackground", error);
        }
        return null;
    }
}
