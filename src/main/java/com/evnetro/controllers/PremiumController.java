/*
 * Wraps an in-app billing helper so callers can look up product details, query owned purchases,
 * buy one-off packages and subscription plans, and report a subscription purchase to the backend.
 * Every billing call passes the same gate: if the shared started flag is false, the helper's setup
 * runs first, and the requested action runs only once setup reports success; otherwise the action
 * runs at once. A subscription purchase records its SKU in preferences before the flow starts, and
 * PremiumManager later queries the inventory for that stored SKU. Claiming a purchase with the
 * backend records whether it is still pending and tells the user the outcome through BaseActivity.
 */
package com.evnetro.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.ilhasoft.support.view.BaseActivity;

import com.evnetro.R;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.IabResult;
import com.evnetro.billing.Inventory;
import com.evnetro.billing.Purchase;
import com.evnetro.billing.SkuDetails;
import com.evnetro.network.PremiumApi;
import com.evnetro.network.PremiumService;
import com.evnetro.preferences.Preferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PremiumController {

    /**
     * Request code handed to the subscription purchase flow; REQUEST_PACKAGE_FLOW carries the same
     * value, so both flows report back with one code through handleActivityResult.
     */
    private static final int REQUEST_PLAN_FLOW = 10001;
    private static final int REQUEST_PACKAGE_FLOW = 10001;
    private static final String TAG = "PremiumController";

    private IabHelper iabHelper;

    private Activity activity;

    private Context context;

    /**
     * Keeps the activity because launchPurchasePackage and launchSubscriptionPlan pass it to the
     * helper as the screen that starts the purchase flow.
     */
    public PremiumController(Activity activity) {
        this.activity = activity;
        iabHelper = new IabHelper(activity, activity.getString(R.string.base64_key));
        this.context=activity.getBaseContext();
    }

    /**
     * Sets only the helper and context, leaving activity null; PremiumManager builds its
     * controller with this form and uses it only for inventory queries.
     */
    public PremiumController(Context context){
        this.iabHelper = new IabHelper(context,context.getString(R.string.base64_key));
        this.context=context;
    }

    /**
     * Set true only by onIabSetupFinishedListener after a successful setup and never reset, so
     * setup runs once per controller while it succeeds; after a failed setup the next call tries
     * setup again.
     */
    private boolean started = false;

    /**
     * Each setup wrapper below forwards its result here first, so started is updated before the
     * wrapper decides whether to run its action.
     */
    private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isSuccess()) {
                started = true;
            }
        }
    };

    /**
     * Uses the one-off item type "inapp"; if setup fails, the listener is never called.
     */
    public void queryPackDetails(final IabHelper.OnSkuDetailsLoadedListener listener,final String sku_package) {
        if (started) {
            iabHelper.querySkuDetailsAsync(sku_package, "inapp", listener);
        } else {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    onIabSetupFinishedListener.onIabSetupFinished(result);
                    if (result.isSuccess()) {
                        iabHelper.querySkuDetailsAsync(sku_package, "inapp", listener);
                    }
                }
            });
        }
    }


    /**
     * Same gate as queryPackDetails, but for the subscription item type "subs".
     */
    public void queryPlanDetails(final IabHelper.OnSkuDetailsLoadedListener listener,final String sku_plan) {
        if (started) {
            iabHelper.querySkuDetailsAsync(sku_plan, "subs", listener);
        } else {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    onIabSetupFinishedListener.onIabSetupFinished(result);
                    if (result.isSuccess()) {
                        iabHelper.querySkuDetailsAsync(sku_plan, "subs", listener);
                    }
                }
            });
        }
    }

    /**
     * Shows the loading indicator that claimSubscription's callbacks dismiss on both success and
     * failure.
     */
    public void saveSubscription(Purchase purchase,final BaseActivity baseActivity) {
        baseActivity.showLoading();
        PremiumService premiumService=new PremiumService(baseActivity);
        claimSubscription(premiumService,purchase,baseActivity);
    }

    /**
     * SUBSCRIPTION_PENDING records whether the backend accepted the purchase: success clears it
     * and any failure sets it, so a rejected claim stays marked as pending.
     */
    public void claimSubscription(PremiumService premiumService, Purchase purchase,final BaseActivity baseActivity) {
        premiumService.claimSubscription(purchase, new Callback<PremiumApi.ClaimResponse>() {
            @Override
            public void success(PremiumApi.ClaimResponse claimResponse, Response response) {
                Preferences.putBoolean(Preferences.Key.SUBSCRIPTION_PENDING, false);
                baseActivity.dismissLoading();
                baseActivity.showToast(R.string.message_subscription_success);
            }

            @Override
            public void failure(RetrofitError error) {
                Preferences.putBoolean(Preferences.Key.SUBSCRIPTION_PENDING, true);
                baseActivity.dismissLoading();
                baseActivity.showToast(R.string.error_message_subscription_limit);
            }
        });
    }

    public interface OnInventoryLoadedListener {
        void onInventoryLoaded(Purchase purchase, SkuDetails skuDetails);
        void onFailed();
    }

    /**
     * Loads the purchase and details for one product ID behind the setup gate; on a failed setup
     * neither onInventoryLoaded nor onFailed is called.
     */
    public void queryInventory(final OnInventoryLoadedListener onInventoryLoadedListener, final String product) {
        if (started) {
            Log.d("debug_robin","to no started");
            launchQueryInventory(onInventoryLoadedListener, product);
        } else {
            Log.d("debug_robin","to no else");
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    onIabSetupFinishedListener.onIabSetupFinished(result);
                    Log.d("debug_robin","result"+result.getMessage());
                    if (result.isSuccess()) {
                        launchQueryInventory(onInventoryLoadedListener, product);
                    }
                }
            });
        }
    }

    /**
     * A failed query reports onFailed; otherwise the purchase and details stored for product are
     * handed over as they are, and PremiumManager counts a null purchase as not subscribed. An
     * exception thrown while starting the query is only logged, and the listener then hears
     * nothing.
     */
    private void launchQueryInventory(final OnInventoryLoadedListener onInventoryLoadedListener, final String product) {
        try {
            iabHelper.queryInventoryAsync(true,new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if(result.isFailure()){
                        onInventoryLoadedListener.onFailed();
                        Log.d("debug_robin","to na falaha do failure");
                    }else {
                        Purchase purchase = inventory.getPurchase(product);
                        SkuDetails details = inventory.getSkuDetails(product);
                        Log.d("debug_robin", "to no launch query" + inventory.hasPurchase(product));
                        onInventoryLoadedListener.onInventoryLoaded(purchase, details);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "launchQueryInventory: ", e);
        }
    }

    public void subscribePlan(final IabHelper.OnIabPurchaseFinishedListener listener,final String sku_plan) {
        if (started) {
            launchSubscriptionPlan(listener, sku_plan);
        } else {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    onIabSetupFinishedListener.onIabSetupFinished(result);
                    if (result.isSuccess()) {
                        launchSubscriptionPlan(listener, sku_plan);
                    }
                }
            });
        }
    }

    /**
     * Subscribes to sku_plan for a subscribe button. The subscription state is refreshed on every
     * result; a success is saved and claimed, a failure shows a toast (lookup failures show a
     * dialog instead).
     */
    public void subscribePlan(String sku_plan, final BaseActivity baseActivity) {
        subscribePlan(new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // Runs before the branch, so PremiumManager re-reads the inventory for the stored
                // plan SKU after any result, failed or not.
                PremiumManager.refresh();

                if (result.isSuccess()) {
                    saveSubscription(info, baseActivity);
                } else {
                    baseActivity.showToast(R.string.error_message_subscription_failed);
                }
            }
        }, sku_plan);
    }

    /**
     * The hosting activity passes its activity results here so the helper can process the results
     * of purchase flows launched with the request codes above.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("debug_robin","to no handle");
        iabHelper.handleActivityResult(requestCode,resultCode,data);

    }

    /**
     * Needs the activity given to the Activity constructor, because the purchase flow is launched
     * from it.
     */
    public void purchasePackage(final IabHelper.OnIabPurchaseFinishedListener listener,final String sku_package) {
        if (started) {
            launchPurchasePackage(listener,sku_package);
            Log.d("debug_robin","to no started");

        } else {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("debug_robin","to no iab setup fineshed: "+result.getMessage());
                    onIabSetupFinishedListener.onIabSetupFinished(result);
                    if (result.isSuccess()) {
                        launchPurchasePackage(listener,sku_package);
                    }
                }
            });
        }
    }

    /**
     * Calls the helper directly, with no started check or setup step.
     */
    public void consumePackage(Purchase purchase, IabHelper.OnConsumeFinishedListener listener){
        iabHelper.consumeAsync(purchase,listener);
    }

    private void launchPurchasePackage(IabHelper.OnIabPurchaseFinishedListener listener,String sku_package) {

            iabHelper.launchPurchaseFlow(activity, sku_package, REQUEST_PACKAGE_FLOW, listener);

    }

    private void launchSubscriptionPlan(IabHelper.OnIabPurchaseFinishedListener listener,String sku_plan) {

        // Stored before the flow starts, so PremiumManager's init and refresh query this plan even
        // when the launch throws and the listener is never called.
        Preferences.putString(Preferences.Key.SUBSCRIPTION_PENDING_STORE_ID, sku_plan);
        try {
            iabHelper.launchSubscriptionPurchaseFlow(activity, sku_plan, REQUEST_PLAN_FLOW, listener);
        } catch (Exception e) {
            Log.e(TAG, "launchSubscriptionPlan: ",e );
        }
    }
}
