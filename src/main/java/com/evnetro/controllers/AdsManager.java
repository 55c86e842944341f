/*
 * Tracks one pending rewarded install in Preferences. startInstallFlow records the ad's package
 * and revenue rate and sets the waiting flag. checkAppInstall later asks the package manager for
 * that package and, if it is present, reports the install with its minutes to RapidPro. A second
 * startInstallFlow overwrites the first, because each key holds a single value.
 */
package com.evnetro.controllers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.evnetro.fragments.dialogs.RewardedVideoDialog;
import com.evnetro.network.RapidProApi;
import com.evnetro.network.RapidProService;
import com.evnetro.preferences.Preferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Rewards installing an advertised app: startInstallFlow remembers the app and the minutes it is
 * worth (the ad's revenue rate) and opens the ad; checkAppInstall credits the minutes once the
 * app is installed.
 */
public class AdsManager {

    private static final String TAG = "AdsManager";

    private final Context context;

    public AdsManager(Context context) {
        this.context = context;
    }

    /**
     * Does nothing unless an install is awaited and its package is installed. The flag is
     * cleared and the listener told only when RapidPro credited the install.
     */
    public void checkAppInstall(final OnGiveMinutesListener onGiveMinutesListener) {
        if (!Preferences.getBoolean(Preferences.Key.WAITING_ADS_CONFIRMATION)) {
            return;
        }
        // A NameNotFoundException from the package manager means the app is not installed yet. The
        // flag stays set, so a later call tries again.
        String appPackage = Preferences.getString(Preferences.Key.APP_TO_INSTALL_PACKAGE);
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "checkAppInstall: not installed yet " + appPackage);
            return;
        }

        float minutes;
        try {
            // The stored rate string becomes the minutes sent: "1.5" sends 1.5 minutes, and text
            // that is not a number sends 0 instead of skipping the report.
            minutes = Float.parseFloat(Preferences.getString(Preferences.Key.APP_TO_INSTALL_RATE));
        } catch (NumberFormatException e) {
            minutes = 0;
        }
        RapidProService rapidProService = new RapidProService(context);
        rapidProService.getApi().saveInstall(new RapidProApi.InstallRequest(rapidProService.getUrn(), appPackage, minutes),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        Preferences.putBoolean(Preferences.Key.WAITING_ADS_CONFIRMATION, false);
                        onGiveMinutesListener.onGiveMinutes();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The waiting flag is left set here, so the next call reports the same
                        // install again.
                        Log.e(TAG, "checkAppInstall", error);
                    }
                });
    }

    public void showInstallOption(AppCompatActivity activity, AppnextAd appnextAd,
                                  RewardedVideoDialog.OnAppAdClickListener onAppAdClickListener) {
        RewardedVideoDialog.newInstance(appnextAd, onAppAdClickListener)
                .show(activity.getSupportFragmentManager(), "rewardedVideoDialog");
    }

    /**
     * The preferences are written before adClicked, so the pending install is already recorded if
     * opening the ad takes the user out of the app.
     */
    public void startInstallFlow(AppnextAd appnextAd, AppnextAPI appnextAPI) {
        Preferences.putString(Preferences.Key.APP_TO_INSTALL_PACKAGE, appnextAd.getAdPackage());
        Preferences.putString(Preferences.Key.APP_TO_INSTALL_RATE, appnextAd.getRevenueRate());
        Preferences.putBoolean(Preferences.Key.WAITING_ADS_CONFIRMATION, true);
        appnextAPI.adClicked(appnextAd);
    }

    public interface OnGiveMinutesListener {
        void onGiveMinutes();
    }
}
