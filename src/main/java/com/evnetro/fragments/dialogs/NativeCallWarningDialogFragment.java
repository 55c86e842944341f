package com.evnetro.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnetro.R;

/**
 * Warns that the call cannot go by callback. The buttons go to the host activity, which must be a
 * DialogInterface.OnClickListener: neutral places a native call, negative cancels.
 */
public class NativeCallWarningDialogFragment extends DialogFragment {

    public static NativeCallWarningDialogFragment newInstance() {
        return new NativeCallWarningDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_native_call_warning)
                .setMessage(R.string.message_native_call_warning)
                .setNeutralButton(R.string.native_call, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
