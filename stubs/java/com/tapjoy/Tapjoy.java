/**
 * Stand-in for the Tapjoy SDK (offerwall service; not served here). connect() succeeds when an
 * SDK key is given and fails without one; the listener hears it on the main looper, as from the
 * real SDK. See TJPlacement for the offerwall itself.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {

    private static final String TAG = "Tapjoy";

    private static boolean connected;
    private static String userId;
    private static boolean debugEnabled;

    public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> connectFlags,
                                  final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = !TextUtils.isEmpty(sdkKey);
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    Log.e(TAG, "connect: no SDK key");
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String userId) {
        Tapjoy.userId = userId;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void onActivityStart(Activity activity) {
        if (debugEnabled) {
            Log.d(TAG, "onActivityStart: " + activity.getClass().getSimpleName() + ", user " + userId);
        }
    }

    public static void onActivityStop(Activity activity) {
        if (debugEnabled) {
            Log.d(TAG, "onActivityStop: " + activity.getClass().getSimpleName());
        }
    }
}
