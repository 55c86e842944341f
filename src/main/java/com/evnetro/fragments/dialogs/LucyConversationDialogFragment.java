package com.evnetro.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnetro.R;

import in.ureport.flowrunner.fragments.FlowFragment;
import in.ureport.flowrunner.models.FlowDefinition;

/**
 * Runs the conversation of a flow definition in a dialog, with the flowrunner's FlowFragment.
 */
public class LucyConversationDialogFragment extends DialogFragment {

    private static final String ARG_FLOW_DEFINITION = "flowDefinition";

    private FlowFragment.FlowListener flowListener;

    public static LucyConversationDialogFragment newInstance(FlowDefinition flowDefinition) {
        LucyConversationDialogFragment fragment = new LucyConversationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FLOW_DEFINITION, flowDefinition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handed to the flow fragment when the view is created.
     */
    public void setFlowListener(FlowFragment.FlowListener flowListener) {
        this.flowListener = flowListener;
    }

    /**
     * AdsFragment opens the conversation from onLoadFinished, where the fragment manager refuses a
     * plain commit, so the dialog is added allowing state loss.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lucy_conversation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child manager already holds the flow fragment.
        FlowFragment flowFragment = (FlowFragment) getChildFragmentManager().findFragmentById(R.id.flow_container);
        if (flowFragment == null) {
            flowFragment = FlowFragment.newInstance((FlowDefinition) getArguments().getSerializable(ARG_FLOW_DEFINITION));
            getChildFragmentManager().beginTransaction().add(R.id.flow_container, flowFragment).commit();
        }
        flowFragment.setFlowListener(flowListener);
    }
}
