/*
 * Broadcast receiver that does nothing with any broadcast it receives.
 */
package com.evnetro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallReceiver extends BroadcastReceiver {

    public CallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
