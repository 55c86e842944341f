/*
 * Mixes two kinds of call. The void calls report through a Callback, while the others block,
 * return their result and throw RetrofitError, so they must run off the main thread, as
 * GetLastFlowDefinitionLoader does in loadInBackground. Reading a pending flow takes listRuns,
 * then getFlowDefinition for a run's flow_uuid, then listContacts for the contact's fields.
 */
package com.evnetro.network;

import com.google.gson.annotations.SerializedName;

import in.ureport.flowrunner.models.FlowContact;
import in.ureport.flowrunner.models.FlowDefinition;
import in.ureport.flowrunner.models.FlowStepSet;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * RapidPro's API (version 1 paths) as the app uses it.
 */
public interface RapidProApi {

    /**
     * Creates the contact, or updates the one that already has the urn; answers the contact.
     */
    @POST("/api/v1/contacts.json")
    void saveContact(@Body ContactRequest contact, Callback<FlowContact> callback);

    /**
     * Filtering by uuid still returns a list; GetLastFlowDefinitionLoader takes its first entry
     * only when the list is not empty.
     */
    @GET("/api/v1/contacts.json")
    ContactsResponse listContacts(@Query("uuid") String uuid);

    /**
     * The contact's flow runs, newest first.
     */
    @GET("/api/v1/runs.json")
    RunsResponse listRuns(@Query("contact") String contactUuid);

    /**
     * flowUuid is the value from Run.getFlowUuid, which is the flow_uuid of a run.
     */
    @GET("/api/v1/flow_definition.json")
    FlowDefinition getFlowDefinition(@Query("uuid") String flowUuid);

    /**
     * Returns Retrofit's raw Response rather than a converted body; a failed call throws
     * RetrofitError.
     */
    @POST("/api/v1/steps.json")
    Response saveSteps(@Body FlowStepSet flowStepSet);

    /**
     * Credits the minutes for an installed app once per contact and package.
     */
    @POST("/api/v1/installs.json")
    void saveInstall(@Body InstallRequest install, Callback<Response> callback);

    class ContactRequest {
        private final String name;
        private final String[] urns;
        private final List<String> groups;

        /**
         * The single urn is wrapped in a one-element array because the JSON field urns is a list.
         * groups is stored as passed, and Gson leaves it out when it is null.
         */
        public ContactRequest(String name, String urn, List<String> groups) {
            this.name = name;
            this.urns = new String[]{urn};
            this.groups = groups;
        }
    }

    class ContactsResponse {
        private List<FlowContact> results;

        public List<FlowContact> getResults() {
            return results;
        }
    }

    class RunsResponse {
        private List<Run> results;

        public List<Run> getResults() {
            return results;
        }
    }

    class Run {
        /**
         * Maps the snake_case JSON key onto this field; without it, Gson would leave flowUuid
         * null.
         */
        @SerializedName("flow_uuid")
        private String flowUuid;
        /**
         * Gson leaves a missing completed as false, so a run without the field counts as not
         * completed.
         */
        private boolean completed;

        public String getFlowUuid() {
            return flowUuid;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    class InstallRequest {
        private final String urn;
        /**
         * package is a Java keyword, so the JSON key "package" is mapped onto appPackage.
         */
        @SerializedName("package")
        private final String appPackage;
        /**
         * minutes is a float, so a fractional credit such as 0.5 is sent as it is.
         */
        private final float minutes;

        public InstallRequest(String urn, String appPackage, float minutes) {
            this.urn = urn;
            this.appPackage = appPackage;
            this.minutes = minutes;
        }
    }
}
