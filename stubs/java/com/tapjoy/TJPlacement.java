/**
 * Stand-in for the Tapjoy SDK's TJPlacement. The stand-in offerwall is a single page with no
 * offers, so any request made while Tapjoy is connected succeeds and its content is at once
 * available and ready; while not connected the request fails. Showing the content uses it up
 * (request again for the next show): onContentShow, then a dialog built in code whose dismissal
 * reports onContentDismiss. All callbacks come on the main looper.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final Context context;
    private final String name;
    private final TJPlacementListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean contentAvailable;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.context = context;
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    contentAvailable = false;
                    contentReady = false;
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "Tapjoy is not connected"));
                    return;
                }
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentAvailable = false;
        contentReady = false;
        listener.onContentShow(this);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage("No offers right now.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onContentDismiss(TJPlacement.this);
            }
        });
        dialog.show();
    }

    @Override
    public String toString() {
        return "TJPlacement{" + name + "}";
    }
}
