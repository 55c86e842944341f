/*
 * Keeps the app-wide subscription state in static fields, filled from inventory queries run
 * through a single PremiumController. init must run first: it stores the context and controller,
 * then queries the SKU saved under SUBSCRIPTION_PENDING_STORE_ID; refresh repeats that query. Each
 * successful query replaces the stored purchase and details and recomputes subscribed. It then
 * switches off two premium preferences when not subscribed and broadcasts
 * ACTION_SUBSCRIPTION_LOADED with the flag in EXTRA_SUBSCRIBED. A failed query changes nothing and
 * sends no broadcast.
 */
package com.evnetro.controllers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.i18n.phonenumbers.Phonenumber;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.Purchase;
import com.evnetro.billing.SkuDetails;
import com.evnetro.helpers.UserManager;
import com.evnetro.preferences.Preferences;

public class PremiumManager {

    private static final String TAG = "PremiumManager";

    public static final String ACTION_SUBSCRIPTION_LOADED = "com.evnetro.controllers.SubscriptionLoaded";

    public static final String EXTRA_SUBSCRIBED = "subscribed";
    private static PremiumController premiumController;

    private static boolean subscribed = false;
    private static Context context;

    private static Purchase subscriptionItem;

    private static SkuDetails subscriptionDetails;

    public static SkuDetails emergencyPackDetails;

    private static PremiumController.OnInventoryLoadedListener onSubscriptionLoadedListener = new PremiumController.OnInventoryLoadedListener() {
        @Override
        public void onInventoryLoaded(Purchase purchase, SkuDetails skuDetails) {
            PremiumManager.subscriptionItem = purchase;
            PremiumManager.subscriptionDetails = skuDetails;
            PremiumManager.subscribed = isPurchaseValid(purchase);
            checkPremiumResources();
            Intent intent = new Intent(ACTION_SUBSCRIPTION_LOADED);
            intent.putExtra(EXTRA_SUBSCRIBED, subscribed);
            PremiumManager.context.sendBroadcast(intent);
        }
        @Override
        public void onFailed() {
        }
    };

    /**
     * Stores whatever details are delivered in the public emergencyPackDetails field.
     */
    private static IabHelper.OnSkuDetailsLoadedListener onSkuDetailsLoadedListener = new IabHelper.OnSkuDetailsLoadedListener() {
        @Override
        public void onSkuDetailsLoaded(SkuDetails skuDetails) {
            emergencyPackDetails = skuDetails;
        }
    };

    public static void init(Context context) {
        PremiumManager.context = context;
        PremiumManager.premiumController = new PremiumController(context);
        PremiumManager.premiumController.queryInventory(onSubscriptionLoadedListener, Preferences.getString(Preferences.Key.SUBSCRIPTION_PENDING_STORE_ID));
    }

    /**
     * If init has not run, the controller is null; the resulting exception is caught and logged,
     * so refresh then does nothing.
     */
    public static void refresh() {

        try {
            PremiumManager.premiumController.queryInventory(onSubscriptionLoadedListener, Preferences.getString(Preferences.Key.SUBSCRIPTION_PENDING_STORE_ID));
        } catch (Exception e) {
            Log.e(TAG, "refresh: ", e);
        }
    }

    // Only available for Brazilian phone numbers (country code 55)
    public static boolean isEmergencyPackAllowed(){
        Phonenumber.PhoneNumber phoneNumber = UserManager.getPhoneNumber();
        return phoneNumber != null && phoneNumber.getCountryCode() == 55;
    }

    /**
     * Same rule as isEmergencyPackAllowed: a known phone number with country code 55.
     */
    public static boolean isPremiumPlanAllowed()  {
        Phonenumber.PhoneNumber phoneNumber = UserManager.getPhoneNumber();
        return phoneNumber != null && phoneNumber.getCountryCode() == 55;
    }

    /**
     * False until the first successful inventory query, and after any query whose purchase is null
     * or not in state 0.
     */
    public static boolean isSubscriptionActivated() {
        return subscribed;
    }

    public static Purchase getSubscriptionItem() {
        return subscriptionItem;
    }

    public static SkuDetails getSubscriptionDetails() {
        return subscriptionDetails;
    }

    /**
     * Only turns the two preferences off when not subscribed; for a subscribed user they keep
     * their current values, and nothing is switched on here.
     */
    private static void checkPremiumResources() {
        if (!subscribed) {
            Preferences.putBoolean(Preferences.Key.INVERTED_CALLBACK, false);
            Preferences.putBoolean(Preferences.Key.NO_ROAMING_ENABLED, false);
        }
    }

    /**
     * A null purchase counts as not subscribed.
     */
    private static boolean isPurchaseValid(Purchase purchase) {
        boolean result = false;
        if (purchase != null) {
            // purchase state 0 means purchased
            result = purchase.getPurchaseState() == 0;
        }
        return result;
    }
}
