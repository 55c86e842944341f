/**
 * Stand-in for the MoPub SDK (ad service; not rebuilt): a plain stand-in that lets the app's
 * code run. It keeps the resumed activity and the rewarded-video ad units asked for; no video
 * is ever served.
 */
package com.mopub.common;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MoPub {

    private static final String TAG = "MoPub";

    private static Activity resumedActivity;
    private static final Set<String> rewardedVideoAdUnits = new HashSet<>();

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate: " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void loadRewardedVideo(String adUnitId) {
        rewardedVideoAdUnits.add(adUnitId);
        Log.d(TAG, "loadRewardedVideo: " + adUnitId + ", no video to serve");
    }
}
