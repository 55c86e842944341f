/*
 * Lists subscription plans and lets the user start one. onViewCreated seeds three header rows,
 * binds the adapter and starts BuyMinutesTask, whose request reports to
 * buyMinutesResponseCallback. That callback parses the raw JSON body into Plan rows, sorts the
 * list, appends a terms row and refreshes the adapter. Tapping a plan opens a dialog that either
 * hands its store id to PremiumController.subscribePlan or opens a website. The controller is
 * built in onCreateView, and onActivityResult forwards billing activity results to it.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.ilhasoft.support.view.BaseActivity;

import com.evnetro.R;
import com.evnetro.adapters.PlansAdapter;
import com.evnetro.billing.Purchase;
import com.evnetro.billing.SkuDetails;
import com.evnetro.controllers.PremiumController;
import com.evnetro.helpers.LucyDialogBuilder;
import com.evnetro.models.Plan;
import com.evnetro.network.BuyMinutesApi;
import com.evnetro.network.BuyMinutesService;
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

public class PlansFragment extends Fragment {

    /**
     * Marker values written into a row's name to flag rows that are not plans: section titles, the
     * image row and the trailing terms row.
     */
    public static final String PLAN_TITLE = "title";
    public static final String IMAGE = "image";
    public static final String TERMS_OF_PURCHASE = "purchase";


    BuyMinutesService buyMinutesService;
    PlansAdapter plansAdapter;
    ArrayList<Plan> plansList;
    ListView plansListView;

    private PremiumService premiumService;

    private PremiumController premiumController;

    /**
     * Handles the plans request; it appends to plansList, so onViewCreated must already have
     * created both the list and plansAdapter.
     */
    private final Callback<BuyMinutesApi.ProductsListResponse> buyMinutesResponseCallback = new Callback<BuyMinutesApi.ProductsListResponse>() {

        @Override
        public void success(BuyMinutesApi.ProductsListResponse productsResponse, Response response) {

            // The typed productsResponse is ignored and the body is read back as raw bytes; this
            // assumes Retrofit kept the body as a TypedByteArray, otherwise the cast throws
            // ClassCastException.
            TypedByteArray body = (TypedByteArray) response.getBody();
            String json = new String(body.getBytes());

            try {
                // Plans sit under packages.suscriptions, spelled as the server sends it; a missing
                // key throws JSONException and no plan is added.
                JSONArray plans = new JSONObject(json).getJSONObject("packages").getJSONArray("suscriptions");

                // Every field is required; if entry i lacks one, JSONException ends the loop,
                // entries before i stay in the list and later ones are dropped.
                for (int i = 0; i < plans.length(); i++) {
                    Plan p = new Plan();
                    p.setId(plans.getJSONObject(i).getInt("id"));
                    p.setStoreProductId(plans.getJSONObject(i).getString("store_product_id"));
                    p.setSubsType(plans.getJSONObject(i).getString("subs_type"));
                    p.setMinutes(plans.getJSONObject(i).getInt("minutes"));
                    p.setValue(plans.getJSONObject(i).getDouble("value"));
                    p.setCurrency(plans.getJSONObject(i).getString("currency"));
                    plansList.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sorts the whole list, the three seeded header rows included, by Plan's natural
            // ordering, so where those rows end up depends on Plan.compareTo.
            Collections.sort(plansList);
            // Added after sorting so the terms row is the last row, even when parsing stopped
            // part-way.
            Plan p = new Plan();
            p.setName(TERMS_OF_PURCHASE);
            plansList.add(p);
            plansAdapter.notifyDataSetChanged();

        }

        @Override
        public void failure(RetrofitError error) {
            error.getStackTrace();

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with each view; onActivityResult checks for null so a result delivered before
        // this runs is ignored instead of crashing.
        premiumController = new PremiumController(getActivity());
        return inflater.inflate(R.layout.fragment_plans, container, false);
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
        premiumService = new PremiumService(getContext());
    }

    /**
     * Unchecked cast: the host activity must be a BaseActivity, or every toast and loading helper
     * below throws ClassCastException.
     */
    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void showToast(@StringRes int textRes) {
        showToast(getString(textRes));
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

        // A fresh list on each view creation, so recreating the view discards earlier rows and
        // requests the plans again.
        plansList = new ArrayList<>();
        Plan p;

        p = new Plan();
        p.setName(PLAN_TITLE);
        p.setStatus(getString(R.string.why_buy_minutes));
        plansList.add(p);

        p = new Plan();
        p.setName(IMAGE);
        // The image row reuses the id field to carry a drawable resource id rather than a plan id.
        p.setId(R.drawable.products_anonymous_2x);
        plansList.add(p);

        p = new Plan();
        p.setName(PLAN_TITLE);
        p.setStatus(getString(R.string.available_subscriptions));
        plansList.add(p);

        plansListView = (ListView) view.findViewById(R.id.plansListView);
        // The adapter reports the tapped plan as a string, which showLucyOptions treats as the
        // store product id.
        plansAdapter = new PlansAdapter(getContext(), plansList, new PlansAdapter.ListAdapterListener() {
            @Override
            public void onClickAtPlan(String plan) {
                showLucyOptions(plan);
            }
        });
        plansListView.setAdapter(plansAdapter);


        buyMinutesService = new BuyMinutesService(getContext());
        // The background step only issues the request; the rows arrive later through
        // buyMinutesResponseCallback.
        new BuyMinutesTask(buyMinutesService).execute();
    }

    /**
     * Looks up an existing purchase for sku_plan and, when one is found, has the controller claim
     * it through premiumService; a null purchase takes the same onFailed path as a failed lookup.
     */
    private void querySubscriptionAndConsume(String sku_plan) {
        premiumController.queryInventory(new PremiumController.OnInventoryLoadedListener() {
            @Override
            public void onInventoryLoaded(Purchase p, SkuDetails details) {
                if (p != null) {
                    premiumController.claimSubscription(premiumService, p, getBaseActivity());
                } else {
                    onFailed();
                }
            }


            @Override
            public void onFailed() {
                dismissLoading();
                showLucyMessage(getString(R.string.error_message_subscription_failed));
            }
        }, sku_plan);
    }

    /**
     * Informational dialog titled with the stored NAME preference; the OK button has no listener,
     * so it only dismisses.
     */
    private void showLucyMessage(String message) {
        LucyDialogBuilder builder = new LucyDialogBuilder(getContext())
                .setMessage(message)
                .setTitle(getString(R.string.title_lucy_info, Preferences.getString(Preferences.Key.NAME)));

        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Starts the store subscription flow from the host activity; results the flow delivers back to
     * this fragment reach the controller through onActivityResult.
     */
    private void onSubscribeClickListener(String sku_plan) {
        premiumController.subscribePlan(sku_plan, getBaseActivity());
    }

    /**
     * Confirmation dialog for a tapped plan: continuing starts the subscription for storeId, while
     * the other button opens a website in a browser through an ACTION_VIEW intent.
     */
    private void showLucyOptions(final String storeId) {
        LucyDialogBuilder builder = new LucyDialogBuilder(getContext())
                .setMessage(R.string.dialog_purchase_alert_message)
                .setTitle(getString(R.string.title_lucy_info, Preferences.getString(Preferences.Key.NAME)));

        builder.setPositiveButton(R.string.dialog_continue_purchase_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSubscribeClickListener(storeId);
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

    /**
     * Inner class so its request can report to this fragment's callback, which fills the list and
     * adapter.
     */
    public class BuyMinutesTask extends AsyncTask<Void, Void, Void> {

        BuyMinutesService buyMinutesService;

        String e164;

        public BuyMinutesTask(BuyMinutesService buyMinutesService) {
            this.buyMinutesService = buyMinutesService;
            // The phone number is read once, when the task is built, by joining the stored country
            // code and number with no separator.
            e164 = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
        }

        @Override
        protected Void doInBackground(Void... params) {
            buyMinutesService.products(e164, buyMinutesResponseCallback);
            return null;
        }
    }

}
