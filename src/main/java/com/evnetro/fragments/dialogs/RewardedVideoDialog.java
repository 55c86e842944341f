package com.evnetro.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.appnext.appnextsdk.API.AppnextAd;
import com.evnetro.R;

/**
 * Offers minutes for installing an ad's app: shows the ad title and the minutes offered (the
 * ad's revenue rate); the install button hands the ad to the listener.
 */
public class RewardedVideoDialog extends DialogFragment {

    private AppnextAd adObject;
    private OnAppAdClickListener onAppAdClickListener;

    /**
     * The ad and listener are kept in fields, so a dialog rebuilt by the system
     * only offers to cancel.
     */
    public static RewardedVideoDialog newInstance(AppnextAd adObject, OnAppAdClickListener listener) {
        RewardedVideoDialog dialog = new RewardedVideoDialog();
        dialog.adObject = adObject;
        dialog.onAppAdClickListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(android.R.string.cancel, null);
        if (adObject != null) {
            builder.setTitle(adObject.getAdTitle())
                    .setMessage(getString(R.string.message_install_win_minutes, adObject.getRevenueRate()))
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAppAdClickListener.onInstall(adObject);
                        }
                    });
        }
        return builder.create();
    }

    public interface OnAppAdClickListener {
        void onInstall(AppnextAd adObject);
    }
}
