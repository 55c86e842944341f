/*
 * Shows a one-button alert confirming a requested callback, built from the number and call id
 * stored in the fragment's arguments. Create it through newInstance, because onCreateDialog reads
 * both values back from those arguments, which the system keeps when it recreates the dialog.
 */
package com.evnetro.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnetro.R;

/**
 * Tells the user that the callback to the number was requested and names the call id.
 */
public class CallbackStatusDialogFragment extends DialogFragment {

    private static final String ARG_NUMBER = "number";
    private static final String ARG_CALL_ID = "call_id";

    /**
     * With number "5551234" and call id 42, the message string gets those two values as its format
     * arguments, in that order.
     */
    public static CallbackStatusDialogFragment newInstance(String number, long callId) {
        CallbackStatusDialogFragment fragment = new CallbackStatusDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        args.putLong(ARG_CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_callback_requested)
                .setMessage(getString(R.string.message_callback_requested,
                        getArguments().getString(ARG_NUMBER), getArguments().getLong(ARG_CALL_ID)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
