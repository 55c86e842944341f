/**
 * Stand-in for the Appnext SDK's AppnextAPI (native ads; the ad service is not served here).
 * Ads come only from a file named by the string resource "appnext_ads_file" (a path; a relative
 * one is taken inside the app's files directory): a JSON array of
 * {"title", "description", "packageId", "revenueRate"}. No such file, an unreadable
 * one or an empty array answers onError. Answers arrive on the main looper. A click opens the
 * ad's store page (market://details?id=package).
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AppnextAPI {

    private static final String TAG = "AppnextAPI";

    private final Context context;
    private final String placementID;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppnextAdListener adListener;

    public AppnextAPI(Context context, String placementID) {
        this.context = context.getApplicationContext();
        this.placementID = placementID;
    }

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);
        void onError(String error);
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAds(AppnextAdRequest request) {
        final ArrayList<AppnextAd> ads = new ArrayList<>();
        String error = null;
        try {
            JSONArray array = new JSONArray(readAdsFile());
            for (int i = 0; i < array.length() && ads.size() < request.getCount(); i++) {
                ads.add(new AppnextAd(array.getJSONObject(i)));
            }
            if (ads.isEmpty()) {
                error = "No Ads";
            }
        } catch (Exception e) {
            Log.e(TAG, "loadAds: " + placementID, e);
            error = "No Ads";
        }
        final String message = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (message == null) {
                    adListener.onAdsLoaded(ads);
                } else {
                    adListener.onError(message);
                }
            }
        });
    }

    private String readAdsFile() throws Exception {
        int id = context.getResources().getIdentifier("appnext_ads_file", "string", context.getPackageName());
        String path = id == 0 ? "" : context.getString(id);
        if (path.isEmpty()) {
            throw new IllegalStateException("no ads file configured");
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), path);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    public void adClicked(AppnextAd ad) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getAdPackage()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void finish() {
        adListener = null;
    }
}
