package com.evnetro.models;

import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.NativeAds;

/**
 * A partner ad and the API that loaded it (the API reports the click).
 */
public class ItemDiscovery {

    private final AppnextAd ad;
    private final NativeAds api;

    public ItemDiscovery(AppnextAd ad, NativeAds api) {
        this.ad = ad;
        this.api = api;
    }

    public AppnextAd getAd() {
        return ad;
    }

    public NativeAds getApi() {
        return api;
    }
}
