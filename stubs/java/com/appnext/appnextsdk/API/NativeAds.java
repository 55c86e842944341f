/**
 * Stand-in for the Appnext SDK's NativeAds: an AppnextAPI for native ad lists. The loading
 * animation the real SDK shows while it resolves a click is not drawn: clicks open the store
 * page at once, so the flag is only kept.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;

public class NativeAds extends AppnextAPI {

    private boolean willShowLoadingAnimation;

    public NativeAds(Context context, String placementID) {
        super(context, placementID);
    }

    public void setWillShowLoadingAnimation(boolean willShowLoadingAnimation) {
        this.willShowLoadingAnimation = willShowLoadingAnimation;
    }
}
