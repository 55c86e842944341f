/**
 * Stand-in for the Supersonic SDK's agent (offerwall service; not served here). initOfferwall
 * succeeds when an app key is given and fails without one; the offerwall is available after a
 * successful init. It is a single page with no offers: showOfferwall reports onOfferwallOpened
 * and shows a dialog built in code on the resumed (or initialising) activity, whose dismissal
 * reports onOfferwallClosed. Without an available offerwall, onOfferwallShowFail. Callbacks come
 * on the main looper.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class Supersonic {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OfferwallListener offerwallListener;
    private Activity activity;
    private boolean offerwallAvailable;

    Supersonic() {
    }

    public void setOfferwallListener(OfferwallListener offerwallListener) {
        this.offerwallListener = offerwallListener;
    }

    public void initOfferwall(Activity activity, final String appKey, String userId) {
        this.activity = activity;
        handler.post(new Runnable() {
            @Override
            public void run() {
                offerwallAvailable = !TextUtils.isEmpty(appKey);
                if (offerwallAvailable) {
                    offerwallListener.onOfferwallInitSuccess();
                } else {
                    offerwallListener.onOfferwallInitFail(new SupersonicError(501, "Init Fail - appKey is missing"));
                }
            }
        });
    }

    public boolean isOfferwallAvailable() {
        return offerwallAvailable;
    }

    public void showOfferwall() {
        if (!offerwallAvailable || activity == null) {
            offerwallListener.onOfferwallShowFail(new SupersonicError(509, "Show Fail - offerwall not available"));
            return;
        }
        offerwallListener.onOfferwallOpened();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Offerwall")
                .setMessage("No offers right now.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                offerwallListener.onOfferwallClosed();
            }
        });
        dialog.show();
    }

    public void onResume(Activity activity) {
        this.activity = activity;
    }

    public void onPause(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
