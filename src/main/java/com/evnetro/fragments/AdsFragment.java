/*
 * Shows a short message from the latest flow definition and lets the user open that flow as a
 * conversation dialog. It hides itself when there is nothing to show or the conversation is done.
 * On each resume an authenticated user's last flow definition is loaded; the message is then
 * picked from its reply actions, and the host decides through AdsListener whether the dialog opens
 * at once or a notification is posted instead. Finishing the flow uploads the responses, and a
 * successful upload hides the view and clears notifications.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ilhasoft.support.view.BaseFragment;

import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.controllers.AdsManager;
import com.evnetro.fragments.dialogs.LucyConversationDialogFragment;
import com.evnetro.helpers.FlowManager;
import com.evnetro.helpers.UserManager;
import com.evnetro.loaders.GetLastFlowDefinitionLoader;
import com.evnetro.services.GcmReceiverService;
import com.evnetro.tasks.SendFlowReponsesTask;

import in.ureport.flowrunner.fragments.FlowFragment;
import in.ureport.flowrunner.managers.TranslateManager;
import in.ureport.flowrunner.models.FlowAction;
import in.ureport.flowrunner.models.FlowActionSet;
import in.ureport.flowrunner.models.FlowDefinition;
import in.ureport.flowrunner.models.FlowRuleset;
import in.ureport.flowrunner.models.FlowStepSet;

import java.util.ArrayList;
import java.util.List;

public class AdsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<FlowDefinition> {

    /**
     * Identifies this loader to the LoaderManager, so each restart replaces the previous load
     * instead of adding another.
     */
    private static final int ID_LAST_QUESTION_LOADER = 236;

    private TextView txtVwAdsMessage;

    private LucyConversationDialogFragment lucyConversationDialogFragment;

    private FlowDefinition flowDefinition;

    private AdsListener adsListener;

    /**
     * Fails at attach time when the host lacks AdsListener, because onLoadFinished and the click
     * handler call it without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AdsListener) {
            adsListener = (AdsListener) context;
        } else {
            throw new RuntimeException(context + " must implements AdsListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdsManager adsManager= new AdsManager(getContext());
        adsManager.checkAppInstall(onGiveMinutesListener);
        return inflater.inflate(R.layout.fragment_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtVwAdsMessage = (TextView) view.findViewById(R.id.txt_vw_ads_message);
        view.findViewById(R.id.btn_view_ads).setOnClickListener(onClickViewAds);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadQuestion();
    }

    @Override
    public Loader<FlowDefinition> onCreateLoader(int id, Bundle args) {
        return new GetLastFlowDefinitionLoader(getContext());
    }

    /**
     * The message is set before the notification is built, because the notification text is read
     * back from txtVwAdsMessage.
     */
    @Override
    public void onLoadFinished(Loader<FlowDefinition> loader, FlowDefinition data) {
        if (data != null) {
            this.flowDefinition = data;
            configAdsMessage();
            setVisibility(View.VISIBLE);
            // Calls the click handler directly with a null view, which it never reads, so the
            // dialog opens without a tap.
            if (adsListener.mustShowAds()) {
                onClickViewAds.onClick(null);
            } else {
                GcmReceiverService.sendNotification(getContext(), GcmReceiverService.NOTIFICATION_TYPE_GENERIC_MESSAGE, MainActivity.createShowAdsIntent(getContext()), txtVwAdsMessage.getText());
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<FlowDefinition> loader) {
        flowDefinition = null;
        setVisibility(View.GONE);
    }

    /**
     * Unauthenticated users get no load, so the view keeps its current visibility; forceLoad
     * starts the fetch at once, so each resume reads a fresh definition.
     */
    private void loadQuestion() {
        if (UserManager.isAuthenticatedOnRapidPro()) {
            getLoaderManager().restartLoader(ID_LAST_QUESTION_LOADER, null, this).forceLoad();
        }
    }

    /**
     * Picks the text from the reply-type action sets reached from the entry. With two or more
     * reply actions in the first set, the first reply is shown and removed from the list
     * getActions returned. With exactly one reply and at least two sets, that reply is shown and
     * the entry moves to the first set's destination. Any other case, such as one reply in a
     * single set or no sets, shows the default message and leaves the definition unchanged.
     */
    private void configAdsMessage() {
        String entryFlowActionSet = FlowManager.getEntryFlowActionSet(flowDefinition);
        List<FlowActionSet> flowActionSets = FlowManager.getFlowActionSetListForType(flowDefinition, entryFlowActionSet, "reply");
        int flowActionSetsSize = flowActionSets.size();
        String message = null;
        if (flowActionSetsSize > 0) {
            List<FlowAction> flowActions = flowActionSets.get(0).getActions();
            List<FlowAction> replyFlowActions = new ArrayList<>();
            for (FlowAction flowAction : flowActions) {
                if ("reply".equals(flowAction.getType()))
                    replyFlowActions.add(flowAction);
            }

            int replyCount = replyFlowActions.size();
            if (replyCount > 1) {
                FlowAction flowAction = replyFlowActions.get(0);
                flowActions.remove(flowAction);

                // Reads the message in the definition's base language, then fills in contact
                // fields from the definition's contact.
                message = flowAction.getMessage().get(flowDefinition.getBaseLanguage());
                message = TranslateManager.translateContactFields(flowDefinition.getContact(), message);

                txtVwAdsMessage.setText(message);
                return;

            } else if (replyCount == 1 && flowActionSetsSize > 1) {
                FlowAction flowAction = replyFlowActions.get(0);
                FlowActionSet flowActionSet = flowActionSets.remove(0);
                // The dialog later receives this same definition object, with the entry already
                // moved.
                flowDefinition.setEntry(flowActionSet.getDestination());

                message = flowAction.getMessage().get(flowDefinition.getBaseLanguage());
                message = TranslateManager.translateContactFields(flowDefinition.getContact(), message);

                txtVwAdsMessage.setText(message);
                return;
            }
        }

        txtVwAdsMessage.setText(R.string.message_ads_default);
    }

    private final View.OnClickListener onClickViewAds = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adsListener.adsWereShown();
            lucyConversationDialogFragment = LucyConversationDialogFragment.newInstance(flowDefinition);
            lucyConversationDialogFragment.setFlowListener(flowListener);
            lucyConversationDialogFragment.show(getFragmentManager(), "lucyConversationDialogFragment");
        }
    };

    /**
     * Uploads on the parallel executor; only a true result hides the view, so a failed upload
     * leaves the message visible.
     */
    private final FlowFragment.FlowListener flowListener = new FlowFragment.FlowListener() {
        @Override
        public void onFlowFinished(FlowStepSet flowResponse) {
            AsyncTaskCompat.executeParallel(new SendFlowReponsesTask(getContext()) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        finishView();
                    }
                }
            }, flowResponse);
        }

        @Override
        public void onFlowResponse(FlowRuleset flowResponse) {
        }

        @Override
        public void onFinishedClick() {
            if (lucyConversationDialogFragment != null) {
                lucyConversationDialogFragment.dismiss();
            }
        }

        @Override
        public void onFlowLanguageChanged(String language) {

        }
    };

    /**
     * getView is null before onCreateView and after the view is destroyed, so calls from the
     * loader, task or AdsManager callbacks then do nothing.
     */
    public void setVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private AdsManager.OnGiveMinutesListener onGiveMinutesListener = new AdsManager.OnGiveMinutesListener() {
        @Override
        public void onGiveMinutes() {
            finishView();
        }
    };

    public void finishView() {
        setVisibility(View.GONE);
        // cancelAll clears every notification of the app, not just 102. The view's context stays
        // when the upload or grant that calls this completes after the fragment is detached.
        NotificationManagerCompat.from(txtVwAdsMessage.getContext()).cancelAll();
    }

    /**
     * adsWereShown is called each time the dialog opens; mustShowAds decides in onLoadFinished
     * whether it opens without a tap.
     */
    public interface AdsListener {
        void adsWereShown();
        boolean mustShowAds();
    }
}
