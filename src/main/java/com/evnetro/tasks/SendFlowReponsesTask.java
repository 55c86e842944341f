/*
 * Posts one or more flow step sets to RapidPro in order on a background thread. Each post is a
 * blocking call, and a RetrofitError ends the run with false.
 */
package com.evnetro.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evnetro.network.RapidProService;

import in.ureport.flowrunner.models.FlowStepSet;

import retrofit.RetrofitError;

/**
 * Posts the steps of a flow run to RapidPro; the result is true when RapidPro accepted them.
 */
public class SendFlowReponsesTask extends AsyncTask<FlowStepSet, Void, Boolean> {

    private final RapidProService rapidProService;

    public SendFlowReponsesTask(Context context) {
        rapidProService = new RapidProService(context);
    }

    @Override
    protected Boolean doInBackground(FlowStepSet... flowStepSets) {
        try {
            // With no step sets the loop does nothing and the task returns true. If one post
            // fails, the sets after it are not sent, but the sets already posted stay posted.
            for (FlowStepSet flowStepSet : flowStepSets) {
                rapidProService.getApi().saveSteps(flowStepSet);
            }
            return true;
        } catch (RetrofitError error) {
            // The log tag is what AdsPromptTest waits on to know that the steps were refused.
            Log.e("SendFlowReponsesTask", "doInBackground", error);
            return false;
        }
    }
}
