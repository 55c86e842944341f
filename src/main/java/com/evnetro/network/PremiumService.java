/*
 * Forwards a Purchase to either the subscription claim or the product claim, passing only its sku
 * and token. The caller chooses which call fits the purchase, since both post the same fields.
 */
package com.evnetro.network;

import android.content.Context;

import com.evnetro.billing.Purchase;

import retrofit.Callback;

public class PremiumService extends BaseService {

    private final PremiumApi api;

    public PremiumService(Context context) {
        super(context);
        api = createApi(PremiumApi.class);
    }

    public void claimSubscription(Purchase purchase, Callback<PremiumApi.ClaimResponse> callback) {
        api.claimSubscription(purchase.getSku(), purchase.getToken(), callback);
    }

    public void claimProduct(Purchase purchase, Callback<PremiumApi.ClaimResponse> callback) {
        api.claimProduct(purchase.getSku(), purchase.getToken(), callback);
    }
}
