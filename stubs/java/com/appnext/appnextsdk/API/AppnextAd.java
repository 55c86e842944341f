/**
 * Stand-in for the Appnext SDK's AppnextAd: one native ad, read from an entry of the ads file
 * (see AppnextAPI): title, description, packageId, revenueRate.
 */
package com.appnext.appnextsdk.API;

import org.json.JSONObject;

public class AppnextAd {

    private final String adTitle;
    private final String adDescription;
    private final String adPackage;
    private final String revenueRate;

    public AppnextAd(JSONObject json) {
        adTitle = json.optString("title");
        adDescription = json.optString("description");
        adPackage = json.optString("packageId");
        revenueRate = json.optString("revenueRate");
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getAdPackage() {
        return adPackage;
    }

    public String getRevenueRate() {
        return revenueRate;
    }
}
