/**
 * Stand-in for the MoPub SDK (ad service; not rebuilt): a plain stand-in that lets the app's
 * code run. It only logs; no video is ever served.
 */
package com.mopub.common;

import android.app.Activity;
import android.util.Log;

public class MoPub {

    private static final String TAG = "MoPub";

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate: " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause: " + activity.getClass().getSimpleName());
    }

    public static void loadRewardedVideo(String adUnitId) {
        Log.d(TAG, "loadRewardedVideo: " + adUnitId + ", no video to serve");
    }
}
