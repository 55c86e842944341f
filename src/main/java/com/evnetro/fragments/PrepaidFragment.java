/*
 * Lists one-time minute packs and runs their buy, claim and consume sequence. The list is built
 * the same way as for plans, but from packages.products in the raw response. After a confirmed
 * tap, PremiumController launches the store purchase. A successful or already-owned purchase is
 * kept in packagePurchase and claimed with the server through PremiumService, and an accepted
 * claim is followed by consuming the purchase in the store. The PACK_PENDING preference records
 * whether a claim failed and is still outstanding, and the loading indicator shown after purchase
 * is dismissed wherever this sequence ends.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.ilhasoft.support.view.BaseActivity;

import com.evnetro.R;
import com.evnetro.adapters.ProductsAdapter;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.IabResult;
import com.evnetro.billing.Purchase;
import com.evnetro.billing.SkuDetails;
import com.evnetro.controllers.PremiumController;
import com.evnetro.helpers.LucyDialogBuilder;
import com.evnetro.models.Products;
import com.evnetro.network.BuyMinutesApi;
import com.evnetro.network.BuyMinutesService;
import com.evnetro.network.PremiumApi;
import com.evnetro.network.PremiumService;
import com.evnetro.preferences.Preferences;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PrepaidFragment extends Fragment {

    /**
     * Marker names for rows that are not products: section titles, the image row and the terms row
     * appended after the products.
     */
    public static final String PLAN_TITLE = "title";
    public static final String IMAGE = "image";
    public static final String TERMS_OF_PURCHASE = "purchase";


    BuyMinutesService buyMinutesService;
    ProductsAdapter productsAdapter;
    ArrayList<Products> productsList;
    ListView productsListView;

    private PremiumService premiumService;
    private PremiumController premiumController;
    /**
     * The purchase being claimed: written by the purchase listener and by queryPackAndConsume, and
     * read by consumePackage once the server has accepted it, so a second flow started before the
     * first ends would overwrite it.
     */
    private Purchase packagePurchase;

    /**
     * Same parsing as for plans, but without a subscription type; it relies on onViewCreated
     * having created productsList and productsAdapter.
     */
    private final Callback<BuyMinutesApi.ProductsListResponse> buyMinutesResponseCallback = new Callback<BuyMinutesApi.ProductsListResponse>() {

        @Override
        public void success(BuyMinutesApi.ProductsListResponse productsResponse, Response response) {

            // Reads the raw body, so the cast assumes Retrofit kept it as a TypedByteArray; the
            // typed productsResponse is unused.
            TypedByteArray body = (TypedByteArray) response.getBody();
            String json = new String(body.getBytes());

            try {
                JSONArray products = new JSONObject(json).getJSONObject("packages").getJSONArray("products");

                // A missing field in entry i throws JSONException, keeping entries before i and
                // dropping the rest.
                for (int i = 0; i < products.length(); i++) {
                    Products p = new Products();

                    p.setId(products.getJSONObject(i).getInt("id"));
                    p.setStoreProductId(products.getJSONObject(i).getString("store_product_id"));
                    p.setMinutes(products.getJSONObject(i).getInt("minutes"));
                    p.setValue(products.getJSONObject(i).getDouble("value"));
                    p.setCurrency(products.getJSONObject(i).getString("currency"));
                    productsList.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sorted with the header rows included, by Products' natural ordering; the terms row
            // is added afterwards so it stays last.
            Collections.sort(productsList);

            Products p = new Products();
            p.setName(TERMS_OF_PURCHASE);
            productsList.add(p);

            productsAdapter.notifyDataSetChanged();

        }

        @Override
        public void failure(RetrofitError error) {
            error.getStackTrace();
            // Only network-kind failures are shown to the user; any other failure leaves the list
            // with just its three header rows and no terms row.
            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                showLucyMessage(getString(R.string.products_request_fail_message));
            }

        }

    };

    /**
     * Server claim of a bought pack; both outcomes that count as claimed, success and an
     * already-known token, continue to consumePackage.
     */
    private Callback<PremiumApi.ClaimResponse> claimProductPurchase = new Callback<PremiumApi.ClaimResponse>() {
        @Override
        public void success(PremiumApi.ClaimResponse claimResponse, Response response) {

            // The server accepted the claim, so nothing is left pending even if the following
            // consume fails.
            setPackPending(false);
            consumePackage();

        }

        @Override
        public void failure(RetrofitError error) {
            try {
                // Any exception from reading or checking the error body is caught and logged, and
                // the code falls through to marking the pack pending.
                PremiumApi.ClaimResponse claimResponse = (PremiumApi.ClaimResponse) error.getBodyAs(PremiumApi.ClaimResponse.class);

                // The server already knows this token, so only the local consume is left
                if (claimResponse.getErrorMessage() != null && claimResponse.getErrorMessage().startsWith("Token already")) {
                    consumePackage();
                    return;
                }
            } catch (Exception exception) {
                Log.e("PrepaidFragment", "failure: ", exception);
            }
            // Reached for every failure except an already-known token: the claim stays outstanding
            // in PACK_PENDING, and the loading indicator shown at purchase time is closed.
            setPackPending(true);
            dismissLoading();
            showLucyMessage(getString(R.string.error_claim_product));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with each view; the null check in onActivityResult keeps an early result from
        // crashing.
        premiumController = new PremiumController(getActivity());
        return inflater.inflate(R.layout.fragment_prepaid, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (premiumController != null) {
            premiumController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built on attach so the claim calls have a service before any purchase can start.
        premiumService = new PremiumService(getContext());
    }

    /**
     * Unchecked cast: the host must be a BaseActivity, or the toast and loading helpers throw
     * ClassCastException.
     */
    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void showToast(String text) {
        getBaseActivity().showToast(text);
    }

    public void showLoading() {
        getBaseActivity().showLoading();
    }

    public void dismissLoading() {
        getBaseActivity().dismissLoading();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productsList = new ArrayList<>();
        Products p;

        p = new Products();
        p.setName(PLAN_TITLE);
        p.setStatus(getString(R.string.why_buy_minutes));
        productsList.add(p);

        // Unlike the plans list, the image row sets no id here.
        p = new Products();
        p.setName(IMAGE);
        productsList.add(p);

        p = new Products();
        p.setName(PLAN_TITLE);
        p.setStatus(getString(R.string.available_packs));
        productsList.add(p);

        productsListView = (ListView) view.findViewById(R.id.productsLstView);
        productsAdapter = new ProductsAdapter(getContext(), productsList, new ProductsAdapter.ListAdapterListener() {
            @Override
            public void onClickAtProduct(String plan) {
                showLucyOptions(plan);
            }
        });
        productsListView.setAdapter(productsAdapter);

        buyMinutesService = new BuyMinutesService(getContext());
        // Only issues the request; products arrive later through buyMinutesResponseCallback.
        new BuyMinutesTask(buyMinutesService).execute();
    }


    /**
     * Launches the store purchase for sku_package; the listener stores whatever purchase comes
     * back, before branching on the result.
     */
    private void onPurchasePackageClickListener(final String sku_package) {
        premiumController.purchasePackage(new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                packagePurchase = purchase;
                // A completed purchase is claimed with the server, and the loading indicator stays
                // up until consumePackage or a claim failure closes it.
                if (result.isSuccess()) {
                    Log.d("debug_purchase", "foi um sucess");
                    showLoading();
                    premiumService.claimProduct(purchase, claimProductPurchase);
                } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    // Item already owned: look up the existing purchase and claim it
                    showLoading();
                    queryPackAndConsume(sku_package);
                } else {
                    // Any other result only logs and shows an error; no loading indicator was
                    // shown on this path, so none is dismissed.
                    Log.d("debug_purchase", result.getResponse() + result.getMessage());
                    showLucyMessage(getString(R.string.error_emergency_package));
                }
            }
        }, sku_package);
    }


    /**
     * Recovers an already-owned pack: the found purchase replaces packagePurchase and is claimed
     * exactly like a new one, while finding none is handled the same as a failed lookup.
     */
    private void queryPackAndConsume(final String sku_package) {
        premiumController.queryInventory(new PremiumController.OnInventoryLoadedListener() {
            @Override
            public void onInventoryLoaded(Purchase pack, SkuDetails details) {
                if (pack != null) {
                    packagePurchase = pack;
                    premiumService.claimProduct(pack, claimProductPurchase);

                } else {
                    onFailed();
                }
            }

            @Override
            public void onFailed() {
                dismissLoading();
                showLucyMessage(getString(R.string.error_emergency_package));
            }
        }, sku_package);
    }

    /**
     * True means a pack was bought but its server claim did not go through; every successful claim
     * or consume path resets it.
     */
    private void setPackPending(boolean pending) {
        Preferences.putBoolean(Preferences.Key.PACK_PENDING, pending);
    }

    /**
     * Consumes packagePurchase in the store once the server has it; the flag is cleared and
     * loading dismissed whether or not the consume succeeds, and the result only picks which
     * message is shown.
     */
    private void consumePackage() {
        premiumController.consumePackage(packagePurchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                setPackPending(false);
                dismissLoading();
                if (result.isSuccess()) {
                    showLucyMessage(getString(R.string.message_consumed_item));
                } else {
                    showLucyMessage(getString(R.string.error_claim_product));
                }
            }
        });
    }

    /**
     * Informational dialog titled with the stored NAME preference; OK has no listener and only
     * dismisses.
     */
    private void showLucyMessage(String message) {
        LucyDialogBuilder builder = new LucyDialogBuilder(getContext())
                .setMessage(message)
                .setTitle(getString(R.string.title_lucy_info, Preferences.getString(Preferences.Key.NAME)));

        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Confirmation dialog for a tapped pack: continuing starts the purchase for storeId, while the
     * other button opens a website through an ACTION_VIEW intent.
     */
    private void showLucyOptions(final String storeId) {
        LucyDialogBuilder builder = new LucyDialogBuilder(getContext())
                .setMessage(R.string.dialog_purchase_alert_message)
                .setTitle(getString(R.string.title_lucy_info, Preferences.getString(Preferences.Key.NAME)));

        builder.setPositiveButton(R.string.dialog_continue_purchase_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPurchasePackageClickListener(storeId);
            }
        });

        builder.setNegativeButton(R.string.dialog_visit_website_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example"));
                startActivity(websiteIntent);
            }
        });
        builder.show();
    }

    public class BuyMinutesTask extends AsyncTask<Void, Void, Void> {

        BuyMinutesService buyMinutesService;

        String e164;

        public BuyMinutesTask(BuyMinutesService buyMinutesService) {
            this.buyMinutesService = buyMinutesService;
            // Read once, when the task is built, by joining the stored country code and number
            // with no separator.
            e164 = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
        }

        @Override
        protected Void doInBackground(Void... params) {
            buyMinutesService.products(e164, buyMinutesResponseCallback);
            return null;
        }
    }

}
