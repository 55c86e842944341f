/**
 * Stand-in for the in-app billing helper (IabHelper) over the store's billing service, which is
 * not served here. Setup always succeeds; answers come later on the main looper, as the real
 * helper's do.
 *
 * The store it talks to holds no product details and nothing is ever paid: every purchase flow
 * answers unpaid (IABHELPER_USER_CANCELLED). Nothing here puts a purchase into the store: only
 * test code may, through the package-private fields "owned" (already owned: the inventory lists
 * it, a new flow for its SKU answers BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) and "payments"
 * (the next flow for its SKU is paid with it, and it becomes owned). consumeAsync removes an
 * owned purchase.
 */
package com.evnetro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final Inventory owned = new Inventory();
    static final Map<String, Purchase> payments = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The stand-in store checks no signatures, so neither argument is kept.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnSkuDetailsLoadedListener {
        void onSkuDetailsLoaded(SkuDetails skuDetails);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (owned) {
            inventory = owned.copy();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void querySkuDetailsAsync(final String sku, String itemType, final OnSkuDetailsLoadedListener listener) {
        final SkuDetails details = owned.getSkuDetails(sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsLoaded(details);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, ITEM_TYPE_INAPP, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchFlow(sku, ITEM_TYPE_SUBS, listener);
    }

    private void launchFlow(String sku, String itemType, final OnIabPurchaseFinishedListener listener) {
        final IabResult result;
        Purchase purchase = null;
        synchronized (owned) {
            if (owned.hasPurchase(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (payments.containsKey(sku) && itemType.equals(payments.get(sku).getItemType())) {
                purchase = payments.remove(sku);
                owned.addPurchase(purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            }
        }
        Log.d(TAG, "purchase flow for " + sku + ": " + result);
        final Purchase info = purchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /**
     * The stand-in opens no store screen, so no activity result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result;
        synchronized (owned) {
            Purchase held = purchase == null ? null : owned.getPurchase(purchase.getSku());
            if (held != null && held.getToken().equals(purchase.getToken())) {
                owned.erasePurchase(purchase.getSku());
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming: item not owned.");
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }
}
